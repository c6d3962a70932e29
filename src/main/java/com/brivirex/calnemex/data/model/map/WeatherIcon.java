/*
 * Maps weather condition strings to icon constants and back, using the lowercase hyphenated text
 * that each constant carries.
 */
package com.brivirex.calnemex.data.model.map;

public enum WeatherIcon {
    ClearDay("clear-day"),
    ClearNight("clear-night"),
    Cloudy("cloudy"),
    Fog("fog"),
    Hail("hail"),
    MeteorShower("meteor-shower"),
    PartlyCloudyDay("partly-cloudy-day"),
    PartlyCloudyNight("partly-cloudy-night"),
    Rain("rain"),
    Sleet("sleet"),
    Snow("snow"),
    Thunderstorm("thunderstorm"),
    Tornado("tornado"),
    Wind("wind"),

    DefaultValue("default_weather");

    private final String text;

    WeatherIcon(String s) {
        text = s;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Compares case-sensitively against each constant's text. "rain" gives Rain, while "Rain",
     * null or any unknown string falls back to DefaultValue.
     */
    public static WeatherIcon from(String str) {
        for (WeatherIcon icon : WeatherIcon.values()) {
            if (icon.toString().equals(str)) {
                return icon;
            }
        }
        return WeatherIcon.DefaultValue;
    }
}
