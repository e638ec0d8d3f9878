/*
 * Owns the ordered list of PageTile objects for a page flip and the state it shares with
 * PageRenderHandler, which changes it through applyScroll, obtainTile and drawTiles. Index 0 is
 * drawn last and so lies on top. currentTile is the tile a drag moves, and fitMode says whether a
 * release animation runs and toward which side. drawTiles advances animations, prunes finished
 * tiles, sets each tile's visible range and darkening and draws back to front. Once nothing
 * animates and one tile is left, it frees the pooled textures and reports the flip result to the
 * navigator.
 */
package app.render2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.view.ViewConfiguration;

import app.bitmap.BitmapCache;
import app.render.HandlerRenderer;
import app.render.shaders.TextureProgram;
import app.storage.PathResolver;
import app.tasks.FlipFinishedTask;

import com.renreria.bamboopapertab.controller.PageNavigator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import static android.opengl.GLES20.*;

/**
 * Keeps the page tiles of a page flip, animates them and draws them.
 */
public final class TileManager {

    /**
     * Fit modes.
     */
    public static final int ANIMATE = 1, ANIMATE_RIGHT = 2, ANIMATE_LEFT = 3;

    /**
     * Page orientations.
     */
    public static final int LEFT = 1, RIGHT = 2, TOP = 3, BOTTOM = 4;

    /**
     * Pool of released tiles. Being a HashSet, it holds a tile at most once, and obtainTile takes
     * tiles in no set order.
     */
    public HashSet<PageTile> recycledTiles = new HashSet<>();
    public PageTile currentTile;
    public TileCallback listener;
    public Context    context;

    public Viewport viewport;
    public BitmapCache bitmapCache;
    public PathResolver pathResolver;

    /**
     * Declared volatile so a value written on one thread is seen by others; drawTiles resets it to
     * ANIMATE when no tile animates.
     */
    public volatile int fitMode = ANIMATE;
    public Bitmap emptyBitmap;

    /**
     * Raw list of PageTile, cast on every read.
     */
    public ArrayList tiles = new ArrayList<>();
    public int
        orientation,
        canvasWidth,
        canvasHeight;
    /**
     * The animation direction sign along the orientation axis.
     */
    public int direction;
    /**
     * directionSize is half the canvas along the axis, set by updateDirection, and serves as the
     * flip threshold.
     */
    public float
        directionSize,
        halfWidth,
        halfHeight;

    public BaseRenderHandler<?> handler;
    /**
     * Distance in pixels between a sliding page and the page it replaces.
     */
    public float spacing;

    /**
     * Listener notified about the page flip.
     */
    public interface TileCallback {

    }

    /**
     * scale is the dragged edge position passed to applyScroll, offset the released position
     * compared with the threshold, and direction the fit mode after a release; the URIs name the
     * two pages to load.
     */
    public static final class RenderRequest {

        public Uri    firstUri;
        public Uri    secondUri;
        public float scale;
        public float offset;
        public int direction;

        public RenderRequest(float scale, float offset, int direction) {
            this.scale = scale;
            this.direction = direction;
            this.offset = offset;
        }

        /**
         * Used when adding tiles; direction 1 equals ANIMATE.
         */
        public RenderRequest(float scale, Uri first, Uri second) {
            this.scale = scale;
            this.offset = 0f;
            this.firstUri = first;
            this.secondUri = second;
            direction = 1;
        }
    }

    @SuppressLint("WrongConstant")
    public TileManager(Context context, PageRenderHandler handler) {
        this.context = context;
        this.handler = handler;
        handler.tileManager = this;
        // The services come from the context under custom names and are cast without a check.
        this.bitmapCache = (BitmapCache) context.getSystemService("bitmapCacheManager");
        this.pathResolver = (PathResolver) context.getSystemService("pathResolver");
        // Converts 16 density-independent pixels to pixels, e.g. 32 at density 2.
        this.spacing = 16f * context.getResources().getDisplayMetrics().density;

        ViewConfiguration cfg = ViewConfiguration.get(context);
        cfg.getScaledMinimumFlingVelocity();
        cfg.getScaledMaximumFlingVelocity();
    }

