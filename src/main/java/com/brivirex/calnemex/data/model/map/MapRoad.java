/*
 * Draws a road hazard on a Google map as a dashed two-point polyline when it is emphasized, and
 * removes that line when emphasis is lifted. A flag guards both calls, so a repeated emphasize or
 * removeEmphasis call does nothing. Each instance also takes a sequence number from a counter that
 * all roads share.
 */
package com.brivirex.calnemex.data.model.map;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.LineHazard;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MapRoad implements Emphasizable
{
    private static final String TAG = "MapRoad";

    /**
     * Shared by every instance. incrementAndGet makes the first road 1 and the second 2, and keeps
     * the numbers unique across threads.
     */
    private static final AtomicInteger mRoadIndex = new AtomicInteger(0);
    private final GoogleMap mMap;
    private final LineHazard mHazard;
    /**
     * Null until the first emphasize call adds the line to the map.
     */
    private Polyline mPolyline = null;
    private boolean mEmphasized = false;
    private int mIndex;

    public MapRoad(GoogleMap map, LineHazard road) {
        mMap = map;
        mHazard = road;
        mIndex = mRoadIndex.incrementAndGet();
    }

    @Override
    public boolean isEmphasized() {
        return mEmphasized;
    }

    @Override
    public void emphasize() {
        if (mEmphasized) {
            return;
        }

        int primaryColor;
        // Large roads draw in red. Any other hazard type draws in opaque orange, with an alpha of
        // FF.
        if (mHazard.getType() == FlightAreaWarning.FlightAreaWarningType.ROAD_LARGE)
        {
            primaryColor = Color.RED;
        }
        else
        {
            primaryColor = 0xFFFFA500;
        }

        // The pattern repeats 30 pixels of line followed by a 20 pixel gap.
        final List<PatternItem> dash = Arrays.asList(
                new Dash(30), new Gap(20));

        // the mappable location holds the road's two end points
        com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng start =
                (com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng) mHazard.getMappableLocation().get(0);
        // The mappable location must have an entry at index 1, and both entries must be the
        // library's LatLng type, or the cast and lookup throw.
        com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng end =
                (com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng) mHazard.getMappableLocation().get(1);

        // Converts the library coordinates to Maps LatLng values so the map draws one straight
        // 10-pixel segment with rounded ends.
        PolylineOptions options = new PolylineOptions()
                .add(new LatLng(start.getLatitude(), start.getLongitude()))
                .add(new LatLng(end.getLatitude(), end.getLongitude()))
                .endCap(new RoundCap())
                .startCap(new RoundCap())
                .jointType(JointType.ROUND)
            .width(10)
            .color(primaryColor)
            .pattern(dash);
        mPolyline = mMap.addPolyline(options);
        mEmphasized = true;
    }

    @Override
    public void removeEmphasis() {
        if (!mEmphasized) {
            return;
        }
        // The flag is cleared only after the line has actually been removed from the map.
        if (mPolyline != null) {
            mPolyline.remove();
            mEmphasized = false;
        }
    }
}
