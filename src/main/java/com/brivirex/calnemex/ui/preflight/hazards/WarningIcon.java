/*
 * Wraps one flight-area warning with a drawable that is ready to show. The constructor picks the
 * icon by hazard type, copies it with mutate and tints it by severity. Several hazard types share
 * one icon. A type or severity that is not listed falls back to the general icon or to grey. The
 * getters read the wrapped warning directly.
 */
package com.brivirex.calnemex.ui.preflight.hazards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.calnemex.R;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning.FlightAreaWarningType;
import com.brivirex.safety_library.Warning;

/**
 * A flight-area warning as shown in the warnings row: the icon of its hazard type, tinted in the
 * colour of its severity, and the description that its bubble shows.
 */
public class WarningIcon {
    private final FlightAreaWarning mWarning;
    private final Drawable mDrawable;

    public WarningIcon(Context context, FlightAreaWarning warning) {
        mWarning = warning;
        // mutate() keeps the tint off the drawable that other users of the resource share
        mDrawable = context.getDrawable(getIconResource(warning.getHazardType())).mutate();
        // With the default tint mode, every opaque pixel takes the severity colour and keeps its
        // alpha.
        mDrawable.setTint(getSeverityColor(context, warning.getSeverity()));
    }

    public Warning.WarningSeverity getSeverity() {
        return mWarning.getSeverity();
    }

    public FlightAreaWarningType getType() {
        return mWarning.getHazardType();
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public String getDescription() {
        return mWarning.getDescription();
    }

    /**
     * Road sizes share one icon, TFR and prohibited airspace share the no-fly icon, and the five
     * listed airspace kinds share a third.
     */
    private static int getIconResource(FlightAreaWarningType type) {
        // A null type throws NullPointerException, as switching on a null enum does in Java.
        switch (type) {
            case SCHOOL: return R.drawable.school_marker;
            case HOSPITAL: return R.drawable.hospital_marker;
            case PRISON: return R.drawable.prison_marker;
            case HELIPORT: return R.drawable.heliport_marker;
            case POWER_PLANT: return R.drawable.power_plant_marker;
            case AIRPORT: return R.drawable.airport_marker;
            case ROAD_LARGE:
            case ROAD_MEDIUM:
            case ROAD_SMALL: return R.drawable.road_warning;
            case TFR:
            case PROHIBITED_AIRSPACES: return R.drawable.no_fly_warning;
            case CONTROLLED_AIRSPACE:
            case AIRPORT_PRIMARY_AIRSPACE:
            case AIRPORT_SECONDARY_AIRSPACE:
            case HELIPORT_AIRSPACE:
            case SPECIAL_USE_AIRSPACE: return R.drawable.airspace_warning;
            // Any hazard type not listed above gets the general icon.
            default: return R.drawable.general_warning;
        }
    }

    private static int getSeverityColor(Context context, Warning.WarningSeverity severity) {
        // A null severity throws NullPointerException here as well.
        switch (severity) {
            case RED: return context.getColor(R.color.app_red);
            case YELLOW: return context.getColor(R.color.hazard_yellow);
            // GREEN uses the app's theme colour rather than a separate green.
            case GREEN: return context.getColor(R.color.mainTheme);
            // Any other severity is drawn grey.
            default: return Color.GRAY;
        }
    }
}
