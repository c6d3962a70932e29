/*
 * Callback asking for weather to be shown for map bounds passed as a string.
 */
package com.brivirex.calnemex.ui.preflight;

public interface PresentWeatherRequestedCallback
{
    public void presentWeatherRequested(String bounds);
}
