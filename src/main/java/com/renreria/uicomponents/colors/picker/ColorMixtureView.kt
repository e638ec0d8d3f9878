/*
 * Shows two colour swatches, one for the starting colour and one for the colour being mixed.
 * Assigning initialColor or mixedColor repaints the matching swatch's background. Tapping the
 * starting swatch copies it back into mixedColor and reports the copy to mixedColorResetListener.
 * Each constructor inflates the layout, so the swatch views exist once construction finishes.
 */
package com.renreria.uicomponents.colors.picker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import kotlin.properties.Delegates

class ColorMixtureView : LinearLayout {
    private var previousColorView: View? = null
    private var currentColorView: View? = null

    var mixedColorResetListener: ((HsvColor) -> Unit)? = null

    /**
     * White converted through colorToHSV gives hue 0, saturation 0, value 1. The observer does not
     * run for this initial value. It repaints only when the swatch background is a
     * GradientDrawable and leaves any other background untouched.
     */
    var initialColor: HsvColor by Delegates.observable(
            FloatArray(3).also { Color.colorToHSV(Color.WHITE, it) }.let { HsvColor(it[0], it[1], it[2]) }
    ) { _, _, _ ->
        previousColorView?.background
                ?.takeIf { it is GradientDrawable }
                ?.apply {
                    (this as GradientDrawable).setColor(initialColor.toColor())
                }
    }

    var mixedColor: HsvColor by Delegates.observable(
            FloatArray(3).also { Color.colorToHSV(Color.WHITE, it) }.let { HsvColor(it[0], it[1], it[2]) }
    ) { _, _, _ ->
        currentColorView?.background
                ?.takeIf { it is GradientDrawable }
                ?.apply {
                    (this as GradientDrawable).setColor(mixedColor.toColor())
                }
    }

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflateLayout()
    }

    private fun inflateLayout() {
        val root = View.inflate(context, R.layout.color_mixture_layout, this)
        previousColorView = root.findViewById(R.id.previousColorView)
        currentColorView = root.findViewById(R.id.currentColorView)

        previousColorView?.setOnClickListener {
            // Resetting happens only when the two colours differ, so a tap on an unchanged mix
            // fires no callback.
            if (initialColor != mixedColor) {
                // Copies are stored and handed out because HsvColor fields are assignable
                // (HsvSlidersView mutates them). A listener that edits its value therefore cannot
                // change initialColor or mixedColor.
                mixedColor = initialColor.copy()
                mixedColorResetListener?.invoke(mixedColor.copy())
            }
        }
    }
}
