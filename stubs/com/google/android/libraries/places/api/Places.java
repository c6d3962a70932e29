// Stand-in for the Places SDK's Places (com.google.android.libraries.places.api), which needs
// Google's servers: there is nothing to initialise.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    public static void initialize(Context context, String apiKey) {
    }
}