    /**
     * Advances the tile animations and draws the current tiles with the correct alpha.
     */
    public final void drawTiles() {
        // An empty list draws nothing and requests no render.
        if (tiles.isEmpty()) {
            return;
        }

        System.currentTimeMillis();
        PageTile previousTile = null;
        boolean animating = false;
        int i = 0;
        while (i < tiles.size()) {
            PageTile tile = (PageTile) tiles.get(i);
            int rotation = orientation;

            // Past 500 ms the edge snaps to animPositionEnd and the tile stops. Before that, the
            // eased fraction of elapsed time places the edge between start and end.
            if (tile.animating) {
                float travelTime = System.currentTimeMillis() - tile.animationStart;
                if (travelTime >= 500f) {
                    tile.setPageEdge(rotation, tile.animPositionEnd);
                    tile.animating = false;
                } else {
                    float originEdge = tile.animPositionStart;
                    float distance = tile.animPositionEnd - originEdge;
                    tile.setPageEdge(rotation, tile.interpolator.getInterpolation(travelTime / 500f) * distance + originEdge);
                }
            }

            // With ANIMATE_LEFT, a released tile whose edge reached its end is dropped unless it
            // is last. With ANIMATE_RIGHT, the tile after a released tile that reached its end is
            // dropped. The == comparison holds after the snap because setPageEdge stores the end
            // value exactly where getEdgeValue reads it.
            if (fitMode == ANIMATE_LEFT && tile != currentTile && tile.getEdgeValue(orientation) == tile.animPositionEnd && i + 1 < tiles.size()
                    || fitMode == ANIMATE_RIGHT && previousTile != null && previousTile != currentTile
                    && previousTile.getEdgeValue(orientation) == previousTile.animPositionEnd) {
                // The tile has reached its final position and is no longer needed
                tiles.remove(tile);
                recycledTiles.add(tile);
                // There is no increment here, because removal shifts the next tile into slot i and
                // previousTile stays the same.
                continue;
            }
            i++;
            // Only kept tiles decide whether another frame is needed.
            animating |= tile.animating;
            previousTile = tile;
        }

        Viewport vp = viewport;
        ArrayList tiles = this.tiles;
        int orientation = this.orientation;

        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, vp.viewWidth, vp.viewHeight);
        glDisable(GL_DEPTH_TEST);
        glEnable(GL_DITHER);
        float[] backgroundColor = vp.backgroundColor;
        // backgroundColor is stored alpha first, so indices 1, 2, 3, 0 give red, green, blue,
        // alpha.
        glClearColor(backgroundColor[1], backgroundColor[2], backgroundColor[3], backgroundColor[0]);
        glClear(GL_COLOR_BUFFER_BIT);
        glEnable(GL_BLEND);
        // Blending with ONE and ONE_MINUS_SRC_ALPHA expects colours already multiplied by alpha.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);

        PageTile tile = (PageTile) tiles.get(0);
        // The top tile is never darkened. Its visible range runs from the canvas start side (0, or
        // the full size for RIGHT and BOTTOM) to its own edge.
        tile.setAlpha(0f);

        switch (orientation) {
            case LEFT:
                vp.scrollX = 0;
                break;
            case RIGHT:
                vp.scrollX = vp.fullWidth;
                break;
            case TOP:
                vp.scrollX = 0;
                break;
            case BOTTOM:
                vp.scrollX = vp.fullHeight;
                break;
        }
        tile.setEdgeRange(orientation, vp.scrollX, tile.getEdgeValue(orientation));

