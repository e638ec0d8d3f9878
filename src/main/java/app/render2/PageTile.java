/*
 * Holds one page texture as a quad whose page rectangle slides along one axis and whose drawn part
 * is a sub-rectangle of it. Position is driven through a single leading edge: setPageEdge moves
 * the page so that getEdgeValue returns the given value for the same orientation, and
 * startAnimation together with TileManager.drawTiles moves that edge over 500 ms. setEdgeRange
 * turns a range along the axis into visible bounds, which fill the vertex and texture-coordinate
 * buffers, while setTexture uploads the bitmap and builds the tile projection. The direct buffers
 * are allocated on first use and then overwritten in place.
 */
package app.render2;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.Matrix;

import animation.easing.SineInOutInterpolator;

import app.touch.GlUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A tile is a page texture with a configurable visible part and specific bounds.
 * A page flip uses multiple tiles ordered according to a specific orientation.
 */
public final class PageTile {

    public FloatBuffer projectionBuffer;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer colorBuffer;

    /**
     * The animationStart time in ms
     */
    public long  animationStart;
    /**
     * The start and end positions of the page edge during an animation
     */
    public float animPositionStart;
    /**
     * Edge values along the orientation's axis in pixels; drawTiles moves the edge from start to
     * end and snaps it to end after 500 ms.
     */
    public float animPositionEnd;
    /**
     * -1 means no texture. setTexture passes the current id to GlUtils.loadTexture, and drawTiles
     * deletes ids above 0 and resets them to -1.
     */
    public int textureId = -1;
    public RectF visibleBounds = new RectF();
    public boolean animating   = false;
    /**
     * The padding used in this page tile.
     */
    public RectF  padding;
    /**
     * The full page bounds.
     */
    public RectF  pageBounds;
    public int pageWidth, pageHeight;
    /**
     * Darkening amount; setAlpha stores it and writes 1 - alpha as the grey level of the colour
     * buffer.
     */
    public float alpha;

    public SineInOutInterpolator interpolator;
    /**
     * Four vertices of two floats each, in the order left-top, right-top, left-bottom,
     * right-bottom.
     */
    public float[] vCoords = new float[8];
    public float[] tCoords = new float[8];

    /**
     * Creates a tile page with the specified width and height.
     *
     * @param pageWidth  The page width
     * @param pageHeight The page height
     */
    public PageTile(int pageWidth, int pageHeight) {
        this.interpolator = new SineInOutInterpolator();
        this.padding = new RectF();
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;

        if (pageBounds == null) {
            pageBounds = new RectF(0, 0, pageWidth, pageHeight);
        } else {
            pageBounds.right = pageWidth;
            pageBounds.bottom = pageHeight;
        }
        // Starts undarkened, which also allocates the colour buffer.
        setAlpha(0f);
    }

    public final void startAnimation(int orientation, boolean show) {
        animating = true;
        long currentTime = System.currentTimeMillis();

        float start = 0, end;
        final int measureSize;
        // start is the edge value with the page fully off the canvas and end the value with it
        // covering the canvas; for RIGHT the left edge goes from pageWidth to 0, for the default
        // LEFT the right edge goes from 0 to pageWidth.
        switch (orientation) {
            case TileManager.RIGHT:
                measureSize = pageWidth;
                start = measureSize;
                end = 0;
                break;
            case TileManager.TOP:
                measureSize = pageHeight;
                end = measureSize;
                break;
            case TileManager.BOTTOM:
                measureSize = pageHeight;
                start = measureSize;
                end = 0;
                break;
            default:
                measureSize = pageWidth;
                end = measureSize;
                break;
        }

        // Showing runs from start to end, and hiding swaps the two.
        if (show) {
            animPositionEnd = end;
            animPositionStart = start;
        } else {
            animPositionEnd = start;
            animPositionStart = end;
        }
        float currentEdge = getEdgeValue(orientation);
        // fraction is the share of the travel already covered. Inverting fraction = (1 - cos(pi
        // t)) / 2 gives the matching time t of a 500 ms run, so the animation resumes where the
        // drag left off. Example: fraction 0.5 gives acos(0) / pi = 0.5, elapsed 250 ms; fraction
        // 0 gives 0 ms. A fraction above 1 makes acos return NaN, which casts to 0.
        float fraction = Math.abs(animPositionStart - currentEdge) / measureSize;

        // Inverse of the sine easing: the elapsed time matching the distance already travelled
        long elapsed = (long) ((float) (Math.acos(1.0f - fraction * 2.0f) / Math.PI) * 500.0f);
        // Backdating the start lets drawTiles use now minus animationStart directly.
        animationStart = currentTime - elapsed;
    }

    /**
     * Returns the edge that setPageEdge sets for the same orientation: the right edge for LEFT,
     * left for RIGHT, bottom for TOP and top for BOTTOM. Any other value falls back to the bottom
     * edge.
     */
    public final float getEdgeValue(int orientation) {
        switch (orientation) {
            case TileManager.LEFT:
                return pageBounds.right;
            case TileManager.RIGHT:
                return pageBounds.left;
            case TileManager.TOP:
                return pageBounds.bottom;
            case TileManager.BOTTOM:
                return pageBounds.top;
        }
        return pageBounds.bottom;
    }

