package com.renreria.ink.rasterization;

import android.util.Log;

import com.renreria.ink.geometry.WRect;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.utils.Logger;

import java.nio.FloatBuffer;

/**
 Rasterizes the stroke data received.
 Usage:
 reset()
 {drawPath | drawPoints | drawPrelimPoints}*
 blendStroke()
 */
public class StrokeRenderer implements Disposable
{
    private static final Logger logger = new Logger(StrokeRenderer.class, true);

    private Layer strokeLayer;
    private Layer strokeWithPreliminaryLayer;
    private StrokePaint strokePaint;
    private StrokePaint internalPaint;
    private InkCanvas canvas;
    private StrokeJoin strokeJoin;
    private StrokeJoin prelimJoin;
    private StrokePaint prelimPaint;

    //internal state
    private WRect drawnPointsArea = new WRect();
    private WRect drawnPrelimPointsArea = new WRect();
    /**
     * Area of the most recent preview only; it is the region the next preview or blend must
     * overwrite.
     */
    private WRect lastPrelimArea = new WRect();
    /**
     * Union of everything drawn into the stroke layer since reset().
     */
    private WRect totalStrokeArea = new WRect();
    /**
     * Region blendStrokeUpdatedArea copies from the prelim layer: stroke points, the new preview
     * and the old preview.
     */
    private WRect strokeUpdatedArea = new WRect();
    /**
     * Scratch rectangle used only while restoring the prelim layer.
     */
    private WRect strokeAndPrevPrelimArea = new WRect();

    /**
     * Phase cycle: NONE, then RESET after reset(), READY_TO_BEGIN once paints are prepared,
     * DRAWING after the first non-last chunk, and FINISHED after the last chunk. FINISHED and NONE
     * trigger reset() on the next draw.
     */
    private static final int PHASE_NONE = -1;
    private static final int PHASE_RESET = 0;
    private static final int PHASE_READY_TO_BEGIN = 1;
    private static final int PHASE_DRAWING = 2;
    private static final int PHASE_FINISHED = 3;

    private int phase;
    /**
     * Set by drawPrelimPoints and cleared only by reset(); it decides which layer and area are
     * blended.
     */
    private boolean bReadFromPrelimLayer;
    private boolean bNeedsBlending; //set only when there is something to blend
    private int width;
    private int height;
    private boolean disposed;
    private boolean strokeLayerIsManaged;
    private boolean strokeWithPreliminaryLayerIsManaged;
    private int stride;

    /**
     Creates a StrokeRenderer object. For maximum flexibility the input and internal coordinate formats can be different.<br/>
     <b>
     Note: The optimum configuration for your needs should be found empirically:<br/>
     You are encouraged to use millimeter coordinates, like in the StandardFilter, but this may cause different size strokes at different<br/>
     screen resolutions, so depending on your needs, but you may use e.g. polar coordinates, if you want fixed size strokes on any kind of device.<br/>
     When you use pixel coordinates, on very high resolution devices all input will be rounded to the same one pixel, which probably won't look nice.<br/>
     </b>
     @param canvas - The canvas where this renderer will draw.
     @param paint  - The StrokePaint object that specifies how the filter draws the strokes.
     @param stride - The length of a point in the input format.
     @param strokeLayer - Each render process is rendered into this layer (it's a layer without any decorators (texture, color blend)).
     @param strokeWithPrelimLayer - This renderer renders all not blended stroke data into this layer.
     */
    public StrokeRenderer(InkCanvas canvas, StrokePaint paint, int stride, Layer strokeLayer, Layer strokeWithPrelimLayer)
    {
        // Stride is assigned after delegation. Constructors without a stride leave it at 0, so the
        // stride-less drawPoints and drawPrelimPoints overloads need a stride constructor.
        this(canvas, paint, strokeLayer, strokeWithPrelimLayer);
        this.stride = stride;
    }

    /**
     Creates a StrokeRenderer object. For maximum flexibility the input and internal coordinate formats can be different.<br/>
     <b>
     Note: The optimum configuration for your needs should be found empirically:<br/>
     You are encouraged to use millimeter coordinates, like in the StandardFilter, but this may cause different size strokes at different<br/>
     screen resolutions, so depending on your needs, but you may use e.g. polar coordinates, if you want fixed size strokes on any kind of device.<br/>
     When you use pixel coordinates, on very high resolution devices all input will be rounded to the same one pixel, which probably won't look nice.<br/>
     </b>
     @param canvas - The canvas where this renderer will draw.
     @param paint  - The StrokePaint object that specifies how the renderer draws the strokes.
     @param stride - The length of a point in the input format.
     @param width - The width of the layers used for rendering this stroke.
     @param height - The height of the layers used for rendering this stroke.
     */
    public StrokeRenderer(InkCanvas canvas, StrokePaint paint, int stride, int width, int height)
    {
        this(canvas, paint, width, height);
        this.stride = stride;
    }

