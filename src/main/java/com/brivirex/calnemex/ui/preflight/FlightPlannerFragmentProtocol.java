/*
 * Contract that a flight-planner fragment offers: registering flight-planned and weather-request
 * callbacks, and starting a map search.
 */
package com.brivirex.calnemex.ui.preflight;

public interface FlightPlannerFragmentProtocol
{
    public void setFlightPlannedCallback(FlightPlannedCallback callback);
    public void setPresentWeatherRequestedCallback(PresentWeatherRequestedCallback callback);
    public void searchMap();
}
