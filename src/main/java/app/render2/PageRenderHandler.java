/*
 * Turns render-thread messages into page-flip work on a TileManager, which must be attached first
 * because onResize and every message read the tileManager field. onResize sizes the manager,
 * reloads the shared texture program and builds the Viewport. createFrame then dispatches on
 * message.what to do one of three things: scroll the dragged tile, add tiles for a new flip with
 * textures from the bitmap cache, or release the drag into an animation. The animation runs as a
 * self-posting loop: scheduleNextFrame draws, then posts another frame message about 16 ms later,
 * until drawTiles resets fitMode to TileManager.ANIMATE. cancelFrame removes any queued frame
 * message, so at most one stays pending.
 */
package app.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.render.HandlerRenderer;
import app.render.MessageSource;
import app.render.shaders.TextureProgram;
import app.render.surface.HandleResult;
import app.render.surface.RenderSurface;
import app.render2.TileManager.RenderRequest;
import app.render2.TileManager.TileCallback;
import app.tasks.FlipResultTask;
import app.touch.GlUtils;
import app.drawing.StrokeRenderer2.Orientation;

import com.renreria.bamboopapertab.controller.PageNavigator;

import v2.FrameTimer;

import java.util.ArrayList;

/**
 * Manages page rendering.
 * <p>
 * A page is backed up by several {@link PageTile} objects, ordered along the page orientation.
 */
public final class PageRenderHandler extends BaseRenderHandler {

    /**
     * Manages page animation
     */
    public TileManager tileManager;

    public FrameTimer frameTimer;
    /**
     * Time stamp taken just before each draw in scheduleNextFrame, so the delay of the following
     * frame can subtract how long drawing took.
     */
    public long       lastFrameTime;

    public PageRenderHandler(RenderSurface surface) {
        super(surface);
        frameTimer = new FrameTimer();
    }

    /**
     * The canvas size comes from the surface, while width and height only size the view. The tile
     * size, the half sizes used as flip threshold, the program and the viewport are all rebuilt
     * here, so tiles obtained afterwards use the new size.
     */
    @Override
    public final void onResize(int width, int height, Orientation orientation) {
        TileManager manager = tileManager;
        int canvasWidth = surface.getLayerWidth();
        int canvasHeight = surface.getHeight();
        manager.canvasWidth = canvasWidth;
        manager.canvasHeight = canvasHeight;
        manager.halfWidth = canvasWidth * 0.5f;
        manager.halfHeight = canvasHeight * 0.5f;

        Context context = manager.context;
        // The program is created and published under the TextureProgram class lock, the same lock
        // drawTiles takes to read the instance.
        synchronized (TextureProgram.class) {
            int programHandle = GlUtils.createProgramFromAssets(context,
                "shaders/BetterTextureShader.vsh",
                "shaders/BetterTextureShader.fsh");
            TextureProgram.instance = new TextureProgram(programHandle);
        }

        manager.viewport = new Viewport(canvasWidth, canvasHeight, width, height, orientation);
        manager.viewport.backgroundColor = new float[]{
            Color.alpha(0) / 255f, Color.red(0) / 255f,
            Color.green(0) / 255f, Color.blue(0) / 255f
        };
        // drawTiles passes pageIndex as the texture of the first of the two draws of each tile,
        // beneath the page texture.
        manager.viewport.pageIndex = manager.handler.surface.getBackgroundColor();
        manager.viewport.clipBox = new RectF(2, 0, 0, 0);

        // A 1x1 transparent bitmap serves as fallback texture when the cache has no bitmap for a
        // page URI.
        manager.emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        manager.emptyBitmap.eraseColor(Color.TRANSPARENT);
        // Must run after halfWidth and halfHeight are set, because updateDirection copies one of
        // them into directionSize.
        manager.updateDirection();
    }

    @Override
    public final void release() {
    }

    @Override
    public final void dispose() {
    }

    /**
     * Keeps the viewport orientation and rebuilds only its projection for the new view size.
     */
    @Override
    public final void onDraw(int width, int height) {
        Viewport viewport = tileManager.viewport;
        viewport.setViewport(width, height, viewport.orientation);
    }