    /**
     Creates a StrokeRenderer object.<br/>
     @param canvas - The canvas where this renderer will draw.
     @param paint  - The StrokePaint object that specifies how the renderer draws the strokes.
     @param strokeLayer - Each render process is rendered into this layer (it's a layer without any decorators (texture, color blend)).
     @param strokeWithPrelimLayer - This renderer renders all not blended stroke data into this layer.
     */
    public StrokeRenderer(InkCanvas canvas, StrokePaint paint, Layer strokeLayer, Layer strokeWithPrelimLayer)
    {
        this(canvas, paint);
        //there's no need to clear the layers as it will be done as needed upon reset()

        this.strokeLayer = strokeLayer;
        this.strokeWithPreliminaryLayer = strokeWithPrelimLayer;
    }

    /**
     Creates a StrokeRenderer object.<br/>
     @param canvas - The canvas where this renderer will draw.
     @param paint  - The StrokePaint object that specifies how the renderer draws the strokes.
     @param width - The width of the layers used for rendering this stroke.
     @param height - The height of the layers used for rendering this stroke.
     */
    public StrokeRenderer(InkCanvas canvas, StrokePaint paint, int width, int height)
    {
        this(canvas, paint);

        this.width = width;
        this.height = height;
    }

    /**
     Creates a StrokeRenderer object. For maximum flexibility the input and internal coordinate formats can be different.<br/>
     <b>
     Note: The optimum configuration for your needs should be found empirically:<br/>
     You are encouraged to use millimeter coordinates, like in the StandardFilter, but this may cause different size strokes at different<br/>
     screen resolutions, so depending on your needs, but you may use e.g. polar coordinates, if you want fixed size strokes on any kind of device.<br/>
     When you use pixel coordinates, on very high resolution devices all input will be rounded to the same one pixel, which probably won't look nice.<br/>
     </b>
     @param canvas - The canvas where this renderer will draw.
     @param paint  - The StrokePaint object that specifies how the filter draws the strokes.
     @param stride - The length of a point in the input format.
     */
    private StrokeRenderer(InkCanvas canvas, StrokePaint paint, int stride)
    {
        this(canvas, paint);

        this.stride = stride;
    }

    /**
     Creates a StrokeRenderer object.<br/>
     @param canvas - The canvas where this renderer will draw.
     @param paint  - The StrokePaint object that specifies how the renderer draws the strokes.
     */
    private StrokeRenderer(InkCanvas canvas, StrokePaint paint)
    {
        this.canvas = canvas;

        // The caller's paint object is not kept; its settings go through copy() into
        // renderer-owned paints. internalPaint and prelimPaint are refilled from strokePaint at
        // each stroke start.
        internalPaint = new StrokePaint();
        strokePaint = new StrokePaint();
        //reset() will ensure that the correct paints are used when drawing.
        strokePaint.copy(paint);

        strokeJoin = new StrokeJoin();
        prelimJoin = new StrokeJoin();
        prelimPaint = new StrokePaint();

        // PHASE_NONE makes the first draw call run reset() before anything is drawn.
        phase = PHASE_NONE;

        disposed = false;
        strokeLayerIsManaged = false;
        strokeWithPreliminaryLayerIsManaged = false;
    }

    /**
     Blends the rendered stroke to the target layer where all the previous parts of the stroke are stored.<br/>
     @param targetLayer - The layer where all parts of the stroke will be blended on.
     @param blendMode - The blend mode used as an operand in the blending operation.
     */
    public void blendStroke(Layer targetLayer, BlendMode blendMode)
    {
        validateStrokeLayer();

        if(targetLayer != null)
        {
            canvas.setTarget(targetLayer);
        }

        // Blends the whole committed stroke layer, clipped to everything drawn since reset().
        // Preliminary output is never included.
        canvas.setClipRect(totalStrokeArea);
        canvas.drawLayer(strokeLayer, blendMode);
    }

