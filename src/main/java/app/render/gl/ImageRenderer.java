/*
 * Holds one shared RenderState per layer and prepares the GL objects that RenderState.draw needs.
 * onResize does the one-time setup: it compiles the three shader programs, sets the viewport and
 * builds a pixel-unit projection. It also copies the surface's target ids into the state. onDraw
 * runs before drawing and rebuilds any program that is still null. The oval program lives in a
 * static slot on OvalProgram and is written and read under OvalProgram.lock. setOverlays swaps the
 * overlay list under the state's lock.
 */
package app.render.gl;

import app.drawing.StrokeRenderer2;
import app.render.shaders.OvalProgram;
import app.render.shaders.ColoredTexturedProgram;
import app.render.shaders.TexturedProgram;
import app.render.surface.RenderLayer;
import app.render.surface.RenderSurface;
import app.render.surface.SyncTimer;
import app.touch.GlUtils;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.util.Collection;

/**
 * Subclasses supply onPrepare and onDrawFrame, while the GL setup and program upkeep here are
 * final.
 */
public abstract class ImageRenderer<T> extends RenderLayer<T, RenderSurface<T>> {
    /**
     * Created once in the constructor and holds every program, matrix and target id that the
     * methods below fill in.
     */
    public RenderState state;

    public ImageRenderer(int zIndex, Context context, RenderSurface<T> surface) {
        super(zIndex, surface);
        this.state = new RenderState(surface, context);
    }

    @Override
    public final void release() {
        this.state.getClass();
    }

    @Override
    public final void onResize(int width, int height, StrokeRenderer2.Orientation orientation) {
        RenderState renderState = this.state;
        // Setup runs only once, so later resizes keep the first viewport, matrices and programs.
        if (renderState.initialized) {
            return;
        }
        Context context = renderState.contextRef.get();
        // The context is held weakly, so it may have been collected. The flag stays false so that
        // a later call can retry.
        if (context == null) {
            renderState.initialized = false;
            return;
        }

        int handle = GlUtils.createProgramFromAssets(context, "shaders/TextureShader.vsh", "shaders/TextureShader.fsh");
        renderState.textureProgram = new ColoredTexturedProgram(handle);
        handle = GlUtils.createProgramFromAssets(context, "shaders/SimpleTextureShader.vsh", "shaders/SimpleTextureShader.fsh");
        renderState.simpleTextureProgram = new TexturedProgram(handle);
        // The oval program is stored in a static slot that other code can also read, so the write
        // is guarded by the shared lock.
        Object programLock = OvalProgram.lock;
        synchronized(programLock) {
            handle = GlUtils.createProgramFromAssets(context, "shaders/BetterTextureShader.vsh", "shaders/OvalCropTextureShader.fsh");
            OvalProgram.instance = new OvalProgram(handle);
        }

        OvalProgram oval;
        // Reading the slot back under the same lock gives the instance currently published. A null
        // here ends setup with an exception before initialized is set.
        synchronized(programLock) {
            oval = OvalProgram.instance;
            if (oval == null) {
                throw new IllegalStateException("Program not loaded".toString());
            }
        }
        renderState.ovalProgram = oval;
        // Width comes from getLayerWidth, not getWidth, and the viewport and the frame texture
        // below both use it.
        renderState.width = renderState.surface.getLayerWidth();
        renderState.height = renderState.surface.getHeight();
        GLES20.glViewport(0, 0, renderState.width, renderState.height);
        renderState.projection = new float[16];
        int w=renderState.width;
        int h=renderState.height;
        // With the eye at distance 1 and near = 1, the frustum spans exactly w by h units at the z
        // = 0 plane. One model unit is therefore one pixel. For example, w = 800 gives x from -400
        // to 400.
        Matrix.frustumM(renderState.projection, 0, (float)-w * 0.5F, (float)w * 0.5F, (float)-h * 0.5F, (float)h * 0.5F, 1.0F, 100.0F);
        renderState.view = new float[16];
        // The eye sits at z = 1 looking at the origin with +y up, which places the image plane z =
        // 0 at the near distance.
        Matrix.setLookAtM(renderState.view, 0, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        renderState.viewProjection = new float[16];
        Matrix.multiplyMM(renderState.viewProjection, 0, renderState.projection, 0, renderState.view, 0);
        // These four getters supply the texture and framebuffer ids that RenderState.draw binds as
        // its two render targets.
        renderState.textureId = renderState.surface.getStrokeCount();
        renderState.framebuffer = renderState.surface.getMaxHeight();
        renderState.canvasTextureId = renderState.surface.getMaxWidth();
        renderState.canvasFramebuffer = renderState.surface.getUndoCount();
        // Only the size is set here. draw uploads the shadow bitmap into it the first time it
        // finds texture <= 0.
        renderState.frameTexture = new SyncTimer(renderState.width,renderState.height);
        renderState.initialized = true;
    }

    @Override
    public final void onDraw(int width, int height) {
        RenderState renderState = this.state;
        Context context = renderState.contextRef.get();
        // Without a context no program can be rebuilt, so this frame only logs and leaves any
        // missing programs null. draw then skips the image layers.
        if (context == null) {
            Log.w("ImageRenderer", (new StringBuilder("update() @ ")).append(Thread.currentThread()).append(" context lost, could not update programs").toString());
        } else {
            int handle;
            // Only programs that are still null are rebuilt, so on most frames this block does no
            // GL work.
            if (renderState.textureProgram == null) {
                handle = GlUtils.createProgramFromAssets(context, "shaders/TextureShader.vsh", "shaders/TextureShader.fsh");
                renderState.textureProgram = new ColoredTexturedProgram(handle);
            }

            if (renderState.simpleTextureProgram == null) {
                handle = GlUtils.createProgramFromAssets(context, "shaders/SimpleTextureShader.vsh", "shaders/SimpleTextureShader.fsh");
                renderState.simpleTextureProgram = new TexturedProgram(handle);
            }

            if (renderState.ovalProgram == null) {
                Object programLock = OvalProgram.lock;
                synchronized(programLock) {
                    handle = GlUtils.createProgramFromAssets(context, "shaders/BetterTextureShader.vsh", "shaders/OvalCropTextureShader.fsh");
                    OvalProgram.instance = new OvalProgram(handle);
                }

                synchronized(programLock) {
                    OvalProgram oval = OvalProgram.instance;
                    if (oval == null) {
                        throw new IllegalStateException("Program not loaded".toString());
                    }

                    renderState.ovalProgram = oval;
                }
            }

        }
    }

    public abstract void onPrepare();

    public abstract void onDrawFrame(int width);

    /**
     * Clear and addAll run under the state's lock, so code that holds the same lock sees either
     * the old list or the new one, never a half-filled list.
     */
    public final void setOverlays(Collection<TexturedQuad> texturedQuads) {
        RenderState renderState = this.state;
        renderState.lock.lock();

        try {
            renderState.overlays.clear();
            renderState.overlays.addAll((Collection<?>)texturedQuads);
        } finally {
            renderState.lock.unlock();
        }

    }
}
