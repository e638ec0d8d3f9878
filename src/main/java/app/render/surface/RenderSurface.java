/*
 * Wraps a StrokeRenderer2 so it can be called from any thread. Most renderer calls check
 * isRenderThread and call the delegate directly on the render thread. Otherwise they pack their
 * arguments into a Message from the render handler and post it, send it, or send it and wait for a
 * reply. SurfaceView and TextureView callbacks are turned into messages the same way. The class
 * shares the EglHelper and size with its RenderTask, and RenderTask reads its layers, zoom,
 * orientation and ready flag. Getters and a few setters reach the delegate with no thread check.
 */
package app.render.surface;

import app.render.MessageSource;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.renreria.inkingengine.sdk.OnGraphicsWillBeUpdatedCallback;
import com.renreria.inkingengine.sdk.StrokeState;

import app.drawing.StrokeRenderer2;
import app.ink.BrushSelection;
import app.ink.StrokeInfo;
import app.render.HandlerRenderer;
import app.render.HandlerRenderer;
import app.storage.PageData;
import app.touch.MotionSample;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import observable.SparseValueIterable;

/**
 * This class uses the Delegation pattern. It takes a StrokeRenderer2, as first argument, and delegates requests to that instance.
 * <p>
 * This class also interacts with Android SDK, which requires it to implement the following listener interfaces:
 * <ul>
 *  <li>SurfaceTextureListener, so don't forget to call setSurfaceTextureListener() with your TextureView instance in order to receive surface callbacks</li>
 *  <li>SurfaceHolder.Callback, so don't forget to call SurfaceHolder.addCallback() with your SurfaceView instance in order to receive surface callbacks</li>
 * </ul>
 */