    /**
     Blends only the only the changed portion of rendered stroke to the target layer where all the previous parts of the stroke are stored.
     @param targetLayer - The layer where all parts of the stroke will be blended on.
     @param blendMode - The blend mode used as an operand in the blending operation.
     */
    public void blendStrokeUpdatedArea(Layer targetLayer, BlendMode blendMode)
    {
        Layer layerToBlend;
        WRect clipRect;

        // In preview mode the prelim layer holds the committed stroke plus the preview, so it is
        // blended over strokeUpdatedArea. Otherwise only the stroke layer's newly drawn area is
        // blended.
        if(bReadFromPrelimLayer)
        {
            validateStrokeWithPreliminaryLayer();
            layerToBlend = strokeWithPreliminaryLayer;
            clipRect = strokeUpdatedArea;
        }
        else
        {
            validateStrokeLayer();
            layerToBlend = strokeLayer;
            clipRect = drawnPointsArea;
        }

        if(targetLayer != null)
        {
            canvas.setTarget(targetLayer);
        }

        canvas.setClipRect(clipRect);
        canvas.drawLayer(layerToBlend, blendMode);

        // Pending areas are cleared so the next draw call starts a new update area. lastPrelimArea
        // and totalStrokeArea are kept.
        drawnPointsArea.setNaN();
        drawnPrelimPointsArea.setNaN();
        bNeedsBlending = false;
    }

    /**
     This function disposes the internally created layers.
     When a StrokeRenderer object is no longer used, you should dispose it by calling this method.
     */
    @Override
    public void dispose() throws DisposableException
    {
        // A second dispose() throws DisposableException.
        checkIsDisposed();

        // Only layers this renderer created itself are disposed. Layers passed to a constructor
        // remain the caller's to dispose.
        if(strokeLayerIsManaged)
        {
            if(strokeLayer != null && !strokeLayer.isDisposed())
            {
                strokeLayer.dispose();
            }
        }

        if(strokeWithPreliminaryLayerIsManaged)
        {
            if(strokeWithPreliminaryLayer != null && !strokeWithPreliminaryLayer.isDisposed())
            {
                strokeWithPreliminaryLayer.dispose();
            }
        }

        disposed = true;
    }

    /**
     * Draws a full path chunk.
     * @param pathChunk - PathChunk object that describes the stroke.
     */
    public void drawFullPath(PathChunk pathChunk)
    {
        // Uses the full range 0 to 1, every point, and bLast true, so the stroke is finished and
        // the next draw starts a new one.
        drawPath(pathChunk, 0, 1, true, true);
    }

    /**
     Draws only the delta points of the path chunk.<br/>
     Use this when the input is produced by one drawStroke() call in the external pipeline,<br/>
     or input is produced by two or more drawStroke() calls and preliminary stroke is not needed.<br/>
     @param pathChunk - PathChunk object that describes the stroke.
     @param bLast - True, if this pathChunk describes the last part of the stroke.
     */
    public void drawPath(PathChunk pathChunk, boolean bLast)
    {
        drawPath(pathChunk, 0, 1, false, bLast);
    }

    /**
     Renders a stroke partial.   Unlike {@link #drawPath(PathChunk, boolean)} this function
     renders only the raw point input that is located in the buffer.
     @param buffer The stride-packed input point data buffer.  For the best performance direct buffer is recommended.
     @param start The starting point of the data in the buffer
     @param count The number of points in the buffer.  It must be stride-alignned.
     @param bLast The indicator if this partial is the last part of the stroke.
     */
    public void drawPoints(FloatBuffer buffer, int start, int count, boolean bLast)
    {
        drawPoints(buffer, start, count, 0, 1, bLast);
    }

    /**
     This renderer only renders stroke that hasn't been sent for the rendering and so much haven't been rendered before.<br/>
     The output is rendered into the preliminaryStrokeLayer. preliminaryStrokeLayer is blended to the StrokeWithPreliminaryLayer<br/>
     in order to preview the stroke result. PreliminaryStroke is rendered from the same data as the internalLayer is rendered from.<br/>
     When input stroke is dynamic (e.g. Bezier) you can call this method with the full input array even if only part of the data is changed<br/>
     as the whole stroke is re-generated every time. To achieve better performance the full-size layers are not touched, but cropped to the<br/>
     changed area.<br/>
     @param prelimPoints - The stride-packed input point data buffer.  For the best performance direct buffer is recommended.
     @param start - The starting position of the points in the buffer.
     @param count - The number of input points to render.
     */
    public void drawPrelimPoints(FloatBuffer prelimPoints, int start, int count)
    {
        // Uses the renderer's stride field, not a per-call stride.
        drawPrelimPoints(prelimPoints, start, count, stride);
    }

