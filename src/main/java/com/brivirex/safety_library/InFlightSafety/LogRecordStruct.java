/*
 * Pairs a drone state snapshot with the wall-clock milliseconds at which the record was created,
 * kept apart from the state's time.
 */
package com.brivirex.safety_library.InFlightSafety;

import java.util.Calendar;

public class LogRecordStruct {
    public final long recordTime;
    public final DroneStateStruct droneStateStruct;


    public LogRecordStruct(
            final DroneStateStruct droneStateStruct) {
        this.recordTime = Calendar.getInstance().getTimeInMillis() ;
        this.droneStateStruct = droneStateStruct;
    }


}
