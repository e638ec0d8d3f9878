/*
 * Stand-in for the maker's graphics helper library (which can't be had): draws one bitmap scaled
 * into another with filtering.
 */
package com.renreria.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class BitmapSampling {

    private BitmapSampling() {
    }

    /**
     * Replaces the pixels of destination with source scaled to its size.
     */
    public static void downsample(Bitmap source, Bitmap destination) {
        Canvas canvas = new Canvas(destination);
        destination.eraseColor(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, destination.getWidth(), destination.getHeight()), paint);
    }

    /**
     * The same as downsample, under the name some callers use.
     */
    public static void a(Bitmap source, Bitmap destination) {
        downsample(source, destination);
    }
}
