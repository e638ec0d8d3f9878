/*
 * Wraps a native ink rasterizer in an OpenGL ES 2.0 canvas that draws fills, strokes and other
 * layers into a chosen target layer. A create factory allocates the native handle, may build and
 * store an EGL context, and runs the one-time GL setup. After that, drawing and pixel calls check
 * that the canvas is not disposed, mostly rebind the stored context, and forward the native handle
 * and their arguments to a native method. Layers are created and initialized here, then tracked by
 * weak references mapped to their native handles, so the native memory of layers the garbage
 * collector has reclaimed can still be finalized. The current target layer and clip rectangle are
 * shared state that layer initialization restores, and dispose must run on the thread bound to the
 * GL context.
 */
package com.renreria.ink.rasterization;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.renreria.ink.WILLLoader;
import com.renreria.ink.geometry.WQuad;
import com.renreria.ink.geometry.WRect;
import com.renreria.ink.rendering.EGLRenderingContext;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Mx;
import com.renreria.ink.utils.Utils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds one native canvas handle plus the Java bookkeeping around it; the create factories are the
 * shown way to get a usable instance, since they also assign the context and run initialize.
 */
public class InkCanvas implements Disposable {

    private static final Logger logger = new Logger(InkCanvas.class, false);

    static {
        // A static initializer runs before any instance field initializer, so the native library
        // is loaded before the handle field calls nativeInitialize.
        WILLLoader.loadLibrary();
    }

    /**
     * Native canvas pointer, allocated during construction before any factory assigns a context;
     * every canvas-level native call receives it, and dispose passes it to nativeFinalize.
     */
    public long handle = nativeInitialize();

    /**
     * Null when the canvas came from create() without a configuration; then no context is bound or
     * destroyed here, and the caller must keep a suitable context current.
     */
    private EGLRenderingContext eglContext;

    private boolean isDisposed = false;

    /**
     * Guards glInit so that nativeGlInit runs at most once per canvas.
     */
    private boolean isInitialized = false;
    /**
     * Last layer passed to setTarget; initLayer re-targets it after initializing a different
     * layer.
     */
    private Layer currentLayer;
    /**
     * Clip to reapply together with currentLayer: it starts as a new WRect, is replaced by any
     * non-null rect given to setTarget, and becomes null after disableClipRect.
     */
    private WRect currentClippingRect = new WRect();

    /**
     * Keys are weak, so registration alone does not keep a layer alive; the value holds the
     * layer's native handle, which is still needed to finalize native memory after the referent
     * has been cleared.
     */
    private HashMap<WeakReference<Layer>, Long> layers = new HashMap<>();

    /**
     * Called first by most GL operations so that the canvas's own context is current on the
     * calling thread; it does nothing when eglContext is null.
     */
    private void checkEglContext() {
        // NOTE: if eglContext is null, then this means that the context of this canvas was created using a shared context from another already existing canvas.
        // In this case we can assume that the user is in charge.
        if (eglContext != null) {
            eglContext.bindEGLContext();
        }
    }

    private void checkIfDisposed() throws RenderingException {
        if (isDisposed()) {
            throw new RenderingException("Can not execute the rendering operation, because the canvas has been disposed.");
        }
    }

    /**
     * With a null context, initialize skips every context check and goes straight to glInit, so a
     * GL context must already be current on this thread.
     */
    public static InkCanvas create() {
        InkCanvas canvas = new InkCanvas();
        // No EGLE context has been provided by the user. We have to assume that a context has been already shared and bound to the current thread.
        canvas.eglContext = null;
        canvas.initialize();
        return canvas;
    }

    /**
     * Creates a context from conf with no surface; initialize then throws unless that context
     * reports itself initialized and bound to the calling thread.
     */
    public static InkCanvas create(EGLRenderingContext.EGLConfiguration conf) {
        InkCanvas canvas = new InkCanvas();
        // User wants as to create a context, let's create a default context.
        EGLRenderingContext eglC = new EGLRenderingContext(conf);
        eglC.create();
        canvas.eglContext = eglC;
        canvas.initialize();
        return canvas;
    }

    /**
     * Same sequence as the configuration-only factory, but the context is created for the given
     * SurfaceHolder.
     */
    public static InkCanvas create(SurfaceHolder surface, EGLRenderingContext.EGLConfiguration conf) {
        InkCanvas canvas = new InkCanvas();
        EGLRenderingContext eglC = new EGLRenderingContext(conf);
        eglC.create(surface);
        canvas.eglContext = eglC;
        canvas.initialize();
        return canvas;
    }