        // Each lower tile is shown from the edge of the tile above to its own edge, widened by
        // clipBox, so only the part the upper tile leaves free is drawn.
        for (int j = 1; j < tiles.size(); j++) {
            PageTile tile1 = (PageTile) tiles.get(j);
            tile1.padding = vp.clipBox;
            tile1.setEdgeRange(orientation, tile.getEdgeValue(orientation), tile1.getEdgeValue(orientation));

            // cx is the distance of the upper tile's edge from the start side as a fraction of the
            // canvas. Darkening grows as 0.2 times sqrt(2 cx) up to 0.2 at the half point and then
            // stays there; it adds to the upper tile's amount and is capped at 1. Example: cx
            // 0.125 gives 0.2 times 0.5 = 0.1, so below an undarkened top tile the next one gets
            // 0.1.
            float alpha = tile.alpha;
            float pivotEdge = 0.2f;
            float position = tile.getEdgeValue(orientation);
            float cx;
            switch (orientation) {
                case LEFT:
                    cx = position / vp.fullWidth;
                    break;
                case RIGHT:
                    cx = 1 - position / vp.fullWidth;
                    break;
                case TOP:
                    cx = position / vp.fullHeight;
                    break;
                case BOTTOM:
                    cx = 1 - position / vp.fullHeight;
                    break;
                default:
                    cx = position / vp.fullWidth;
            }

            // Darken the tile below depending on how far the upper tile has moved
            float value = cx >= 0.5f ? pivotEdge : pivotEdge * (float) Math.sqrt(cx * 2);
            alpha += value;
            tile1.setAlpha(alpha < 1 ? alpha : 1);

            tile = tile1;
        }

        // Tiles are drawn back to front, the last first and index 0 last, so the top tile covers
        // the rest. Each is drawn twice with the same geometry and colour, first with vp.pageIndex
        // as texture and then with its own.
        for (int j = tiles.size() - 1; j >= 0; j--) {
            PageTile page = (PageTile) tiles.get(j);
            // Draw the background, then the page
            TextureProgram program;
            // The program is read under the class lock each time because onResize can replace it.
            synchronized (TextureProgram.class) {
                program = TextureProgram.instance;
                if (program == null) throw new IllegalStateException("Program not loaded");
            }
            program.draw(vp.projectionBuffer, vp.pageIndex, page.projectionBuffer, page.vertexBuffer,
                    page.texCoordBuffer, page.colorBuffer);

            TextureProgram program2;
            synchronized (TextureProgram.class) {
                program2 = TextureProgram.instance;
                if (program2 == null) throw new IllegalStateException("Program not loaded");
            }
            program2.draw(vp.projectionBuffer, page.textureId, page.projectionBuffer, page.vertexBuffer,
                        page.texCoordBuffer, page.colorBuffer);
        }

        glDisable(GL_DITHER);
        glClearColor(0f, 0f, 0f, 0f);


        handler.surface.requestRender();

