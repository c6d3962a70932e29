/*
 * Mutable holder of identifying details for a drone, its battery and remote control; text fields
 * start as "Unknown" and battery figures start null until set.
 */
package com.brivirex.safety_library.InFlightSafety;

import androidx.annotation.Nullable;

public class DroneMetaDataStruct {
    private static final String UNKNOWN = "Unknown";
    public String batterySerial = UNKNOWN;
    public String droneSerial = UNKNOWN;
    public String droneName = UNKNOWN;
    public String remoteControlSerial = UNKNOWN;

    public String droneType = UNKNOWN;

    @Nullable public Integer batteryFullCapacity = null;
    @Nullable public Integer batteryDischarges = null;
    @Nullable public Integer batteryLife = null;
}
