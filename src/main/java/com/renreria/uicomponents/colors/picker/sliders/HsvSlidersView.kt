/*
 * Edits a single HsvColor through three sliders (hue, saturation, value), a numeric label for
 * each, and minus/plus buttons. Slider callbacks and button steps change the shared color in place
 * and then call updateViews. updateViews gives the same instance to every slider, rewrites the
 * labels, slides each label along its track with a constraint bias, and notifies
 * colorChangedListener. The constructor looks up the views, sets each slider's type, and draws
 * once before it attaches the slider listeners.
 */
package com.renreria.uicomponents.colors.picker.sliders

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import app.obvilor.ObviLorListener
import kotlin.properties.Delegates

class HsvSlidersView : ConstraintLayout, HsvSliderView.HslChangeListener {

    private lateinit var huePickerView: HsvSliderView
    private lateinit var saturationPickerView: HsvSliderView
    private lateinit var valuePickerView: HsvSliderView

    private lateinit var hueTextView: TextView
    private lateinit var saturationTextView: TextView
    private lateinit var valueTextView: TextView

    private lateinit var hueMinusButton: AppCompatButton
    private lateinit var huePlusButton: AppCompatButton
    private lateinit var saturationMinusButton: AppCompatButton
    private lateinit var saturationPlusButton: AppCompatButton
    private lateinit var valueMinusButton: AppCompatButton
    private lateinit var valuePlusButton: AppCompatButton

    /**
     * The observer runs only when color is reassigned. The change callbacks below set fields in
     * place, so they must call updateViews themselves. The three sliders hold this same instance
     * rather than copies.
     */
    var color: HsvColor by Delegates.observable(HsvColor(1f, 1f, 1f)) { _, _, _ -> updateViews() }
    var colorChangedListener: ObviLorListener? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // Views must be inflated before findViewById. Each `!!` makes construction throw if the
        // layout lacks an id.
        inflate(context, R.layout.layout_hsv_sliders, this)

        huePickerView = findViewById(R.id.huePickerView)!!
        saturationPickerView = findViewById(R.id.saturationPickerView)!!
        valuePickerView = findViewById(R.id.valuePickerView)!!
        hueTextView = findViewById(R.id.hueValue)!!
        saturationTextView = findViewById(R.id.saturationValue)!!
        valueTextView = findViewById(R.id.lightnessValue)!!
        hueMinusButton = findViewById(R.id.hueMinusButton)!!
        huePlusButton = findViewById(R.id.huePlusButton)!!
        saturationMinusButton = findViewById(R.id.saturationMinusButton)!!
        saturationPlusButton = findViewById(R.id.saturationPlusButton)!!
        valueMinusButton = findViewById(R.id.valueMinusButton)!!
        valuePlusButton = findViewById(R.id.valuePlusButton)!!

        huePickerView.type = HsvSliderView.SliderType.HUE
        saturationPickerView.type = HsvSliderView.SliderType.SATURATION
        valuePickerView.type = HsvSliderView.SliderType.VALUE

        // The first draw runs before the sliders report to this view, and colorChangedListener is
        // still null at this point. Construction therefore notifies no one.
        updateViews()

        huePickerView.hslChangeListener = this
        saturationPickerView.hslChangeListener = this
        valuePickerView.hslChangeListener = this

        hueMinusButton.setOnClickListener { adjustHue(-1f) }
        huePlusButton.setOnClickListener { adjustHue(1f) }
        saturationMinusButton.setOnClickListener { adjustSaturation(-0.01f) }
        saturationPlusButton.setOnClickListener { adjustSaturation(0.01f) }
        valueMinusButton.setOnClickListener { adjustValue(-0.01f) }
        valuePlusButton.setOnClickListener { adjustValue(0.01f) }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Passes the enabled state on to the three sliders.
        huePickerView.setEnabled(enabled)
        saturationPickerView.setEnabled(enabled)
        valuePickerView.setEnabled(enabled)
    }

    fun updateViews() {
        huePickerView.color = color
        saturationPickerView.color = color
        valuePickerView.color = color
        // Hue is truncated and the others are rounded. For example, hue 359.7 shows 359 and
        // saturation 0.456 shows 46.
        val hueValue = color.hue.toInt()
        hueTextView.text = "$hueValue"
        val saturationValue = Math.round(color.saturation * 100f)
        saturationTextView.text = "$saturationValue"
        val lightnessValue = Math.round(color.value * 100f)
        valueTextView.text = "$lightnessValue"
        // Bias runs from 0 (left) to 1 (right), so hue 180 becomes 0.5 and centres its label over
        // the slider.
        setConstraintBias(color.hue / 360f, hueTextView)
        setConstraintBias(color.saturation, saturationTextView)
        setConstraintBias(color.value, valueTextView)
        colorChangedListener?.onColorChanged(color)
    }

    override fun onHueChanged(hue: Float) {
        // Mutating in place does not trigger the color observer, so the explicit updateViews is
        // what redraws the view and notifies the listener.
        color.hue = hue
        updateViews()
    }

    override fun onSaturationChanged(saturation: Float) {
        color.saturation = saturation
        updateViews()
    }

    override fun onValueChanged(value: Float) {
        color.value = value
        updateViews()
    }

    /**
     * Hue steps by one degree, while saturation and value step by 0.01, which is one unit in their
     * percentage labels. No clamping is done here.
     */
    private fun adjustHue(value: Float) {
        onHueChanged(color.hue + value)
    }

    private fun adjustSaturation(value: Float) {
        onSaturationChanged(color.saturation + value)
    }

    private fun adjustValue(value: Float) {
        onValueChanged(color.value + value)
    }

    companion object {
        private fun setConstraintBias(bias: Float, view: TextView) {
            with(view) {
                // The cast requires the label's parent to be a ConstraintLayout. Reassigning
                // layoutParams makes the view request a new layout, so the new bias takes effect.
                val params = layoutParams as ConstraintLayout.LayoutParams
                params.horizontalBias = bias
                layoutParams = params
            }
        }
    }
}
