/*
 * Draws a hue ring around a circular saturation/value area and turns touches and key presses into
 * changes of an HsvColor. onSizeChanged derives every radius from the width, builds the ring path
 * and sweep shader, and starts a background render of the overlay bitmap, which is delivered on
 * the main thread; until that bitmap arrives, onDraw draws two linear gradients instead. Touches
 * go through a small state machine with idle, click and drag modes for each region. Keys go
 * through KeyEventTracker, and Tab switches focus between the two pointers. Saturation/value and
 * screen positions are converted through wheelGeometry in coordinates normalized to [-1, 1] and
 * scaled by colorRadius. Edits made by touch or keys notify colorChangedListener and invalidate.
 */
package com.renreria.uicomponents.colors.picker.wheel

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import app.colorpicker.CircularBitmapFactory
import app.obvilor.ObviLorListener
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import io.reactivex.functions.Consumer
import input.KeyEventTracker
import io.reactivex.internal.observers.ConsumerSingleObserver
import app.colorspace.ColorMapper
import transformation.EllipticalColorMapper
import transformation.FgsColorMapper
import transformation.SimpleColorMapper
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * An HSV picker: the outer ring sets/gets the hue, the inner area sets/gets the saturation and value.
 * The shape of the inner area is given by the [WheelShape] mapping.
 */
class HsvWheelPickerView : View {

    /**
     * Names the ColorMapper that shapes the saturation/value area; init maps FGS and SIMPLE to
     * their mappers and anything else to the elliptical one.
     */
    enum class WheelShape {
        ELLIPTICAL, SIMPLE, FGS
    }

    // UI indicator colors.
    private val strokePaint: Paint
    private val fillPaint: Paint

    // Pre-allocated graphics objects.
    private val wheelPaint: Paint
    private val huePaint: Paint
    private val ringPath: Path
    private val pointerBounds: RectF

    // Used for transforming XY coordinates to color space.
    private var centerX = 0f
    private var centerY = 0f

    // Pixel dimensions of various HSV components.
    private var outerRadius = 0
    private var innerRadius = 0
    private var colorRadius = 0
    private var largePointerSize = 0f
    private var pointerSize = 0f
    private var focusInset = 0f

    // Cached drawing state.
    private val displayColor = HsvColor(0f, 1f, 1f)
    /**
     * Null until the background render started in onSizeChanged delivers its result; while it is
     * null, onDraw paints the gradient fallback.
     */
    private var overlayBitmap: Bitmap? = null

    // Tracks pressed keys for changing the color with the keyboard.
    private val keyTracker: KeyEventTracker = KeyEventTracker()

    // Handles various touch events.
    private var touchMode: Int = TOUCH_MODE_IDLE
    /** Last down event used for distinguishing a simple tap from a drag.  */
    private var lastDownEvent: MotionEvent? = null
    /**
     * True when keyboard focus is on the hue pointer instead of the saturation/value pointer; it
     * decides which pointer the keys move, which one gets the halo and the drawing order.
     */
    private var huePointerFocused = false

    /**
     * Observer of the most recent overlay render; onSizeChanged disposes it before starting a new
     * one, so a render for the old size can no longer set overlayBitmap.
     */
    private var wheelLoadSubscription: ConsumerSingleObserver<Bitmap>? = null

    /**
     * Default color strokes both pointers; state-specific colors are looked up only for the focus
     * halo.
     */
    private val strokeColors: ColorStateList

    /**
     * Read only by the init block to pick wheelGeometry; assigning it afterwards leaves the
     * existing mapper in place.
     */
    var transformationFunction = WheelShape.ELLIPTICAL
    private val wheelGeometry: ColorMapper
    /**
     * Called by setHue and updateColorFromPoint with the same, mutated color instance; assigning
     * color directly does not call it.
     */
    var colorChangedListener: ObviLorListener? = null

    /**
     * afterChange redraws only when a new value compares unequal to the old one; mutating fields
     * of the current instance bypasses it, which is why setHue and updateColorFromPoint invalidate
     * themselves.
     */
    var color: HsvColor by object : ObservableProperty<HsvColor>(HsvColor(0f, 0f, 1f)) {

        override fun afterChange(property: KProperty<*>, oldValue: HsvColor, newValue: HsvColor) {
            if (oldValue != newValue) {
                invalidate()
            }
        }
    }

