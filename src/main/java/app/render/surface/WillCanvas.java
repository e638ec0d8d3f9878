/*
 * Draws pen input as strokes on GPU layers through the ink library's InkCanvas and StrokeRenderer.
 * setViewport must run first: it creates the canvas, a set of same-sized offscreen layers, one
 * path processor per input channel, the smoothers and the paint, and then sets ready, which most
 * public methods check before touching the GPU. A stroke is fed as setCurrentPoint (begin),
 * removeStrokes (moves) and addStroke (end); each point goes through the chosen PathProcessor and
 * a smoother, is drawn as a segment, and is composed through clipLayer onto viewLayer. Finished
 * strokes are kept as StrokeInfo in strokes, and strokeState's displayed index and count select
 * the visible window of that list, which setStrokes can replay.
 */
package app.render.surface;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;
import static com.renreria.ink.path.PathBuilder.PropertyName.Alpha;
import static com.renreria.ink.path.PathBuilder.PropertyName.Width;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renreria.ink.path.ExtendedPathBuilder;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.ink.path.SpeedPathBuilder;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.InkCanvas;
import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.rasterization.SolidColorBrush;
import com.renreria.ink.rasterization.StrokeBrush;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.ink.rasterization.StrokeRenderer;
import com.renreria.ink.smooth.MultiChannelSmoothener;
import com.renreria.ink.utils.Utils;
import com.renreria.inkingengine.sdk.OnGraphicsWillBeUpdatedCallback;
import com.renreria.inkingengine.sdk.StrokeState;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import app.drawing.BufferUtils;
import app.drawing.PathProcessor;
import app.drawing.StrokeRenderer2;
import app.ink.BrushSelection;
import app.ink.BrushTool;
import app.ink.PathConfig;
import app.ink.StrokeInfo;
import app.touch.MotionSample;

/**
 * Implementation of StrokeRenderer2 that uses the Renreria WILL SDK
 */
public final class WillCanvas implements StrokeRenderer2 {
	/**
	 * Becomes true only at the end of setViewport and false again in dispose; volatile so a change
	 * made on one thread is seen by the others.
	 */
	@NonNull
	public volatile boolean ready;
	/**
	 * Held weakly and read only in setViewport, where it is used to load the brushes.
	 */
	@NonNull
	public WeakReference<Context> contextRef;

	/**
	 * Its displayed index and count mark the window of strokes that is visible; getStrokeState
	 * hands out a copy.
	 */
	@NonNull
	public StrokeState strokeState;                                    // WillCanvas stroke state
	@NonNull
	public BrushSelection brushConfig;                                       // WillCanvas brush configuration
	@Nullable
	public MultiChannelSmoothener smoothener;                       // WillCanvas smooth controller
	/**
	 * Keyed by the channel's toString followed by the channel count; setViewport registers a 3-
	 * and a 4-channel smoother for every input channel.
	 */
	@NonNull
	public HashMap<String, MultiChannelSmoothener> smootheners;     // WillCanvas smooth controllers by input channel and channel count
	@Nullable
	public StrokeRenderer renderer;                                        // WillCanvas stroke renderer
	/**
	 * Raw map from BrushTool.InputChannel to PathProcessor, so every read casts the value.
	 */
	public final HashMap pathBuilders;                                 // Path builders by input channel (speed, pressure, tilt)
	@Nullable
	public PathProcessor strokePathBuilder;                                // Path being built
	/**
	 * A new seed is drawn for each stroke in setCurrentPoint; addStroke stores it in
	 * StrokeInfo.startIndex so setStrokes can draw the stroke again with the same seed.
	 */
	public final Random random;                                        // Seed generator
	public int seed;
	// Save strokes for adding/removing
	@Nullable
	public ArrayList<StrokeInfo> strokes;                                    // WillCanvas CPU backup
	// Drawing layers
	@Nullable
	public Layer accumLayer;                               // Flattened accumulation layer
	@Nullable
	public Layer overlayLayer;                             // Flattened overlay layer
	@Nullable
	public Layer backLayer;                              // Background layer
	@Nullable
	public Layer strokeLayer;                                 // Stroke layer
	@Nullable
	public Layer tempLayer;                                                // Temporary rendering layer
	@Nullable
	public InkCanvas canvas;                                   // WillCanvas drawing canvas
	@Nullable
	public StrokePaint strokePaint;                                // WillCanvas paint
	/**
	 * Holds the stroke layer over accumLayer over backLayer; composeLayers copies it to viewLayer.
	 */
	@Nullable
	public Layer clipLayer;                               // Clip layer is used by stroke renderer
	@Nullable
	public Layer viewLayer;                               // View layer
	/**
	 * Maps the portrait-sized layers onto the view for the current orientation; updateOrientation
	 * rebuilds it and keeps inverseViewMatrix in step.
	 */
	@NonNull
	public Matrix viewMatrix;                                          // Main View matrix
	@NonNull
	public Matrix inverseViewMatrix;                                          // Main View inverseMatrix
	/**
	 * Set by setViewport to 0,0 to the smaller and larger viewport dimension, which is also the
	 * size of every offscreen layer.
	 */
	@NonNull
	public RectF bounds;
	// Orientation parameters
	@NonNull
	public StrokeRenderer2.Orientation orientation;
	public int canvasWidth;
	public int canvasHeight;
	// Stroke parameters
	public float widthScale;
	// Whether point prediction is enabled
	public boolean predictEnabled;

