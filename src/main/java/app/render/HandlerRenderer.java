/*
 * Runs the render surface's commands as Android Messages, either on its own HandlerThread or
 * inline on the calling thread. post delivers a message without waiting. sendAndWait wraps the
 * payload in a ResultHolder, marks arg2 with Integer.MAX_VALUE and blocks until handleMessage
 * stores a result. handleMessage deals with render requests, surface attach, detach and recreate,
 * pause, stop and resize itself, and passes every other code to runTask. runTask covers stroke,
 * bitmap, layer and state commands, and otherwise offers the message to the active layer or to
 * each layer in turn. Without a handler thread, handled messages go back into MessageSource's
 * local pool.
 */
package app.render;

import app.device.RecyclePool;
import app.drawing.StrokeRenderer2;
import app.render.surface.HandleResult;
import app.render.surface.RenderHandler;
import app.render.surface.RenderLayer;
import app.render.surface.RenderSurface;
import app.render.surface.RenderTarget;
import app.render.surface.RenderTask;
import app.storage.PageData;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.renreria.inkingengine.sdk.StrokeState;

import java.nio.ByteBuffer;

public final class HandlerRenderer extends RenderSurface<Message> implements Handler.Callback {

    /**
     * Null when constructed with newThread false; renderHandler is then null too, and all work
     * runs on the caller's thread.
     */
    public final HandlerThread renderThread2;
    public final Handler renderHandler;
    /**
     * Compared with Process.myTid() by isRenderThread; without a thread of its own this is the id
     * of the constructing thread.
     */
    public final int threadId;

    /**
     * Created on first call to getRenderHandler around renderHandler, which may be null.
     */
    public MessageSource messages;

    public HandlerRenderer(StrokeRenderer2 renderer, float view2doc, boolean newThread) {
        super(renderer, view2doc);

        if (newThread) {
            HandlerThread thread = new HandlerThread("GLRendererThread");
            this.renderThread2 = thread;
            thread.start();
            // This object is the handler's Callback, so queued messages reach handleMessage on the
            // new thread.
            this.renderHandler = new Handler(thread.getLooper(), this);
            this.threadId = thread.getThreadId();

        } else {
            this.renderThread2 = null;
            this.renderHandler = null;
            this.threadId = android.os.Process.myTid();
        }
    }

    /**
     * With a null renderHandler the MessageSource builds a local pool, which handleMessage later
     * refills.
     */
    @Override
    public RenderHandler<Message> getRenderHandler() {
        if (messages == null) {
            messages = new MessageSource(renderHandler);
        }
        return messages;
    }

    @Override
    public boolean isRenderThread() {
        return threadId == android.os.Process.myTid();
    }

    /**
     * On the render thread the message is dispatched at once, ahead of anything already queued.
     * From other threads it is queued. Without a handler it runs inline.
     */
    @Override
    public void post(Message message) {
        if (renderHandler != null) {
            if (isRenderThread()) {
                renderHandler.dispatchMessage(message);
            } else {
                renderHandler.sendMessage(message);
            }
        } else {
            handleMessage(message);
        }
    }

    /**
     * True for any result other than the UNHANDLED constant; finish() is called only after that
     * check and only on a non-null result.
     */
    @Override
    public boolean sendMessage(Message message) {
        HandleResult result = sendAndWait(message);
        final boolean is_handled = result != HandleResult.UNHANDLED;
        if (result != null) result.finish();
        return is_handled;
    }

