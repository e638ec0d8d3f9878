package app.render.gl;

import android.graphics.RectF;

import app.drawing.BufferUtils;
import app.ink.ImageItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Comparator;

/**
 * An image of a page with its bitmap loaded, as RenderState draws it: a quad of the bitmap's size
 * scaled by ratio, with the GL buffers of its quad, shadow frame and matrices.
 */
public final class LoadedImage {
    /** Strip order of the 16 shadow frame vertices: the ring of eight cells, then the middle. */
    private static final short[] SHADOW_INDICES = {0, 12, 1, 12, 2, 13, 3, 13, 4, 13, 5, 14, 6, 14, 7, 14,
            8, 15, 9, 15, 10, 15, 11, 12, 0, 12, 12, 13, 15, 14};

    public final ImageItem image;
    /** On-screen pixels per bitmap pixel. */
    public float ratio = 1f;
    public int textureId;
    public boolean highlighted;
    public float width;
    public float height;
    public final RectF bounds = new RectF();
    public final float[] modelMatrix = new float[16];
    public final float[] mvMatrix = new float[16];
    public final FloatBuffer mvpBuffer = BufferUtils.allocateFloatBuffer(16);
    public final FloatBuffer quadBuffer = BufferUtils.allocateFloatBuffer(70);
    public final FloatBuffer shadowBuffer = BufferUtils.allocateFloatBuffer(80);
    public final FloatBuffer colorFilterBuffer = BufferUtils.allocateFloatBuffer(14 * 4);
    public final ShortBuffer indexBuffer;

    public LoadedImage(ImageItem image) {
        this.image = image;
        if (image.bitmap != null) {
            width = image.bitmap.getWidth();
            height = image.bitmap.getHeight();
        }
        for (int i = 0; i < 14 * 4; i++) {
            colorFilterBuffer.put(1f);
        }
        colorFilterBuffer.position(0);
        indexBuffer = ByteBuffer.allocateDirect(SHADOW_INDICES.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(SHADOW_INDICES).position(0);
    }

    public float getScale() {
        return ratio;
    }

    /**
     * The on-screen rectangle: the image's position (its top-left, in page units) and width
     * brought to pixels by the same factor as the bitmap.
     */
    public void updateBounds() {
        float screenWidth = width * ratio;
        float screenHeight = height * ratio;
        float toScreen = image.width > 0f ? screenWidth / image.width : ratio;
        float left = image.position != null ? image.position.x * toScreen : 0f;
        float top = image.position != null ? image.position.y * toScreen : 0f;
        bounds.set(left, top, left + screenWidth, top + screenHeight);
    }

    /** Draw order: images in the order they were added to the page. */
    public static final class Order implements Comparator<LoadedImage> {
        @Override
        public int compare(LoadedImage a, LoadedImage b) {
            return Long.compare(a.image.pageImageId, b.image.pageImageId);
        }
    }
}