	/**
	 * Only creates the containers; no GPU work happens here, and ready stays false until
	 * setViewport runs.
	 */
	public WillCanvas(Context context) {
		this.contextRef = new WeakReference<>(context);
		this.strokeState = new StrokeState();
		this.smootheners = new HashMap<String, MultiChannelSmoothener>();
		this.pathBuilders = new HashMap<BrushTool.InputChannel, PathProcessor>();
		this.random = new Random();
		this.viewMatrix = new Matrix();
		this.inverseViewMatrix = new Matrix();
		this.bounds = new RectF();
		this.strokes = new ArrayList<StrokeInfo>();
	}

	@NonNull
	@Override
	public RectF getBounds() {
		// Returns a copy, so callers cannot change the stored bounds.
		return new RectF(bounds);
	}

	@NonNull
	@Override
	public StrokeState getStrokeState() {
		return new StrokeState(strokeState);
	}

	@Override
	public int getLayerWidth() {
		// The layer width is the smaller viewport dimension: a 1920x1080 viewport gives 1080.
		return Math.round(bounds.width());
	}

	@Override
	public int getWidth() {
		// Returns the viewport width, whereas getHeight returns the layer height, which is the
		// larger dimension.
		return canvasWidth;
	}

	@Override
	public int getHeight() {
		return Math.round(bounds.height());
	}

	@Override
	public float getZoom() {
		return widthScale;
	}

	@Override
	public void redraw() {
		// Clears only strokeLayer and drops every stored stroke; accumLayer is left as it is, and
		// reset then rebuilds the composition.
		if (!ready) {
			return;
		}

		// Clear layers
		canvas.clearLayer(strokeLayer);

		// Delete all added strokes
		strokeState.setDisplayedStrokesCount(0);
		strokeState.setDisplayedStrokesIndex(0);
		strokes.clear();

		reset();
	}

	@Override
	public void addStrokes(@NonNull List<StrokeInfo> strokes) {
		if (!ready) {
			return;
		}

		// Replaces the stored list without drawing anything and widens the displayed window to the
		// whole list.
		this.strokes.clear();
		this.strokes.addAll(strokes);

		strokeState.setDisplayedStrokesIndex(0);
		strokeState.setDisplayedStrokesCount(this.strokes.size());
	}

	@Override
	public void setStrokes(@NonNull List<StrokeInfo> strokes) {
		if (!ready) {
			return;
		}

		// Clear stroke layer
		canvas.clearLayer(strokeLayer);

		for (StrokeInfo stroke : strokes) {
			// The brush is looked up by endIndex, which addStroke fills from the brush's program
			// handle.
			StrokeBrush strokeBrush = brushConfig.brushHolders.get(stroke.endIndex).strokeBrush;
			strokePaint.setStrokeBrush(strokeBrush);

			// Brush channels
			float alpha = Float.NaN;
			// Only solid-colour brushes take their alpha from the stored colour; for example,
			// colour 0x80FF0000 gives 128/255, about 0.502. Other brushes get NaN.
			if (strokeBrush instanceof SolidColorBrush) {
				alpha = Color.alpha(stroke.color) / 255.0f;
			}

			// Color channels
			strokePaint.setRGBColorWithAlpha(stroke.color, alpha);

			renderer.setStrokePaint(strokePaint);

			// Draw segments
			if (stroke.startIndex != 0) {
				// The stored seed is replayed, negative ones too (nextInt can return either). A
				// stroke stored with 0 has no seed and is drawn without a fixed seed.
				renderer.setSeed(stroke.startIndex);
				renderer.setUseSeed(true);
			} else {
				renderer.setUseSeed(false);
			}

			// Replays the whole stored path, from offset 0 for size floats, with t running from 0
			// to 1 and the final flag set.
			renderer.drawPoints(stroke.buffer, 0, stroke.size, stroke.stride, stroke.startT, stroke.endT, true);

			// Blend stroke layer
			renderer.blendStroke(strokeLayer, stroke.blendMode);
		}

		// The list is copied only after every stroke has been drawn, and the window then covers
		// all of it.
		this.strokes.clear();
		this.strokes.addAll(strokes);

		strokeState.setDisplayedStrokesIndex(0);
		strokeState.setDisplayedStrokesCount(this.strokes.size());

		reset();
	}

	@Override
	public boolean isDirty() {
		// Always reports dirty, so callers redraw on every check.
		return true;
	}

	@Override
	public int getUndoCount() {
		if (!ready) {
			return -1;
		}

		// Returns the overlay layer's framebuffer handle, or -1 before setViewport; the four
		// getters that follow return other layer handles in the same way.
		return overlayLayer.getFrameBuffer();
	}

	@Override
	public int getMaxWidth() {
		if (!ready) {
			return -1;
		}
		return overlayLayer.getColorTexture();
	}

	@Override
	public int getMaxHeight() {
		if (!ready) {
			return -1;
		}
		return accumLayer.getFrameBuffer();
	}

	@Override
	public int getCanvasHeight() {
		return canvasHeight;
	}

	@Override
	public int getBackgroundColor() {
		if (!ready) {
			return -1;
		}
		return backLayer.getColorTexture();
	}

	@Override
	public int getStrokeCount() {
		if (!ready) {
			return -1;
		}
		return accumLayer.getColorTexture();
	}

