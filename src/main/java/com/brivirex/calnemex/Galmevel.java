/*
 * Application subclass whose attachBaseContext only delegates to the superclass.
 */
package com.brivirex.calnemex;

import android.app.Application;
import android.content.Context;

public class Galmevel extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
