// Stand-in for Google Play services Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model):
// makes a marker image from a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