    /**
     This renderer only renders stroke that hasn't been sent for the rendering and so much haven't been rendered before.<br/>
     The output is rendered into the preliminaryStrokeLayer. preliminaryStrokeLayer is blended to the StrokeWithPreliminaryLayer<br/>
     in order to preview the stroke result. PreliminaryStroke is rendered from the same data as the internalLayer is rendered from.<br/>
     When input stroke is dynamic (e.g. Bezier) you can call this method with the full input array even if only part of the data is changed<br/>
     as the whole stroke is re-generated every time. To achieve better performance the full-size layers are not touched, but cropped to the<br/>
     changed area.<br/>
     @param pathChunk - The PathChunk object that describes the stroke.
     */
    public void drawPrelimPoints(PathChunk pathChunk)
    {
        // Uses the chunk's stride and only the points added since its position.
        drawPrelimPoints(pathChunk.points(), pathChunk.position(), pathChunk.addedPointsSize(), pathChunk.stride());
    }

    @Override
    public void finalize() throws Throwable
    {
        super.finalize();

        if(!isDisposed())
        {
            // Only logs a warning; no layer is released here.
            Log.e("WILL", "Warning: An undisposed StrokeRenderer has been garbage collected, which may lead to memory leaks or an unexpected behaviour! " +
                    "Please do your own housekeeping: call StrokeRenderer.dispose() on the GL thread.");
        }
    }

    /**
     @return StrokePaint object that contains the current settings for drawing the internal stroke layer.
     */
    public StrokePaint getStrokePaint()
    {
        return strokePaint;
    }

    /**
     * If this StrokeRenderer is in a mode of producing preliminary stroke, returns the currently produced
     * preliminary stroke's area. Otherwise returns full area where minimum amount of stroke data needed to be blended is.
     * @return Part of canvas where stroke is being changed.
     */
    public WRect getStrokeUpdatedArea()
    {
        // Mirrors the layer and area choice made in blendStrokeUpdatedArea.
        return bReadFromPrelimLayer ? strokeUpdatedArea : drawnPointsArea;
    }

    /**
     @return Bounding box of the entire drawn stroke.
     */
    public WRect getTotalArea()
    {
        return totalStrokeArea;
    }

    @Override
    public boolean isDisposed()
    {
        // Once true, disposed stays true. If both layers are managed, only the stroke layer's
        // state decides; otherwise any disposed managed layer marks the renderer disposed.
        // Caller-supplied layers never count.
        if(!disposed)
        {
            boolean strokeLayerIsDisposed = strokeLayer != null && strokeLayer.isDisposed();
            boolean strokeWithPreliminaryLayerIsDisposed = strokeWithPreliminaryLayer != null && strokeWithPreliminaryLayer.isDisposed();

            if(strokeLayerIsManaged && strokeWithPreliminaryLayerIsManaged)
            {
                disposed = strokeLayerIsDisposed;
            }
            else
            {
                disposed = (strokeLayerIsManaged && strokeLayerIsDisposed)
                        || (strokeWithPreliminaryLayerIsManaged && strokeWithPreliminaryLayerIsDisposed);
            }
        }

        return disposed;
    }

    /**
     Tells the stroke renderer that the new stroke is going to be started.
     After this call, the renderer will clean its layers and wait for new points.
     */
    public void reset()
    {
        checkIsDisposed();

        bReadFromPrelimLayer = false;
        drawnPointsArea.setNaN();
        drawnPrelimPointsArea.setNaN();
        lastPrelimArea.setNaN();
        totalStrokeArea.setNaN();
        bNeedsBlending = false;

        // The stroke layer is created on demand and always cleared. The prelim layer is cleared
        // only if it already exists; otherwise it is first created when a preview is drawn.
        validateStrokeLayer();
        canvas.clearLayer(strokeLayer);

        if(strokeWithPreliminaryLayer != null)
        {
            validateStrokeWithPreliminaryLayer();
            canvas.clearLayer(strokeWithPreliminaryLayer);
        }

        phase = PHASE_RESET;
    }

