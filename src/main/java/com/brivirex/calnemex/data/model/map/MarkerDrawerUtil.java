/*
 * Builds and caches map marker icons for point hazards, keeping one normal and one emphasized
 * bitmap for each hazard type, and hands them out by type. init must run first with a Context: it
 * reads the tint color, then decodes each of six marker drawables twice, once into each table.
 * getHazardIcon looks the type up in the normal table. Before init, or for a type with no
 * drawable, it throws MarkerlessHazard instead of returning null.
 */
package com.brivirex.calnemex.data.model.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.calnemex.R;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning;
import com.brivirex.skywatchutils.ColorUtils;
import com.brivirex.skywatchutils.DebugLog;

import java.util.Hashtable;

/**
 * A single-element enum gives one shared instance whose tables last for the life of the process.
 */
public enum MarkerDrawerUtil {
    INSTANCE;
    private static final String TAG = "MarkerDrawerUtil";
    /**
     * Hashtable rejects null keys and values and synchronizes each call. init fills both tables
     * together, so they hold the same keys.
     */
    Hashtable<FlightAreaWarning.FlightAreaWarningType, BitmapDescriptor> mMarkerIconBitmaps = new Hashtable<>();
    Hashtable<FlightAreaWarning.FlightAreaWarningType, BitmapDescriptor> mEmphasizedMarkerIconBitmaps = new Hashtable<>();

    public static MarkerDrawerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Set in init and read by drawHazardIcon, so it must be assigned before any emphasized icon is
     * drawn.
     */
    int mTintColor;

    public void init(Context context) {
        mTintColor = context.getResources().getColor(R.color.hazard_yellow);
        DebugLog.write(TAG,"icon color: " + mTintColor);

        mMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.SCHOOL,
                               drawHazardIcon(R.drawable.school_marker,false, context));
        mEmphasizedMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.SCHOOL,
                               drawHazardIcon(R.drawable.school_marker,true, context));

        mMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.AIRPORT,
                               drawHazardIcon(R.drawable.airport_marker,false, context));
        mEmphasizedMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.AIRPORT,
                               drawHazardIcon(R.drawable.airport_marker,true, context));

        mMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.HOSPITAL,
                               drawHazardIcon(R.drawable.hospital_marker,false, context));
        mEmphasizedMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.HOSPITAL,
                               drawHazardIcon(R.drawable.hospital_marker,true, context));

        mMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.POWER_PLANT,
                               drawHazardIcon(R.drawable.power_plant_marker,false, context));
        mEmphasizedMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.POWER_PLANT,
                               drawHazardIcon(R.drawable.power_plant_marker,true, context));

        mMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.PRISON,
                               drawHazardIcon(R.drawable.prison_marker,false, context));
        mEmphasizedMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.PRISON,
                               drawHazardIcon(R.drawable.prison_marker,true, context));

        mMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.HELIPORT,
                               drawHazardIcon(R.drawable.heliport_marker,false, context));
        mEmphasizedMarkerIconBitmaps.put(FlightAreaWarning.FlightAreaWarningType.HELIPORT,
                               drawHazardIcon(R.drawable.heliport_marker,true, context));
    }

    /**
     * Only the normal table is checked for the key. Because init fills both tables with the same
     * types, a key found there is also in the emphasized table.
     */
    public BitmapDescriptor getHazardIcon(FlightAreaWarning.FlightAreaWarningType type, boolean emphasis)
            throws MarkerlessHazard {
        if ( !mMarkerIconBitmaps.containsKey(type) ) {
            throw new MarkerlessHazard("Hazard with no icon: " + type.toString());
        }
        Hashtable<FlightAreaWarning.FlightAreaWarningType, BitmapDescriptor> table =
                (emphasis) ? mEmphasizedMarkerIconBitmaps : mMarkerIconBitmaps;
        return table.get(type);
    }

        /**
         * The drawable must be a BitmapDrawable, or the cast throws ClassCastException. Normal
         * icons are scaled to 120x120 pixels. Emphasized icons are scaled to 160x160 without
         * filtering and then tinted with the color read in init, so they appear larger and
         * colored.
         */
        private BitmapDescriptor drawHazardIcon(int drawableResource, boolean emphasis, Context context) {
        Drawable markerDrawable = context.getDrawable(drawableResource);
        Bitmap bitmap = ((BitmapDrawable) markerDrawable).getBitmap();
        if (emphasis) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 160, 160, false);
            bitmap = ColorUtils.tintImage(bitmap, mTintColor);
        }
        else {
            bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, false);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * This is an inner, non-static class, so creating one needs the enum instance, which
     * getHazardIcon supplies implicitly.
     */
    public class MarkerlessHazard extends Exception {
        public MarkerlessHazard(String s) {
            super(s);
        }
    }

}