        // When nothing animates the loop ends: pending frames are dropped and fitMode goes back to
        // ANIMATE, which stops scheduleNextFrame from posting again.
        if (!animating) {
            handler.cancelFrame();
            fitMode = ANIMATE;
            // Only a single remaining tile finishes the flip. That tile is pooled too, every
            // pooled texture with an id above 0 is deleted, and glGetError clears any error flag
            // the deletion leaves.
            if (this.tiles.size() == 1) {
                for (PageTile pageTile : (ArrayList<PageTile>) this.tiles) {
                    recycledTiles.add(pageTile);
                }
                this.tiles.clear();
                for (PageTile pageTile : recycledTiles) {
                    int textureId = pageTile.textureId;
                    if (textureId > 0) {
                        glDeleteTextures(1, new int[]{textureId}, 0);
                        glGetError();
                    }
                    pageTile.textureId = -1;
                }

                // listener must be a PageNavigator.TileCallbackImpl at this point. A synchronous
                // message to the stroke store's renderer returns a Boolean, and only TRUE becomes
                // true in the posted FlipFinishedTask.
                PageNavigator.TileCallbackImpl callback = (PageNavigator.TileCallbackImpl) listener;
                PageNavigator navigator = callback.navigator;
                int pageNumber = navigator.slideManager.handler.layerId;
                HandlerRenderer renderer = (HandlerRenderer) navigator.strokeStore;
                Boolean result = (Boolean) renderer.sendMessageSync(renderer.renderHandler.obtainMessage(301, pageNumber, 0));
                boolean equals = Boolean.TRUE.equals(result);
                callback.navigator.mainHandler.post(new FlipFinishedTask(callback, equals));
            }
        }
    }

    /**
     * Creates a new tile with the surface dimensions.
     */
    public final PageTile obtainTile() {
        // Reuses a pooled tile before creating one. A reused tile gets the current canvas size,
        // bounds at 0,0, no darkening and a fully visible area, while its texture and animation
        // fields are kept.
        int width = canvasWidth;
        int height = canvasHeight;
        Iterator<PageTile> it = recycledTiles.iterator();
        PageTile result = null;
        while (it.hasNext()) {
            result = it.next();
            it.remove();
            // Null entries are removed and skipped.
            if (result != null) {
                break;
            }
        }

        if (result == null) {
            result = new PageTile(width, height);
        } else {
            // Update tile dimensions
            result.pageWidth = width;
            result.pageHeight = height;
            if (result.pageBounds == null) {
                result.pageBounds = new RectF(0, 0, width, height);
            } else {
                result.pageBounds.right = width;
                result.pageBounds.bottom = height;
            }
            result.setAlpha(0f);
            result.pageBounds.left = 0;
            result.pageBounds.right = result.pageWidth;
            result.pageBounds.top = 0;
            result.pageBounds.bottom = result.pageHeight;
            result.setVisibleBounds(0, 0, result.pageBounds.right, result.pageBounds.bottom);
        }

        return result;
    }

    /**
     * Does nothing without a dragged tile. position is request.scale multiplied by direction, so
     * the comparisons hold for both signs.
     */
    public final void applyScroll(RenderRequest request) {
        if (currentTile == null) {
            return;
        }
        float position = direction * request.scale;
        // With ANIMATE_RIGHT, the dragged edge follows scale until it passes the edge of
        // tiles.get(1), where it stays; at least two tiles are needed. Example with direction 1
        // and that edge at 600: scale 400 gives 400, while scale 800 stays at 600.
        if (fitMode == ANIMATE_RIGHT) {
            PageTile tile = this.currentTile;
            // We need to access the lower tile to determine the edge
            float baseValue = ((PageTile) this.tiles.get(1)).getEdgeValue(orientation);
            if (position < direction * baseValue) {
                baseValue = request.scale;
            }
            tile.setPageEdge(this.orientation, baseValue);
        } else if (fitMode == ANIMATE_LEFT) {
            // The swipe must not show more than the page end
            PageTile tile = this.currentTile;
            ArrayList tiles = this.tiles;
            // ANIMATE_LEFT uses the third tile from the end and needs at least three tiles.
            // Example with direction 1 and that edge at 300: scale 500 gives 500, while scale 200
            // stays at 300.
            PageTile edgeTile = (PageTile) tiles.get(tiles.size() - 3);
            float baseValue = edgeTile.getEdgeValue(orientation);
            if (position > baseValue * direction) {
                baseValue = request.scale;
            }
            tile.setPageEdge(this.orientation, baseValue);
        } else {
            // Without a running animation the edge follows scale directly.
            PageTile tile = this.currentTile;
            tile.setPageEdge(this.orientation, request.scale);
        }
    }

    /**
     * Updates the direction.
     */
    public final void updateDirection() {
        // LEFT and TOP count positive and RIGHT and BOTTOM negative, so multiplying by direction
        // turns past-the-half-point into a single comparison. Example: RIGHT on a 1080 wide canvas
        // gives direction -1 and directionSize 540. Other values leave both fields unchanged.
        switch (orientation) {
            case LEFT:
                direction = 1;
                directionSize = halfWidth;
                break;
            case RIGHT:
                direction = -1;
                directionSize = halfWidth;
                break;
            case TOP:
                direction = 1;
                directionSize = halfHeight;
                break;
            case BOTTOM:
                direction = -1;
                directionSize = halfHeight;
                break;
        }
    }
}