	@Override
	public void clear() {
		if (!ready) {
			return;
		}

		// Clears the clip, stroke and accumulation layers but keeps the list, moving the window
		// past its end. With 5 stored strokes the index becomes 5 and the count 0, so getStrokes
		// returns nothing, and the next addStroke removes nothing and ends with a count of 1.
		canvas.clearLayer(clipLayer);
		canvas.clearLayer(strokeLayer);
		canvas.clearLayer(accumLayer);

		strokeState.setDisplayedStrokesCount(0);
		strokeState.setDisplayedStrokesIndex(strokes.size());

		reset();
	}

	@Nullable
	@Override
	public BrushSelection getRenderTarget() {
		return brushConfig;
	}

	@Override
	public void setRenderTarget(@NonNull BrushSelection param) {
		brushConfig = param;
	}

	@Override
	public void setCurrentPoint(@NonNull MotionSample point) {
		if (!ready) {
			return;
		}

		// Choose path builder according to input device
		seed = random.nextInt();
		renderer.setSeed(seed);
		renderer.setUseSeed(true);
		// A stylus with tilt data and a tilt width or alpha config uses TILT; otherwise a stylus
		// with a pressure width or alpha config uses PRESSURE; any other input, or a brush without
		// those configs, uses SPEED.
		if (point.toolType == MotionEvent.TOOL_TYPE_STYLUS &&
				point.hasTilt &&
				(brushConfig.currentBrush().getPropertyConfig(BrushTool.InputChannel.TILT, Width) != null ||
						brushConfig.currentBrush().getPropertyConfig(BrushTool.InputChannel.TILT, Alpha) != null)) {
			strokePathBuilder = (PathProcessor) pathBuilders.get(BrushTool.InputChannel.TILT);
		} else if (point.toolType == MotionEvent.TOOL_TYPE_STYLUS &&
				(brushConfig.currentBrush().getPropertyConfig(BrushTool.InputChannel.PRESSURE, Width) != null ||
						brushConfig.currentBrush().getPropertyConfig(BrushTool.InputChannel.PRESSURE, Alpha) != null)) {
			strokePathBuilder = (PathProcessor) pathBuilders.get(BrushTool.InputChannel.PRESSURE);
		} else {
			strokePathBuilder = (PathProcessor) pathBuilders.get(BrushTool.InputChannel.SPEED);
		}

		// The processor's stride chooses the smoother, so a stride of 4 on channel X reads the key
		// X.toString() plus "4".
		int channelCount = strokePathBuilder.getStride2();

		final BrushTool.InputChannel inputChannelType = strokePathBuilder.getKind();

		smoothener = smootheners.get(inputChannelType.toString() + channelCount);

		// Add first point
		final FloatBuffer smoothPoints = strokePathBuilder.addPoint(PathUtils.Phase.BEGIN, point);

		// Draw segment
		resetStrokeState();
		smoothPoints(smoothPoints, false);
		finishSmoothing();
		// The first point is smoothed without finishing, a preliminary tail is built, and drawing
		// starts at the builder's last update position.
		drawStrokeSegment(strokePathBuilder.getPathLastUpdatePosition2());

		// Compose layers
		composeLayers(false);
	}

	@Override
	public void prepareStroke() {
		// Only rebuilds the composition; the path builders start a new path on the next BEGIN
		// point.
		reset();
	}

