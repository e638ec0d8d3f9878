/*
 * A horizontal slider view that shows and edits one component (hue, saturation or value) of an
 * HsvColor, picked by type. Assigning color converts that component into sliderValue, refreshes
 * the track gradient and moves the thumb. onLayout sizes the track, rebuilds the shader and places
 * the thumb, so anything set before the first layout is only drawn correctly afterwards. Touch and
 * key input move the thumb and report the new component through HslChangeListener; the view never
 * assigns color itself, so color changes only if a caller assigns it.
 */
package com.renreria.uicomponents.colors.picker.sliders

import app.util.TooltipUtils
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import input.KeyEventTracker
import kotlin.math.min
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class HsvSliderView : View {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val trackRect = RectF()
    private val pointerRange = RectF()
    /**
     * Float.MIN_VALUE is a tiny positive number, so onDraw clamps it and draws the thumb at the
     * left edge until a laid-out track gives a real position.
     */
    private var thumbPosition = Float.MIN_VALUE
    /**
     * Set in init before any property setter can run; for saturation and value it holds two
     * entries, and colorProperty rewrites index 1.
     */
    private lateinit var gradientColors: IntArray
    /**
     * Hue is kept in degrees (0 to 360), while saturation and value are scaled to 0 to 100;
     * updateThumbPosition and getSliderStep depend on this split.
     */
    private var sliderValue = 0f
    private var strokeWidth = 0f

    private var focusInset = 0f

    private var focusStrokeWidth = 0f

    var hslChangeListener: HslChangeListener? = null
    /**
     * Stays -1 when no height attribute is given; onLayout uses it only when it is at least 1 and
     * smaller than the available height.
     */
    var sliderHeight = -1
    /**
     * Radius and thumb size redraw the view only when the value really changes.
     */
    private val radiusProperty = object : ObservableProperty<Float>(0f) {
        override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
            if (oldValue != newValue) invalidate()
        }
    }

    private val thumbSizeProperty = object : ObservableProperty<Float>(0f) {
        override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
            if (oldValue != newValue) invalidate()
        }
    }

    private val typeProperty = object : ObservableProperty<SliderType>(SliderType.HUE) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: SliderType,
            newValue: SliderType
        ) {
            // Reassigning the current color fills index 1 of a saturation or value track and
            // recomputes the slider value for the new type.
            updateGradientColors(newValue)
            updateShader()
            color = color
        }
    }
    /**
     * No old/new equality check here, so assigning the same color still refreshes the gradient and
     * the thumb; typeProperty depends on that.
     */
    private val colorProperty = object : ObservableProperty<HsvColor>(HsvColor(0f, 0f, 0f)) {
        override fun afterChange(property: KProperty<*>, oldValue: HsvColor, newValue: HsvColor) {
            when (type) {
                SliderType.HUE -> {
                    sliderValue = newValue.hue
                }
                SliderType.SATURATION -> {
                    sliderValue = newValue.saturation * 100
                    // The saturation track runs from white to the fully saturated, full-value
                    // color of the current hue.
                    gradientColors[1] = HsvColor(newValue.hue, 1f, 1f).toColor()
                    updateShader()
                }
                SliderType.VALUE -> {
                    sliderValue = newValue.value * 100
                    // The value track runs from black to the current hue and saturation at full
                    // value.
                    gradientColors[1] = HsvColor(newValue.hue, newValue.saturation, 1f).toColor()
                    updateShader()
                }
            }
            // Before the first layout the track is empty and this does nothing; onLayout repeats
            // it.
            updateThumbPosition()
            invalidate()
        }
    }

    var radius by radiusProperty
    var thumbSize by thumbSizeProperty

    private var thumbStrokeColors: ColorStateList = ColorStateList.valueOf(Color.WHITE)

    var type by typeProperty
    var color: HsvColor by colorProperty

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr:Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(set: AttributeSet?) {
        isClickable = true
        isFocusable = true
        // In edit mode no paint is passed to the software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, if (isInEditMode) null else trackPaint)
        updateGradientColors(type)
        // Falls back to white when the resource lookup returns null.
        thumbStrokeColors =
            ResourcesCompat.getColorStateList(resources, R.color.slider_thumb_stroke, context.theme)
                ?: ColorStateList.valueOf(Color.WHITE)

        strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            resources.displayMetrics
        )
        thumbStrokePaint.apply {
            color = thumbStrokeColors.defaultColor
            style = Paint.Style.STROKE
            strokeWidth = this@HsvSliderView.strokeWidth
        }
        thumbFillPaint.setShadowLayer(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                3f,
                resources.displayMetrics
            ),
            0f,
            0f,
            Color.GRAY
        )

        val typedArray = context.obtainStyledAttributes(set, R.styleable.SlidersTheme)
        radius = typedArray.getDimensionPixelSize(
            R.styleable.SlidersTheme_slidersRadius,
            0
        ).toFloat()
        // Reads android:height; without it the default of -1 is kept.
        sliderHeight= typedArray.getDimensionPixelSize(
            R.styleable.SlidersTheme_android_height,
            sliderHeight
        )

        thumbSize = typedArray.getDimension(
            R.styleable.SlidersTheme_slidersThumbSize,
            resources.getDimension(R.dimen.hsv_slider_thumb_size)
        )

        typedArray.recycle()

        focusInset = resources.getDimension(R.dimen.slider_thumb_focus_inset)

        focusStrokeWidth = resources.getDimension(R.dimen.focus_overlay_stroke_width)
    }

    private fun updateGradientColors(sliderType: SliderType) {
        // The hue array is shared from TooltipUtils, but colorProperty writes index 1 only for
        // saturation and value, so the shared array is left alone.
        gradientColors = when (sliderType) {
            SliderType.HUE -> TooltipUtils.hueColors
            // Index 1 is filled from the current color when color is set.
            SliderType.SATURATION -> intArrayOf(0xFFFFFFFF.toInt(), 0x00000000)
            SliderType.VALUE -> intArrayOf(0xFF000000.toInt(), 0x00000000)
        }
    }

    /**
     * The gradient runs left to right across trackRect, so it has to be rebuilt whenever the
     * track's bounds change, as onLayout does.
     */
    private fun updateShader() {
        trackPaint.shader =
            LinearGradient(
                trackRect.left,
                trackRect.top,
                trackRect.right,
                trackRect.top,
                gradientColors,
                null,
                Shader.TileMode.CLAMP
            )
    }

    /**
     * Example: track left 10 and width 300 with hue 180 gives 300*180/360+10 = 160; saturation 0.5
     * (sliderValue 50) gives 300*50/100+10 = 160 too.
     */
    private fun updateThumbPosition() {
        if (trackRect.width() != 0f && trackRect.height() != 0f) {
            thumbPosition = if (type == SliderType.HUE) {
                (trackRect.width() * sliderValue / 360f) + trackRect.left
            } else {
                (trackRect.width() * sliderValue / 100f) + trackRect.left
            }
        }
    }

    /**
     * The thumb stays where input put it, even if the listener never assigns color back.
     */
    private fun moveThumbTo(x: Float) {
        thumbPosition = x.coerceIn(trackRect.left..trackRect.right)
        val pos = thumbPosition.coerceIn(trackRect.left..trackRect.right)
        when (type) {
            SliderType.HUE -> {
                // Reverses updateThumbPosition: position 160, left 10, width 300 gives hue 180.
                val newHue = ((pos - trackRect.left) * 360f) / trackRect.width()
                hslChangeListener?.onHueChanged(newHue)
            }
            SliderType.SATURATION -> {
                // Saturation and value are reported in 0 to 1, not the 0 to 100 scale of
                // sliderValue: position 160 gives 150/300 = 0.5.
                val newSaturation = (pos - trackRect.left) * (1f / trackRect.width())
                hslChangeListener?.onSaturationChanged(newSaturation)
            }
            SliderType.VALUE -> {
                val newValue = (pos - trackRect.left) * (1f / trackRect.width())
                hslChangeListener?.onValueChanged(newValue)
            }
        }
        invalidate()
    }

    /**
     * The hue thumb shows the pure hue and the saturation thumb ignores value, so each thumb
     * matches its own track's gradient.
     */
    private fun getColorForPointer(): Int = when (type) {
        SliderType.HUE -> HsvColor(color.hue, 1f, 1f).toColor()
        SliderType.SATURATION -> HsvColor(color.hue, color.saturation, 1f).toColor()
        SliderType.VALUE -> color.toColor()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint)
        // The thumb diameter is capped at the view height.
        val thumbSize = min(height.toFloat(), thumbSize)
        val pos = thumbPosition.coerceIn(pointerRange.left, pointerRange.right)
        val cy = pointerRange.centerY()
        thumbFillPaint.color = getColorForPointer()
        // Takes 3 dp off the radius, the same width as the stroke: with a 24 px thumb at 2x
        // density, 12 - 6 = 6 px.
        val radius = thumbSize * 0.5f -
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    3f,
                    resources.displayMetrics
                )
        canvas.drawCircle(pos, cy, radius, thumbFillPaint)
        // Color and width are reset on each draw because the focus ring below changes both on the
        // same paint.
        thumbStrokePaint.color = thumbStrokeColors.defaultColor
        thumbStrokePaint.strokeWidth = strokeWidth
        canvas.drawCircle(pos, cy, radius, thumbStrokePaint)

        if (isFocused) {
            // A state color of 0 for the current drawable state means no focus ring is drawn.
            val focusColor = thumbStrokeColors.getColorForState(drawableState, 0)
            if (focusColor == 0) {
                // Do not draw focus indication
                return
            }
            thumbStrokePaint.color = focusColor
            thumbStrokePaint.strokeWidth = focusStrokeWidth
            // The ring radius is capped at half the view height so the ring stays inside the view
            // vertically.
            val focusInsetRadius = min(radius + focusInset, height * 0.5f)
            canvas.drawCircle(pos, cy, focusInsetRadius, thumbStrokePaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled slider still consumes the touch but does not move.
        if (!isEnabled) {
            return true
        }

        // Every action, including down, move and up, moves the thumb and notifies the listener.
        moveThumbTo(event.x)
        when (event.action) {
            // Stops the parent from taking over the drag (for example by scrolling) until the
            // finger lifts or the gesture is cancelled.
            MotionEvent.ACTION_DOWN -> parent.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent.requestDisallowInterceptTouchEvent(false)
        }
        return super.onTouchEvent(event)
    }

    /**
     * The pixel width of one degree or one percent: a 300 px hue track gives about 0.83 px.
     */
    private fun getSliderStep(): Float {
        return trackRect.width() / if (type == SliderType.HUE) 360f else 100f
    }

    private val keyAcceleration = KeyEventTracker()
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isEnabled) {
            keyAcceleration.onKeyDown(keyCode)

            // One step is scaled by the multiplier that keyAcceleration reports for the key being
            // tracked.
            val keyAccelerationAdjustedSliderStep = getSliderStep() * keyAcceleration.acceleration
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                moveThumbTo(thumbPosition - keyAccelerationAdjustedSliderStep)
                return true
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                moveThumbTo(thumbPosition + keyAccelerationAdjustedSliderStep)
                return true
            }

            if (keyCode == KeyEvent.KEYCODE_MINUS) {
                moveThumbTo(thumbPosition - keyAccelerationAdjustedSliderStep)
                return true
            }

            if (keyCode == KeyEvent.KEYCODE_EQUALS || keyCode == KeyEvent.KEYCODE_PLUS) {
                moveThumbTo(thumbPosition + keyAccelerationAdjustedSliderStep)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Runs even when the view is disabled, so every key down the tracker saw is matched by an
        // up.
        keyAcceleration.onKeyUp(keyCode)
        return super.onKeyUp(keyCode, event)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Example: height 48, no padding, sliderHeight 8 gives deltaHeight 20 and a track from y
        // 20 to 28.
        val viewHeight = bottom - top
        val availableHeight = viewHeight - paddingTop - paddingBottom
        // Center the track vertically when a fixed slider height fits
        val deltaHeight = if (1 <= sliderHeight && sliderHeight < availableHeight) {
            (availableHeight - sliderHeight) / 2
        } else {
            0
        }
        trackRect.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat() + deltaHeight,
            (right - left - paddingRight).toFloat(),
            (viewHeight - paddingBottom - deltaHeight).toFloat()
        )
        // The thumb uses the full padded height, so it stays centered and can be taller than a
        // thin track.
        pointerRange.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            (right - left - paddingRight).toFloat(),
            (viewHeight - paddingBottom).toFloat()
        )

        // The shader is rebuilt only when the view's bounds changed, since the gradient depends on
        // trackRect.
        if (changed) updateShader()

        updateThumbPosition()
    }

    /**
     * Hue arrives in degrees, and saturation and value in 0 to 1.
     */
    interface HslChangeListener {
        fun onHueChanged(hue: Float)
        fun onSaturationChanged(saturation: Float)
        fun onValueChanged(value: Float)
    }

    /**
     * The type sets the gradient, the scale of sliderValue, the thumb color and which listener
     * method is called.
     */
    enum class SliderType {
        HUE,
        SATURATION,
        VALUE
    }
}