    /**
     * Mutates the shared color in place, so the observable delegate never fires and the explicit
     * invalidate is required for the ring pointer to move.
     */
    private fun setHue(hue: Float) {
        color.hue = hue
        colorChangedListener?.onColorChanged(color)
        invalidate()
    }

    /**
     * Only moves keyboard focus between the two pointers; the color itself is unchanged.
     */
    private fun setHuePointerOnFocus(focused: Boolean) {
        huePointerFocused = focused
        invalidate()
    }

    /**
     * Translates the wheel's HSV coordinates to screen coordinates.
     */
    fun toScreenPoint(saturation: Float, value: Float): PointF {

        // Saturation 0..1 becomes x in -1..1 and value 1..0 becomes y in -1..1, so full value sits
        // at the top; e.g. s=1, v=1 gives (1, -1) before projection.
        val points = floatArrayOf(saturation * 2 - 1, 1 - value * 2)
        // project rewrites the array in place, and the result is read back from the same two
        // slots.
        wheelGeometry.project(points)

        return PointF(points[0], points[1])
    }

    /**
     * Translates screen coordinates to the wheel's saturation and value.
     */
    fun toSaturationValue(x: Float, y: Float): PointF {
        // Expects coordinates already divided by colorRadius and relative to the view center.
        val points = floatArrayOf(x, y)
        wheelGeometry.unproject(points)

        return PointF().apply {
            // Inverse of toScreenPoint: x=-1 gives saturation 0 and x=1 gives saturation 1, while
            // y=-1 (the top) gives value 1 and y=1 gives value 0.
            this.x = (points[0] + 1) / 2
            this.y = (1 - points[1]) / 2
        }
    }