    /**
     The renderer will set the new seed to the internal StrokeJoin object.
     A seed is used repeatedly, so the same seed results in the same randomness.
     */
    public void setSeed(int seed)
    {
        strokeJoin.setSeed(seed);
    }

    /**
     Updates the stroke paint with the new settings. The following function call will use the new settings for drawing.
     @param paint - The StrokePaint object to be copied
     */
    public void setStrokePaint(StrokePaint paint)
    {
        strokePaint.copy(paint);
    }

    /**
     When a dynamic join is used the renderer may ask the internal StrokeJoin object to use a given seed.
     @param useSeed - True, if the seed should be used.
     */
    public void setUseSeed(boolean useSeed)
    {
        strokeJoin.setUseSeed(useSeed);
    }

    /**
     Renders a stroke partial.   Unlike {@link #drawPath(PathChunk, boolean)} this function
     renders only the raw point input that is located in the buffer.
     @param pathChunk The PathChunk object that describes the stroke partial.
     @param start The starting normalized point of the data in the buffer
     @param end The ending normalized point of the data in the buffer
     @param bLast The indicator if this partial is the last part of the stroke.
     */
    public void drawPath(PathChunk pathChunk, float start, float end, boolean bLast)
    {
        drawPath(pathChunk, start, end, false, bLast);
    }

    /**
     Renders a stroke partial.   Unlike {@link #drawPath(PathChunk, boolean)} this function
     renders only the raw point input that is located in the buffer.
     @param buffer The stride-packed input point data buffer.  For the best performance direct buffer is recommended.  Each stride-unit is the same as point size of a single point in the stroke.
     @param start The starting point of the data in the buffer
     @param count The number of points in the buffer.  It must be stride-alignned.
     @param stride The length of a point in the input format.
     @param bLast The indicator if this partial is the last part of the stroke.
     */
    public void drawPoints(FloatBuffer buffer, int start, int count, int stride, boolean bLast)
    {
        drawPoints(buffer, start, count, stride, 0, 1, bLast);
    }

    /**
     Renders a stroke partial using the stride of this renderer.
     @param buffer The stride-packed input point data buffer.  For the best performance direct buffer is recommended.
     @param start The starting point of the data in the buffer
     @param count The number of points in the buffer.  It must be stride-alignned.
     @param start0 The starting normalized point of the data in the buffer
     @param end0 The ending normalized point of the data in the buffer
     @param bLast The indicator if this partial is the last part of the stroke.
     */
    public void drawPoints(FloatBuffer buffer, int start, int count, float start0, float end0, boolean bLast)
    {
        drawPoints(buffer, start, count, stride, start0, end0, bLast);
    }

    private void checkIsDisposed() throws DisposableException
    {
        if(isDisposed())
        {
            throw new DisposableException("This StrokeRenderer has been already disposed.");
        }
    }

    private void validateStrokeLayer()
    {
        if(strokeLayer == null)
        {
            // Created at the size given to a size constructor. The layer constructors leave width
            // and height at 0, so they depend on being given a non-null layer.
            strokeLayer = canvas.createLayer(width, height);
            strokeLayerIsManaged = true;
        }
    }

    private void validateStrokeWithPreliminaryLayer()
    {
        if(strokeWithPreliminaryLayer == null)
        {
            // Same sizing rule as the stroke layer; created on the first preview or preview-mode
            // blend.
            strokeWithPreliminaryLayer = canvas.createLayer(width, height);
            strokeWithPreliminaryLayerIsManaged = true;
        }
    }

