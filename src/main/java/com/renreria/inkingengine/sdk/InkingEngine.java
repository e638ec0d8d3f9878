/*
 * Wraps the native InkingEngine library, which draws ink strokes and owns the textures it renders
 * with. initEngine must run first: it records the page size and allocates the direct buffers used
 * for batched input. release frees the native resources and returns the object to its
 * uninitialised state. Stroke points arrive either one at a time through beginStroke, moveStroke
 * and endStroke, or in batches queued with addPoint and flushed by moveStrokeBatch. Bitmaps become
 * textures through TextureLoader, and most other methods pass the handle straight to one native
 * call.
 */
package com.renreria.inkingengine.sdk;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renreria.inkingengine.sdk.ToolSet.DynamicsConfig;
import com.renreria.inkingengine.sdk.ToolSet.RenderingConfig;
import com.renreria.inkingengine.sdk.ToolSet.ToolConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;

/**
 * Wraps a native engine addressed by nativeHandle, where -1 means initEngine has not run or release has. Every
 * public call except getWidth and getHeight checks this first through checkInitialized.
 */
public class InkingEngine {
  private static final String TAG = InkingEngine.class.getSimpleName();
  private long nativeHandle = -1;
  private int width;
  private int height;

  /**
   * Caps a batch at 100 points and sizes both buffers. Because it is static, every instance shares
   * it.
   */
  private static int bufferCapacity = 100;
  private FloatBuffer pointBuffer;
  private DoubleBuffer timeBuffer;
  private int pointCount;

  static {
    // Runs once when the class is initialised. If the library cannot be loaded, this fails with an
    // UnsatisfiedLinkError before any instance exists.
    System.loadLibrary("InkingEngine");
  }

  public InkingEngine() {
  }

