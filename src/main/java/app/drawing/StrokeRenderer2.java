/*
 * Declares the operations of a stroke renderer: viewport, zoom and Orientation; pixel regions
 * moved through a ByteBuffer and Rect; bitmaps and layers; per-point stroke drawing from
 * MotionSample with engine callbacks; a StrokeInfo list with undo; background colour; and bounds
 * and size queries.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renreria.inkingengine.sdk.OnGraphicsWillBeUpdatedCallback;
import com.renreria.inkingengine.sdk.StrokeState;

import java.nio.ByteBuffer;
import java.util.List;

import app.ink.BrushSelection;
import app.ink.StrokeInfo;
import app.touch.MotionSample;

public interface StrokeRenderer2 {
    void setViewport(int width, int height, float zoom, Orientation orientation);

    void flush();

    void setOrientation(Orientation orientation);

    void setRenderTarget(BrushSelection target);

    BrushSelection getRenderTarget();

    void setZoom(float zoom);

    float getZoom();

    /**
     * readPixels and writePixels both move the region given by the Rect through the ByteBuffer.
     */
    void readPixels(ByteBuffer byteBuffer, Rect rect);

    void writePixels(ByteBuffer byteBuffer, Rect rect);

    void drawBitmap(Bitmap bitmap);

    void setLayerBitmap(int layer, Bitmap bitmap);

    void setStrokeState(StrokeState strokeState);

    StrokeState getStrokeState();

    void setLayer(int layer);

    void setEnabled(boolean enabled);

    void reset();

    void clear();

    void release();

    void dispose();

    void setCurrentPoint(MotionSample point);

    void prepareStroke();

    /**
     * drawStroke and addStroke take the same point and callback, but only addStroke returns a
     * boolean.
     */
    void drawStroke(MotionSample point, OnGraphicsWillBeUpdatedCallback callback);

    boolean addStroke(MotionSample point, OnGraphicsWillBeUpdatedCallback callback);

    boolean removeStrokes(MotionSample... points);

    void setErasing(boolean erasing);

    void redraw();

    void loadBitmap(Bitmap bitmap);

    void addStrokes(List<StrokeInfo> strokes);

    void setStrokes(List<StrokeInfo> strokes);

    List<StrokeInfo> getStrokes();

    void undo();

    void setBackgroundColor(int color);

    int getBackgroundColor();

    boolean isDirty();

    float getRotation();

    RectF getBounds();

    int getWidth();

    int getHeight();

    int getMaxWidth();

    int getMaxHeight();

    int getLayerWidth();

    int getStrokeCount();

    int getCanvasHeight();

    int getUndoCount();

    void scroll(int dx, int dy);

    /**
     * The four orientations that setViewport and setOrientation accept, including the two reversed
     * ones.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        REVERSE_PORTRAIT,
        REVERSE_LANDSCAPE
    }
}
