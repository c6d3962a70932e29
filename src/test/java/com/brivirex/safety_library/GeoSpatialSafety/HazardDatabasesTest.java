/*
 * Checks which items the point-hazard, road and airspace databases return from getIntersected for
 * a 200 m circle at the Fixtures centre and for boxes, with items placed just inside and just
 * outside each shape; each expected list keeps the input order.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import static com.brivirex.safety_library.GeoSpatialSafety.Fixtures.*;
import static org.junit.Assert.assertEquals;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HazardDatabasesTest {
    static final GeoCircle CIRCLE = new GeoCircle(at(0, 0), 200);

    @Test
    public void pointHazardsMeetingCircleOrPolygon() throws Exception {
        List<SituationalSafety.PointHazard> hazards = Arrays.asList(hazard("school", "A", 150, 0),
                hazard("hospital", "B", 500, 0), hazard("prison", "C", 0, -190), hazard("school", "D", 0, 210));
        PointHazardsDB db = new PointHazardsDB(new ArrayList<>(hazards));
        // Circle: A at 150 m and C at 190 m are in, B at 500 m and D at 210 m out. Box from 100 m
        // south to 400 m north and 50 m west to 300 m east: A and D in, B too far north, C too far
        // west.
        assertEquals(Arrays.asList(hazards.get(0), hazards.get(2)), db.getIntersected(CIRCLE));
        assertEquals(Arrays.asList(hazards.get(0), hazards.get(3)), db.getIntersected(box(-100, -50, 400, 300)));
    }

    @Test
    public void roadSegmentsMeetingCircleOrPolygon() {
        // Every road's ends lie 2 km away, so only the segments' middles can meet the areas.
        List<SituationalSafety.RoadHazard> roads = Arrays.asList(road(250, 2), road(-150, 1), road(190, 0));
        RoadsDB db = new RoadsDB(new ArrayList<>(roads));
        // Roads 150 m south and 190 m north cross the circle; only the one 250 m north crosses the
        // box from 200 to 300 m north.
        assertEquals(roads.subList(1, 3), db.getIntersected(CIRCLE));
        assertEquals(roads.subList(0, 1), db.getIntersected(box(200, -10, 300, 10)));
    }

    @Test
    public void airspacesMeetingCircleOrPolygon() throws Exception {
        // A class D square from 220 to 440 m east, and a heliport whose 402 m circle reaches to
        // 169 m west.
        ArrayList<Airspace> airspaces = new ArrayList<>(Arrays.asList(
                new FAAAirspace(wkt(box(-100, 220, 100, 440)), "Field", "CLASS_D", 0),
                new HeliportAirspace(hazard("heliport", "Pad", 0, -571))));
        AirspacesDB db = new AirspacesDB(airspaces);
        // The heliport's circle reaches 169 m west, inside 200 m, while class D starts 220 m east;
        // a 240 m circle reaches both.
        assertEquals(airspaces.subList(1, 2), db.getIntersected(CIRCLE));
        assertEquals(airspaces, db.getIntersected(new GeoCircle(at(0, 0), 240)));
        // The box stops 150 m west, short of the heliport's 169 m, but reaches 300 m east into
        // class D.
        assertEquals(airspaces.subList(0, 1), db.getIntersected(box(-50, -150, 50, 300)));
    }
}
