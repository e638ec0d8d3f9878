/*
 * Draws a bitmap inside a rounded rectangle by filling a round rect with a shader built from that
 * bitmap. Alpha and the colour filter go to the same paint, and the drawn area follows the canvas
 * clip bounds on each draw call.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {
    public final Bitmap bitmap;
    public final RectF drawRect;
    public final Paint paint;
    public final int cornerRadius;

    public RoundedBitmapDrawable(int radius, Bitmap bitmap) {
        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.bitmap = bitmap;
        this.cornerRadius = radius;
        paint = new Paint();
        // CLAMP repeats the edge pixels wherever the drawn rectangle extends past the bitmap,
        // instead of tiling it.
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
        drawRect = new RectF();
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        // Reported as translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public final int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // The shader is not scaled, so the bitmap keeps its own size from the canvas origin. The
        // clip rectangle only decides which part shows and where the corners round.
        drawRect.set(canvas.getClipBounds());
        canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, paint);
    }
}