	@Override
	public void drawStroke(@NonNull MotionSample point, @NonNull OnGraphicsWillBeUpdatedCallback graphicsWillBeUpdatedCallback) {
		// Strokes are fed through setCurrentPoint, removeStrokes and addStroke instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addStroke(@NonNull MotionSample point, @NonNull final OnGraphicsWillBeUpdatedCallback graphicsWillBeUpdatedCallback) {
		if (!ready) {
			return false;
		}

		// Try to feed predicted point
		int lastPosition = 0;
		// With prediction on, feed may return a start position, and its callback resets the
		// composition and the stroke state when it fires; a lastPosition of 0 means the builder's
		// own last update position is used.
		if (predictEnabled) {
			lastPosition = strokePathBuilder.feed(point, part -> {
				reset();
				resetStrokeState();
			});
		}
		// Add last point(this works like commit)
		final FloatBuffer smoothPoints = strokePathBuilder.addPoint(PathUtils.Phase.END, point);

		final BrushTool.InputChannel inputChannelType = strokePathBuilder.getKind();

		// Draw segment
		smoothPoints(smoothPoints, true);
		if (lastPosition == 0) {
			lastPosition = strokePathBuilder.getPathLastUpdatePosition2();
		}
		// When the path holds exactly four points, the width and alpha channels are overwritten
		// with the configured constant, scaled by widthScale.
		if (strokePathBuilder.getPointsCount2() == 4) {
			scaleChannel(strokePathBuilder, 2, brushConfig.currentBrush().getPropertyConfig(inputChannelType, Width));
			scaleChannel(strokePathBuilder, 3, brushConfig.currentBrush().getPropertyConfig(inputChannelType, Alpha));
		}
		drawStrokeSegment(lastPosition);

		// Create a stroke object and save the information
		StrokeInfo newStroke = new StrokeInfo();
		final FloatBuffer strokePoints = strokePathBuilder.getPathBuffer2();
		final int strokeSize = strokePathBuilder.getPathSize2();
		newStroke.size = strokeSize;
		// Copy the path into a new direct buffer of strokeSize floats
		newStroke.buffer = androidx.activity.result.Buffers.asNativeFloatBuffer(ByteBuffer.allocateDirect(strokeSize * 32 / 8));
		BufferUtils.copyFloats(strokePoints, newStroke.buffer, strokeSize);
		newStroke.stride = strokePathBuilder.getStride2();
		// startIndex holds the seed and endIndex the brush program handle; setStrokes reads both
		// back when it replays the stroke.
		newStroke.startIndex = seed;
		newStroke.width = Float.NaN;
		newStroke.color = strokePaint.getColor();
		newStroke.startT = 0;
		newStroke.endT = 1;
		newStroke.blendMode = brushConfig.currentBrush().blendMode;
		newStroke.endIndex = brushConfig.currentBrush().brushInfo.spec.programHandle;

		// Calculate the area to redraw
		RectF strokeBounds = new RectF();
		final FloatBuffer pathBuffer = strokePathBuilder.getPathBuffer2();
		final int pathSize = strokePathBuilder.getPathSize2();
		final int pathStride = strokePathBuilder.getStride2();
		Utils.invalidateRectF(strokeBounds);
		RectF subPart = new RectF();
		// The stroke's bounds are the union of each segment's bounds, computed with a NaN width
		// and clipped to the layer bounds.
		for (int segment = 0, numSegments = PathBuilder.calculateSegmentsCount(pathSize, pathStride); segment < numSegments; segment++) {
			PathBuilder.calculateSegmentBounds(pathBuffer, pathStride, Float.NaN, segment, 0, subPart);
			Utils.uniteWith(strokeBounds, subPart);
		}
		strokeBounds.intersect(bounds);

		// Invalidate
		Rect dirtyRect = new Rect();
		// Rounded outward so the dirty area covers partly touched pixels: a left of 10.4 becomes
		// 10 and a right of 99.2 becomes 100.
		dirtyRect.left = (int) Math.floor(strokeBounds.left);
		dirtyRect.top = (int) Math.floor(strokeBounds.top);
		dirtyRect.right = (int) Math.ceil(strokeBounds.right);
		dirtyRect.bottom = (int) Math.ceil(strokeBounds.bottom);
		// The callback receives a copy of the state from before the list is updated.
		graphicsWillBeUpdatedCallback.onGraphicsWillBeUpdated(dirtyRect, getStrokeState());

		// Remove strokes beyond the displayed range
		for (int i = strokes.size() - 1; i >= strokeState.getDisplayedStrokesIndex() + strokeState.getDisplayedStrokesCount(); i--) {
			strokes.remove(i);
		}

		// Add new stroke to vector graphics
		strokes.add(newStroke);

		strokeState.setDisplayedStrokesCount(strokes.size() - strokeState.getDisplayedStrokesIndex());

		// Blend stroke
		renderer.blendStroke(strokeLayer, newStroke.blendMode);

		// Reset path and stroke state, reset start
		reset();
		resetStrokeState();

		return true;
	}

	/**
	 * Add move points to the current stroke
	 *
	 * @param points input points
	 *
	 * @return true if the points were added
	 */
	@Override
	public boolean removeStrokes(@NonNull MotionSample... points) {
		if (!ready) {
			return false;
		}

		// Try to feed predicted point
		int lastPosition = 0;
		// Each sample is added as a MOVE point. Without prediction, lastPosition is the update
		// position recorded after the first sample, so a single drawStrokeSegment covers every
		// point added in this batch.
		for (int i = 0; i < points.length; i++) {
			MotionSample point = points[i];
			if (predictEnabled) {
				lastPosition = strokePathBuilder.feed(point, part -> {
					reset();
					resetStrokeState();
				});
			}
			// Add point
			final FloatBuffer smoothPoints = strokePathBuilder.addPoint(PathUtils.Phase.MOVE, point);

			// Draw segment
			smoothPoints(smoothPoints, false);
			if (i == 0 && lastPosition == 0) {
				lastPosition = strokePathBuilder.getPathLastUpdatePosition2();
			}
		}
		// The preliminary tail is smoothed and drawn once per batch, not once per sample.
		finishSmoothing();
		drawStrokeSegment(lastPosition);

		// Compose layers
		composeLayers(false);
		return true;
	}

	@Override
	public void flush() {
		if (!ready) {
			return;
		}

		if (ready) {
			// Flush background layer
			canvas.setTarget(viewLayer);
			// The background overwrites the view, then the accumulation and overlay layers are
			// drawn over it through the view matrix.
			canvas.drawLayer(backLayer, viewMatrix, BlendMode.BLENDMODE_OVERWRITE);
		}

		// Draw new accumulated layer
		canvas.setTarget(viewLayer);
		canvas.drawLayer(accumLayer, viewMatrix, BlendMode.BLENDMODE_NORMAL);

		// Draw overlay layer
		canvas.drawLayer(overlayLayer, viewMatrix, BlendMode.BLENDMODE_NORMAL);

		if (ready) {
			canvas.setTarget(tempLayer);
			// The temp layer is cleared to white with alpha 0x66, and the stroke layer is
			// multiplied onto it without alpha before the result is drawn onto the view.
			canvas.clearColor(0x66ffffff);
			canvas.drawLayer(strokeLayer, BlendMode.BLENDMODE_MULTIPLY_NO_ALPHA);

			canvas.setTarget(viewLayer);
			canvas.drawLayer(tempLayer, viewMatrix, BlendMode.BLENDMODE_NORMAL);
		}
	}

	@Override
	public void reset() {
		// Rebuilds clipLayer from the stroke, accumulation and back layers, then copies it to the
		// view.
		if (!ready) {
			return;
		}

		// Compose layers
		composeLayers(true);
	}

	@Override
	public void undo() {
		if (!ready) {
			return;
		}

		// Clear layers
		canvas.clearLayer(strokeLayer);
		canvas.clearLayer(accumLayer);

		strokeState.setDisplayedStrokesCount(0);
		strokeState.setDisplayedStrokesIndex(0);
		strokes.clear();

		composeLayers(true);
	}