public abstract class RenderSurface<T> implements
        SurfaceHolder.Callback,
        TextureView.SurfaceTextureListener,
        RenderTarget,
        StrokeRenderer2 {

    /**
     * Receives every renderer call. Getters, setViewport, flush, setZoom, setRenderTarget, scroll
     * and setOrientation call it on whatever thread calls them.
     */
    public final StrokeRenderer2 delegate;
    /**
     * Built in the constructor with this surface as its target, so RenderTask.surface refers back
     * here.
     */
    public final RenderTask renderThread;

    /**
     * Notified from setViewport (size), RenderTask.drawFrame (frame drawn) and destroyLayers
     * (release).
     */
    public final ArrayList<RenderListener> renderListeners = new ArrayList<>();
    /**
     * 0 while no view shows this surface; 2 once a view is bound to it.
     */
    public int bindState;
    public frame.FrameSink frameSink;
    /**
     * When this is 2, requestRender and setErasing swap buffers, and dispose pauses rather than
     * stops.
     */
    public int state;
    /**
     * RenderTask passes this to setViewport on the first frame. setZoom changes only the delegate,
     * not this field.
     */
    public float zoom;
    public Orientation orientation;
    /**
     * Null until the first addLayer call, then keyed by layerId.
     */
    public SparseValueIterable<RenderLayer<T, ? extends RenderSurface<T>>> layers;
    public RenderLayer<T, ? extends RenderSurface<T>> activeLayer;

    /**
     * Orientation starts as portrait until setOrientation changes it.
     */
    public RenderSurface(StrokeRenderer2 renderer, float zoom) {
        this.renderThread = new RenderTask(new EglHelper(), this);
        this.delegate = renderer;
        this.zoom = zoom;
        this.orientation = StrokeRenderer2.Orientation.PORTRAIT;
    }

    public abstract boolean isRenderThread();

    /**
     * Set by setViewport and cleared by dispose. RenderTask compares and scrolls sizes only while
     * this is true.
     */
    public boolean ready;

    @Override
    public final void setViewport(int width, int height, float zoom, StrokeRenderer2.Orientation dir) {
        delegate.setViewport(width, height, zoom, dir);
        ready = true;
        for (RenderListener listener : renderListeners) {
            listener.onSizeChanged(this, width, height);
        }
    }

    public final void addLayer(RenderLayer<T, ? extends RenderSurface<T>> layer) {
        if (layers == null) layers = new SparseValueIterable<>();
        layers.put(layer.layerId, layer);
    }

    // ********************************************************************************
    // LIFECYCLE METHODS
    // ********************************************************************************
    public final void stopRendering() {
        if (isRenderThread()) {
            RenderTarget surface = renderThread.surface;
            if (surface != null) {
                ((RenderSurface<?>) surface).destroyLayers();
            }
            renderThread.egl.release();
        } else {
            post(((MessageSource) getRenderHandler()).obtainWhat(111));
        }
    }

    /**
     * Releases EGL but, unlike stopRendering, leaves layers and listeners alone.
     */
    public final void pauseRendering() {
        if (isRenderThread()) {
            renderThread.egl.release();
        } else {
            post(((MessageSource) getRenderHandler()).obtainWhat(112));
        }
    }

    /**
     * Calls each layer's release, then every listener's onRelease, on the calling thread.
     */
    public final void destroyLayers() {
        if (layers != null)
            for (int i = 0; i < layers.size(); ++i) {
                layers.valueAt(i).release();
            }
        for (RenderListener listener : renderListeners) {
            listener.onRelease();
        }
    }

    /**
     * On the render thread it starts EGL. When there is a context but no surface, it creates a 1x1
     * pbuffer so the context can be made current without a window. It then stores the size and
     * draws a frame if prepare succeeds. Off the render thread, width and height travel in arg1
     * and arg2 of message 110.
     */
    public final void resize(int width, int height) {
        if (isRenderThread()) {
            renderThread.egl.start();
            EglHelper egl = renderThread.egl;
            EGLContext context = egl.eglContext;
            if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                EGL10 eglW = egl.getEgl();
                if (!egl.hasSurface()) {
                    // 1x1 offscreen surface (EGL_WIDTH, EGL_HEIGHT, EGL_NONE)
                    egl.eglSurface = eglW.eglCreatePbufferSurface(egl.display, egl.config,
                            new int[]{12375, 1, 12374, 1, 12344, 12344});
                }
                // Checked again because the pbuffer creation above can fail.
                if (renderThread.egl.hasSurface()) {
                    renderThread.width = width;
                    renderThread.height = height;
                    if (renderThread.egl.prepare()) {
                        renderThread.drawFrame();
                    }
                }
            }
        } else {
            Message m = ((MessageSource) getRenderHandler()).obtainWhat(110);
            m.arg1 = width;
            m.arg2 = height;
            post(m);
        }
    }

    /**
     * On the render thread this only swaps buffers when state is 2; otherwise it does nothing.
     */
    public final void requestRender() {
        if (isRenderThread()) {
            if (state == 2) {
                renderThread.egl.swapBuffers();
            }
        } else {
            post(((MessageSource) getRenderHandler()).obtainWhat(200));
        }
    }

    // ********************************************************************************
    // MESSAGE HANDLING
    // ********************************************************************************
    public final Object sendMessageSync(Message msg) {
        // Works only when the subclass is a HandlerRenderer, since this is cast to one. The value
        // is read before the result is recycled, so callers get only the plain value.
        HandleResult result = ((HandlerRenderer) this)
                .sendAndWait(msg);
        Object o = result.value;
        result.recycle();
        return o;
    }

    public abstract boolean sendMessage(Message msg);

    public abstract void post(Message msg);

    public abstract RenderHandler<T> getRenderHandler();

    @Override
    public final void flush() {
        delegate.flush();
    }

    // ********************************************************************************
    // SurfaceHolder.Callback FUNCTIONS
    // ********************************************************************************
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Waits for the render thread, unlike the other surface callbacks, because the view may
        // free the surface as soon as this returns.
        sendMessageSync(((MessageSource) getRenderHandler()).obtainMessage(holder, 102, 0));
    }

    final protected <S> void postSurfaceChange(S surface, int width, int height) {
        // SurfaceHolder and SurfaceTexture size changes share this path: message 101 carrying
        // {surface, width, height}.
        post(((MessageSource) getRenderHandler()).obtainMessage(new Object[]{surface, width, height}, 101, 0));
    }

    @Override
    final public void setOrientation(Orientation orientation) {
        // Kept here as well as in the delegate because RenderTask reads this field for setViewport
        // and onResize on the first frame.
        this.orientation = orientation;
        delegate.setOrientation(orientation);
    }

    // ********************************************************************************
    // TextureView.SurfaceTextureListener FUNCTIONS
    // ********************************************************************************
    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        sendMessageSync(((MessageSource) getRenderHandler()).obtainMessage(surface, 102, 0));
        // Returning true tells TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Unlike surfaceCreated (message 100, holder only), a new texture's size travels with it
        // in message 103.
        post(((MessageSource) getRenderHandler()).obtainMessage(new Object[]{surface, width, height}, 103, 0));
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        post(((MessageSource) getRenderHandler()).obtainMessage(surfaceHolder, 100, 0));
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        postSurfaceChange(surfaceHolder, width, height);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        postSurfaceChange(surface, width, height);
    }

    // ********************************************************************************
    // RENDERER INTERFACE FUNCTIONS
    // ********************************************************************************
    @Override
    final public void setRenderTarget(BrushSelection target) {
        // Goes straight to the delegate on the calling thread, as setZoom does.
        delegate.setRenderTarget(target);
    }

    @Override
    final public void setZoom(float zoom) {
        delegate.setZoom(zoom);
    }

    @Override
    final public void readPixels(ByteBuffer receiver, Rect rect) {
        // Off the render thread this uses sendMessage, not sendMessageSync. Whether the receiver
        // is filled when the call returns depends on sendMessage.
        if (isRenderThread()) {
            delegate.readPixels(receiver, rect);
        } else {
            sendMessage(((MessageSource) getRenderHandler())
                    .obtainMessage(
                            new Object[]{receiver, rect},
                            722, 0));
        }
    }

    @Override
    final public void writePixels(ByteBuffer bitmap, Rect region) {
        if (isRenderThread()) {
            delegate.writePixels(bitmap, region);
        } else {
            sendMessage(((MessageSource) getRenderHandler())
                    .obtainMessage(
                            new Object[]{bitmap, region},
                            723, 0));
        }
    }

    @Override
    final public void drawBitmap(Bitmap bitmap) {
        if (isRenderThread()) {
            delegate.drawBitmap(bitmap);
        } else {
            sendMessage(((MessageSource) getRenderHandler())
                    .obtainMessage(bitmap, 311, 0));
        }
    }

    @Override
    final public void setLayerBitmap(int layer, Bitmap bitmap) {
        if (isRenderThread()) {
            delegate.setLayerBitmap(layer, bitmap);
        } else {
            // The layer index travels in arg1 and the bitmap in obj.
            sendMessage(((MessageSource) getRenderHandler())
                    .obtainMessage(bitmap, 312, layer));
        }
    }

    @Override
    final public void setStrokeState(StrokeState state) {
        if (isRenderThread()) {
            delegate.setStrokeState(state);
        } else {
            sendMessage(((MessageSource) getRenderHandler()).obtainMessage(state, 721, 0));
        }
    }

    @Override
    final public StrokeState getStrokeState() {
        if (isRenderThread()) {
            return delegate.getStrokeState();
        } else {
            // Off the render thread this blocks until the render thread replies, then casts the
            // reply.
            return (StrokeState) sendMessageSync(((MessageSource) getRenderHandler())
                    .obtainWhat(720));
        }
    }

    @Override
    final public void setLayer(int layer) {
        if (isRenderThread()) {
            delegate.setLayer(layer);
        } else {
            // Posted with a null obj and the layer index in arg1.
            post(((MessageSource) getRenderHandler()).obtainMessage(null, 501, layer));
        }
    }

    @Override
    final public void setEnabled(boolean enabled) {
        if (isRenderThread()) {
            delegate.setEnabled(enabled);
        } else {
            MessageSource handler = (MessageSource) getRenderHandler();
            // The flag picks the message, 711 for enabled and 710 for disabled, with no argument.
            sendMessage(enabled
                    ? handler.obtainWhat(711)
                    : handler.obtainWhat(710));
        }
    }

    @Override
    public final void reset() {
        if (isRenderThread()) {
            delegate.reset();
        } else {
            post(((MessageSource) getRenderHandler()).obtainMessage(null, 603, 0));
        }
    }

    @Override
    public final void clear() {
        if (isRenderThread()) {
            delegate.clear();
            // Followed by requestRender so the cleared canvas is shown when state is 2.
            requestRender();
        } else {
            post(((MessageSource) getRenderHandler()).obtainWhat(600));
        }
    }

    @Override
    public final void release() {
        if (isRenderThread()) {
            delegate.release();
        } else {
            sendMessage(((MessageSource) getRenderHandler()).obtainWhat(605));
        }
    }

    @Override
    public final void dispose() {
        if (isRenderThread()) {
            // The delegate is disposed first. Then EGL is paused when state is 2, and otherwise
            // stopped, which also releases layers. quitSafely lets messages already due finish
            // before the handler thread ends.
            delegate.dispose();
            if (state == 2) {
                pauseRendering();
            } else {
                stopRendering();
            }
            ready = false;
            HandlerThread thread = ((HandlerRenderer) this).renderThread2;
            if (thread != null) {
                thread.quitSafely();
            }
        } else {
            sendMessage(((MessageSource) getRenderHandler()).obtainWhat(777));
        }
    }

    // *****************************************************************************************
    // Strokes
    // *****************************************************************************************
    @Override
    public final void setCurrentPoint(MotionSample point) {
        if (isRenderThread()) {
            delegate.setCurrentPoint(point);
        } else {
            sendMessage(((MessageSource) getRenderHandler())
                    .obtainMessage(point, 700, 0));
        }
    }

    @Override
    public final void prepareStroke() {
        if (isRenderThread()) {
            delegate.prepareStroke();
        } else {
            post(((MessageSource) getRenderHandler()).obtainMessage(null, 602, 0));
        }
    }

    @Override
    public final void drawStroke(MotionSample point, OnGraphicsWillBeUpdatedCallback callback) {
        if (isRenderThread()) {
            delegate.drawStroke(point, callback);
        } else {
            sendMessage(((MessageSource) getRenderHandler())
                    .obtainMessage(new Object[]{point, callback},
                            703, 0));
        }
    }

    @Override
    public final boolean addStroke(MotionSample point, OnGraphicsWillBeUpdatedCallback callback) {
        if (isRenderThread()) {
            return delegate.addStroke(point, callback);
        } else {
            Message msg = ((MessageSource) getRenderHandler())
                    .obtainMessage(new Object[]{point, callback},
                            702, 0);
            // Waits for the reply, and any reply other than Boolean.TRUE, null included, becomes
            // false.
            Object result = sendMessageSync(msg);
            return Boolean.TRUE.equals(result);
        }
    }

    @Override
    public final boolean removeStrokes(MotionSample... points) {
        if (isRenderThread()) {
            return delegate.removeStrokes(points);
        } else {
            Message msg = ((MessageSource) getRenderHandler())
                    .obtainMessage(points,
                            701, 0);
            Object result = sendMessageSync(msg);
            return Boolean.TRUE.equals(result);
        }
    }

    @Override
    final public void setErasing(boolean erase) {
        if (isRenderThread()) {
            delegate.setErasing(erase);
            if (state == 2) {
                // Swaps directly, with the same state check as requestRender. Off the render
                // thread, erase travels as 1 or 0 in arg1.
                renderThread.egl.swapBuffers();
            }
        } else {
            sendMessage(((MessageSource) getRenderHandler())
                    .obtainMessage(null, 730, erase ? 1 : 0));
        }
    }

    @Override
    public final void redraw() {
        if (isRenderThread()) {
            delegate.redraw();
            // The redrawn strokes appear only after requestRender swaps buffers.
            requestRender();
        } else {
            sendMessage(((MessageSource) getRenderHandler()).obtainWhat(604));
        }
    }

    @Override
    final public void loadBitmap(Bitmap data) {
        if (isRenderThread()) {
            delegate.loadBitmap(data);
        } else {
            post(((MessageSource) getRenderHandler()).obtainMessage(data, 310, 0));
        }
    }

    @Override
    final public void addStrokes(List<StrokeInfo> strokes) {
        if (isRenderThread()) {
            delegate.addStrokes(strokes);
        } else {
            // The list is wrapped in a PageData whose second argument is null. setStrokes uses the
            // same wrapper with message 402.
            sendMessage(((MessageSource) getRenderHandler()).obtainMessage(new PageData(strokes, null), 401, 0));
        }
    }

    @Override
    final public void setStrokes(List<StrokeInfo> strokes) {
        if (isRenderThread()) {
            delegate.setStrokes(strokes);
            // Unlike addStrokes, this asks for a buffer swap straight after replacing the strokes.
            requestRender();
        } else {
            sendMessage(((MessageSource) getRenderHandler()).obtainMessage(new PageData(strokes, null), 402, 0));
        }
    }

    @Override
    final public List<StrokeInfo> getStrokes() {
        if (isRenderThread()) {
            return delegate.getStrokes();
        } else {
            // Waits for the reply and casts it unchecked to a list.
            return (List<StrokeInfo>) sendMessageSync(((MessageSource) getRenderHandler())
                    .obtainMessage(null, 410, 0));
        }
    }

    @Override
    public final void undo() {
        if (isRenderThread()) {
            delegate.undo();
        } else {
            post(((MessageSource) getRenderHandler()).obtainWhat(601));
        }
    }

    @Override
    final public void setBackgroundColor(int backgroundColor) {
        if (isRenderThread()) {
            delegate.setBackgroundColor(backgroundColor);
        } else {
            // The colour int travels in arg1.
            post(((MessageSource) getRenderHandler()).obtainMessage(null, 502, backgroundColor));
        }
    }

    @Override
    final public boolean isDirty() {
        // This and the getters below read the delegate on the calling thread, with no message.
        return delegate.isDirty();
    }

    @Override
    final public float getRotation() {
        if (isRenderThread()) {
            return delegate.getRotation();
        } else {
            Float value = (Float) sendMessageSync(((MessageSource) getRenderHandler()).obtainWhat(704));
            // A null reply becomes -1.
            return value != null ? value : -1;
        }
    }

    @Override
    final public float getZoom() {
        return delegate.getZoom();
    }

    @Override
    final public RectF getBounds() {
        return delegate.getBounds();
    }

    @Override
    final public int getWidth() {
        return delegate.getWidth();
    }

    @Override
    final public int getHeight() {
        return delegate.getHeight();
    }

    @Override
    final public int getMaxWidth() {
        return delegate.getMaxWidth();
    }

    @Override
    final public int getMaxHeight() {
        return delegate.getMaxHeight();
    }

    @Override
    final public int getLayerWidth() {
        return delegate.getLayerWidth();
    }

    @Override
    final public int getStrokeCount() {
        return delegate.getStrokeCount();
    }

    @Override
    final public int getCanvasHeight() {
        return delegate.getCanvasHeight();
    }

    @Override
    final public int getUndoCount() {
        return delegate.getUndoCount();
    }

    @Override
    final public int getBackgroundColor() {
        return delegate.getBackgroundColor();
    }

    @Override
    final public BrushSelection getRenderTarget() {
        return delegate.getRenderTarget();
    }

    @Override
    final public void scroll(int sx, int sy) {
        // Called on the calling thread. RenderTask.drawFrame calls delegate.scroll directly
        // instead.
        delegate.scroll(sx, sy);
    }

}
