package com.brivirex.safety_library.GeoSpatialSafety;

import android.location.Location;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/** Places given in metres north and east of a centre in San Francisco, and hazards there. */
public class Fixtures {
    public static final double LAT = 37.77, LNG = -122.42;
    public static final double METERS_PER_DEGREE = 6371000 * Math.PI / 180;

    public static LatLng at(double north, double east) {
        return new LatLng(LAT + north / METERS_PER_DEGREE,
                LNG + east / (METERS_PER_DEGREE * Math.cos(Math.toRadians(LAT))));
    }

    /** The open ring of a box, counter-clockwise from its south-west corner. */
    public static ArrayList<Location> box(double south, double west, double north, double east) {
        return new ArrayList<>(Arrays.asList(at(south, west), at(south, east), at(north, east), at(north, west)));
    }

    public static String wkt(ArrayList<Location> ring) {
        StringBuilder text = new StringBuilder("POLYGON ((");
        for (Location l : ring) text.append(l.getLongitude()).append(' ').append(l.getLatitude()).append(", ");
        return text.append(ring.get(0).getLongitude()).append(' ').append(ring.get(0).getLatitude()).append("))").toString();
    }

    public static SituationalSafety.PointHazard hazard(String type, String name, double north, double east) throws Exception {
        LatLng l = at(north, east);
        return new SituationalSafety.PointHazard(new JSONObject().put("type", type).put("name", name).put("color", "red")
                .put("properties", new JSONObject()).put("location", new JSONObject().put("lat", l.getLatitude()).put("lng", l.getLongitude())));
    }

    /** An east-west road of the given size code, from 2 km west to 2 km east. */
    public static SituationalSafety.RoadHazard road(double north, int size) {
        return new SituationalSafety.RoadHazard(at(north, -2000), at(north, 2000), size);
    }
}