    /**
     * Same sequence again, with the context created for a SurfaceTexture.
     */
    public static InkCanvas create(SurfaceTexture surface, EGLRenderingContext.EGLConfiguration conf) {
        InkCanvas canvas = new InkCanvas();
        EGLRenderingContext eglC = new EGLRenderingContext(conf);
        eglC.create(surface);
        canvas.eglContext = eglC;
        canvas.initialize();
        return canvas;
    }

    /**
     * The flag makes repeated calls harmless; like the other operations it throws after dispose.
     */
    public void glInit() {
        checkIfDisposed();
        if (!isInitialized) {
            nativeGlInit(handle);
            isInitialized = true;
        }
    }

    /**
     * Each factory calls this right after assigning eglContext, so the checks see the context the
     * canvas will use.
     */
    private void initialize() throws RenderingException {
        // TODO CAUTION when used for an already existing EGL context, we can not check if the thread is bound to the context.
        if (eglContext != null) {
            if (!eglContext.isInitialized()) {
                throw new RenderingException("Trying to initialize a canvas without a valid OpenGL context.");
            }
            if (!eglContext.isContextBoundToCurrentThread()) {
                throw new RenderingException("Trying to initialize a canvas on a non OpenGL thread or on an thread not bound to the current context.");
            }
        }
        glInit();
    }

    /**
     * Use this method to take into account every important modification of the OpenGl state.
     * It releases the OpenGl state held by the canvas.
     */
    public void setOpenGlStateChanged() {
        checkEglContext();
        releaseOpenGlState();
    }

    /**
     * Rebinds the context and checks for disposal before native code drops its cached GL state;
     * setOpenGlStateChanged ends up on this same path.
     */
    public void releaseOpenGlState() {
        checkEglContext();
        checkIfDisposed();
        nativeReleaseOpenGlState(handle);
    }

   /*
    * Rendering methods
    */

    @Deprecated
    public void clearColor(float a, float r, float g, float b) {
        checkIfDisposed();
        // Arguments arrive in a, r, g, b order and are reordered to r, g, b, a for the native
        // call, with no scaling.
        nativeClearColor(handle, r, g, b, a);
    }

    public void clearColor(int a, int r, int g, int b) {
        checkIfDisposed();
        // Each 0..255 channel is divided by 255; for example a=255 and r=51 give alpha 1.0 and red
        // 0.2. This overload does not call checkEglContext.
        nativeClearColor(handle, r / 255f, g / 255f, b / 255f, a / 255f);
    }