    @Override
    public final HandleResult createFrame(Object msg) {
        Message message = (Message) msg;
        Object object = message.obj;
        // request is null for messages that carry no RenderRequest. The scroll, add and release
        // cases below dereference it or pass it to applyScroll, so those messages need one.
        RenderRequest request = (object instanceof RenderRequest ? (RenderRequest) object : null);
        HandleResult result = HandleResult.HANDLED;
        switch (message.what) {
            case 1001: {
                // Scroll the current tile and redraw
                surface.stopRendering();
                // Moves the dragged tile's edge to request.scale, clamped by the fit mode, before
                // drawing so the frame shows the new position.
                tileManager.applyScroll(request);
                tileManager.drawTiles();
                break;
            }
            case 1002:
                // Draw the next animation frame
                scheduleNextFrame();
                break;
            case 1004: {
                // Load the page textures and add the tiles for a new flip
                TileManager manager = tileManager;
                Uri firstUri = request.firstUri;
                // A bitmap taken from the cache is put back under the same URI once uploaded. The
                // empty fallback is never put, so it never becomes cached under a page URI.
                Bitmap firstBitmap = manager.bitmapCache.takeBitmap(firstUri);
                if (firstBitmap == null) {
                    firstBitmap = manager.emptyBitmap;
                }
                Uri secondUri = request.secondUri;
                Bitmap secondBitmap = manager.bitmapCache.takeBitmap(secondUri);
                if (secondBitmap == null) {
                    secondBitmap = manager.emptyBitmap;
                }
                int fitMode = manager.fitMode;
                addTiles: {
                    // In ANIMATE mode, when no animation runs, all tiles go to the pool and the
                    // list restarts with one tile showing the first page. During a running
                    // animation the existing tiles stay.
                    if (fitMode == TileManager.ANIMATE) {
                        for (PageTile tile : (ArrayList<PageTile>) manager.tiles) {
                            manager.recycledTiles.add(tile);
                        }
                        manager.tiles.clear();
                        PageTile tile = manager.obtainTile();
                        tile.setTexture(firstBitmap);
                        if (firstBitmap != manager.emptyBitmap) {
                            manager.bitmapCache.putBitmap(firstBitmap, firstUri);
                        }
                        manager.tiles.add(tile);
                    } else if (fitMode == TileManager.ANIMATE_RIGHT) {
                        // While a right animation runs, a request past the half point (scale times
                        // direction above directionSize times direction) adds no tile and only
                        // scrolls; the left case below skips requests before that point.
                        if (request.scale * manager.direction > manager.direction * manager.directionSize) {
                            break addTiles;
                        }
                    } else if (fitMode == TileManager.ANIMATE_LEFT) {
                        if (request.scale * manager.direction < manager.direction * manager.directionSize) {
                            break addTiles;
                        }
                    }

                    // Index 0 is drawn last, so it lies on top. Past the half point the second
                    // page is appended under the stack and the previous last tile becomes the
                    // dragged one; otherwise the second page is inserted on top and dragged.
                    // Example with direction 1 and directionSize 540: scale 700 drags the old
                    // page, scale 300 drags the new one.
                    if (request.scale * manager.direction > manager.direction * manager.directionSize) {
                        ArrayList tiles = manager.tiles;
                        manager.currentTile = (PageTile) tiles.get(tiles.size() - 1);
                        PageTile tile = manager.obtainTile();
                        tile.setTexture(secondBitmap);
                        if (secondBitmap != manager.emptyBitmap) {
                            manager.bitmapCache.putBitmap(secondBitmap, secondUri);
                        }
                        manager.tiles.add(tile);
                    } else {
                        manager.currentTile = manager.obtainTile();
                        manager.currentTile.setTexture(secondBitmap);
                        if (secondBitmap != manager.emptyBitmap) {
                            manager.bitmapCache.putBitmap(secondBitmap, secondUri);
                        }
                        manager.tiles.add(0, manager.currentTile);
                    }
                }
                surface.stopRendering();
                tileManager.applyScroll(request);
                tileManager.drawTiles();
                break;
            }
            case 1005: {
                // Release the current tile and let it slide to its final position
                TileManager manager = tileManager;
                // Without a dragged tile there is nothing to animate, but the navigator still gets
                // a not-flipped result.
                if (manager.currentTile == null) {
                    TileCallback listener = manager.listener;
                    if (listener != null) {
                        PageNavigator.TileCallbackImpl callback = (PageNavigator.TileCallbackImpl) listener;
                        PageNavigator navigator = callback.navigator;
                        int state = navigator.slideState;
                        // No result is posted while the navigator's slideState is 3 or 4.
                        if (state != 4 && state != 3) {
                            navigator.mainHandler.post(new FlipResultTask(callback, false));
                        }
                    }
                } else {
                    // flipped compares the released offset with the half point, both multiplied by
                    // direction. Example: direction 1, directionSize 540 and offset 300 with
                    // ANIMATE_RIGHT give 300 < 540, so flipped is true; the same offset with
                    // ANIMATE_LEFT gives false.
                    float offset = request.offset * manager.direction;
                    float threshold = manager.direction * manager.directionSize;
                    boolean flipped = offset < threshold && request.direction == TileManager.ANIMATE_RIGHT
                            || offset > threshold && request.direction == TileManager.ANIMATE_LEFT;
                    TileCallback listener = manager.listener;
                    if (listener != null) {
                        PageNavigator.TileCallbackImpl callback = (PageNavigator.TileCallbackImpl) listener;
                        PageNavigator navigator = callback.navigator;
                        int state = navigator.slideState;
                        if (state != 4 && state != 3) {
                            navigator.mainHandler.post(new FlipResultTask(callback, flipped));
                        }
                    }
                    manager.applyScroll(request);
                    // request.direction becomes the fit mode. A right release animates the dragged
                    // tile to shown and a left release to hidden, each resuming from the tile's
                    // current edge.
                    manager.fitMode = request.direction;
                    switch (manager.fitMode) {
                        case TileManager.ANIMATE_RIGHT:
                            manager.currentTile.startAnimation(manager.orientation, true);
                            break;
                        case TileManager.ANIMATE_LEFT:
                            manager.currentTile.startAnimation(manager.orientation, false);
                            break;
                    }
                    // Clearing currentTile ends the drag; the pruning in drawTiles then treats
                    // every tile as released.
                    manager.currentTile = null;
                }
                // Starts the frame loop, which continues because fitMode is no longer ANIMATE,
                // unless request.direction itself was ANIMATE.
                scheduleNextFrame();
                break;
            }
            default:
                // Unknown message codes change nothing and are reported as NOT_HANDLED.
                result = HandleResult.NOT_HANDLED;
                break;
        }
        return result;
    }

