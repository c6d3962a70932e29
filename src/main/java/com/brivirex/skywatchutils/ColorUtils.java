package com.brivirex.skywatchutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Bitmap colouring helpers for map markers.
 */
public class ColorUtils {

    /** A copy of the bitmap with every visible pixel painted in the colour, keeping its alpha. */
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /** A copy of the bitmap with transparent margins of the given width and height on each side. */
    public static Bitmap addTransparentMargin(Bitmap bitmap, int marginX, int marginY) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + 2 * marginX,
                bitmap.getHeight() + 2 * marginY, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, marginX, marginY, null);
        return result;
    }
}
