package app.undo;

import android.graphics.Rect;

import com.renreria.inkingengine.sdk.StrokeState;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.bitmap.BitmapCache;
import app.bitmap2.SetHolder;
import app.listeners.CreationStrokeHandler;
import app.render.surface.RenderSurface;
import app.storage.ImageStore;

/**
 * One undoable stroke: the pixels of the changed area before the stroke (from the record) and,
 * once undone, after it, swapped in and out of the renderer. Its buffers go back to the bitmap
 * cache's pool when the job is dropped.
 */
public final class StrokeJob {
    public final ToolHandler handler;
    public final StrokeRecord record;
    public final ImageStore imageStore;
    public final BitmapCache bitmapCache;
    private ByteBuffer afterPixels;
    private StrokeState afterState;

    public StrokeJob(ToolHandler handler, StrokeRecord record, ImageStore imageStore, BitmapCache bitmapCache) {
        this.handler = handler;
        this.record = record;
        this.imageStore = imageStore;
        this.bitmapCache = bitmapCache;
    }

    private RenderSurface<?> renderer() {
        return ((CreationStrokeHandler) handler).host.exposed;
    }

    /**
     * Puts the area back as it was before the stroke, keeping the stroke's pixels for redo.
     */
    public void undo() {
        RenderSurface<?> renderer = renderer();
        Rect rect = record.rect;
        int byteCount = Math.abs(4 * rect.width() * rect.height());
        if (afterPixels == null || afterPixels.capacity() < byteCount) {
            afterPixels = ByteBuffer.allocateDirect(byteCount);
        }
        ((Buffer) afterPixels).clear();
        ((Buffer) afterPixels).limit(byteCount);
        renderer.readPixels(afterPixels, rect);
        ((Buffer) afterPixels).position(0);
        afterState = renderer.getStrokeState();
        ((Buffer) record.pixels).position(0);
        renderer.writePixels(record.pixels, rect);
        renderer.setStrokeState(record.strokeState);
        handler.refreshState();
    }

    /**
     * Draws the stroke's pixels again.
     */
    public void redo() {
        if (afterPixels == null) {
            return;
        }
        RenderSurface<?> renderer = renderer();
        ((Buffer) afterPixels).position(0);
        renderer.writePixels(afterPixels, record.rect);
        if (afterState != null) {
            renderer.setStrokeState(afterState);
        }
        handler.refreshState();
    }

    /**
     * Hands the buffers back to the pool of the bitmap cache.
     */
    public void release() {
        recycle(record.pixels);
        recycle(afterPixels);
        record.pixels = null;
        afterPixels = null;
    }

    private void recycle(ByteBuffer buffer) {
        if (buffer == null || bitmapCache == null) {
            return;
        }
        SetHolder pool = bitmapCache.getAuxPool();
        synchronized (pool.items) {
            pool.items.add(new WeakReference<ByteBuffer>(buffer));
        }
    }
}
