/*
 * Palette swatch image that shows a dedicated selected shadow only for a selected near-white tint,
 * and the plain shadow in every other case, including when no tint is set.
 */
package com.renreria.uicomponents.colors.palette

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.model.HsvColor

class ColorPaletteItemView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    // Read only when setSelected runs, so changing it later has no effect until selection is set
    // again.
    var tintColor: HsvColor? = null

    override fun setSelected(selected: Boolean) {
        tintColor?.let { color ->
            // Near-white colors need the dedicated selection shadow to stay visible
            if(selected && color.saturation <= 0.05 && color.value >= 0.95) {
                setImageResource(R.drawable.icn_color_shadow_selected)
            } else {
                setImageResource(R.drawable.icn_color_shadow)
            }
        } ?: setImageResource(R.drawable.icn_color_shadow)
        super.setSelected(selected)
    }
}