    /**
     Renders a stroke partial.   Unlike {@link #drawPath(PathChunk, boolean)} this function
     renders only the raw point input that is located in the buffer.
     @param pathChunk The PathChunk object that describes the stroke.
     @param start The starting normalized point of the data in the buffer
     @param end The ending normalized point of the data in the buffer
     @param doFullRedrawing If true do full redrawing
     @param bLast The indicator if this partial is the last part of the stroke.
     @exception NullPointerException if pathChunk is null
     */
    public void drawPath(PathChunk pathChunk, float start, float end, boolean doFullRedrawing, boolean bLast)
    {
        checkIsDisposed();

        // The chunk's own stride is used here, not the renderer's stride field.
        int stride = pathChunk.stride();
        int count;
        int offset;

        // A full redraw renders every point from offset 0; otherwise only the points added since
        // the chunk's position.
        if(doFullRedrawing)
        {
            count = pathChunk.totalPointsSize();
            offset = 0;
        }
        else
        {
            count = pathChunk.addedPointsSize();
            offset = pathChunk.position();
        }

        // A finished or never-started stroke is reset automatically, so the next chunk after bLast
        // begins a new stroke on cleared layers.
        if(phase == PHASE_FINISHED || phase == PHASE_NONE)
        {
            reset();
        }

        // Per-stroke setup runs once after reset(). A setStrokePaint call made after this point
        // affects only the next stroke; only the caps change mid-stroke.
        if(phase == PHASE_RESET)
        {
            strokeJoin.reset();
            internalPaint.copy(strokePaint);
            // Width and alpha are taken per point when the chunk's format carries them, otherwise
            // they are fixed from strokePaint.
            if(pathChunk.pathFormat().hasProperty(PathBuilder.PropertyName.Width))
            {
                internalPaint.useVariableWidth();
            }
            else
            {
                internalPaint.setWidth(strokePaint.getWidth());
            }
            if(pathChunk.pathFormat().hasProperty(PathBuilder.PropertyName.Alpha))
            {
                internalPaint.useVariableAlpha();
            }
            else
            {
                internalPaint.setAlpha(strokePaint.getAlphaAsFloat());
            }

            prelimPaint.copy(internalPaint);
            prelimPaint.setRoundCaps(false, true); //no caps for prelim

            phase = PHASE_READY_TO_BEGIN;
        }

        // Empty input changes nothing: caps, phase and areas are untouched, and bLast with a count
        // of 0 does not finish the stroke.
        if(count > 0)
        {
            // A fresh update area starts only when nothing is pending. It begins with the last
            // preview's area so that blending also covers pixels where the old preview was drawn.
            // Otherwise it keeps accumulating.
            if(!bNeedsBlending)
            {
                strokeUpdatedArea.set(lastPrelimArea);
            }

            // A last chunk always gets an end cap, and gets a start cap only if it is also the
            // first chunk (phase still READY_TO_BEGIN). A first non-last chunk gets only a start
            // cap and moves to DRAWING. Middle chunks get no caps. drawPoints repeats these rules
            // and must stay in step.
            if(bLast)
            {
                internalPaint.setRoundCaps(phase == PHASE_READY_TO_BEGIN, true);
                phase = PHASE_FINISHED;
            }
            else if(phase == PHASE_DRAWING) //there was already at least one valid point (the last case)
            {
                internalPaint.setRoundCaps(false, false);
            }
            else //there were points with size 0
            {
                internalPaint.setRoundCaps(true, false);
                phase = PHASE_DRAWING;
            }

            validateStrokeLayer();
            canvas.setTarget(strokeLayer);
            canvas.drawStroke(internalPaint, strokeJoin, pathChunk.points(), offset, count, stride, start, end);

            // The join's dirty area is the region just drawn. drawnPointsArea grows until the next
            // blend, totalStrokeArea until reset().
            drawnPointsArea.union(strokeJoin.getDirtyArea());
            totalStrokeArea.union(strokeJoin.getDirtyArea());
            strokeUpdatedArea.union(strokeJoin.getDirtyArea());

            bNeedsBlending = true;
        }
    }