    /**
     * Only the what code of the obtained message is used: every queued frame message with that
     * code is removed from the render handler. A surface without a render handler makes this
     * throw.
     */
    @Override
    public final void cancelFrame() {
        Message m = ((MessageSource) surface.getRenderHandler()).obtainEmpty();
        m.what = 1002;
        HandlerRenderer renderer = (HandlerRenderer) surface;
        Handler renderHandler = renderer.renderHandler;
        if (renderHandler == null) {
            throw new UnsupportedOperationException("Not supported");
        }
        renderHandler.removeMessages(m.what);
    }

    /**
     * Draws one frame and, while a fit animation runs, posts the next. drawTiles can end the loop
     * itself: when no tile animates it cancels frames and sets fitMode to ANIMATE, so the check
     * below skips posting.
     */
    public final void scheduleNextFrame() {
        surface.stopRendering();
        System.currentTimeMillis();
        lastFrameTime = System.currentTimeMillis();
        // Removing a pending frame first keeps at most one frame message queued, even when a drag
        // message lands in between.
        cancelFrame();
        tileManager.drawTiles();

        boolean scheduleFrame = (tileManager.fitMode != TileManager.ANIMATE);

        if (scheduleFrame) {
            // timeElapsed is the drawing time since lastFrameTime, and the delay fills up the 16
            // ms frame. Example: a 5 ms draw posts the next frame after 11 ms; a 20 ms draw gives
            // -4, which Handler treats as no delay.
            long timeElapsed = System.currentTimeMillis() - lastFrameTime;
            final long SKIP_TICKS = 16; // 1000 / 60;

            lastFrameTime = System.currentTimeMillis();
            long delay = SKIP_TICKS - timeElapsed;
            Message m = ((MessageSource) surface.getRenderHandler()).obtainEmpty();
            m.what = 1002;
            HandlerRenderer renderer = (HandlerRenderer) surface;
            Handler renderHandler = renderer.renderHandler;
            if (renderHandler == null) {
                throw new UnsupportedOperationException("Not supported");
            }
            renderHandler.sendMessageDelayed(m, delay);
        }
    }
}
