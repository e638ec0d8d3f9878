/*
 * Rounded bitmap drawable that can paint a second rounded layer over the thumbnail, covering the
 * canvas clip area, through paint2. The alpha of that layer is exposed as a property.
 */
package com.renreria.bamboopapertab.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Keep;

import app.device.RoundedBitmapDrawable;

public class ThumbDrawable extends RoundedBitmapDrawable {

    public Paint paint2;
    public Bitmap bitmap2;
    public BitmapShader shader;
    public RectF clipBounds;

    public ThumbDrawable(int cornerRadius, Bitmap bitmap) {
        super(cornerRadius, bitmap);

        paint2 = new Paint();
        paint2.setAntiAlias(true);
        clipBounds = new RectF();
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);

        // The overlay uses the canvas clip bounds, not the drawable bounds, and is drawn only when
        // both bitmap2 and shader are set.
        clipBounds.set(canvas.getClipBounds());
        if (bitmap2 != null && shader != null) {
            canvas.drawRoundRect(clipBounds, cornerRadius, cornerRadius, paint2);
        }
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    @Keep
    public int getDrawingsAlpha() {
        return paint2.getAlpha();
    }

    @Keep
    public void setDrawingsAlpha(int alpha) {
        paint2.setAlpha(alpha);
    }
}