  public final void initEngine(int width, int height, float density, boolean usesSmoothing) {
    this.nativeHandle = init(width, height, density, usesSmoothing);
    this.width = width;
    this.height = height;

    // Direct, native-ordered buffers let native code read the memory in place. 100*3*4*8 gives
    // 9600 bytes, or 2400 floats, while a full batch of x, y, pressure triples fills only 300. The
    // time buffer's 6400 bytes hold 800 doubles, of which 100 are used.
    this.pointBuffer = ByteBuffer.allocateDirect(bufferCapacity * 3 * 4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
    this.timeBuffer = ByteBuffer.allocateDirect(bufferCapacity * 4 * 8 * 2).order(ByteOrder.nativeOrder()).asDoubleBuffer();
    this.resetPointBuffers();
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  private void checkInitialized() {
    if (this.nativeHandle == -1) {
      EngineGuard.fail();
    }
  }

  /**
   * The page-mask texture is released while the handle is still valid, and only then is the engine
   * torn down. Resetting the handle to -1 sends any later checked call, including a second
   * release, to EngineGuard.fail.
   */
  public final void release() {
    this.checkInitialized();
    this.releasePageMaskOpenGLTexture(this.nativeHandle);
    this.deinit(this.nativeHandle);
    this.nativeHandle = -1;
  }

  /**
   * Only rewinds the positions and clears the count; old values stay in the buffers until the next
   * batch overwrites them. The Buffer casts call Buffer.position(int) itself, which avoids the
   * covariant overrides that newer JDKs add to FloatBuffer and DoubleBuffer and that older
   * runtimes lack.
   */
  private void resetPointBuffers() {
    ((Buffer) this.pointBuffer).position(0);
    ((Buffer) this.timeBuffer).position(0);
    this.pointCount = 0;
  }

  /**
   * Queues one point without touching native code. It does not check the handle, so it works only
   * after initEngine has allocated the buffers. Each point adds three floats and one double, and
   * the new count is returned, e.g. 1 for the first point after a flush.
   */
  public final int addPoint(double deltaTimeMillis, float dx, float dy, float pressure) {
    // A full batch is discarded before EngineGuard.fail is called, so every point queued since the
    // last moveStrokeBatch is lost.
    if (this.pointCount == bufferCapacity) {
      this.resetPointBuffers();
      EngineGuard.fail();
    }

    ++this.pointCount;
    this.pointBuffer.put(dx);
    this.pointBuffer.put(dy);
    this.pointBuffer.put(pressure);
    this.timeBuffer.put(deltaTimeMillis);
    return this.pointCount;
  }

  /**
   * Rewinds both buffers so native code reads them from index 0, and passes the count separately
   * because the positions no longer show how much was written. After three addPoint calls the
   * point buffer sits at 9 and the time buffer at 3; both go back to 0 and 3 is sent. The reset
   * afterwards empties the queue whatever the native call returns.
   */
  public final boolean moveStrokeBatch() {
    ((Buffer) this.pointBuffer).position(0);
    ((Buffer) this.timeBuffer).position(0);
    FloatBuffer _pointBuffer = this.pointBuffer;
    DoubleBuffer _timeBuffer = this.timeBuffer;
    int _pointCount = this.pointCount;
    this.checkInitialized();
    boolean result = strokeMoveMultiplePoints(this.nativeHandle, _pointBuffer, _timeBuffer, _pointCount);
    this.resetPointBuffers();
    return result;
  }

  public final boolean beginStroke(double deltaTimeMillis, float dx, float dy, float pressure) {
    this.checkInitialized();
    return strokeBegin(this.nativeHandle, deltaTimeMillis, dx, dy, pressure);
  }

  public final boolean moveStroke(double deltaTimeMillis, float dx, float dy, float pressure) {
    this.checkInitialized();
    return strokeMove(this.nativeHandle, deltaTimeMillis, dx, dy, pressure);
  }

  public final boolean endStroke(double deltaTimeMillis, float dx, float dy, float pressure, OnGraphicsWillBeUpdatedCallback drawCallback) {
    this.checkInitialized();
    // The RectF and StrokeState created here go to the native call and are then dropped, so
    // nothing written into them reaches the caller; only the boolean is returned.
    // endStrokeNoUpdate does the same.
    return strokeEnd(this.nativeHandle, deltaTimeMillis, dx, dy, pressure, new RectF(), new StrokeState(), drawCallback);
  }

  public final boolean endStrokeNoUpdate(double deltaTimeMillis, float dx, float dy, float pressure, OnGraphicsWillBeUpdatedCallback drawCallback) {
    this.checkInitialized();
    return strokeEndNoUpdate(this.nativeHandle, deltaTimeMillis, dx, dy, pressure, new RectF(), new StrokeState(), drawCallback);
  }

  public final void abortCurrentStroke() {
    this.checkInitialized();
    abortStroke(this.nativeHandle);
  }

  public final void abortAndUpdateStroke() {
    this.checkInitialized();
    abortStrokeAndUpdate(this.nativeHandle);
  }

  public final void clearGraphics() {
    this.checkInitialized();
    clear(this.nativeHandle);
  }

  public final void removeImages() {
    this.checkInitialized();
    clearImages(this.nativeHandle);
  }

  public final void resetAllGraphics() {
    this.checkInitialized();
    resetGraphics(this.nativeHandle);
  }

  public final void refreshCanvas() {
    this.checkInitialized();
    updateCanvas(this.nativeHandle);
  }

  public final void refreshTransparentCanvas() {
    this.checkInitialized();
    updateCanvasTransparentGraphics(this.nativeHandle);
  }

  public final boolean hasCanvasDirtyArea() {
    this.checkInitialized();
    return updateCanvasDirtyArea(this.nativeHandle);
  }

  public final void prepareCanvasBeforeImages() {
    this.checkInitialized();
    updateCanvasPreImagesDraw(this.nativeHandle);
  }

  public final void finishCanvasAfterImages() {
    this.checkInitialized();
    updateCanvasPostImagesDraw(this.nativeHandle);
  }

  public final void setPenColor(float r, float g, float b, float a) {
    this.checkInitialized();
    setColor(this.nativeHandle, r, g, b, a);
  }

  public final void applyTool(ToolConfig toolConfig) {
    this.checkInitialized();
    setTool(this.nativeHandle, toolConfig.getRendererId(), toolConfig.getDynamicsId());
  }

  public final void decodeBox(ByteBuffer graphicsBuffer, int size, Rect extent) {
    this.checkInitialized();
    decodeGraphicsBox(graphicsBuffer, size, extent, this.nativeHandle);
  }

  /**
   * Registers every rendering config before any dynamics config, one native call per item, in the
   * order the tool set returns them.
   */
  public final void applyToolSet(ToolSet toolSet) {
    this.checkInitialized();

    for (RenderingConfig renderingConfig : toolSet.getRenderingConfigs()) {
      addRenderingConfig(this.nativeHandle, renderingConfig);
    }

    for (DynamicsConfig dynamicsConfig : toolSet.getDynamicsConfigs()) {
      addDynamicsConfig(this.nativeHandle, dynamicsConfig);
    }
  }

  public final void applyRenderingConfig(RenderingConfig renderingConfig) {
    this.checkInitialized();
    addRenderingConfig(this.nativeHandle, renderingConfig);
  }

  public final void applyDynamicsConfig(DynamicsConfig dynamicsConfig) {
    this.checkInitialized();
    addDynamicsConfig(this.nativeHandle, dynamicsConfig);
  }

  public final int getBackgroundTextureId() {
    this.checkInitialized();
    return getOpenGLBackgroundTextureId(this.nativeHandle);
  }

  public final int getImagesTextureId() {
    this.checkInitialized();
    return getOpenGLImagesTextureId(this.nativeHandle);
  }

  public final int getImagesTextureIdFallback() {
    this.checkInitialized();
    return getOpenGLImagesTextureId(this.nativeHandle);
  }

  public final int getPageMaskTextureId() {
    this.checkInitialized();
    return getOpenGLPageMaskTextureId(this.nativeHandle);
  }

  /**
   * Reuses the engine's existing background texture: an id of 0 goes to EngineGuard.fail, and the
   * bitmap is loaded into that id rather than into a new texture.
   */
  public final void setBackgroundBitmap(Bitmap bitmap) {
    this.checkInitialized();
    int oldTextureId = getOpenGLBackgroundTextureId(this.nativeHandle);
    if (oldTextureId == 0) {
      EngineGuard.fail();
    }
    TextureLoader.loadTexture(bitmap, oldTextureId, 9729, 33071);
  }

  /**
   * Passes -1 instead of an existing id and hands the engine the returned id only when it is
   * positive; otherwise the call does nothing. The engine gets both the bitmap's pixel bounds and
   * the target rectangle, e.g. 0,0,512,256 for a 512x256 bitmap.
   */
  public final void setLegacyImage(Bitmap legacyBitmap, RectF imageRect) {
    this.checkInitialized();
    int textureId = TextureLoader.loadTexture(legacyBitmap, -1, 9729, 33071);
    if (textureId > 0) {
      RectF bitmapRect = new RectF(0.0F, 0.0F, legacyBitmap.getWidth(), legacyBitmap.getHeight());
      setLegacyImageOpenGLTextureId(this.nativeHandle, textureId, bitmapRect, imageRect);
    }

  }

  public final void releaseLegacyImage() {
    this.checkInitialized();
    releaseLegacyImageOpenGLTexture(this.nativeHandle);
  }

  /**
   * Same pattern as setBackgroundBitmap, but it uses the graphics texture and passes a different
   * third argument to TextureLoader.
   */
  public final void setGraphicsBitmap(Bitmap bitmap) {
    this.checkInitialized();
    int oldTextureId = getOpenGLGraphicsTextureId(this.nativeHandle);
    if (oldTextureId == 0) {
      EngineGuard.fail();
    }
    TextureLoader.loadTexture(bitmap, oldTextureId, 9728, 33071);
  }

  public final void loadStrokeData(ByteBuffer strokeData, int dataSize, RectF extent) {
    this.checkInitialized();
    setStrokeData(this.nativeHandle, strokeData, dataSize, extent);
  }

  public final void renderStrokesNow(boolean immediate) {
    this.checkInitialized();
    renderStrokes(this.nativeHandle, immediate);
  }

  public final void drawImage(Bitmap bitmap, int imageId) {
    this.checkInitialized();
    getDrawingImage(this.nativeHandle, bitmap, imageId);
  }

  public final ByteBuffer getStrokeDataInRect(RectF extent) {
    this.checkInitialized();
    return getStrokeData(extent, this.nativeHandle);
  }

  public final void loadGraphicsFromRect(ByteBuffer strokeData, RectF extent) {
    this.checkInitialized();
    getGraphicsFromRect(this.nativeHandle, strokeData, extent);
  }

  public final void storeGraphicsInRect(ByteBuffer strokeData, RectF extent) {
    this.checkInitialized();
    setGraphicsInRect(this.nativeHandle, strokeData, extent);
  }

  public final void applyStrokeState(StrokeState strokeState) {
    this.checkInitialized();
    updateStrokeState(this.nativeHandle, strokeState);
  }

  public final void fetchStrokeState(StrokeState strokeState) {
    this.checkInitialized();
    getStrokeState(this.nativeHandle, strokeState);
  }

  /**
   * Works like setLegacyImage but takes no target rectangle. release frees the texture registered
   * here.
   */
  public final void setPageMaskBitmap(Bitmap maskBitmap) {
    this.checkInitialized();
    int textureId = TextureLoader.loadTexture(maskBitmap, -1, 9729, 33071);
    if (textureId > 0) {
      RectF bitmapRect = new RectF(0.0F, 0.0F, (float)maskBitmap.getWidth(), (float)maskBitmap.getHeight());
      setPageMaskOpenGLTexture(this.nativeHandle, textureId, bitmapRect);
    }

  }

  public final float getPathPointRadius() {
    this.checkInitialized();
    return getCurrentPathPointRadius(this.nativeHandle);
  }

  /**
   * Each native method links by its name and signature to a symbol in the InkingEngine library.
   * Renaming one, changing its parameters or moving the class breaks that link, which shows up as
   * an UnsatisfiedLinkError on the first call.
   */
  private native void abortStroke(long handle);

  private native void abortStrokeAndUpdate(long handle);

  private native void addDynamicsConfig(long handle, DynamicsConfig dynamicsConfig);

  private native void addRenderingConfig(long handle, RenderingConfig renderingConfig);

  private native void clear(long handle);

  private native void clearImages(long handle);

  /**
   * Here and in getStrokeData the handle comes last, unlike the other native methods, so the
   * wrappers must keep that argument order.
   */
  private native void decodeGraphicsBox(ByteBuffer graphicsBuffer, int size, Rect extent, long handle);

  private native void deinit(long handle);

  private native float getCurrentPathPointRadius(long handle);

  private native void getDrawingImage(long handle, Bitmap bitmap, int imageId);

  private native void getGraphicsFromRect(long handle, ByteBuffer graphicsBuffer, RectF extent);

  private native int getOpenGLBackgroundTextureId(long handle);

  private native int getOpenGLGraphicsTextureId(long handle);

  private native int getOpenGLImagesTextureId(long handle);

  private native int getOpenGLPageMaskTextureId(long handle);

  private native ByteBuffer getStrokeData(RectF extent, long handle);

  private native void getStrokeState(long handle, StrokeState strokeState);

  private native long init(int width, int height, float density, boolean usesSmoothing);

  private native void releaseLegacyImageOpenGLTexture(long handle);

  private native void releasePageMaskOpenGLTexture(long handle);

  private native void renderStrokes(long handle, boolean immediate);

  private native void resetGraphics(long handle);

  private native void setColor(long handle, float red, float green, float blue, float alpha);

  private native void setGraphicsInRect(long handle, ByteBuffer graphicsBuffer, RectF extent);

  private native void setLegacyImageOpenGLTextureId(long handle, int textureId, RectF bitmapRect, RectF imageRect);

  private native void setPageMaskOpenGLTexture(long handle, int textureId, RectF bitmapRect);

  private native void setStrokeData(long handle, ByteBuffer strokeData, int dataSize, RectF extent);

  private native void setTool(long handle, int rendererId, int dynamicsId);

  private native boolean strokeBegin(long handle, double time, float x, float y, float pressure);

  private native boolean strokeEnd(long handle, double time, float x, float y, float pressure, RectF dirtyRect, StrokeState strokeState, OnGraphicsWillBeUpdatedCallback callback);

  private native boolean strokeEndNoUpdate(long handle, double time, float x, float y, float pressure, RectF dirtyRect, StrokeState strokeState, OnGraphicsWillBeUpdatedCallback callback);

  private native boolean strokeMove(long handle, double time, float x, float y, float pressure);

  private native boolean strokeMoveMultiplePoints(long handle, FloatBuffer points, DoubleBuffer times, int count);

  private native void updateCanvas(long handle);

  private native boolean updateCanvasDirtyArea(long handle);

  private native void updateCanvasPostImagesDraw(long handle);

  private native void updateCanvasPreImagesDraw(long handle);

  private native void updateCanvasTransparentGraphics(long handle);

  private native void updateStrokeState(long handle, StrokeState strokeState);
}