	@Nullable
	@Override
	public List<StrokeInfo> getStrokes() {
		// Empty when the canvas is not ready or the window starts at or past the end of the list.
		// With index 2, count 3 and 6 strokes, the copy holds strokes 2 to 4.
		ArrayList<StrokeInfo> result = new ArrayList<StrokeInfo>();
		if (!ready) {
			return result;
		}

		// Copy valid strokes
		if (strokeState.getDisplayedStrokesIndex() < strokes.size()) {
			result = new ArrayList<StrokeInfo>(strokes.subList(strokeState.getDisplayedStrokesIndex(), strokeState.getDisplayedStrokesIndex() + strokeState.getDisplayedStrokesCount()));
		}
		return result;
	}

	@Override
	public void setZoom(float zoom) {
		widthScale = zoom;
	}

	@Override
	public void setOrientation(@NonNull StrokeRenderer2.Orientation orientation) {
		// The orientation and the view matrix are changed together under the object's lock.
		synchronized (this) {
			this.orientation = orientation;
			updateOrientation(canvasWidth, canvasHeight, orientation);

			if (ready) {
				// Compose layers
				composeLayers(true);
			}
		}
	}

	@Override
	public void loadBitmap(@NonNull Bitmap bitmap) {
		if (!ready) {
			return;
		}

		// Load bitmap to back layer
		canvas.loadBitmap(backLayer, bitmap, GL_LINEAR, GL_CLAMP_TO_EDGE);

		// Verify the upload; write the pixels directly if the first pixel differs
		boolean isTransparent = false;
		// A 1x1 ARGB_8888 bitmap receives the uploaded pixel at (0,0), so getPixel compares packed
		// ARGB values.
		Bitmap onePixelBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		canvas.readPixels(backLayer, onePixelBmp, 0, 0, 0, 0, 1, 1);
		if ((onePixelBmp.getPixel(0, 0) != bitmap.getPixel(0, 0))) {
			isTransparent = true;
		}

		if (isTransparent) {
			canvas.writePixels(backLayer, bitmap, 0, 0, 0, 0, backLayer.getWidth(), backLayer.getHeight());
		}
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		// The int is used as a brush id, and the path builders, paint and prediction setting are
		// reconfigured for that brush.
		configurePathBuilders(brushConfig.brushesById.get(backgroundColor));
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (!ready) {
			return;
		}

		// Clears the renderer's stroke state whether the canvas is enabled or disabled; only
		// enabling also rebuilds the composition.
		renderer.reset();

		if (enabled) {
			reset();
		}
	}

	@Override
	public void setErasing(boolean erasing) {
		if (erasing) {
			reset();
		}
	}

	@Override
	public float getRotation() {
		if (!ready) {
			return 0;
		}

		float rotation = 0;
		int size = strokePathBuilder.getPathSize2();
		if (size > 0) {
			// Reads channel 2 of the last point and halves it: with a stride of 4 and a size of 40
			// floats, it reads index 38.
			rotation = strokePathBuilder.getPathBuffer2().get(size - strokePathBuilder.getStride2() + 2) / 2;
		}

		return rotation;
	}

	@Override
	public void writePixels(@NonNull ByteBuffer buffer, @NonNull Rect rect) {
		if (!ready) {
			return;
		}

		// The position is rewound before and after, so the GPU reads from the start and the caller
		// gets the buffer back at the start.
		buffer.position(0);
		canvas.writePixels(strokeLayer, rect.left, rect.top, rect.width(), rect.height(), buffer);
		buffer.position(0);
	}

	@Override
	public void readPixels(@NonNull ByteBuffer buffer, @NonNull Rect rect) {
		if (!ready) {
			return;
		}

		buffer.position(0);
		canvas.readPixels(strokeLayer, rect.left, rect.top, rect.width(), rect.height(), buffer);
		buffer.position(0);
	}

	@Override
	public void drawBitmap(@NonNull Bitmap bitmap) {
		if (!ready) {
			return;
		}

		// Load bitmap into stroke layer using best matching rectangle according to bitmap aspect
		int width = getLayerWidth();
		int height = getHeight();

		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			Bitmap txtBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas graphics = new Canvas(txtBitmap);

			float left = (width - bitmap.getWidth()) * 0.5f;
			float top = (height - bitmap.getHeight()) * 0.5f;
			graphics.translate(left, top);
			graphics.drawBitmap(bitmap, 0, 0, null);
			bitmap = txtBitmap;
		}
		canvas.loadBitmap(strokeLayer, bitmap, GL_NEAREST, GL_CLAMP_TO_EDGE);

