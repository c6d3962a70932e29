/*
 * Callback that receives a planned flight's waypoints encoded as one string.
 */
package com.brivirex.calnemex.ui.preflight;

public interface FlightPlannedCallback
{
    public void flightPlanned(String waypoints);
}
