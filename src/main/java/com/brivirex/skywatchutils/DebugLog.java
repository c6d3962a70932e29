/*
 * Writes debug-level lines through android.util.Log, and only when a compile-time flag is on.
 */
package com.brivirex.skywatchutils;

import android.util.Log;

public class DebugLog
{
    /**
     * Because this is a constant, setting it to false lets the compiler drop the logging branches.
     */
    private static final boolean debugging = true;

    private DebugLog(){}

    public static void write(String tag, String data)
    {
        if(debugging)
        {
            Log.d(tag, data);
        }
    }

    public static void write(String tag, String data, Throwable e)
    {
        if(debugging)
        {
            Log.d(tag, data, e);
        }
    }
}
