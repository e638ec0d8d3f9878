/*
 * Erases ink on the book's drawing surface. Stroke callbacks map touch samples to page space,
 * remove strokes under them through the render host, and move an on-screen eraser indicator. For
 * pointers that isDrawingTool accepts, moves are not applied directly: the newest sample waits in
 * pendingStroke, and a 16 ms periodic task on flushExecutor consumes it. lock keeps those ticks
 * from interleaving with stroke end or cancel. Regions the graphics engine reports are snapshotted
 * into pooled direct buffers and queued on the undo manager as StrokeJobs. One zoom-and-pan
 * listener also handles two-finger and mouse or trackpad scroll gestures.
 */
package app.listeners;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renreria.bamboopapertab.controller.CreationModeController;
import com.renreria.bamboopapertab.controller.PageNavigator;
import com.renreria.bamboopapertab.gesture.GestureListeners;
import com.renreria.bamboopapertab.gesture.ZoomAndPanGestureListener;
import com.renreria.bamboopapertab.view.CanvasOverlay;
import com.renreria.inkingengine.sdk.OnGraphicsWillBeUpdatedCallback;
import com.renreria.inkingengine.sdk.StrokeState;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.bitmap.BitmapCache;
import app.bitmap2.SetHolder;
import app.ui2.Disposable2;
import app.drawing.StrokeGestureHandler;
import app.drawing.StrokeListener;
import app.render.GraphicsMessageHandler;
import app.render.HandlerRenderer;
import app.render.surface.RenderLayerBase;
import app.storage.ImageStore;
import app.storage.PathResolver;
import app.touch.MotionSample;
import app.undo.StrokeJob;
import app.undo.StrokeRecord;
import app.undo.ToolHandler;
import app.undo.UndoManager;
import app.util.TooltipUtils;

public final class CreationStrokeHandler extends BaseGestureHandler implements ToolHandler, Disposable2 {
  public final RenderLayerBase<?> host;
  public PageNavigator toolState;
  public final UndoManager undoManager;
  public final BitmapCache bitmapCache;
  public final ImageStore persistenceManager;
  public final PathResolver pathResolver;
  public ZoomAndPanGestureListener zoomPanListener;
  /**
   * A single worker thread runs the periodic flush ticks; dispose shuts it down.
   */
  public ScheduledExecutorService flushExecutor = Executors.newSingleThreadScheduledExecutor();
  /**
   * Built once and reused by every scheduled flush.
   */
  public PendingStrokeTask flushTask = new PendingStrokeTask(this);
  /**
   * Non-null only while a periodic flush is scheduled; stopFlushing cancels it and sets it back to
   * null.
   */
  public ScheduledFuture<?> flushFuture;
  /**
   * Holds only the newest pending move. Each move overwrites it and each tick takes it with
   * getAndSet(null), so moves between two ticks collapse into one.
   */
  public AtomicReference<MotionSample> pendingStroke = new AtomicReference<MotionSample>();
  /**
   * Set true when a stroke starts and false when it ends or is cancelled.
   */
  public boolean strokeActive;
  /**
   * Shared by onStrokeUpdated, onStrokeCancelled and the flush task so that a tick never runs
   * halfway through stroke teardown.
   */
  public final Object lock;
  /**
   * Applied to every sample by normalizeSample; a new Matrix is the identity.
   */
  public Matrix matrix;
  public OnGraphicsWillBeUpdatedCallback graphicsCallback;

  @SuppressLint("WrongConstant")
  public CreationStrokeHandler(CreationModeController creationModeController, GraphicsMessageHandler graphicsMessageHandler, PageNavigator pageNavigator) {
    super(creationModeController);
    StrokeGestureCallbacks callbacks = new StrokeGestureCallbacks();
    this.lock = new Object();
    this.matrix = new Matrix();
    // For each region the engine reports, it snapshots that region's pixels through
    // createUpdateRequest and enqueues the result on the undo manager as a StrokeJob.
    this.graphicsCallback = new OnGraphicsWillBeUpdatedCallback() {
      @Override
      public final void onGraphicsWillBeUpdated(Rect rect, StrokeState strokeState) {
        StrokeRecord strokeRequest = CreationStrokeHandler.this.createUpdateRequest(rect, strokeState);
        CreationStrokeHandler handler = CreationStrokeHandler.this;
        StrokeJob strokeJob = new StrokeJob(handler, strokeRequest, handler.persistenceManager, handler.bitmapCache);
        CreationStrokeHandler.this.undoManager.enqueue(strokeJob);
      }
    };
    this.host = graphicsMessageHandler;
    this.toolState = pageNavigator;
    this.zoomPanListener = new ZoomAndPanGestureListener(creationModeController.bookEditView.getDrawingSurface(), 1.0F, 3.0F);
    this.putListener(StrokeListener.class, callbacks);
    this.putListener(GestureListeners.TwoFingerGestureListener.class, this.zoomPanListener);
    this.putListener(GestureListeners.MouseAndTrackpadScrollGestureListener.class, this.zoomPanListener);
    // Each service is looked up by its string name on the controller's context and cast to the
    // type this class uses.
    this.undoManager = (UndoManager) creationModeController.getContext().getSystemService("UndoManager");
    this.bitmapCache = (BitmapCache)creationModeController.getContext().getSystemService("bitmapCacheManager");
    this.pathResolver = (PathResolver)creationModeController.getContext().getSystemService("pathResolver");
    this.persistenceManager = (ImageStore)creationModeController.getContext().getSystemService("filePersistenceManager");

  }