    /**
     Renders a stroke partial.   Unlike {@link #drawPath(PathChunk, boolean)} this function
     renders only the raw point input that is located in the buffer.
     @param buffer The stride-packed input point data buffer.  For the best performance direct buffer is recommended.
     @param start - The starting position of the points in the buffer.
     @param count The number of points in the buffer.  It must be stride-alignned.
     @param stride The length of a point in the input format.
     @param start0 The starting normalized point of the data in the buffer
     @param end0 The ending normalized point of the data in the buffer
     @param bLast The indicator if this partial is the last part of the stroke.
     */
    public void drawPoints(FloatBuffer buffer, int start, int count, int stride, float start0, float end0, boolean bLast)
    {
        checkIsDisposed();

        if(phase == PHASE_FINISHED || phase == PHASE_NONE)
        {
            reset();
        }

        // Unlike drawPath, no per-point width or alpha is enabled here; internalPaint is used
        // exactly as copied from strokePaint.
        if(phase == PHASE_RESET)
        {
            strokeJoin.reset();
            internalPaint.copy(strokePaint);

            //we want to be explicit with prelim paint to prevent from changing settings in the wrong way
            prelimPaint.copy(internalPaint);
            //round caps only at the end
            prelimPaint.setRoundCaps(false, true);

            phase = PHASE_READY_TO_BEGIN;
        }

        if(count > 0)
        {
            if(!bNeedsBlending)
            {
                strokeUpdatedArea.set(lastPrelimArea);
            }

            if(bLast)
            {
                internalPaint.setRoundCaps(phase == PHASE_READY_TO_BEGIN, true);
                phase = PHASE_FINISHED;
            }
            else if(phase == PHASE_DRAWING) //there was already at least one valid point (the last case)
            {
                internalPaint.setRoundCaps(false, false);
            }
            else //there were points with size 0
            {
                internalPaint.setRoundCaps(true, false);
                phase = PHASE_DRAWING;
            }

            validateStrokeLayer();
            canvas.setTarget(strokeLayer);

            canvas.drawStroke(internalPaint, strokeJoin, buffer, start, count, stride, start0, end0);
            drawnPointsArea.union(strokeJoin.getDirtyArea());
            totalStrokeArea.union(strokeJoin.getDirtyArea());
            strokeUpdatedArea.union(strokeJoin.getDirtyArea());

            bNeedsBlending = true;
        }
    }

    /**
     This renderer only renders stroke that hasn't been sent for the rendering and so much haven't been rendered before.<br/>
     The output is rendered into the preliminaryStrokeLayer. preliminaryStrokeLayer is blended to the StrokeWithPreliminaryLayer<br/>
     in order to preview the stroke result. PreliminaryStroke is rendered from the same data as the internalLayer is rendered from.<br/>
     When input stroke is dynamic (e.g. Bezier) you can call this method with the full input array even if only part of the data is changed<br/>
     as the whole stroke is re-generated every time. To achieve better performance the full-size layers are not touched, but cropped to the<br/>
     changed area.<br/>
     @param prelimPoints - The stride-packed input point data buffer.  For the best performance direct buffer is recommended.
     @param start - The starting position of the points in the buffer.
     @param count - The number of input points to render.
     @param stride - The length of a point in the input format.
     */
    public void drawPrelimPoints(FloatBuffer prelimPoints, int start, int count, int stride)
    {
        checkIsDisposed();

        // Before each preview, restore the prelim layer from the stroke layer over everything
        // drawn since the last blend plus the previous preview. Overwriting erases the old
        // preliminary tail, so it does not linger once the real stroke moves past it.
        strokeAndPrevPrelimArea.set(drawnPointsArea);
        strokeAndPrevPrelimArea.union(lastPrelimArea);

        validateStrokeLayer();
        validateStrokeWithPreliminaryLayer();

        canvas.setTarget(strokeWithPreliminaryLayer, strokeAndPrevPrelimArea);
        canvas.drawLayer(strokeLayer, null, BlendMode.BLENDMODE_OVERWRITE);
        // The clip only bounds the restore. It is lifted so the new preliminary stroke can extend
        // beyond the old areas.
        canvas.disableClipRect();

        // After the last chunk no preview is drawn, but the restore above still runs, so a call at
        // that point only wipes the previous preview.
        if(count > 0 && phase != PHASE_FINISHED)
        {
            if(!bNeedsBlending)
            {
                strokeUpdatedArea.set(lastPrelimArea);
            }

            // The prelim join starts from a copy of the real join's state. The preview then
            // continues where the committed stroke ends, and strokeJoin is left as it was for the
            // next real chunk.
            prelimJoin.copy(strokeJoin);

            canvas.drawStroke(prelimPaint, prelimJoin, prelimPoints, start, count, stride, 0, 1);

            // Replaced rather than unioned: lastPrelimArea must hold only the most recent preview,
            // so the next call knows what to erase.
            lastPrelimArea.set(prelimJoin.getDirtyArea());
            drawnPrelimPointsArea.union(lastPrelimArea);
            strokeUpdatedArea.union(drawnPointsArea);
            strokeUpdatedArea.union(lastPrelimArea);

            // These points are now counted in strokeUpdatedArea and already copied into the prelim
            // layer, so they are not restored again on the next call.
            drawnPointsArea.setNaN();

            // From here until reset(), blendStrokeUpdatedArea and getStrokeUpdatedArea read the
            // prelim layer.
            bReadFromPrelimLayer = true;
            bNeedsBlending = true;
        }
    }
}
