package app.render2;

import android.graphics.RectF;
import android.opengl.Matrix;

import app.drawing.StrokeRenderer2.Orientation;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * The view size, orientation and projection used to draw the page tiles.
 */
public final class Viewport {

    public int fullWidth;
    public int fullHeight;
    public int viewWidth;
    public int viewHeight;
    /**
     * The display orientation of the view.
     */
    public Orientation orientation;
    /**
     * The edge position of the first tile
     */
    public float scrollX;

    /**
     * Alpha, red, green, blue order.
     */
    public float[] backgroundColor = {0, 0, 0, 0};

    /**
     * Padding applied to the following tiles.
     */
    public RectF clipBox;

    /**
     * The projection buffer currently bound to this viewport
     */
    public FloatBuffer projectionBuffer;
    /**
     * Passed to TextureProgram.draw in the texture slot for the pass drawn before each page.
     */
    public int pageIndex;

    public Viewport(int fullWidth, int fullHeight, int viewWidth, int viewHeight, Orientation orientation) {
        this.fullWidth = fullWidth;
        this.fullHeight = fullHeight;
        setViewport(viewWidth, viewHeight, orientation);
    }

    public final void setViewport(int width, int height, Orientation orientation) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.orientation = orientation;

        float[] projection = new float[16];
        // Top-left origin with y growing downwards: bottom is height and top is 0.
        Matrix.orthoM(projection, 0, 0, width, height, 0, 0, 1);

        // Rotate the projection to the display orientation
        switch (orientation.ordinal()) {
            // Ordinal 0 keeps the unrotated projection; each rotation is followed by a shift by
            // the view size.
            case 1:
                Matrix.rotateM(projection, 0, -90, 0, 0, 1);
                Matrix.translateM(projection, 0, -height, 0, 0);
                break;
            case 2:
                Matrix.rotateM(projection, 0, 180, 0, 0, 1);
                Matrix.translateM(projection, 0, -width, -height, 0);
                break;
            case 3:
                Matrix.rotateM(projection, 0, 90, 0, 0, 1);
                Matrix.translateM(projection, 0, 0, -width, 0);
                break;
        }
        // Allocated once and overwritten on every resize or draw.
        if (projectionBuffer == null) projectionBuffer = androidx.activity.result.Buffers.asNativeFloatBuffer(ByteBuffer.allocateDirect(projection.length * 4));
        projectionBuffer.position(0);
        projectionBuffer.put(projection).position(0);
    }
}