    public void clearColor(int color) {
        checkEglContext();
        checkIfDisposed();
        // Color extracts the packed ARGB channels; for 0x80FF0000, red is 255/255 = 1.0, green and
        // blue are 0, and alpha is 128/255, about 0.502.
        nativeClearColor(handle, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
    }

    public void clearColor() {
        checkEglContext();
        checkIfDisposed();
        // All-zero channels clear to fully transparent black.
        nativeClearColor(handle,0f,0f,0f,0f);
    }

    public void clearLayer(Layer layer) {
        // Color.TRANSPARENT is 0, so this clears to transparent black.
        clearLayer(layer, null, Color.TRANSPARENT);
    }

    public void clearLayer(Layer layer, int color) {
        clearLayer(layer, null, color);
    }

    public void clearLayer(Layer layer, WRect rect, int color) {
        checkEglContext();
        checkIfDisposed();
        // With a null rect, no clip call is made here and currentClippingRect keeps its previous
        // value.
        setTarget(layer, rect);
        clearColor(color);
    }

    public void setTarget(Layer layer, WRect clipRect) throws RenderingException {
        setTarget(layer);
        // The clip is applied after the target switch, so it is set on the new target; a null
        // clipRect leaves currentClippingRect unchanged.
        if (clipRect != null) {
            setClipRect(clipRect);
            currentClippingRect = clipRect;
        }
    }

    public void setTarget(Layer layer) throws RenderingException {
        checkEglContext();
        checkIfDisposed();

        if (layer.isDisposed()) {
            throw new RenderingException("Unable to set this layer as a target, because it has been disposed.");
        }

        if (!layer.isInitialized()) {
            // Layers are initialized lazily on first use as a target; initLayer's own restore call
            // back into setTarget only touches an already initialized layer.
            initLayer(layer);
        }

        nativeSetTarget(handle, layer.handle);
        // Recorded so that initLayer can re-target this layer after it binds framebuffers for
        // another layer.
        currentLayer = layer;
    }

    public void setClipRect(WRect clipRect) {
        checkIfDisposed();
        // Changes only the native clip and leaves currentClippingRect untouched, so a later
        // restore in initLayer reapplies the stored rect rather than this one.
        nativeSetTargetClipRect(handle, clipRect.handle);
    }

    public void disableClipRect() {
        nativeDisableTargetClipRect(handle);
        // With the stored rect cleared, initLayer no longer reapplies a clip when it restores the
        // target; this method skips the disposal check.
        currentClippingRect = null;
    }

    /**
     * Fill the path defined by the vertices in the buffer.
     *
     * @param buffer  Vertices of the path.
     * @param offset  The offset of the first vertex in the buffer.
     * @param size    The number of elements in the buffer.
     * @param color   ARGB color of the path.
     * @param andDraw Flag passed on to the native fill operation.
     */
    public void fillPath(FloatBuffer buffer, int offset, int size, int color, boolean andDraw) {
        checkEglContext();
        checkIfDisposed();
        // colorToArray's element 0 is passed as alpha and elements 1 to 3 as red, green and blue,
        // so the int is read as packed ARGB.
        float[] glCols = Utils.colorToArray(color);
        nativeFillPath(handle, buffer, offset, size, glCols[1], glCols[2], glCols[3], glCols[0], andDraw);
    }

    public void fillPath(FloatBuffer buffer, int offset, int size, float r, float g, float b, float a, boolean andDraw) {
        checkEglContext();
        checkIfDisposed();
        // Channels that are already normalized pass straight through.
        nativeFillPath(handle, buffer, offset, size, r, g, b, a, andDraw);
    }

    public void drawStroke(StrokePaint paint, StrokeJoin join, FloatBuffer vertices, int offset, int size, int step, float sizeRad, float opacity) {
        checkEglContext();
        checkIfDisposed();
        // Paint and join contribute only their native handles; the vertex buffer, offset, size and
        // step reach native code unchecked here.
        nativeDrawStroke(handle, paint.handle, join.handle, vertices, offset, size, step, sizeRad, opacity);
    }

    public void drawLayer(Layer layer, Matrix transform, BlendMode blendMode) {
        checkEglContext();
        checkIfDisposed();
        if (layer.isDisposed()) {
            throw new RenderingException("Unable to draw into this layer, because it has been disposed.");
        }
        if (!layer.isInitialized()) {
            initLayer(layer);
        }

        // A null transform sends a null matrix to native code; otherwise the nine values of the
        // Android 3x3 matrix are expanded into a 16-element GL matrix by Mx.convertTo4x4Matrix.
        float[] glMatrix = null;
        if (transform != null) {
            glMatrix = new float[16]; // Used for gl matrix
            float[] matrix = new float[9];
            transform.getValues(matrix);
            Mx.convertTo4x4Matrix(glMatrix, matrix);
        }
        // blendMode.getValue() supplies the byte that native code receives as its mode.
        nativeDrawLayer(handle, layer.handle, glMatrix, blendMode.getValue());
    }

    /**
     * Runs its own disposal and initialization checks, then rejects renderbuffer-storage layers,
     * which have no texture to sample. Other layers go to the matrix overload with a null
     * transform, which repeats the checks.
     */
    public void drawLayer(Layer layer, BlendMode blendMode) throws RenderingException {
        checkEglContext();
        if (layer.isDisposed()) {
            throw new RenderingException("Unable to draw this layer, because it has been disposed.");
        }
        if (!layer.isInitialized()) {
            initLayer(layer);
        }

        if (layer.type == Layer.TYPE_CREATE_WITH_RENDERBUFFER_STORAGE) {
            throw new RenderingException("Unable to draw this layer, because it doesn't have a texture storage.");
        }
        drawLayer(layer, null, blendMode);
    }

    private void drawLayer(Layer layer, WQuad source, WQuad destination, BlendMode blendMode) {
        checkEglContext();
        checkIfDisposed();

        if (layer.isDisposed()) {
            throw new RenderingException("Unable to draw into this layer, because it has been disposed.");
        }

        if (!layer.isInitialized()) {
            initLayer(layer);
        }

        // A null source or destination quad is sent as handle 0.
        long sourceQuad = 0;
        long targetQuad = 0;
        if (source != null) {
            sourceQuad = source.handle;
        }
        if (destination != null) {
            targetQuad = destination.handle;
        }
        nativeDrawLayer(this.handle, layer.handle, sourceQuad, targetQuad, blendMode.getValue());
    }

    /*
     * Layer and resources management methods
     */

    public void setDimensions(int width, int height) {
    }

    /**
     * Layer with canvas-owned texture storage; it is registered before initLayer, so if initLayer
     * throws, for example because width is 0, the entry remains in the map.
     */
    public Layer createLayer(int width, int height) throws RenderingException {
        checkIfDisposed();

        Layer layer = new Layer();
        layer.ownOpenGlResources = true;
        layer.width = width;
        layer.height = height;
        layer.type = Layer.TYPE_CREATE_WITH_TEXTURE_STORAGE;

        registerLayer(layer);

        initLayer(layer);

        return layer;
    }
    /**
     * Wraps an existing texture that the canvas does not own; initLayer requires an id above 0 and
     * positive dimensions, since GLES 2.0 cannot query a texture's size.
     */
    public Layer createLayerFromTexture(int textureId, int width, int height) throws RenderingException {
        checkIfDisposed();

        Layer layer = new Layer();
        layer.ownOpenGlResources = false;
        layer.textureId = textureId;
        layer.width = width;
        layer.height = height;
        layer.type = Layer.TYPE_CREATE_FROM_TEXTURE;

        registerLayer(layer);

        initLayer(layer);

        return layer;
    }
    /**
     * Layer with canvas-owned renderbuffer storage; it can be a target, but drawLayer(layer,
     * blendMode) refuses it as a source.
     */
    public Layer createLayerWithRenderBufferStorage(int width, int height) throws RenderingException {
        checkIfDisposed();

        Layer layer = new Layer();
        layer.ownOpenGlResources = true;
        layer.width = width;
        layer.height = height;
        layer.type = Layer.TYPE_CREATE_WITH_RENDERBUFFER_STORAGE;

        registerLayer(layer);

        initLayer(layer);

        return layer;
    }
    public Layer createViewLayer(int width, int height) throws RenderingException {
        checkIfDisposed();

        // Framebuffer 0 is GL's default framebuffer, for which initLayer takes the caller's size
        // and throws unless both values are positive. The layer is already initialized when
        // setFlipY runs, so the initLayer call that follows returns false at its isInitialized
        // check.
        Layer layer = createLayer(0, width, height);
        layer.setFlipY(true);
        initLayer(layer);

        return layer;
    }
    /**
     * Wraps an existing framebuffer without owning it; for a non-zero id, initLayer inspects its
     * color attachment, and with a renderbuffer attachment it can adopt that renderbuffer's size.
     */
    public Layer createLayer(int framebufferId, int width, int height) throws RenderingException {
        checkIfDisposed();

        Layer layer = new Layer();
        layer.ownOpenGlResources = false;
        layer.framebufferId = framebufferId;
        layer.width = width;
        layer.height = height;
        layer.type = Layer.TYPE_CREATE_FROM_FRAMEBUFFER;

        registerLayer(layer);

        initLayer(layer);

        return layer;
    }

    public void disposeLayer(Layer layer) {
        // The native layer is finalized first and the registry entry is dropped afterwards; if the
        // layer has no entry, findLayerReference returns null and only the native call happens.
        nativeFinalizeLayer(layer.handle);
        
        final WeakReference<Layer> ref = findLayerReference(layer);
        logger.i("GC: disposing layer: " + layer + " / ref="+ref);
        if(ref != null){
            layers.remove(ref);
        }
    }

    /*
     * Canvas dispose methods
     */

    @Override
    public boolean isDisposed() {
        return isDisposed;
    }

    @Override
    public void dispose() throws RenderingException, DisposableException {
        // TODO Call dispose on critical methods waiting for native access on the handle
        if (isDisposed()) {
            throw new DisposableException("Canvas has been already disposed.");
        }

        logger.i("GC: disposing canvas");

        // Context checks come before any teardown, so an exception here leaves layers and native
        // state intact.
        if (eglContext != null) {
            if (!eglContext.isInitialized()) {
                throw new RenderingException("Trying to deinitialize a canvas without a valid OpenGL context.");
            }

            if (!eglContext.isContextBoundToCurrentThread()) {
                throw new RenderingException("Trying to deinitialize a canvas on a non OpenGL thread or on an thread not bound to the current context.");
            }
        }

        final ArrayList<Layer> layersToDispose = new ArrayList<>();

        logger.i("GC: disposing canvas.layers");
        // An entry whose referent was collected can only be finalized through the handle stored as
        // its map value.
        for(WeakReference<Layer> ref: layers.keySet()){
            logger.i("GC: disposing layer: " + ref);
            final Layer layer = ref.get();

            if (layer == null) {
                // The layer has already been garbage collected! Let's be cool, and help the memory leak on the native side.
                logger.i("GC: disposing layer => already garbage collected");
                nativeFinalizeLayer(layers.get(ref));
            } else {
                logger.i("GC: disposing layer => mark "+ref+"|"+layer+" / "+layer.isDisposed());
                // Layers must not be disposed in this loop, because it will be removing described key from layers hash map causing
                // an exception "java.util.ConcurrentModificationException" to be thrown because layers hash map is modified during the iteration over it.
                // In order to avoid this exception, layers that needs to be disposed are collected in separate list and disposed outside the loop.
                if (!layer.isDisposed()) {
                    layersToDispose.add(layer);
                }
            }

        }

        for(Layer layerToDispose: layersToDispose) {
            logger.i("GC: disposing layer => "+layerToDispose+" / "+layerToDispose.isDisposed());
            layerToDispose.dispose();
        }
        // Removes the remaining entries, including those of collected layers, whose native side
        // the loop has already finalized.
        layers.clear();

        // The native canvas is finalized before the context is destroyed, while the context still
        // exists; isDisposed is set only after all of this, so an exception along the way leaves
        // the canvas reported as not disposed.
        nativeFinalize(handle);

        if (eglContext != null)
            eglContext.destroy();

        isDisposed = true;
    }


    /*
     * Backend methods
     */

    private boolean initLayer(Layer layer) throws RenderingException {
        // Returns false for a layer that is already initialized. Otherwise it validates the
        // layer's resources by type, passes them to native code, marks the layer initialized,
        // re-targets the previous current layer and sweeps collected layers; an exception leaves
        // isInitialized false.
        checkEglContext();
        checkIfDisposed();
        if (layer.isInitialized()) return false;

        logger.i("INIT_LAYER: Initialize layer");

        int width = layer.width;
        int height = layer.height;
        // Zero stands for no resource for each id; only the branch for the layer's type fills them
        // in.
        int framebuffer = 0;
        int colorTexture = 0;
        int renderBuffer = 0;

        boolean ownOpenGlResources = layer.ownOpenGlResources;

        if (layer.type == Layer.TYPE_CREATE_FROM_FRAMEBUFFER) {
            logger.i("INIT_LAYER: TYPE_CREATE_FROM_FRAMEBUFFER "+layer.framebufferId);
            framebuffer = layer.framebufferId;

            if (framebuffer != 0) {
                // The bind must come before the status and attachment queries, which all act on
                // the bound GL_FRAMEBUFFER; a GL_INVALID_OPERATION from the bind is treated as an
                // unusable id.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
                if (GLES20.glGetError() == GLES20.GL_INVALID_OPERATION) {
                    throw new RenderingException("Invalid framebuffer.");
                }

                int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
                if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    throw new RenderingException("Incomplete framebuffer.");
                }

                int type;
                int[] params = new int[2];
                // Both queries write into one two-element array: slot 0 receives the attachment
                // object type and slot 1 its GL name.
                GLES20.glGetFramebufferAttachmentParameteriv(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE, params, 0);
                GLES20.glGetFramebufferAttachmentParameteriv(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME, params, 1);
                type = params[0];

                if (type == GLES20.GL_RENDERBUFFER) {
                    // Is using RENDERBUFFER
                    renderBuffer = params[1];
                    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffer);
                    GLES20.glGetRenderbufferParameteriv(GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_WIDTH, params, 0);
                    GLES20.glGetRenderbufferParameteriv(GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_HEIGHT, params, 1);

                    // Caller dimensions are optional here: with 0 or negative values the
                    // renderbuffer's own size is used, so 0x0 with a 1080x1920 renderbuffer yields
                    // width 1080 and height 1920, while positive values must match exactly.
                    if (width > 0 && height > 0) {
                        if ((width != params[0]) || (height != params[1])) {
                            throw new RenderingException("Invalid renderbuffer dimensions.");
                        }
                    }
                    width = params[0];
                    height = params[1];
                } else if (type == GLES20.GL_TEXTURE) {
                    // Is using TEXTURE
                    colorTexture = params[1];

                    // It is impossible to get the dimensions of a texture directly from its id in GLES20
                    // So, we rely on what was submitted as a parameter
                    if (width <= 0 || height <= 0) {
                        throw new RenderingException("Invalid texture dimensions.");
                    }
                }

            } else {
                // Dimensions passed as params
                if (width <= 0 || height <= 0) {
                    throw new RenderingException("Invalid layer dimensions.");
                }
            }

            logger.i("layer handle before init: "+layer.handle);
            // The framebuffer id goes to native code together with whichever attachment id was
            // found; the other id stays 0.
            initLayerWithResources(layer, width, height, framebuffer, renderBuffer, colorTexture, ownOpenGlResources);
        }
        else if (layer.type == Layer.TYPE_CREATE_FROM_TEXTURE) {
            logger.i("INIT_LAYER: TYPE_CREATE_FROM_TEXTURE "+layer.textureId);
            colorTexture = layer.textureId;

            // Ids of 0 or less are rejected before the dimensions are checked.
            if (colorTexture <= 0) {
                throw new RenderingException("Invalid texture identifier.");
            } else {
                // Dimensions expected as params
                if (width <= 0 || height <= 0) {
                    throw new RenderingException("Invalid texture dimensions.");
                }
            }

            initLayerWithResources(layer, width, height, framebuffer, renderBuffer, colorTexture, ownOpenGlResources);
        }
        else if (layer.type == Layer.TYPE_CREATE_WITH_TEXTURE_STORAGE || layer.type == Layer.TYPE_CREATE_WITH_RENDERBUFFER_STORAGE) {
            logger.i("INIT_LAYER: "+ (layer.type == Layer.TYPE_CREATE_WITH_TEXTURE_STORAGE ? "TYPE_CREATE_WITH_TEXTURE_STORAGE" : "TYPE_CREATE_WITH_RENDERBUFFER_STORAGE"));
            // Storage layers have no existing resource to read a size from, so both dimensions
            // must be positive.
            if (width > 0 && height > 0) {
                // CREATE WITH TEXTURE or RENDERBUFFER STORAGE
                initLayer(layer, width, height, layer.type == Layer.TYPE_CREATE_WITH_TEXTURE_STORAGE ? true : false);
            } else {
                // Invalid
                throw new RenderingException("Invalid layer dimensions.");
            }
        }