    /**
     * Sets the item alpha 0 -> 1.
     *
     * @param alpha The alpha
     */
    public final void setAlpha(float alpha) {
        this.alpha = alpha;
        float v = 1f - alpha;
        float[] color = {v, v, v, 1f};
        // Holds 16 bytes for the four floats, allocated once and reused on every call.
        if (colorBuffer == null) colorBuffer = androidx.activity.result.Buffers.asNativeFloatBuffer(ByteBuffer.allocateDirect((4 * color.length)));
        colorBuffer.position(0);
        colorBuffer.put(color).position(0);
    }

    /**
     * Sets the item drawing bounds.
     * <p>
     * The {@code visibleBounds} must be inside {@code pageBounds}.
     *
     * @param x The item left edge
     * @param y The item top edge
     * @param x2 The item right edge
     * @param y2 The item bottom edge
     */
    public final void setVisibleBounds(float x, float y, float x2, float y2) {
        visibleBounds.left = x;
        visibleBounds.top = y;
        visibleBounds.right = x2;
        visibleBounds.bottom = y2;

        // The check comes before any buffer is written, so a rejected call leaves visibleBounds
        // holding the new values but leaves the buffers as they were.
        if (!pageBounds.contains(visibleBounds))
            throw new IllegalArgumentException("Drawing Bounds are not inside page. Position: " +
                    pageBounds.toShortString() + " VisibleBox: " + visibleBounds.toShortString());

        vCoords[0] = vCoords[4] = visibleBounds.left;
        vCoords[1] = vCoords[3] = visibleBounds.top;
        vCoords[2] = vCoords[6] = visibleBounds.right;
        vCoords[5] = vCoords[7] = visibleBounds.bottom;

        // Texture coordinates are pixel offsets from the page's top-left corner, not values from 0
        // to 1. Example: page left at -200 and visible left at 0 give texLeft 200.
        float texLeft = visibleBounds.left - pageBounds.left;
        float texRight = texLeft + visibleBounds.width();
        float texTop = visibleBounds.top - pageBounds.top;
        float texBottom = texTop + visibleBounds.height();
        tCoords[0] = tCoords[4] = texLeft;
        tCoords[1] = tCoords[3] = texTop;
        tCoords[2] = tCoords[6] = texRight;
        tCoords[5] = tCoords[7] = texBottom;

        if (vertexBuffer == null) {
            vertexBuffer = androidx.activity.result.Buffers.asNativeFloatBuffer(ByteBuffer.allocateDirect(vCoords.length * 4));
        }
        vertexBuffer.position(0);
        vertexBuffer.put(vCoords).position(0);

        if (texCoordBuffer == null) {
            texCoordBuffer = androidx.activity.result.Buffers.asNativeFloatBuffer(ByteBuffer.allocateDirect(tCoords.length * 4));
        }
        texCoordBuffer.position(0);
        texCoordBuffer.put(tCoords).position(0);
    }

    /**
     * Only the axis of the orientation is narrowed, and the other axis keeps the full page. On the
     * start side the range is widened by the padding but clamped to the page; for example, LEFT
     * with rangeStart 300 and padding.left 2 shows 298 up to rangeEnd.
     */
    public final void setEdgeRange(int orientation, float rangeStart, float rangeEnd) {
        float vLeft = 0, vTop = 0, vRight = pageWidth, vBottom = pageHeight;
        switch (orientation) {
            case TileManager.LEFT:
                vLeft = Math.max(0, rangeStart - padding.left);
                vRight = rangeEnd;
                break;
            case TileManager.RIGHT:
                vLeft = rangeEnd;
                vRight = Math.min(pageWidth, rangeStart + padding.right);
                break;
            case TileManager.TOP:
                vTop = Math.max(0, rangeStart - padding.top);
                vBottom = rangeEnd;
                break;
            case TileManager.BOTTOM:
                vTop = rangeEnd;
                vBottom = Math.min(pageHeight, rangeStart + padding.bottom);
                break;
        }
        setVisibleBounds(vLeft, vTop, vRight, vBottom);
    }

    /**
     * This method will replace the current tile with a new bitmap texture.
     */
    public final void setTexture(Bitmap bm) {
        this.textureId = GlUtils.loadTexture(bm, textureId);
        float[] projection = new float[16];
        // The projection spans minus to plus the page size on both axes and depends only on that
        // size.
        Matrix.orthoM(projection, 0, -pageWidth, pageWidth, -pageHeight, pageHeight, 0, 1);
        if (projectionBuffer == null) projectionBuffer = androidx.activity.result.Buffers.asNativeFloatBuffer(ByteBuffer.allocateDirect(projection.length * 4));
        projectionBuffer.position(0);
        projectionBuffer.put(projection).position(0);
    }

    /**
     * Moves the whole page so that its leading edge sits at posX while keeping its width or
     * height; the other axis is left as it was. Unknown orientations change nothing.
     */
    public final void setPageEdge(int orientation, float posX) {
        switch (orientation) {
            case TileManager.LEFT:
                pageBounds.right = posX;
                pageBounds.left = posX - this.pageWidth;
                break;
            case TileManager.RIGHT:
                pageBounds.left = posX;
                pageBounds.right = posX + this.pageWidth;
                break;
            case TileManager.TOP:
                pageBounds.bottom = posX;
                pageBounds.top = posX - this.pageHeight;
                break;
            case TileManager.BOTTOM:
                pageBounds.top = posX;
                pageBounds.bottom = posX + this.pageHeight;
                break;
        }
    }
}
