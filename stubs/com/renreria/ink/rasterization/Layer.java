/*
 * Stand-in for the ink SDK's Layer (the maker's renderer, which can't be had): a drawing target of
 * an InkCanvas. Instead of GL storage it owns an ARGB_8888 bitmap of its size, which the code that
 * answers InkCanvas's native calls draws into with android.graphics.Canvas.
 */
package com.renreria.ink.rasterization;

import android.graphics.Bitmap;

import com.renreria.ink.NativeHandles;

public class Layer implements Disposable {

    public static final int TYPE_CREATE_WITH_TEXTURE_STORAGE = 0;
    public static final int TYPE_CREATE_WITH_RENDERBUFFER_STORAGE = 1;
    public static final int TYPE_CREATE_FROM_TEXTURE = 2;
    public static final int TYPE_CREATE_FROM_FRAMEBUFFER = 3;

    public final long handle = NativeHandles.register(this);
    public int type;
    public int width;
    public int height;
    public int textureId;
    public int framebufferId;
    public int renderbufferId;
    public boolean ownOpenGlResources;
    public boolean isInitialized;

    private boolean disposed;
    private InkCanvas canvas;
    private Bitmap bitmap;

    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        if (disposed) {
            throw new DisposableException("The layer has been already disposed.");
        }
        if (canvas != null) {
            canvas.disposeLayer(this);
        }
        NativeHandles.release(handle);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        disposed = true;
    }

    public void setCanvas(InkCanvas canvas) {
        this.canvas = canvas;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColorTexture() {
        return textureId;
    }

    public int getFrameBuffer() {
        return framebufferId;
    }

    public int getRenderBuffer() {
        return renderbufferId;
    }

    /**
     * The bitmap is drawn the right way up, so there is nothing to flip.
     */
    public void setFlipY(boolean flipY) {
    }

    /**
     * A bitmap has no texture wrap or filter.
     */
    public void setTextureParameters(int wrap, int filter) {
    }

    /**
     * The layer's pixels, made on first use with the layer's size (at least 1x1).
     */
    public synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }
}
