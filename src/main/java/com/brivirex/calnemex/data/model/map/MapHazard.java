/*
 * Shows a point hazard as one map marker and can swap its icon between a normal and an emphasized
 * form. drawHazard must add the marker first; until then, emphasize and removeEmphasis do nothing
 * and the flag stays false. Icons come from MarkerDrawerUtil, which may throw MarkerlessHazard; in
 * that case the marker is not drawn or its icon is left as it was. removeDrawing takes the marker
 * off the map and resets the emphasis flag.
 */
package com.brivirex.calnemex.data.model.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.PointHazard;
import com.brivirex.skywatchutils.DebugLog;

public class MapHazard implements Emphasizable {

    private static final String TAG = "MapHazard";

    // current drawing on the map
    private Marker mMarker = null;

    // google maps implementation
    private final GoogleMap mMap;

    /**
     * Tracks the icon actually shown; it only changes after setIcon succeeds, so a failed icon
     * lookup leaves it matching the marker.
     */
    private boolean mEmphasized = false;

    private final PointHazard mHazard;

    public MapHazard(GoogleMap map, PointHazard pointHazard) {
        mHazard = pointHazard;
        mMap = map;
    }

    private MarkerOptions getMarkerOptions() throws MarkerDrawerUtil.MarkerlessHazard {
        BitmapDescriptor icon = MarkerDrawerUtil.getInstance().getHazardIcon(mHazard.getType(), false);
        LatLng markerLocation = new LatLng(mHazard.getMappableLocation().getLatitude(),
                mHazard.getMappableLocation().getLongitude());
        return new MarkerOptions()
                .position(markerLocation)
                .alpha(1.0f)
                .icon(icon);

    }

    /**
     * Returns right after a successful add. Otherwise it logs, either because a marker already
     * exists or because no icon could be found, and draws nothing.
     */
    public synchronized void drawHazard() {
        if (mMarker == null) {
            try {
                mMarker = mMap.addMarker(getMarkerOptions());
                return;
            } catch (MarkerDrawerUtil.MarkerlessHazard markerlessHazard) {
                DebugLog.write(TAG,"Couldn't get marker options", markerlessHazard);
            }
        }
        DebugLog.write(TAG,"Attempting to draw existing hazard (but not drawing): " + mHazard.getName());
    }

    @Override
    public boolean isEmphasized() {
        return mEmphasized;
    }

    @Override
    public void emphasize() {
        if (!mEmphasized && mMarker != null) {
            try {
                BitmapDescriptor icon = MarkerDrawerUtil.getInstance().getHazardIcon(mHazard.getType(), true);
                mMarker.setIcon(icon);
                mEmphasized = true;

            } catch (MarkerDrawerUtil.MarkerlessHazard markerlessHazard) {
                DebugLog.write(TAG,"Trying to emphasize non-existent marker", markerlessHazard);
            }
        }
    }

    @Override
    public void removeEmphasis() {
        if (mEmphasized && mMarker != null) {
            try {
                BitmapDescriptor regularIcon = MarkerDrawerUtil.getInstance().getHazardIcon(mHazard.getType(), false);
                mMarker.setIcon(regularIcon);
                mEmphasized = false;
            } catch (MarkerDrawerUtil.MarkerlessHazard markerlessHazard) {
                DebugLog.write(TAG,"Trying to de-emphasize non-existent marker", markerlessHazard);
            }
        }
    }

    public synchronized void removeDrawing() {
        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
            // Cleared together with the marker so that a redraw, which uses the normal icon,
            // starts consistent with the flag.
            mEmphasized = false;
            DebugLog.write(TAG,"Removing hazard from map:" + mHazard.getName());
        }
    }



}