    /**
     * Every constructor runs the same property initializers and init block.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    init {
        // Allow this view to get focus for keypresses.
        isClickable = true
        isFocusable = true

        // Set up pointer stroke paint.
        val dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        // Extra radius by which drawFocusHalo enlarges the pointer bounds.
        focusInset = resources.getDimension(R.dimen.color_pointer_focus_inset)
        strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            // dp holds 2 density-independent pixels converted to pixels, so the outlines keep the
            // same physical thickness on every screen density.
            strokeWidth = dp
            color = Color.WHITE
            isAntiAlias = true
        }

        // Set up pointer fill paint.
        fillPaint = Paint().apply {
            style = Paint.Style.FILL
            strokeWidth = dp
            isAntiAlias = true
        }

        // Create and cache the color wheel and hue ring paints.
        wheelPaint = Paint().apply {
            isAntiAlias = true
            isDither = true
        }

        huePaint = Paint().apply {
            isAntiAlias = true
            isDither = true
        }

        ringPath = Path()
        pointerBounds = RectF()

        // transformationFunction still holds its initializer here, so the mapper is fixed at
        // construction.
        wheelGeometry = when (transformationFunction) {
            WheelShape.FGS -> FgsColorMapper()
            WheelShape.SIMPLE -> SimpleColorMapper()
            else -> EllipticalColorMapper()
        }

        // Falls back to white if the resource lookup yields null.
        strokeColors = ResourcesCompat.getColorStateList(context.resources, R.color.color_pointer_stroke, context.theme)
                ?: ColorStateList.valueOf(Color.WHITE)
    }

    /** {@inheritDoc}  */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The view is always square, sized to the smaller dimension; e.g. 400x600 measures as
        // 400x400. The measure modes are ignored.
        val size = min(width, height)
        setMeasuredDimension(size, size)
    }

    /** {@inheritDoc}  */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        centerX = w * 0.5f
        centerY = h * 0.5f

        // Every radius comes from the width, which onMeasure keeps equal to the height. Example
        // for w=1000: outer 500-45=455, inner 348, color area 320, large pointer 182, normal
        // pointer about 67.3.
        outerRadius = w / 2 - (w * 0.045f).toInt()
        innerRadius = (outerRadius * 0.765).toInt()
        colorRadius = (outerRadius * 0.704).toInt()
        largePointerSize = outerRadius * 0.4f
        pointerSize = outerRadius * 0.148f

        // Cancels an unfinished render for the previous size so it cannot overwrite the new
        // bitmap.
        wheelLoadSubscription?.run { if (!isDisposed) dispose() }

        // Render the overlay bitmap in the background and deliver it on the main thread.
        val bitmapLoader = io.reactivex.Single.create(CircularBitmapFactory<Bitmap>(colorRadius, wheelGeometry))
                .observeOn(io.reactivex.schedulers.Schedulers.from { android.os.Handler(android.os.Looper.getMainLooper()).post(it) })
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
        // The success path stores the bitmap and redraws; LoadErrorLogger only logs failures, so
        // overlayBitmap keeps whatever value it had before.
        val observer = ConsumerSingleObserver<Bitmap>(
                Consumer {
                    overlayBitmap = it
                    invalidate()
                },
                LoadErrorLogger)
        bitmapLoader.subscribe(observer)
        // Kept so that the next size change can dispose it.
        wheelLoadSubscription = observer

        val outerRect = RectF(centerX - outerRadius, centerY - outerRadius,
                centerX + outerRadius, centerY + outerRadius)
        val innerRect = RectF(centerX - innerRadius, centerY - innerRadius,
                centerX + innerRadius, centerY + innerRadius)

        // Draw the color ring as a rectangular loop.
        ringPath.run {
            // Traces the left half of the band (outer top to bottom anticlockwise, then inner
            // bottom to top clockwise) and then the right half the same way; filled together, the
            // two halves make a ring between innerRadius and outerRadius.
            reset()
            arcTo(outerRect, 270f, -180f)
            arcTo(innerRect, 90f, 180f)
            arcTo(outerRect, 270f, 180f)
            arcTo(innerRect, 90f, -180f)
        }

        // Create an array of colors for the ring shader.
        val colorArray = IntArray(13).apply {
            val hsv = floatArrayOf(0f, 1f, 1f)
            for (i in indices) {
                // Hues 0, 30, …, 330 and 0 again for i=12 (360 % 360), so both ends are red and
                // the sweep has no seam.
                hsv[0] = (i * 30 % 360).toFloat()
                // Stored in reverse order, giving [0, 330, 300, …, 30, 0]; because SweepGradient
                // starts at 3 o'clock and runs clockwise, hue rises anticlockwise, matching the
                // touch and pointer math.
                this[size - 1 - i] = Color.HSVToColor(hsv)
            }
        }
        huePaint.shader = SweepGradient(centerX, centerY, colorArray, null)
    }

    /** {@inheritDoc}  */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var handled = false
        if (isEnabled) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The system reuses MotionEvent objects after dispatch, so a private copy is kept
                // and the previous copy is recycled first.
                lastDownEvent?.recycle()
                lastDownEvent = MotionEvent.obtain(event)
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // Coordinates relative to the view center, truncated to whole pixels before
                    // the offset is applied.
                    val x = event.x.toInt() - width * 0.5f
                    val y = event.y.toInt() - height * 0.5f

                    val distanceToCenter = sqrt(x * x + y * y)

                    // A click becomes a drag once the pointer moves more than 4 px from the down
                    // position. From idle, a touch inside colorRadius starts a rho click and a
                    // touch in the band starts a hue click. A touch in the gap between the areas,
                    // or outside the ring, stays idle and changes nothing, though it is still
                    // consumed.
                    touchMode = when {
                        touchMode == TOUCH_MODE_RHO_CLICK && event.isSignificantMove(lastDownEvent) -> TOUCH_MODE_RHO_DRAG
                        touchMode == TOUCH_MODE_HUE_CLICK && event.isSignificantMove(lastDownEvent) -> TOUCH_MODE_HUE_DRAG
                        touchMode == TOUCH_MODE_IDLE && distanceToCenter <= colorRadius -> TOUCH_MODE_RHO_CLICK
                        touchMode == TOUCH_MODE_IDLE -> {
                            // The distance is truncated, so 348.9 counts as 348 and passes when
                            // innerRadius is 348.
                            if ((innerRadius..outerRadius).contains(distanceToCenter.toInt())) TOUCH_MODE_HUE_CLICK
                            else touchMode
                        }
                        else -> touchMode
                    }

                    when (touchMode) {
                        // Drags may leave the color area; updateColorFromPoint clamps them to its
                        // edge.
                        TOUCH_MODE_RHO_DRAG, TOUCH_MODE_RHO_CLICK -> updateColorFromPoint(x, y, distanceToCenter)
                        // Negating atan2 turns the y-down screen angle into an anticlockwise
                        // angle: a touch to the right gives 0 (red) and a touch straight above
                        // gives atan2(-r, 0) = -90°, so 90 after negation and the mod.
                        TOUCH_MODE_HUE_DRAG, TOUCH_MODE_HUE_CLICK ->
                            setHue((Math.toDegrees(-atan2(y.toDouble(), x.toDouble())) + 180f + 180).toFloat() % 360)
                    }

                    handled = true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Invalidates so that an enlarged drag pointer shrinks back.
                    touchMode = TOUCH_MODE_IDLE
                    invalidate()
                    handled = true
                }
                else -> handled = super.onTouchEvent(event)
            }
        } else {
            // A disabled view still consumes every touch, so no event reaches super.
            handled = true
        }
        return handled
    }

    /** {@inheritDoc}  */
    public override fun onDraw(canvas: Canvas) {
        // displayColor keeps saturation 1 and value 1, so the base disk and the hue pointer show
        // the pure hue and the overlay adds whiteness and darkness on top.
        displayColor.hue = color.hue

        // Draw the sat/val color area.
        wheelPaint.apply {
            // Reset is needed because the fallback branch leaves a gradient shader on this shared
            // paint.
            reset()
            isAntiAlias = true
            isDither = true
            color = displayColor.toColor()
        }
        canvas.drawCircle(centerX, centerY, colorRadius.toFloat(), wheelPaint)

        if (overlayBitmap != null) {
            overlayBitmap?.run {
                // Centered on the view and floored to whole pixels.
                canvas.drawBitmap(this,
                        floor((centerX - width * 0.5f).toDouble()).toFloat(),
                        floor((centerY - height * 0.5f).toDouble()).toFloat(),
                        null)
            }
        } else {
            // Overlay the white gradient for saturation. This will be opaque on the left
            // side and transparent on the right side.
            wheelPaint.apply {
                reset()
                isAntiAlias = true
                isDither = true
                shader = LinearGradient(centerX - colorRadius, centerY,
                        centerX + colorRadius, centerY, intArrayOf(0xFFFFFFFF.toInt(), 0), null,
                        Shader.TileMode.CLAMP)
            }
            canvas.drawCircle(centerX, centerY, colorRadius.toFloat(), wheelPaint)

            // Overlay the black gradient for value. This will be transparent at the top
            // and opaque on the bottom.
            wheelPaint.shader = LinearGradient(centerX, centerY + colorRadius,
                    centerX, centerY - colorRadius, intArrayOf(0xFF000000.toInt(), 0), null,
                    Shader.TileMode.CLAMP)
            canvas.drawCircle(centerX, centerY, colorRadius.toFloat(), wheelPaint)
        }

        // Draw the hue color ring.
        canvas.drawPath(ringPath, huePaint)

        // Draw the sat/val pointer and the hue pointer.
        if (touchMode == TOUCH_MODE_RHO_DRAG || isFocused && !huePointerFocused) {
            // The pointer drawn last sits on top: the saturation/value pointer while it is being
            // dragged or holds keyboard focus, and the hue pointer otherwise.
            drawHuePointer(canvas)
            drawSaturationPointer(canvas)
        } else {
            drawSaturationPointer(canvas)
            drawHuePointer(canvas)
        }
    }

    fun drawSaturationPointer(canvas: Canvas) {
        // Normalized position scaled by colorRadius and moved to the view center.
        var point = toScreenPoint(color.saturation, color.value)
        point.x = point.x * colorRadius + centerX
        point.y = point.y * colorRadius + centerY
        // Despite its name, this value is used as the pointer's full width.
        val pointerRadius = if (touchMode == TOUCH_MODE_RHO_DRAG) largePointerSize else pointerSize

        // A square of side pointerRadius centered on the point.
        pointerBounds.set(point.x - pointerRadius * 0.5f, point.y - pointerRadius * 0.5f,
                point.x - pointerRadius * 0.5f + pointerRadius, point.y - pointerRadius * 0.5f + pointerRadius)

        // Filled with the picked color; the outline uses the default stroke color because a halo
        // draw before it may have changed strokePaint.
        fillPaint.color = color.toColor()
        canvas.drawOval(pointerBounds, fillPaint)
        strokePaint.color = strokeColors.defaultColor
        canvas.drawOval(pointerBounds, strokePaint)

        // Must run right after the pointer draw, because the halo reuses pointerBounds and
        // enlarges it in place.
        if (isFocused && !huePointerFocused) drawFocusHalo(canvas)
    }

    fun drawHuePointer(canvas: Canvas) {
        // With angle = 180° - hue, -cos gives cos(hue) and -sin gives -sin(hue), so hue 90 sits at
        // the top, matching the touch mapping.
        val angle = Math.toRadians((180 - color.hue).toDouble())
        val hueX = -cos(angle)
        val hueY = -sin(angle)
        // Middle of the band, with integer division; e.g. (455-348)/2 + 348 = 401.
        val dist = ((outerRadius - innerRadius) / 2 + innerRadius)
        val hueStartX = centerX + (hueX * dist).toInt()
        val hueStartY = centerY + (hueY * dist).toInt()
        val pointerRadius = if (touchMode == TOUCH_MODE_HUE_DRAG) largePointerSize else pointerSize
        // The pointer's top-left corner is truncated to whole pixels.
        val left = (hueStartX - pointerRadius * 0.5f).toInt()
        val top = (hueStartY - pointerRadius * 0.5f).toInt()

        pointerBounds.set(left.toFloat(), top.toFloat(), (left + pointerRadius), (top + pointerRadius)
        )

        // Filled with the pure hue rather than the picked color.
        fillPaint.color = displayColor.toColor()
        canvas.drawOval(pointerBounds, fillPaint)
        strokePaint.color = strokeColors.defaultColor
        canvas.drawOval(pointerBounds, strokePaint)

        if (isFocused && huePointerFocused) drawFocusHalo(canvas)
    }

    fun drawFocusHalo(canvas: Canvas) {
        // Uses the stroke color for the current drawable state and skips the halo when that color
        // is transparent.
        val haloColor = strokeColors.getColorForState(drawableState, 0)
        if (haloColor == Color.TRANSPARENT)
            return
        // A negative inset grows the bounds by focusInset on every side.
        pointerBounds.inset(-focusInset, -focusInset)
        strokePaint.color = haloColor
        canvas.drawOval(pointerBounds, strokePaint)
    }

    public override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Focus arriving forward (Tab) lands on the hue pointer; any other direction, or losing
        // focus, selects the saturation/value pointer.
        setHuePointerOnFocus(focused && direction == FOCUS_FORWARD)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Tab and Shift+Tab move the focus between the two pointers.
        if (isEnabled && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_TAB) {
            // Shift+Tab on the saturation/value pointer moves to the hue pointer, and a plain Tab
            // on the hue pointer moves back. Any other Tab falls through, so default navigation
            // leaves the view, which makes hue-then-saturation the forward order.
            if (event.isShiftPressed && !huePointerFocused) {
                setHuePointerOnFocus(true)
                return true
            }
            if (event.hasModifiers(0) && huePointerFocused) {
                setHuePointerOnFocus(false)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isEnabled) {
            // Every key is tracked while enabled, so held arrow keys can combine into diagonal
            // moves below.
            keyTracker.onKeyDown(keyCode)
            var handled = false
            if (huePointerFocused) {
                handled = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Left and minus raise the hue and the mod wraps it; e.g. 359 + 1 becomes
                        // 0, and 0 - 1 becomes 359 on the opposite keys.
                        setHue((color.hue + keyTracker.acceleration * 1f + 360f) % 360f)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        setHue((color.hue - keyTracker.acceleration * 1f + 360f) % 360f)
                        true
                    }
                    KeyEvent.KEYCODE_MINUS -> {
                        setHue((color.hue + keyTracker.acceleration * 1f + 360f) % 360f)
                        true
                    }
                    KeyEvent.KEYCODE_EQUALS,
                    KeyEvent.KEYCODE_PLUS -> {
                        setHue((color.hue - keyTracker.acceleration * 1f + 360f) % 360f)
                        true
                    }
                    else -> false
                }
                if (handled)
                    return true
            } else {
                var xRange = 0f
                var yRange = 0f
                // The step is 2% of the color area's diameter with integer division; e.g.
                // colorRadius 320 gives 640/100 = 6 px, multiplied by the acceleration.
                val `interface` = (colorRadius * 2 / 100).toFloat()
                if (keyTracker.keyRange.contains(KeyEvent.KEYCODE_DPAD_LEFT)) {
                    xRange = -`interface` * keyTracker.acceleration
                }
                if (keyTracker.keyRange.contains(KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // If opposite keys are both held, the one checked later wins: right over left,
                    // and down over up.
                    xRange = `interface` * keyTracker.acceleration
                }
                if (keyTracker.keyRange.contains(KeyEvent.KEYCODE_DPAD_UP)) {
                    yRange = -`interface` * keyTracker.acceleration
                }
                if (keyTracker.keyRange.contains(KeyEvent.KEYCODE_DPAD_DOWN)) {
                    yRange = `interface` * keyTracker.acceleration
                }
                if (xRange != 0f || yRange != 0f) {

                    // The current pointer's position on screen, computed as in
                    // drawSaturationPointer.
                    var dynamicPointer = toScreenPoint(color.saturation, color.value)
                    dynamicPointer.x = dynamicPointer.x * colorRadius + centerX
                    dynamicPointer.y = dynamicPointer.y * colorRadius + centerY

                    val halfWidth = width * 0.5f
                    val halfHeight = height * 0.5f
                    // Shifted to center-relative coordinates (halfWidth equals centerX) and moved
                    // by the step.
                    val newX = dynamicPointer.x - halfWidth + xRange
                    val newY = dynamicPointer.y - halfHeight + yRange
                    val distanceToCenter = sqrt((newX * newX + newY * newY).toDouble())

                    // Moves that leave the area are clamped to its edge, so holding a key slides
                    // the pointer along the border.
                    updateColorFromPoint(newX, newY, distanceToCenter.toFloat())

                    handled = true
                }
                if (handled)
                    return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun updateColorFromPoint(newX: Float, newY: Float, distanceToCenter: Float) {

        // Points outside the color area are projected onto its border.
        val point = when {
            // Points inside the area are normalized directly; outside points are replaced by the
            // spot where the ray from the center crosses the circle, e.g. (640, 0) with radius 320
            // becomes (320, 0), which normalizes to (1, 0).
            distanceToCenter <= colorRadius -> toSaturationValue(newX / colorRadius, newY / colorRadius)
            else -> {
                PointF(newX, newY).intersect(PointF(0f, 0f), colorRadius.toFloat())?.let { toSaturationValue(it.x / colorRadius, it.y / colorRadius) }
            }
        }

        // Update the color to the point and invalidate.
        if (point == null || point.x.isNaN() || point.y.isNaN())
            // A null or NaN result leaves the color, the listener and the display untouched.
            return

        val s = point.x
        val v = point.y
        // Mutates the shared instance in place, so the explicit notify and invalidate below are
        // required.
        this.color.saturation = s
        this.color.value = v
        colorChangedListener?.onColorChanged(color)
        invalidate()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Runs even when the view is disabled, so the tracker never keeps a key it saw go down.
        keyTracker.onKeyUp(keyCode)
        return super.onKeyUp(keyCode, event)
    }

    public override fun onRestoreInstanceState(state: Parcelable) = if (state is Bundle) {
        // Both "color" and "super" must be present in a Bundle written by onSaveInstanceState; the
        // color assignment redraws if it differs.
        color = state.getParcelable("color")!!
        super.onRestoreInstanceState(state.getParcelable("super")!!)
    } else {
        super.onRestoreInstanceState(state)
    }

    /**
     * Wraps the parent state and the color, which is stored as a Parcelable, in one Bundle.
     */
    public override fun onSaveInstanceState(): Parcelable? = Bundle().apply {
        putParcelable("color", color)
        putParcelable("super", super.onSaveInstanceState())
    }

    companion object {
        /**
         * Its value differs from the four other modes, so the when branches can tell them apart.
         */
        private const val TOUCH_MODE_IDLE = 5

        // Touch mode values
        private const val TOUCH_MODE_RHO_CLICK = 1
        private const val TOUCH_MODE_HUE_CLICK = 2
        private const val TOUCH_MODE_RHO_DRAG = 3
        private const val TOUCH_MODE_HUE_DRAG = 4

        private fun MotionEvent.isSignificantMove(lastDownEvent: MotionEvent?): Boolean {
            return lastDownEvent?.let {
                // A move counts once it exceeds 4 px on either axis from the down position; e.g.
                // from (100,100) to (103,105) counts because 5 > 4. With no down event, every move
                // counts.
                val slop = 4
                abs(x - it.x) > slop || abs(y - it.y) > slop
            } ?: true
        }

        /**
         * Returns null for points strictly inside the circle. Otherwise it returns the point on
         * the circle in the same direction from center; e.g. (0, -50) with radius 20 gives roughly
         * (0, -20).
         */
        private fun PointF.intersect(center: PointF, radius: Float): PointF? {
            val radiusSq = radius * radius
            val intersectVector = PointF(x, y).apply {
                x -= center.x
                y -= center.y
            }

            // already inside wheel?
            if (intersectVector.run { x * x + y * y < radiusSq }) return null

            val angle = atan2(intersectVector.y, intersectVector.x)
            return PointF(center.x.toFloat() + cos(angle) * radius, center.y.toFloat() + sin(angle) * radius)
        }
    }
}
