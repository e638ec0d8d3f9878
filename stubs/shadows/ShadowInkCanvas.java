/*
 * Stands in for the native side of the ink SDK's InkCanvas (the maker's renderer, which can't be
 * had), as a Robolectric shadow. Each Layer owns a bitmap (see the Layer stand-in); the canvas keeps
 * its target layer and clip, and draws strokes, clears, combines layers and copies pixels with
 * android.graphics.Canvas; a bitmap loaded into a layer (its GL texture upload) is drawn into the
 * layer's bitmap. Strokes are Catmull-Rom curves through the path's points, each point
 * carrying x, y, then its width and alpha when the paint leaves them to the points (NaN).
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renreria.ink.NativeHandles;
import com.renreria.ink.geometry.WRect;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.DirectBrush;
import com.renreria.ink.rasterization.InkCanvas;
import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.rasterization.ParticleBrush;
import com.renreria.ink.rasterization.StrokeBrush;
import com.renreria.ink.rasterization.StrokeJoin;
import com.renreria.ink.rasterization.StrokePaint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

@Implements(value = InkCanvas.class, isInAndroidSdk = false)
public class ShadowInkCanvas {

    private Layer target;
    private RectF clip;

    @Implementation
    protected long nativeInitialize() {
        return NativeHandles.register(this);
    }

    @Implementation
    protected void nativeFinalize(long canvasHandle) {
        NativeHandles.release(canvasHandle);
        target = null;
    }

    @Implementation
    protected void nativeSetTarget(long canvasHandle, long layerHandle) {
        target = NativeHandles.get(layerHandle, Layer.class);
        clip = null;
    }

    @Implementation
    protected void nativeSetTargetClipRect(long canvasHandle, long clipRectHandle) {
        WRect rect = NativeHandles.get(clipRectHandle, WRect.class);
        clip = rect == null || rect.isNaN() ? null : rect.toRectF();
    }

    @Implementation
    protected void nativeDisableTargetClipRect(long canvasHandle) {
        clip = null;
    }

    @Implementation
    protected void nativeInitLayer(long canvasHandle, long layerHandle, float width, float height, boolean ownsResources) {
        initLayer(layerHandle, width, height);
    }

    /**
     * The framebuffer, renderbuffer and texture arguments and ownsResources are ignored here, so
     * the layer gets the same plain bitmap as nativeInitLayer gives.
     */
    @Implementation
    protected void nativeInitLayerWithResources(long canvasHandle, long layerHandle, float width, float height,
                                                int framebuffer, int renderbuffer, int texture, boolean ownsResources) {
        initLayer(layerHandle, width, height);
    }

    /**
     * Sizes are cut to whole pixels, so a width of 10.9 gives a 10-pixel bitmap.
     */
    private static void initLayer(long layerHandle, float width, float height) {
        Layer layer = NativeHandles.get(layerHandle, Layer.class);
        if (layer != null) {
            layer.width = (int) width;
            layer.height = (int) height;
            layer.getBitmap();
        }
    }

    /** The target's bitmap as a canvas, clipped to the clip rectangle; null without a target. */
    private Canvas targetCanvas() {
        if (target == null || target.isDisposed()) {
            return null;
        }
        Canvas canvas = new Canvas(target.getBitmap());
        if (clip != null) {
            canvas.clipRect(clip);
        }
        return canvas;
    }

    @Implementation
    protected void nativeClearColor(long canvasHandle, float r, float g, float b, float a) {
        Canvas canvas = targetCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255)),
                    PorterDuff.Mode.SRC);
        }
    }

    @Implementation
    protected void nativeDrawLayer(long canvasHandle, long layerHandle, float[] matrix, byte mode) {
        Layer source = NativeHandles.get(layerHandle, Layer.class);
        Canvas canvas = targetCanvas();
        if (source == null || canvas == null) {
            return;
        }
        // A layer drawn onto itself is copied first, so the drawing reads the pixels as they were
        // before it began.
        Bitmap bitmap = source == target ? source.getBitmap().copy(Bitmap.Config.ARGB_8888, false) : source.getBitmap();
        Matrix transform = new Matrix();
        if (matrix != null) {
            // back from the column-major 4x4 GL matrix that Mx.convertTo4x4Matrix made
            transform.setValues(new float[] {matrix[0], matrix[4], matrix[12], matrix[1], matrix[5], matrix[13],
                    matrix[3], matrix[7], matrix[15]});
        }
        canvas.drawBitmap(bitmap, transform, blendPaint(BlendMode.fromByte(mode)));
    }

    private static Paint blendPaint(BlendMode mode) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(mode.getPorterDuffMode()));
        return paint;
    }

    @Implementation
    protected void nativeReadPixels(long canvasHandle, int x, int y, int width, int height, ByteBuffer buffer, int offset) {
        // Unlike the drawing calls, pixel reads and writes use the target bitmap directly, so they
        // ignore the clip rectangle and a disposed target.
        if (target == null || width <= 0 || height <= 0) {
            return;
        }
        Bitmap part = Bitmap.createBitmap(target.getBitmap(), x, y, width, height);
        ByteBuffer out = buffer.duplicate();
        out.position(offset);
        part.copyPixelsToBuffer(out.slice());
    }

    @Implementation
    protected void nativeWritePixels(long canvasHandle, int x, int y, int width, int height, ByteBuffer buffer, int offset) {
        if (target == null || width <= 0 || height <= 0) {
            return;
        }
        Bitmap part = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer in = buffer.duplicate();
        in.position(offset);
        part.copyPixelsFromBuffer(in.slice());
        new Canvas(target.getBitmap()).drawBitmap(part, x, y, blendPaint(BlendMode.BLENDMODE_OVERWRITE));
    }

    /** The upload of the bitmap as the layer's texture: the layer's pixels become the bitmap's. */
    @Implementation
    protected void loadBitmap(Layer layer, Bitmap bitmap, int filter, int wrap) {
        layer.getBitmap().eraseColor(Color.TRANSPARENT);
        copy(bitmap, layer.getBitmap(), 0, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Implementation
    protected void nativeReadPixelsInBitmap(long canvasHandle, Bitmap bitmap, int srcX, int srcY, int dstX, int dstY, int width, int height) {
        if (target != null) {
            copy(target.getBitmap(), bitmap, srcX, srcY, dstX, dstY, width, height);
        }
    }

    @Implementation
    protected void nativeWritePixelsFromBitmap(long canvasHandle, Bitmap bitmap, int srcX, int srcY, int dstX, int dstY, int width, int height) {
        if (target != null) {
            copy(bitmap, target.getBitmap(), srcX, srcY, dstX, dstY, width, height);
        }
    }

    private static void copy(Bitmap from, Bitmap to, int srcX, int srcY, int dstX, int dstY, int width, int height) {
        new Canvas(to).drawBitmap(from, new Rect(srcX, srcY, srcX + width, srcY + height),
                new Rect(dstX, dstY, dstX + width, dstY + height), blendPaint(BlendMode.BLENDMODE_OVERWRITE));
    }

    /**
     * Draws size values of vertices from offset, step values a point: the segments of the Catmull-Rom
     * path, the first from ts and the last up to tf. The join gets the changed area and last point.
     */
    @Implementation
    protected void nativeDrawStroke(long canvasHandle, long paintHandle, long strokeJoinHandle, FloatBuffer vertices,
                                    int offset, int size, int step, float ts, float tf) {
        StrokePaint strokePaint = NativeHandles.get(paintHandle, StrokePaint.class);
        StrokeJoin join = NativeHandles.get(strokeJoinHandle, StrokeJoin.class);
        Canvas canvas = targetCanvas();
        if (join != null) {
            join.getDirtyArea().setNaN();
        }
        // Each segment needs four control points, so fewer than four draws nothing; for example,
        // size 12 with step 3 gives 4 points and exactly one segment.
        int points = step <= 0 ? 0 : size / step;
        if (strokePaint == null || canvas == null || points < 4) {
            return;
        }
        boolean variableWidth = strokePaint.hasVariableWidth() && step > 2;
        int alphaIndex = strokePaint.hasVariableAlpha() ? (variableWidth ? 3 : 2) : -1;
        if (alphaIndex >= step) {
            alphaIndex = -1;
        }
        float fixedWidth = Float.isNaN(strokePaint.getWidth()) ? 1f : strokePaint.getWidth();
        int color = strokePaint.getColor();
        float fixedAlpha = Color.alpha(color) / 255f;

        StrokeBrush brush = strokePaint.getStrokeBrush();
        BlendMode mode = BlendMode.BLENDMODE_NORMAL;
        boolean antialias = true;
        Bitmap stamp = null;
        float spacing = 0f;
        if (brush instanceof DirectBrush) {
            ShadowDirectBrush direct = Shadow.extract(brush);
            mode = direct.blendMode == null ? mode : direct.blendMode;
            antialias = direct.gradientAntialiasing;
        } else if (brush instanceof ParticleBrush) {
            ParticleBrush particles = (ParticleBrush) brush;
            mode = particles.getBlendingMode();
            Bitmap[] shapes = particles.getShapeTextures();
            stamp = shapes != null && shapes.length > 0 ? shapes[0] : null;
            spacing = particles.getSpacing();
        }
        Paint paint = new Paint();
        paint.setAntiAlias(antialias);
        paint.setStyle(Paint.Style.FILL);
        // The colour is drawn opaque, and the paint's alpha is set again at each sample from the
        // points' alpha or the colour's alpha.
        paint.setColor(color | 0xff000000);
        paint.setXfermode(new PorterDuffXfermode(mode.getPorterDuffMode()));
        if (stamp != null) {
            paint.setColorFilter(new PorterDuffColorFilter(color | 0xff000000, PorterDuff.Mode.SRC_IN));
        }

        float[][] p = new float[4][4];
        float prevX = 0, prevY = 0, prevR = 0, travelled = 0;
        boolean first = true;
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int segment = 0; segment + 3 < points; segment++) {
            for (int k = 0; k < 4; k++) {
                int i = offset + (segment + k) * step;
                p[k][0] = vertices.get(i);
                p[k][1] = vertices.get(i + 1);
                p[k][2] = variableWidth ? vertices.get(i + 2) : fixedWidth;
                p[k][3] = alphaIndex >= 0 ? vertices.get(i + alphaIndex) : fixedAlpha;
            }
            float t0 = segment == 0 ? ts : 0f;
            float t1 = segment + 4 == points ? tf : 1f;
            float length = (float) Math.hypot(p[2][0] - p[1][0], p[2][1] - p[1][1]);
            // There is about one sample per 2 pixels of the chord from p1 to p2; a chord of 10
            // over the full 0..1 range gives 5 steps and 6 positions.
            int samples = Math.max(1, (int) Math.ceil(length * Math.abs(t1 - t0) / 2f));
            for (int s = 0; s <= samples; s++) {
                float t = t0 + (t1 - t0) * s / samples;
                float x = catmullRom(p[0][0], p[1][0], p[2][0], p[3][0], t);
                float y = catmullRom(p[0][1], p[1][1], p[2][1], p[3][1], t);
                // The radius is half the width, taken linearly between p1 and p2 and never below
                // 0.5.
                float r = Math.max(0.5f, (p[1][2] + (p[2][2] - p[1][2]) * t) / 2f);
                float alpha = Math.max(0f, Math.min(1f, p[1][3] + (p[2][3] - p[1][3]) * t));
                paint.setAlpha(Math.round(alpha * 255));
                if (stamp != null) {
                    travelled += first ? 0f : (float) Math.hypot(x - prevX, y - prevY);
                    // Only the first shape texture is stamped, once every spacing times diameter
                    // of travel and at least 1 pixel apart; the fill textures are not used.
                    if (first || travelled >= Math.max(1f, spacing * 2 * r)) {
                        canvas.drawBitmap(stamp, null, new RectF(x - r, y - r, x + r, y + r), paint);
                        travelled = 0f;
                    }
                } else {
                    Path piece = new Path();
                    if (!first) {
                        float dx = x - prevX, dy = y - prevY;
                        float d = (float) Math.hypot(dx, dy);
                        if (d > 0f) {
                            float nx = -dy / d, ny = dx / d;
                            piece.moveTo(prevX + nx * prevR, prevY + ny * prevR);
                            piece.lineTo(x + nx * r, y + ny * r);
                            piece.lineTo(x - nx * r, y - ny * r);
                            piece.lineTo(prevX - nx * prevR, prevY - ny * prevR);
                            piece.close();
                        }
                    }
                    if (!first || strokePaint.hasStartCap()) {
                        piece.addCircle(x, y, r, Path.Direction.CW);
                    }
                    canvas.drawPath(piece, paint);
                }
                left = Math.min(left, x - r);
                top = Math.min(top, y - r);
                right = Math.max(right, x + r);
                bottom = Math.max(bottom, y + r);
                prevX = x;
                prevY = y;
                prevR = r;
                first = false;
            }
        }
        if (join != null && !first) {
            // The dirty area is padded by one pixel on each side of the stamped or filled extent.
            join.getDirtyArea().set(left - 1, top - 1, right - left + 2, bottom - top + 2);
        }
    }

    /**
     * Uniform Catmull-Rom: t = 0 gives p1 and t = 1 gives p2.
     */
    private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
        return 0.5f * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
                + (3 * p1 - p0 - 3 * p2 + p3) * t * t * t);
    }
}