    /**
     * Runs one command chosen by msg.what, with arguments in arg1 and obj; the payload is already
     * unwrapped by handleMessage.
     */
    public HandleResult runTask(Message msg) {
        HandleResult result = HandleResult.UNHANDLED;
        switch (msg.what) {
            case 300: {
                boolean enabled = false;
                // The layer stored under key arg1 becomes active only if its own layerId also maps
                // to a layer, e.g. a layer at key 2 with layerId 5 is refused unless key 5 is
                // filled.
                RenderLayer reset = layers.get(msg.arg1);
                if (reset != null && layers.get(reset.layerId) != null) {
                    activeLayer = reset;
                    enabled = true;
                }
                return HandleResult.of(enabled);
            }
            case 301: {
                boolean disabled = false;
                RenderLayer target = layers.get(msg.arg1);
                // Clears whatever layer is active, as long as some layer is stored under arg1,
                // even if it is not the active one.
                if (target != null) {
                    activeLayer = null;
                    disabled = true;
                }
                return HandleResult.of(disabled);
            }
            case 410:
                return HandleResult.of(getStrokes());

            case 401:
                addStrokes(((PageData) msg.obj).pages);
                return HandleResult.HANDLED;

            case 402:
                setStrokes(((PageData) msg.obj).pages);
                return HandleResult.HANDLED;

            case 311:
                drawBitmap((Bitmap) msg.obj);
                // The bitmap itself is the result, so a waiting caller gets it back.
                return HandleResult.of(msg.obj);

            case 310:
                loadBitmap((Bitmap) msg.obj);
                return HandleResult.HANDLED;

            case 601:
                undo();
                return HandleResult.HANDLED;

            case 602:
                prepareStroke();
                return HandleResult.HANDLED;

            case 711:
                setEnabled(true);
                return HandleResult.HANDLED;
            case 710:
                setEnabled(false);
                return HandleResult.HANDLED;

            case 721:
                setStrokeState((StrokeState) msg.obj);
                return HandleResult.HANDLED;

            case 720:
                return HandleResult.of(getStrokeState());

            case 603:
                reset();
                return HandleResult.HANDLED;

            case 501:
                setLayer(msg.arg1);
                return HandleResult.HANDLED;

            case 604:
                redraw();
                return HandleResult.HANDLED;

            case 502:
                setBackgroundColor(msg.arg1);
                return HandleResult.HANDLED;

            case 312:
                setLayerBitmap(msg.arg1, (Bitmap) msg.obj);
                return HandleResult.HANDLED;

            case 722: {
                // obj holds the buffer at index 0 and the rectangle at index 1; 723 uses the same
                // layout.
                Object[] params = (Object[]) msg.obj;
                readPixels((ByteBuffer) params[0], (Rect) params[1]);
                return HandleResult.HANDLED;
            }
            case 723: {
                Object[] params = (Object[]) msg.obj;
                writePixels((ByteBuffer) params[0], (Rect) params[1]);
                return HandleResult.HANDLED;
            }
            case 600:
                clear();
                return HandleResult.HANDLED;
            case 605:
                release();
                return HandleResult.HANDLED;
            case 777:
                dispose();
                return HandleResult.HANDLED;
            // With an active layer only that layer sees the message and its result is returned as
            // is. Otherwise the first layer, in index order, that reports handled wins, and
            // UNHANDLED stays if none does.
            default: {
                RenderLayer layer = activeLayer;
                if (layer != null) {
                    result = layer.createFrame(msg);
                } else {
                    // E.g. a 703 stroke message with no active layer goes to each
                    // GraphicsMessageHandler layer in turn until one returns HANDLED.
                    for (int e = 0; e < (layers.size()); e++) {
                        HandleResult newResult = ((RenderLayer<Message, ?>)
                                layers.valueAt(e)).createFrame(msg);
                        if (newResult.handled) {
                            result = newResult;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Blocks until setResult is called on the holder. The caller's obj becomes the holder's
     * payload, and any arg2 the caller set is overwritten by the marker that handleMessage checks.
     */
    public HandleResult sendAndWait(Message msg) {
        ResultHolder<Object, HandleResult> wrapper = new ResultHolder<>(msg.obj);
        msg.arg2 = Integer.MAX_VALUE;
        msg.obj = wrapper;

        // Inline or on the render thread the message is processed before waiting starts; for
        // runTask codes and 102 done is already set, so wait() is skipped.
        final boolean inOnThread = renderHandler == null;
        boolean success;
        if (inOnThread) {
            handleMessage(msg);
            success = true;

        } else if (isRenderThread()) {
            renderHandler.dispatchMessage(msg);
            success = true;
        } else {
            // Handler.sendMessage returns false when the looper is quitting; then nothing is
            // awaited.
            success = renderHandler.sendMessage(msg);
        }

        if (success) {
            try {
                HandleResult result;
                // The loop covers spurious wakeups, and result is read under the same lock that
                // setResult writes under.
                synchronized (wrapper.lock) {
                    while (!wrapper.done) {
                        wrapper.lock.wait();
                    }
                    result = wrapper.result;
                }
                return result;
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that wait() cleared.
                Thread.currentThread().interrupt();
            }
        }

        // not delivered or interrupted while waiting
        return HandleResult.UNHANDLED;
    }

    /**
     * Lifecycle codes are handled here with handled left true; the returned flag tells the Handler
     * whether its own handleMessage is skipped.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case 200:
                requestRender();
                break;
            case 100:
                this.renderThread.egl.detachSurface();
                break;
            case 111:
                pauseRendering();
                break;
            case 112:
                stopRendering();
                break;
            case 101: {
                Object[] params = (Object[]) msg.obj;
                Object surface = params[0];
                // obj is [surface, width, height], with the sizes boxed as Integer for the int
                // casts.
                int width = (int) params[1];
                int height = (int) params[2];
                RenderTask renderThread = this.renderThread;
                // The EGL surface is rebuilt only for a different non-null window; the same window
                // or null just reattaches with the new size.
                if (surface != null && renderThread.nativeWindow != surface) {
                    renderThread.egl.destroySurface();
                    renderThread.egl.createSurface();
                }
                renderThread.attachSurface(surface, width, height);
                break;
            }
            case 103: {
                Object[] params = (Object[]) msg.obj;
                Object surface = params[0];
                int width = (int) params[1];
                int height = (int) params[2];
                RenderTask renderThread = this.renderThread;
                // Unlike 101, this always detaches first, even for the same window.
                renderThread.egl.detachSurface();
                renderThread.attachSurface(surface, width, height);
                break;
            }
            case 102:
                // sent through sendAndWait by the surface callbacks, which wait for the teardown:
                // the surface then comes in a ResultHolder, told below
                ResultHolder<Object, HandleResult> waiting = msg.obj instanceof ResultHolder
                        ? (ResultHolder<Object, HandleResult>) msg.obj : null;
                Object surface = waiting != null ? waiting.payload : msg.obj;
                RenderTask renderThread = this.renderThread;
                // Layers of the current target are destroyed before the window is replaced and the
                // EGL surface rebuilt.
                RenderTarget surface3 = renderThread.surface;
                if (surface3 != null) {
                    ((RenderSurface) surface3).destroyLayers();
                }
                renderThread.nativeWindow = surface;
                renderThread.egl.destroySurface();
                renderThread.egl.createSurface();
                if (waiting != null) {
                    waiting.setResult(HandleResult.HANDLED);
                }
                break;

            case 110:
                // arg2 carries the height here.
                this.resize(msg.arg1, msg.arg2);
                break;

            default: {
                // messages from sendAndWait carry a ResultHolder that waits for the result
                final boolean needsSync = msg.arg2 == Integer.MAX_VALUE && msg.obj instanceof ResultHolder;
                if (needsSync) {
                    ResultHolder<Object, HandleResult> holder =
                            (ResultHolder<Object, HandleResult>) msg.obj;  // cast can fail here
                    // The caller's payload is put back into obj so runTask and the layers see the
                    // object that was sent.
                    msg.obj = holder.payload;
                    HandleResult result = HandleResult.UNHANDLED;
                    // Setting the result in finally releases the waiting caller even when runTask
                    // throws.
                    try {
                        result = runTask(msg);

                    } catch (Throwable ignored) {
                        Log.e("HandlerInkRenderer", "Rendering task " + msg.what + " failed!", ignored);

                    } finally {
                        holder.setResult(result);  // will always report unhandled on exception
                    }
                    handled = result.handled;

                } else {
                    try {
                        // If runTask throws, handled stays true, so the message still counts as
                        // consumed.
                        handled = runTask(msg).handled;

                    } catch (Throwable ignored) {
                        Log.e("HandlerInkRenderer", "Rendering task " + msg.what + " failed!", ignored);
                    }
                }
            }
        }

        // Recycling happens here only without a handler thread; a Looper recycles the messages it
        // delivers itself.
        if (renderHandler == null) {
            MessageSource messager = (MessageSource) getRenderHandler();
            if (messager.handler == null) {
                RecyclePool<Message> pool = messager.localRenderer;
                // Fields are cleared before pooling so a reused Message carries no old payload,
                // data or target.
                msg.what = 0;
                msg.arg1 = 0;
                msg.arg2 = 0;
                msg.obj = null;
                msg.setData(null);
                msg.setTarget(null);
                synchronized (pool.lock) {
                    boolean inPool = false;
                    int count = pool.count;
                    // Linear scan rejects a second release of the same Message, which would
                    // otherwise hand it to two callers.
                    for (int i = 0; i < count; i++) {
                        if (pool.items[i] == msg) {
                            inPool = true;
                            break;
                        }
                    }
                    if (inPool) {
                        throw new IllegalStateException("Already in the pool!");
                    }
                    // When the pool is full the message is simply not kept.
                    if (count < pool.items.length) {
                        pool.items[count] = msg;
                        pool.count = count + 1;
                    }
                }
            } else {
                msg.recycle();
            }
        }

        return handled;
    }



    /**
     * One-shot handoff from the render thread to a waiting caller: payload is the caller's
     * original obj, and done is set once and never reset.
     */
    public static final class ResultHolder<P,R> {

        public final Object lock;
        public final P payload;
        public R result;
        /**
         * volatile makes done visible outside the lock; sendAndWait still reads it while holding
         * the lock.
         */
        public volatile boolean done;

        public ResultHolder(P payload) {
            this.payload = payload;
            this.lock = new Object();
        }

        /**
         * Casts the HandleResult to R unchecked; notifyAll wakes every thread waiting on this
         * holder.
         */
        public void setResult(HandleResult r) {
            synchronized (lock) {
                result = (R) r;
                done = true;
                lock.notifyAll();
            }
        }
    }
}
