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

/**
 * Drawing surface for ink strokes. beginStroke, addPoint or addPoints, and endStroke build one
 * stroke. Both ends of the stroke take an inking SDK callback. readPixels and writePixels move the
 * pixels inside rect through the buffer.
 */
public interface StrokeRenderer2 {
    RectF getBounds();

    StrokeState getStrokeState();

    int getWidth();

    void setStrokeState(StrokeState strokeState);

    int getHeight();

    int getSurfaceWidth();

    void addPoint(MotionSample motionSample);

    void invalidate();

    void endStroke(MotionSample motionSample, OnGraphicsWillBeUpdatedCallback onGraphicsWillBeUpdatedCallback);

    BrushSelection getBrush();

    void readPixels(ByteBuffer byteBuffer, Rect rect);

    void setStrokes(List<StrokeInfo> list);

    void setup(int width, int height, float scale, Orientation orientation);

    int getSurfaceHeight();

    int getColor();

    int getBackgroundColor();

    void setBrush(BrushSelection brushSelection);

    void setOrientation(Orientation orientation);

    float getScale();

    int getStrokeCount();

    void clear();

    boolean beginStroke(MotionSample motionSample, OnGraphicsWillBeUpdatedCallback onGraphicsWillBeUpdatedCallback);

    void dispose();

    void setScale(float scale);

    void redraw();

    void addStrokes(List<StrokeInfo> list);

    void writePixels(ByteBuffer byteBuffer, Rect rect);

    void drawBitmap(Bitmap bitmap);

    List<StrokeInfo> getStrokes();

    void flush();

    int getMaxTextureSize();

    boolean isDirty();

    void setColor(int color);

    float getStrokeWidth();

    void setEraserEnabled(boolean enabled);

    void setVisible(boolean visible);

    void reset();

    void setLayerBitmap(int layer, Bitmap bitmap);

    void present();

    void setBackgroundColor(int color);

    boolean addPoints(MotionSample... samples);

    int getTextureId();

    void resize(int width, int height);

    void restore();

    void copyToBitmap(Bitmap bitmap);

    /**
     * Screen rotation passed to setup and setOrientation.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        REVERSE_PORTRAIT,
        REVERSE_LANDSCAPE
    }
}