  // Pressure is only kept for stylus samples, scaled to 0..2047; other samples get -1.
  public static MotionSample normalizeSample(CreationStrokeHandler creationStrokeHandler, MotionSample sample) {
    // copyTransformed returns a new sample, and callers recycle it after use. Only the upper
    // pressure bound is clamped: stylus pressure 0.5 gives 1023.5, and 1.3 is clamped to 1.0,
    // giving 2047.
    MotionSample result = MotionSample.copyTransformed(sample, creationStrokeHandler.matrix);
    float pressure = result.pressure;
    boolean isStylus = result.toolType == 2;
    result.pressure = !isStylus ? -1.0F : (Math.min(1.0F, pressure) - 0.0F) * 2047.0F / 1.0F + 0.0F;

    return result;
  }

  @Override
  public final void dispose() {
    // Once the executor is shut down, periodic flushes stop and no new ones can be scheduled.
    this.flushExecutor.shutdown();

  }

  @Override
  public final void start() {
  }

  @Override
  public final void stop() {
  }

  /**
   * Switches the host renderer into erasing mode; onStrokeCancelled switches it off again.
   */
  @Override
  public final void refreshState() {
    ((GraphicsMessageHandler) this.host).exposed.setErasing(true);
  }

  /**
   * Throws on every call.
   */
  @Override
  public final Object getState() {
    throw new UnsupportedOperationException();
  }


  public final StrokeRecord createUpdateRequest(Rect rect, StrokeState strokeState)
  {
    Uri defaultUri = this.pathResolver.getDefaultUri();
    StrokeRecord strokeRecord = new StrokeRecord(strokeState, rect, defaultUri);
    // Four bytes per pixel, so a 10x20 rect needs 800 bytes. abs keeps the size non-negative for
    // an inverted rect.
    int byteCount = Math.abs(4 * rect.width() * rect.height());
    SetHolder auxPool = this.bitmapCache.getAuxPool();
    ByteBuffer buffer = null;
    // The aux pool is shared, so the scan and the removal happen under its set's monitor.
    synchronized(auxPool.items) {
      Set buffers = auxPool.items;
      // Reuse the smallest pooled buffer that is large enough.
      if(buffers != null && !buffers.isEmpty()) {
        Reference bestRef = null;
        Iterator iterator = auxPool.items.iterator();

        while(iterator.hasNext()) {
          Reference ref = (WeakReference)iterator.next();
          ByteBuffer candidate = (ByteBuffer)ref.get();
          if(candidate != null) {
            // Best fit: with pooled capacities of 1000, 900 and 700 and a need for 800, the 900
            // buffer is chosen. Cleared weak references are pruned during the same pass.
            if(candidate.capacity() >= byteCount && (buffer == null || buffer.capacity() > candidate.capacity())) {
              bestRef = ref;
              buffer = candidate;
            }
          } else {
            iterator.remove();
          }
        }

        // The chosen buffer leaves the pool, so no other caller gets it while this record owns it.
        if(bestRef != null) {
          auxPool.items.remove(bestRef);
        }
      }
    }

    // If no pooled buffer is large enough, a new direct buffer of exactly byteCount bytes is
    // allocated.
    if(buffer == null) {
      buffer = ByteBuffer.allocateDirect(byteCount);
    }

    ((Buffer) buffer).limit(byteCount);
    // The limit caps a larger pooled buffer at byteCount before readPixels fills it. The position
    // is then reset so that readers of the record start at byte 0.
    this.host.exposed.readPixels(buffer, rect);
    ((Buffer) buffer).position(0);
    strokeRecord.pixels = buffer;
    return strokeRecord;
  }