        // Set before the restore below, so the setTarget issued there never reaches an
        // uninitialized layer.
        layer.isInitialized = true;

        logger.i("layer initialized "+layer);
        logger.i("INIT_LAYER: Dimensions: " + layer.getWidth() + "," + layer.getHeight());
        logger.i("INIT_LAYER: F,T,R: " + layer.getFrameBuffer() + "," + layer.getColorTexture() + "," + layer.getRenderBuffer());

        logger.i("restore current layer "+currentLayer);
        // The framebuffer branch can leave another framebuffer bound, so the previous target and
        // its stored clip are reapplied; a missing, disposed or identical previous target is
        // skipped, and the new layer never becomes the target here.
        if(currentLayer != layer && currentLayer != null && !currentLayer.isDisposed()){
            logger.i("restore current layer "+currentLayer);
            setTarget(currentLayer);
            if(currentClippingRect != null){
                setClipRect(currentClippingRect);
            }
        }
        // Each successful initialization doubles as a sweep of layers the garbage collector has
        // cleared.
        disposeGarbageCollectedResources();

        return true;
    }

    private void initLayer(Layer layer, int width, int height, boolean ownsResources) {
        // Width and height widen from int to the native float parameters.
        nativeInitLayer(handle, layer.handle, width, height, ownsResources);
    }

    private void initLayerWithResources(Layer layer, int width, int height, int framebuffer, int renderbuffer, int texture, boolean ownsResources) {
        nativeInitLayerWithResources(handle, layer.handle, width, height, framebuffer, renderbuffer, texture, ownsResources);
    }

    // Finalizes the native side of layers that have already been garbage collected.
    private void disposeGarbageCollectedResources() {
        logger.i("GC: disposeGarbageCollectedLayers");
        final ArrayList<Layer> layersToDispose = new ArrayList<>();

        logger.i("GC: disposing canvas.layers");
        // The explicit iterator allows entries to be removed during iteration, which a for-each
        // over keySet would reject.
        Iterator<WeakReference<Layer>> it = layers.keySet().iterator();
        while(it.hasNext()){
            WeakReference<Layer> ref = it.next();
            logger.i("GC: disposing layer: " + ref);
            final Layer layer = ref.get();

            if (layer == null) {
                // The layer has already been garbage collected! Let's be cool, and help the memory leak on the native side.
                logger.i("GC: disposing layer => already garbage collected");
                // The handle is read from the map before it.remove() drops the entry.
                nativeFinalizeLayer(layers.get(ref));
                it.remove();
            }
        }

        for(Layer layerToDispose: layersToDispose) {
            logger.i("GC: disposing layer => "+layerToDispose+" / "+layerToDispose.isDisposed());
            layerToDispose.dispose();
        }
    }

    private void registerLayer(Layer layer) {
        // Each created layer adds one entry, which stays until disposeLayer, a sweep or canvas
        // disposal removes it; the handle is captured at registration time.
        final WeakReference<Layer> reference = new WeakReference<Layer>(layer);

        // Links the layer back to this canvas.
        layer.setCanvas(this);
        layers.put(reference, layer.handle);
        logger.i("GC: Register layer: "+layer+"/"+reference);
    }

    private WeakReference<Layer> findLayerReference(Layer layer) {
        // Linear scan by identity: each key is a separate WeakReference, and WeakReference does
        // not override equals, so the layer cannot be looked up through the map directly. It
        // returns null when the layer has no entry.
        for(WeakReference<Layer> ref: layers.keySet()){
            Layer o = ref.get();
            if(o == layer){
                return ref;
            }
        }
        return null;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Only logs a warning; native memory is not freed here, since dispose has to run on the GL
        // thread.
        if (!isDisposed) {
            Log.e("WILL", "Warning: An undisposed canvas has been garbage collected, which may lead to memory leaks or an unexpected behaviour! Please do your own housekeeping: call InkCanvas.dispose() on the GL thread.");
        }
    }


    /*
     * Auxiliary methods for native dealing with Bitmap data
     */

    public void loadBitmap(Layer layer, Bitmap bitmap, int filter, int wrap) {
        // Uploads the bitmap into the layer's color texture at mip level 0 and leaves that texture
        // bound afterwards.
        checkEglContext();
        checkIfDisposed();

        // Reading the error flag here clears errors left by earlier GL calls, so the check after
        // the upload reflects this method's calls; earlier errors are only logged.
        int glError = GLES20.glGetError();
        if (glError > GLES20.GL_NO_ERROR) {
            logger.i("glError before loadBitmap: " + glError);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layer.getColorTexture());
        // The same wrap mode is set for both axes, and the same filter for both magnification and
        // minification.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);

        // The last argument is the border, which OpenGL ES requires to be 0.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        glError = GLES20.glGetError();
        if (glError > GLES20.GL_NO_ERROR) {
            Utils.alertAndAssert("loadBitmap failed with glError: " + glError);
        }
    }

    public void readPixels(Layer layer, int x, int y, int width, int height, ByteBuffer buffer) {
        checkEglContext();
        checkIfDisposed();

        setTarget(layer);
        // Native code reads from the buffer's current position; the position then advances by 4
        // bytes per pixel, so 100x50 moves it by 20000 bytes and successive calls append.
        nativeReadPixels(handle, x, y, width, height, buffer, buffer.position());
        buffer.position(buffer.position() + (width * height * 4));
    }

    public ByteBuffer readPixels(Layer layer, int x, int y, int width, int height) {
        checkEglContext();
        checkIfDisposed();

        // For example, 10x10 pixels need 400 bytes.
        int capacity = width*height*4; // one integer per pixel
        ByteBuffer buffer = Utils.createNativeByteBuffer(capacity);

        setTarget(layer);
        nativeReadPixels(handle, x, y, width, height, buffer, buffer.position());
        // The returned buffer's position is left at its end, so a caller must rewind or flip it
        // before reading the pixels.
        buffer.position(buffer.position() + capacity);

        return buffer;
    }

    public void readPixels(Layer layer, Bitmap bitmap, int x, int y, int dstX, int dstY, int width, int height) {
        checkEglContext();
        checkIfDisposed();
        // setTarget runs before the checks below, so the target is switched even when one of them
        // throws.
        setTarget(layer);

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new BitmapException("Unsupported bitmap format. Only Config.ARGB_8888 is supported.");
        }

        // The start corner and the far corner (x+width, y+height) of the source are tested against
        // the layer, and the same pair for the destination is tested against the bitmap, each with
        // Utils.isInsideRect.
        if (!Utils.isInsideRect(x, y, 0, 0, layer.getWidth(), layer.getHeight())) {
            throw new BitmapException("Invalid position or dimensions.");
        }

        if (!Utils.isInsideRect(x + width, y + height, 0, 0, layer.getWidth(), layer.getHeight())) {
            throw new BitmapException("Invalid position or dimensions.");
        }

        if (!Utils.isInsideRect(dstX, dstY, 0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            throw new BitmapException("Invalid position or dimensions.");
        }

        if (!Utils.isInsideRect(dstX + width, dstY + height, 0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            throw new BitmapException("Invalid position or dimensions.");
        }

        nativeReadPixelsInBitmap(handle, bitmap, x, y, dstX, dstY, width, height);
    }

    public void writePixels(Layer layer, int x, int y, int width, int height, ByteBuffer buffer) {
        checkEglContext();
        checkIfDisposed();
        setTarget(layer);
        // Pixels are taken from the buffer at its position, which then advances by width*height*4
        // bytes, as in readPixels.
        nativeWritePixels(handle, x, y, width, height, buffer, buffer.position());
        buffer.position(buffer.position() + (width * height * 4));
    }

    /**
     * Counterpart of the bitmap readPixels with the roles swapped: the bitmap is the source and
     * the layer the destination. All checks run before setTarget, so a rejected call leaves the
     * target unchanged.
     */
    public void writePixels(Layer layer, Bitmap bitmap, int x, int y, int dstX, int dstY, int width, int height) {
        checkIfDisposed();

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new BitmapException("Unsupported bitmap format. Only Config.ARGB_8888 is supported.");
        }

        // Check source bitmap dimensions
        if (!Utils.isInsideRect(x, y, 0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            throw new BitmapException("Invalid position or dimensions.");
        }

        if (!Utils.isInsideRect(x + width, y + height, 0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            throw new BitmapException("Invalid position or dimensions.");
        }

        // Check destination layer dimensions
        if (!Utils.isInsideRect(dstX, dstY, 0, 0, layer.getWidth(), layer.getHeight())) {
            throw new BitmapException("Invalid position or dimensions.");
        }

        if (!Utils.isInsideRect(dstX + width, dstY + height, 0, 0, layer.getWidth(), layer.getHeight())) {
            throw new BitmapException("Invalid position or dimensions.");
        }

        setTarget(layer);

        nativeWritePixelsFromBitmap(handle, bitmap, x, y, dstX, dstY, width, height);
    }

    /*
     * Native bound methods
     */

    private native long nativeInitialize();
    /**
     * Every native method here except nativeInitialize and nativeFinalizeLayer takes the canvas
     * handle first; nativeFinalizeLayer needs only a layer handle, which is why collected layers
     * can be finalized from their stored handle.
     */
    private native void nativeFinalize(long canvasHandle);

    private native void nativeSetTarget(long canvasHandle, long layerHandle);
    private native void nativeSetTargetClipRect(long canvasHandle, long clipRectHandle);
    private native void nativeDisableTargetClipRect(long canvasHandle);

    private native void nativeGlInit(long canvasHandle);
    private native void nativeClearColor(long canvasHandle, float r, float g, float b, float a);

    private native void nativeFillPath(long canvasHandle, FloatBuffer vertices, int offset, int size, float r, float g, float b, float a, boolean andDraw);
    private native void nativeDrawStroke(long canvasHandle, long paintHandle, long strokeJoinHandle, FloatBuffer vertices, int offset, int size, int step, float sizeRad, float opacity);
    private native void nativeDrawLayer(long canvasHandle, long layeHandle, float[] matrix, byte Mode);

    private native void nativeDrawLayer(long canvasHandle, long layerHandle, long sourceRect, long targetRect, byte mode);

    private native void nativeSetOpenGlStateChanged(long canvasHandle);
    /**
     * Dimensions are typed float here, so the int sizes computed by initLayer are widened on the
     * call.
     */
    private native void nativeInitLayer(long canvasHandle, long layerHandle, float width, float height, boolean ownsResources);
    private native void nativeInitLayerWithResources(long canvasHandle, long layerHandle, float width, float height, int framebuffer, int renderbuffer, int texture, boolean ownsResources);
    private native void nativeFinalizeLayer(long layerHandle);

    private native void nativeReadPixels(long canvasHandle, int x, int y, int width, int height, ByteBuffer buffer, int offset);
    private native void nativeWritePixels(long canvasHandle, int x, int y, int width, int height, ByteBuffer buffer, int offset);

    private native void nativeReadPixelsInBitmap(long canvasHandle, Bitmap bitmap, int srcX, int srcY, int dstX, int dstY, int width, int height);
    private native void nativeWritePixelsFromBitmap(long canvasHandle, Bitmap bitmap, int srcX, int srcY, int dstX, int dstY, int width, int height);

    private native void nativeReleaseOpenGlState(long canvasHandle);

    // Legacy accessors; they always return 0.
    @Deprecated
    public int getWidth() { return 0; }
    public int getHeight() { return 0; };

}
