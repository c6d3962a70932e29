/*
 * Immutable snapshot of one drone telemetry reading: link states, battery, position, attitude,
 * speeds, GPS, remote-control stick values and gimbal angles. All fields are set once through the
 * constructors. The copy constructor duplicates another snapshot field by field, and getStateLog
 * turns part of the fields into a JSON object for logging. Fields are public and final, so readers
 * such as InFlightSafety.findWarnings read them directly. Only the elements of cellVoltages can
 * change after construction.
 */
package com.brivirex.safety_library.InFlightSafety;

import com.brivirex.skywatchutils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DroneStateStruct {
    private static final String TAG = DroneStateStruct.class.getSimpleName();

    public final int upLinkState;
    public final int downLinkState;
    public final int current;
    public final int electricCharge;
    public final int voltage;
    public final float temperature;
    public final double latitude;
    public final double longitude;
    public final double roll;
    public final double pitch;
    public final double yaw;
    public final int gpsLevel;
    public final int gpsNum;
    public final double xSpeed;
    public final double ySpeed;
    public final double zSpeed;
    public final double altitude;
    public final int bearing;
    public final boolean enginesOn;
    public final boolean isFlying;
    public final long time;
    public final boolean isTakingPhoto;
    public final boolean isRecordingVideo;
    public final int remainingChargePercent;
    public final int flightState;
    public final String radioChannelMode;
    public final int rcElevator;
    public final int rcRudder;
    public final int rcThrottle;
    public final int rcAileron;
    /**
     * Boxed array held by reference, so whoever built it can still change its elements, and the
     * copy constructor shares the same array.
     */
    public final Integer[] cellVoltages;

    public final float gimbalPitch;
    public final float gimbalRoll;
    public final float gimbalYaw;

    /**
     * Parameter order differs from the field declarations: remainingChargePercent comes third, and
     * altitude, bearing and the engine flags come right after longitude. Callers must match this
     * signature position by position, not the field list.
     */
    public DroneStateStruct(
            final int upLinkState,
            final int downLinkState,
            final int remainingChargePercent,
            final int current,
            final int electricCharge,
            final int voltage,
            final float temperature,
            final double latitude,
            final double longitude,
            final double altitude,
            final int bearing,
            final boolean enginesOn,
            final boolean isFlying,
            final double roll,
            final double pitch,
            final double yaw,
            final int gpsLevel,
            final int gpsNum,
            final double xSpeed,
            final double ySpeed,
            final double zSpeed,
            final long time,
            final boolean isTakingPhoto,
            final boolean isRecordingVideo,
            final int flightState,
            final String radioChannelMode,
            final int rcElevator,
            final int rcRudder,
            final int rcThrottle,
            final int rcAileron,
            final Integer[] cellVoltages,
            final float gimbalPitch,
            final float gimbalRoll,
            final float gimbalYaw

    ) {
        this.upLinkState = upLinkState;
        this.downLinkState = downLinkState;
        this.remainingChargePercent = remainingChargePercent;
        this.current = current;
        this.electricCharge = electricCharge;
        this.voltage = voltage;
        this.temperature = temperature;
        this.latitude = latitude;
        this.longitude = longitude;
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
        this.gpsLevel = gpsLevel;
        this.gpsNum = gpsNum;
        this.xSpeed = xSpeed;
        this.ySpeed = ySpeed;
        this.zSpeed = zSpeed;
        this.altitude = altitude;
        this.bearing = bearing;
        this.enginesOn = enginesOn;
        this.isFlying = isFlying;
        this.time = time;
        this.isTakingPhoto = isTakingPhoto;
        this.isRecordingVideo = isRecordingVideo;
        this.flightState = flightState;
        this.radioChannelMode = radioChannelMode;
        this.rcElevator = rcElevator;
        this.rcRudder = rcRudder;
        this.rcThrottle = rcThrottle;
        this.rcAileron = rcAileron;
        this.cellVoltages = cellVoltages;

        this.gimbalPitch = gimbalPitch;
        this.gimbalRoll = gimbalRoll;
        this.gimbalYaw = gimbalYaw;
    }

    /**
     * Copies each field of other, so a null argument throws NullPointerException at the first
     * read. The string and the cellVoltages array are shared by reference, not duplicated.
     */
    public DroneStateStruct(DroneStateStruct other) {
        this.upLinkState = other.upLinkState;
        this.downLinkState = other.downLinkState;
        this.remainingChargePercent = other.remainingChargePercent;
        this.current = other.current;
        this.electricCharge = other.electricCharge;
        this.voltage = other.voltage;
        this.temperature = other.temperature;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.roll = other.roll;
        this.pitch = other.pitch;
        this.yaw = other.yaw;
        this.gpsLevel = other.gpsLevel;
        this.gpsNum = other.gpsNum;
        this.xSpeed = other.xSpeed;
        this.ySpeed = other.ySpeed;
        this.zSpeed = other.zSpeed;
        this.altitude = other.altitude;
        this.bearing = other.bearing;
        this.enginesOn = other.enginesOn;
        this.isFlying = other.isFlying;
        this.time = other.time;
        this.isTakingPhoto = other.isTakingPhoto;
        this.isRecordingVideo = other.isRecordingVideo;
        this.flightState = other.flightState;
        this.radioChannelMode = other.radioChannelMode;
        this.rcElevator = other.rcElevator;
        this.rcRudder = other.rcRudder;
        this.rcThrottle = other.rcThrottle;
        this.rcAileron = other.rcAileron;
        this.cellVoltages = other.cellVoltages;
        this.gimbalPitch = other.gimbalPitch;
        this.gimbalRoll = other.gimbalRoll;
        this.gimbalYaw = other.gimbalYaw;
    }

    /**
     * Builds a new JSONObject from position, battery percent, altitude, time, bearing, speeds, GPS
     * and attitude. Link states, current, voltage, stick values, gimbal angles and camera flags
     * are left out.
     */
    public JSONObject getStateLog() {
        JSONObject stateLog = new JSONObject();
        try {
            // org.json's put(String, double) throws JSONException for NaN or infinite values.
            // Skipping a NaN coordinate keeps it from ending the object early.
            if(!Double.isNaN(latitude)){
                stateLog.put("Latitude", latitude);
            }
            if(!Double.isNaN(longitude)){
                stateLog.put("Longitude", longitude);
            }
            stateLog.put("BatteryPercent", this.remainingChargePercent);
            // Altitude and the doubles below are not checked. If one is NaN or infinite, put
            // throws and none of the keys after it are added.
            stateLog.put("Altitude", this.altitude);
            stateLog.put("Time", this.time);
            stateLog.put("Bearing", this.bearing);
            stateLog.put("XSpeed", this.xSpeed);
            stateLog.put("YSpeed", this.ySpeed);
            stateLog.put("ZSpeed", this.zSpeed);
            stateLog.put("GpsLevel", this.gpsLevel);
            stateLog.put("GpsNum", this.gpsNum);
            stateLog.put("Pitch", this.pitch);
            stateLog.put("Roll", this.roll);
            stateLog.put("Yaw", this.yaw);

        } catch (JSONException e) {
            // The failure is only logged, and the method still returns the keys added before the
            // exception, so a caller can receive a partial object.
            DebugLog.write(TAG, "JSON error", e);
        }
        return stateLog;
    }
}