  /**
   * Acts only while a flush is scheduled. It takes and recycles any unconsumed sample so that it
   * is neither applied late nor left unrecycled, then cancels the task, interrupting it if it is
   * running.
   */
  public final void stopFlushing() {
    if(this.flushFuture != null) {
      MotionSample currentSample = this.pendingStroke.getAndSet(null);
      this.flushFuture.cancel(true);
      this.flushFuture = null;
      if(currentSample != null) {
        currentSample.recycle();
      }
    }
  }

  /**
   * Runs only when the default render target is selected. The point is mapped through the drawing
   * surface's matrix into overlay coordinates, and the radius is the surface's scaleX times
   * zoomLevel.
   */
  public final void updateEraserOverlay(float zoomLevel, float flushTaskx, float flushTaskcoord) {
    if(this.host.exposed.getRenderTarget().isDefaultSelected()) {
      PointF point = new PointF(flushTaskx, flushTaskcoord);
      TooltipUtils.mapPoint(point, this.controller.bookEditView.getDrawingSurface().getMatrix());
      float v2 = this.controller.bookEditView.getDrawingSurface().getScaleX()*zoomLevel;
      CanvasOverlay pageOverlay = this.controller.bookEditView.getPageOverlay();
      pageOverlay.indicatorRadius = v2;
      pageOverlay.indicatorPosition.set(point.x, point.y);
      PointF center = pageOverlay.indicatorPosition;
      float radius = pageOverlay.indicatorRadius;
      // Invalidate the union of the old and the new indicator bounds.
      pageOverlay.indicatorBounds.set(pageOverlay.indicatorDrawable.getBounds());
      // Rounds outward by half a pixel: a center of (100,100) with radius 10 gives bounds
      // (89,89,110,110). The union with the old bounds, expanded by 10 on each side, is the area
      // that gets redrawn.
      pageOverlay.indicatorDrawable.setBounds((int) (center.x - radius - 0.5F), (int) (center.y - radius - 0.5F), (int) (center.x + radius + 0.5F),
              (int) (center.y + radius + 0.5F));
      pageOverlay.indicatorBounds.union(pageOverlay.indicatorDrawable.getBounds());
      pageOverlay.indicatorBounds.inset(-10, -10);
      // This method is also called from the flush thread, so a call off the main looper uses
      // postInvalidate instead of invalidate.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        pageOverlay.invalidate(pageOverlay.indicatorBounds);
      } else {
        Rect dirty = pageOverlay.indicatorBounds;
        pageOverlay.postInvalidate(dirty.left, dirty.top, dirty.right, dirty.bottom);
      }
    }

  }

  public final class StrokeGestureCallbacks implements StrokeListener {

    @Override
    public final boolean onGestureDetectionTriggered(MotionEvent motionEvent) {
      return true;
    }

    @Override
    public final void onGestureInterrupted() {
      // An interrupted gesture is torn down exactly like a cancelled stroke.
      this.onStrokeCancelled();
    }

    @Override
    public final void onStrokeStarted(StrokeGestureHandler gesture) {
      HandlerRenderer renderer = (HandlerRenderer) CreationStrokeHandler.this.host.exposed;
      // Sends message 300 for this layer and waits for the render thread to handle it before the
      // first sample is set.
      Boolean started = (Boolean) renderer.sendMessageSync(renderer.renderHandler.obtainMessage(300, CreationStrokeHandler.this.host.layerId, 0));
      Boolean.TRUE.equals(started);
      MotionSample point = gesture.currentPoint;
      MotionSample normalizedSample = CreationStrokeHandler.normalizeSample(CreationStrokeHandler.this, point);
      ((GraphicsMessageHandler) CreationStrokeHandler.this.host).exposed.setCurrentPoint(normalizedSample);
      if(CreationStrokeHandler.this.host.exposed.getRenderTarget().isDefaultSelected()) {
        CreationStrokeHandler.this.controller.bookEditView.getPageOverlay().setEraserIndicatorVisible(true);
      }
      normalizedSample.recycle();
      // These samples are batched and flushed every 16 ms.
      if (isDrawingTool(gesture)) {
        stopFlushing();
        flushFuture = flushExecutor.scheduleAtFixedRate(flushTask, 16L, 16L, TimeUnit.MILLISECONDS);
      }

      strokeActive = true;

    }

    public final boolean isDrawingTool(StrokeGestureHandler gesture) {
      // Returns true unless there is an active pointer whose tool type is 2 or 4 (stylus or eraser
      // in MotionEvent's constants). The v2 test repeats v1, so only that one condition decides.
      // Examples: a finger with toolType 1 gives true, an active stylus gives false, and
      // activePointerId -1 gives true.
      boolean v1 = (gesture.activePointerId != -1) && (gesture.toolType == 2 || gesture.toolType == 4);
      if (!v1) {
        boolean v2 = (gesture.activePointerId != -1) && (gesture.toolType == 2 || gesture.toolType == 4);
        if (!v2) {
          return true;
        }
      }
      return false;
    }

    @Override
    public final void onStrokeMoved(StrokeGestureHandler gesture) {
      System.currentTimeMillis();
      MotionSample point = gesture.currentPoint;
      if (isDrawingTool(gesture)) {
        // In the batched path the copy is made with a null matrix; normalization happens later in
        // the flush task.
        pendingStroke.set(MotionSample.copyTransformed(point, null));
      } else {
        // Outside the batched path, strokes are removed at once, and the indicator follows the raw
        // point coordinates.
        MotionSample normalizedSample = CreationStrokeHandler.normalizeSample(CreationStrokeHandler.this, point);
        GraphicsMessageHandler handler = (GraphicsMessageHandler) CreationStrokeHandler.this.host;
        handler.exposed.removeStrokes(new MotionSample[]{normalizedSample});
        float v = handler.exposed.getZoom();
        CreationStrokeHandler.this.updateEraserOverlay(v, point.x, point.y);
        normalizedSample.recycle();
      }
    }

    @Override
    public final void onStrokeUpdated(StrokeGestureHandler gesture)
    {
      synchronized(CreationStrokeHandler.this.lock) {
        // Stopping the flush first drops any pending sample, so nothing is erased after the stroke
        // has ended.
        stopFlushing();
        MotionSample point = gesture.currentPoint;
        MotionSample normalizedSample = CreationStrokeHandler.normalizeSample(CreationStrokeHandler.this, point);
        ((GraphicsMessageHandler) CreationStrokeHandler.this.host).exposed.addStroke(normalizedSample, graphicsCallback);
        if(CreationStrokeHandler.this.host.exposed.getRenderTarget().isDefaultSelected()) {
          CreationStrokeHandler.this.controller.bookEditView.getPageOverlay().setEraserIndicatorVisible(false);
        }

        normalizedSample.recycle();
        HandlerRenderer renderer = (HandlerRenderer) CreationStrokeHandler.this.host.exposed;
        // Message 301 is sent synchronously for this layer, the same as in onStrokeCancelled.
        Boolean ended = (Boolean) renderer.sendMessageSync(renderer.renderHandler.obtainMessage(301, CreationStrokeHandler.this.host.layerId, 0));
        Boolean.TRUE.equals(ended);
        strokeActive = false;
      }

    }

    @Override
    public final void onStrokeCancelled() {
      synchronized(CreationStrokeHandler.this.lock) {
        CreationStrokeHandler.this.stopFlushing();
        ((GraphicsMessageHandler) CreationStrokeHandler.this.host).exposed.setEnabled(true);
        ((GraphicsMessageHandler) CreationStrokeHandler.this.host).exposed.setErasing(false);
        HandlerRenderer renderer = (HandlerRenderer) CreationStrokeHandler.this.host.exposed;
        Boolean ended = (Boolean) renderer.sendMessageSync(renderer.renderHandler.obtainMessage(301, CreationStrokeHandler.this.host.layerId, 0));
        Boolean.TRUE.equals(ended);

        if(CreationStrokeHandler.this.host.exposed.getRenderTarget().isDefaultSelected()) {
          CreationStrokeHandler.this.controller.bookEditView.getPageOverlay().setEraserIndicatorVisible(false);
        }
        strokeActive = false;
      }
    }
  }

  public static final class PendingStrokeTask implements Runnable {
    /**
     * A weak reference lets the handler be collected while a tick is still scheduled; once it is
     * collected, each tick does nothing.
     */
    public WeakReference<CreationStrokeHandler> owner;

    public PendingStrokeTask(CreationStrokeHandler handler) {
      this.owner = new WeakReference<>(handler);
    }

    @Override
    public final void run() {
      CreationStrokeHandler handler = this.owner.get();
      if(handler != null) {
        synchronized(handler.lock) {
          SystemClock.uptimeMillis();
          // getAndSet(null) consumes the sample so each one is applied at most once. Both the raw
          // copy and its normalized copy are recycled afterwards.
          MotionSample currentSample = handler.pendingStroke.getAndSet(null);
          if(currentSample != null) {
            MotionSample normalizedSample = CreationStrokeHandler.normalizeSample(handler, currentSample);
            MotionSample[] samples = new MotionSample[]{normalizedSample};
            GraphicsMessageHandler graphicsHandler = (GraphicsMessageHandler) handler.host;
            graphicsHandler.exposed.removeStrokes(samples);
            handler.updateEraserOverlay(graphicsHandler.exposed.getZoom(), currentSample.x, currentSample.y);
            normalizedSample.recycle();
            currentSample.recycle();
          }
        }
      }
    }
  }
}