		// Reset canvas
		reset();
	}

	@Override
	public void setLayerBitmap(int index, @NonNull Bitmap bitmap) {
		// Read the selected layers (4 back, 2 accumulation, 1 stroke) into the bitmap, centered
		if (!ready) {
			return;
		}
		canvas.setTarget(tempLayer);
		canvas.clearColor();
		if ((index & 4) == 4) {
			canvas.drawLayer(backLayer, BlendMode.BLENDMODE_NORMAL);
		}
		if ((index & 2) == 2) {
			canvas.drawLayer(accumLayer, BlendMode.BLENDMODE_NORMAL);
		}
		if ((index & 1) == 1) {
			canvas.drawLayer(strokeLayer, BlendMode.BLENDMODE_NORMAL);
		}
		int width = getLayerWidth();
		int height = getHeight();
		// Centres the layer in the bitmap, and the offset becomes 0 when the bitmap is smaller. A
		// 1280x2000 bitmap with a 1080x1920 layer gives offsets of 100 and 40.
		int targetHeight = Math.round((bitmap.getHeight() - height) * 0.5f);
		int targetWidth = Math.round((bitmap.getWidth() - width) * 0.5f);
		if (targetWidth < 0) {
			targetWidth = 0;
		}
		if (targetHeight < 0) {
			targetHeight = 0;
		}
		canvas.readPixels(tempLayer, bitmap, 0, 0, targetWidth, targetHeight, width, height);
	}

	@Override
	public void scroll(int dx, int dy) {
		// dx and dy are taken as the new viewport size; only viewLayer is recreated, and the
		// offscreen layers keep their size.
		canvasWidth = dx;
		canvasHeight = dy;
		updateOrientation(canvasWidth, canvasHeight, orientation);
		// Resize layer if it's initialized
		if (!ready) {
			return;
		}
		// Recreate the view layer with the new size
		Layer newViewLayer = canvas.createViewLayer(dx, dy);
		// The new view layer is created before the old one is disposed, so viewLayer is never left
		// pointing at a disposed layer.
		viewLayer.dispose();
		viewLayer = newViewLayer;
		// Compose layers
		composeLayers(true);
	}

	@Override
	public void setLayer(int layer) {
		if (!ready) {
			return;
		}
		// The int is used as the paint's RGB colour for the strokes that follow.
		strokePaint.setRGBColor(layer);
		renderer.setStrokePaint(strokePaint);
	}

	@Override
	public void release() {
		if (!ready) {
			return;
		}
		canvas.releaseOpenGlState();
	}

	@Override
	public void setStrokeState(@NonNull StrokeState strokeState) {
		if (!ready) {
			return;
		}
		// Copies the two values into the existing state instead of keeping the caller's object.
		this.strokeState.setDisplayedStrokesCount(strokeState.getDisplayedStrokesCount());
		this.strokeState.setDisplayedStrokesIndex(strokeState.getDisplayedStrokesIndex());
	}

	/**
	 * Draw segment as last stroke segment
	 *
	 * @param segmentStartIndex segment start position
	 */
	public void drawStrokeSegment(int segmentStartIndex) {
		// Draws the path from segmentStartIndex to the end: a full size of 200 floats starting at
		// 160 draws 40. While the stroke is unfinished, it also draws the preliminary tail, then
		// rebuilds clipLayer only inside the renderer's updated area: the stroke layer overwrites
		// it, the live stroke is blended in, and the accumulation and back layers are placed
		// beneath.
		final FloatBuffer pathBuffer = strokePathBuilder.getPathBuffer2();
		final int stride = strokePathBuilder.getStride2();

		final int fullSize = strokePathBuilder.getPathSize2();
		int startSegment;

		startSegment = segmentStartIndex;
		int size = fullSize - startSegment;
		renderer.drawPoints(pathBuffer, startSegment,
				size, stride, strokePathBuilder.hasFinished2());
		if (!strokePathBuilder.hasFinished2()) {
			FloatBuffer preliminaryPathBuffer = strokePathBuilder.getPreliminaryPathBuffer2();
			renderer.drawPrelimPoints(preliminaryPathBuffer,
					0, strokePathBuilder.getFinishedPreliminaryPathSize2(), strokePathBuilder.getStride2());

			canvas.setTarget(clipLayer, renderer.getStrokeUpdatedArea());
			canvas.drawLayer(strokeLayer, BlendMode.BLENDMODE_OVERWRITE);
			renderer.blendStrokeUpdatedArea(clipLayer, this.brushConfig.currentBrush().blendMode);

			canvas.drawLayer(accumLayer, BlendMode.BLENDMODE_NORMAL_REVERSE);
			canvas.drawLayer(backLayer, BlendMode.BLENDMODE_NORMAL_REVERSE);
		}
	}

	/**
	 * Add all points to path builder
	 *
	 * @param smoothPoints points to add
	 * @param finish       whether this is the last part of the stroke
	 */
	public void smoothPoints(@Nullable FloatBuffer smoothPoints, boolean finish) {
		// Skipped when there is no buffer or the current part is empty; otherwise the smoothed
		// points replace the part in the builder.
		if ((smoothPoints != null) && (strokePathBuilder.getPathPartSize2() > 0)) {
			int pointOrigCount = strokePathBuilder.getPathPartSize2();
			final MultiChannelSmoothener.SmoothingResult result = smoothener.smooth(smoothPoints,
					pointOrigCount,
					finish);

			strokePathBuilder.addPathPart2(result.getSmoothedPoints(), result.getSize());
		}
	}

	/**
	 * Scale stroke when appropriate
	 *
	 * @param builder Path builder, which contains path information
	 * @param channel Channel which is configured and scaled
	 * @param cfg     PathBuilder property config whose value is written into the channel
	 */
	public void scaleChannel(PathProcessor builder, int channel, PathConfig cfg) {
		// Writes offsetY times widthScale into the channel for every point, so offsetY 2 with
		// widthScale 1.5 gives 3. Nothing is written when there is no config, offsetY is NaN, or
		// the stride is not larger than the channel, as with channel 3 on a 3-float path.
		if (cfg != null && !Float.isNaN(cfg.offsetY) && builder.getStride2() > channel) {
			for (int i = 0; i < builder.getPointsCount2(); i++) {
				builder.getPathBuffer2().put(i * builder.getStride2() + channel,
						cfg.offsetY * widthScale);
			}
		}
	}

	/**
	 * Rebuilds the preliminary tail and always smooths it with finish set to true, because the
	 * tail is treated as the end of the stroke each time it is rebuilt.
	 */
	public void finishSmoothing() {
		// Smooth the preliminary path
		FloatBuffer endControlAPath = strokePathBuilder.createPreliminaryPath2();
		final MultiChannelSmoothener.SmoothingResult result =
				smoothener.smooth(endControlAPath, strokePathBuilder.getPreliminaryPathSize2(), true);

		strokePathBuilder.finishPreliminaryPath2(result.getSmoothedPoints(), result.getSize());
	}

	/**
	 * Set stroke initial state
	 */
	public void resetStrokeState() {
		// Init stroke
		renderer.reset();

		// Resets every smoother, not only the current one, because the next stroke may pick a
		// different channel.
		for (MultiChannelSmoothener smoothener : smootheners.values()) {
			smoothener.reset();
		}
	}

	/**
	 * Update path builders from brush configuration
	 *
	 * @param builder Brush whose configuration is applied
	 */
	public void configurePathBuilders(BrushTool builder) {
		// For each channel, the width and alpha configs are applied to builder-based processors or
		// disabled when absent; the tilt processor has its configs applied by the brush.
		// widthScale is read at call time, so a later setZoom takes effect only after this method
		// runs again.
		for (BrushTool.InputChannel inputChannel : BrushTool.InputChannel.values()) {
			final PathProcessor pathProcessor = (PathProcessor) this.pathBuilders.get(inputChannel);
			if (pathProcessor == null) {
				Log.w("WillCanvas", "Missing pathBuilder for property type " + inputChannel);
				continue;
			}

			final float widthScale = this.widthScale;
			if (pathProcessor instanceof PathProcessor.BuilderPathProcessor) {
				PathBuilder pathBuilder = ((PathProcessor.BuilderPathProcessor) pathProcessor).getBuilder();
				PathConfig widthConfig = builder.getPropertyConfig(inputChannel, Width);
				if (widthConfig != null) {
					widthConfig.applyTo(pathBuilder, Width, widthScale);
				} else {
					pathBuilder.disablePropertyConfig(Width);
				}
				PathConfig alphaConfig = builder.getPropertyConfig(inputChannel, Alpha);
				if (alphaConfig != null) {
					alphaConfig.applyTo(pathBuilder, Alpha, widthScale);
				} else {
					pathBuilder.disablePropertyConfig(Alpha);
				}
			} else if (pathProcessor instanceof PathProcessor.TiltPathProcessor) {
				ExtendedPathBuilder extendedPathBuilder = ((PathProcessor.TiltPathProcessor) pathProcessor).getTiltBuilder();
				builder.applyPropertyConfig(extendedPathBuilder, Width, widthScale);
				builder.applyPropertyConfig(extendedPathBuilder, Alpha, widthScale);
			}
			final int channelCount = pathProcessor.getStride2();
			final MultiChannelSmoothener smoothener = smootheners.get(inputChannel.toString() + channelCount);
			final PathConfig widthPropertyConfig = builder.getPropertyConfig(inputChannel, Width);
			final PathConfig alphaPropertyConfig = builder.getPropertyConfig(inputChannel, Alpha);
			// Channel 2 holds the width, channel 3 the alpha
			if ((smoothener != null) && (widthPropertyConfig != null)) {
				if (widthPropertyConfig.hasSmoothing) {
					PathConfig.SmoothingInfo smoothingInfo = widthPropertyConfig.smoothing;
					// Custom smoothing is set only when hasSmoothing is true and smoothing info
					// exists; if the info is null, the channel keeps its previous settings.
					if (smoothingInfo != null)
						smoothener.setChannelProperties(2,
								smoothingInfo.alpha, smoothingInfo.beta, smoothingInfo.finalBeta);
				} else {
					smoothener.setDefaultProperties(2);
				}
			}
			if ((smoothener != null) && (alphaPropertyConfig != null)) {
				if (alphaPropertyConfig.hasSmoothing) {
					PathConfig.SmoothingInfo smoothingInfo = alphaPropertyConfig.smoothing;
					if (smoothingInfo != null)
						smoothener.setChannelProperties(3,
								smoothingInfo.alpha, smoothingInfo.beta, smoothingInfo.finalBeta);
				} else {
					smoothener.setDefaultProperties(3);
				}
			}
		}

		strokePaint.setStrokeBrush(builder.brushInfo.strokeBrush);
		strokePaint.setAlpha((builder.alpha));

		renderer.setStrokePaint(strokePaint);
		// The prediction value is cast to Boolean and unboxed into predictEnabled.
		predictEnabled = (Boolean) builder.prediction.value();
	}

	/**
	 * Compose drawing layers
	 *
	 * @param clip recompose the clip layer before flushing it
	 */
	public void composeLayers(boolean clip) {
		// Clipping is turned off so the full layers are composed. When clip is true, clipLayer is
		// rebuilt as the stroke over the accumulation layer over the back layer; clipLayer is then
		// always copied to the view through viewMatrix.
		canvas.disableClipRect();
		if (clip) {
			// Compose new stroke to clipLayer
			canvas.setTarget(clipLayer);
			canvas.clearColor();
			canvas.drawLayer(strokeLayer, BlendMode.BLENDMODE_OVERWRITE);
			canvas.drawLayer(accumLayer, BlendMode.BLENDMODE_NORMAL_REVERSE);
			canvas.drawLayer(backLayer, BlendMode.BLENDMODE_NORMAL_REVERSE);
		}

		// Flush all layers to View layer
		canvas.setTarget(viewLayer);
		canvas.drawLayer(clipLayer, viewMatrix, BlendMode.BLENDMODE_OVERWRITE);
	}

	/**
	 * Rotates about the origin, then translates the result back into view. Ordinal 1 maps (x,y) to
	 * (y, height - x), ordinal 2 to (width - x, height - y) and ordinal 3 to (width - y, x), so
	 * layer point (0,0) lands at (0,height), (width,height) and (width,0) respectively.
	 */
	public void updateOrientation(final int width, final int height, StrokeRenderer2.Orientation orientation) {
		// Set translate matrix
		viewMatrix.reset();

		// Ordinal 0 keeps the identity matrix
		switch (orientation.ordinal()) {
			case 1:
				viewMatrix.postRotate(-90, 0, 0);
				viewMatrix.postTranslate(0, height);

				break;
			case 2:
				viewMatrix.postRotate(180, 0, 0);
				viewMatrix.postTranslate(width, height);
				break;
			case 3:
				viewMatrix.postRotate(90, 0, 0);
				viewMatrix.postTranslate(width, 0);

				break;
			default:
				break;
		}

		// Update inverse
		viewMatrix.invert(inverseViewMatrix);
	}

	/**
	 * Release WillCanvas resources
	 */
	@Override
	public void dispose() {
		// ready is cleared first so that guarded methods return early afterwards; the brushes, the
		// renderer and then the canvas are released, and canvas is set to null.
		if (!ready) {
			return;
		}

		ready = false;
		brushConfig.releaseBrushes();
		renderer.dispose();
		canvas.dispose();
		canvas = null;
	}

	@Override
	public void setViewport(int width, int height, float zoom, @NonNull StrokeRenderer2.Orientation orientation) {
		// Save parameters
		canvasWidth = width;
		canvasHeight = height;
		this.orientation = orientation;
		updateOrientation(width, height, orientation);

		strokes = new ArrayList<StrokeInfo>();

		// Init canvas
		canvas = InkCanvas.create();
		canvas.glInit();

		// Init layers
		int smallDim = Math.min(width, height);
		// Layers are allocated portrait-sized, smaller by larger dimension, so a 1920x1080
		// viewport gets 1080x1920 layers and a rotation only changes viewMatrix.
		int bigDim = Math.max(width, height);
		bounds.set(0, 0, smallDim, bigDim);
		viewLayer = (canvas.createViewLayer(width, height));
		strokeLayer = (canvas.createLayer(smallDim, bigDim));
		strokeLayer.setTextureParameters(GL_CLAMP_TO_EDGE, GL_NEAREST);
		accumLayer = (canvas.createLayer(smallDim, bigDim));
		accumLayer.setFlipY(true);
		overlayLayer = (canvas.createLayer(smallDim, bigDim));
		overlayLayer.setFlipY(true);
		backLayer = (canvas.createLayer(smallDim, bigDim));
		tempLayer = (canvas.createLayer(smallDim, bigDim));
		tempLayer.setTextureParameters(GL_CLAMP_TO_EDGE, GL_NEAREST);
		clipLayer = (canvas.createLayer(smallDim, bigDim));
		clipLayer.setTextureParameters(GL_CLAMP_TO_EDGE, GL_NEAREST);

		// Load brushes
		brushConfig.loadBrushes(contextRef.get());

		// Init brush
		BrushTool brush = brushConfig.brushesById.get(brushConfig.currentOption.toolId);

		// Runs before the smoothers and configurePathBuilders, because both look processors up by
		// channel.
		this.pathBuilders.clear();

		this.pathBuilders.put(BrushTool.InputChannel.SPEED, new PathProcessor.SpeedPathProcessor(new SpeedPathBuilder()));
		this.pathBuilders.put(BrushTool.InputChannel.PRESSURE, new PathProcessor.PressurePathProcessor(new PressurePathBuilder()));
		this.pathBuilders.put(BrushTool.InputChannel.TILT, new PathProcessor.TiltPathProcessor(new ExtendedPathBuilder()));

		// Init smooth controller
		for (BrushTool.InputChannel inputChannel : BrushTool.InputChannel.values()) {
			// The 3-channel smoother enables channel 2 (width); the 4-channel one enables channels
			// 2 and 3 (width and alpha).
			MultiChannelSmoothener smoothener = new MultiChannelSmoothener(3);
			smoothener.enableChannel(2);
			this.smootheners.put(inputChannel.toString() + 3, smoothener);
			smoothener = new MultiChannelSmoothener(4);
			smoothener.enableChannel(2);
			smoothener.enableChannel(3);
			this.smootheners.put(inputChannel.toString() + 4, smoothener);
		}

		strokePaint = new StrokePaint();
		strokePaint.setStrokeBrush(brush.brushInfo.strokeBrush);
		// Width NaN leaves the stroke width to the path's width channel.
		strokePaint.setWidth(Float.NaN);

		// Init renderer
		renderer = new StrokeRenderer(canvas, strokePaint, smallDim, bigDim);

		strokePathBuilder = (PathProcessor) pathBuilders.get(BrushTool.InputChannel.SPEED);

		// ready is set before configuring and resetting, because reset returns early while it is
		// false.
		ready = true;

		// Configure path builders
		configurePathBuilders(brush);

		// Reset stroke
		reset();
	}
}
