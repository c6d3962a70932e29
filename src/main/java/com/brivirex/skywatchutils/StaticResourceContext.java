/*
 * Keeps one process-wide Context in a static field so code without a Context can reach it and its
 * Resources.
 */
package com.brivirex.skywatchutils;

import android.content.Context;
import android.content.res.Resources;

public class StaticResourceContext
{
    private static Context sAppContext;

    public static Resources getStaticResources() {
        // Throws NullPointerException until setContext has stored a Context.
        return sAppContext.getResources();
    }

    public static Context getContext()
    {
        return sAppContext;
    }

    public static void setContext(Context context) {
        sAppContext = context;
    }
}
