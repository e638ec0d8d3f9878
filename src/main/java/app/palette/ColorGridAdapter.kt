/*
 * Shows the inclusive slice colors[firstIndex..lastIndex] as ImageView cells in an AdaptableGrid,
 * mapping grid position p to colors[firstIndex + p]. Each getView call inflates a fresh cell, tags
 * it with a copy of its color and tints it with that color, or with gray for an empty slot. Under
 * the Zoom style, each cell also gets a state-list animator that scales it while selected or
 * pressed. Outside Zoom, near-white colors mark the cell as activated instead.
 */
package app.palette

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.StateListAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.grid.AdaptableGrid

/**
 * Adapter for displaying a range of one given colors array in an [AdaptableGrid].
 */
class ColorGridAdapter(val colors: Array<HsvColor?>,
                       val selectionStyle: Magnification,
                       val firstIndex: Int,
                       val lastIndex: Int) : AdaptableGrid.Adapter() {

    /**
     * The bounds are inclusive. For example, firstIndex 12 and lastIndex 17 give 6 cells.
     */
    override fun getCount(): Int = lastIndex - firstIndex + 1

    override fun getItem(position: Int): Any? = colors[firstIndex + position]

    override fun getItemId(position: Int): Long {
        val color = colors[firstIndex + position]
        // Null slots fall back to their position as the id.
        return color?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun getView(position: Int, parent: ViewGroup): ImageView {
        val context = parent.context
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.colors_menu_color_item, parent, false) as ImageView

        // Setup magnification selection states.
        if (selectionStyle is Magnification.Zoom) {
            // The background and overlay are set only for Zoom, and they are set before the
            // animator is built.
            view.background = context.resources.getDrawable(R.drawable.btn_color, context.theme)
            view.setImageDrawable(context.resources
                    .getDrawable(R.drawable.ic_color_magnification_overlay, context.theme))

            val scale = selectionStyle.scale
            val duration = selectionStyle.duration
            val stateListAnimator = StateListAnimator()
            // Scales both axes to selectionStyle.scale over selectionStyle.duration.
            val scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scale))
                .setDuration(duration)
            val scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f))
                .setDuration(duration)
            // StateListAnimator uses the first matching spec, so selected is checked before
            // pressed. A cell that is neither matches the not-pressed spec and scales back to 1.
            // Pressed gets its own clone of the scale-up animator.
            stateListAnimator.addState(intArrayOf(android.R.attr.state_selected), scaleUpAnimator)
            stateListAnimator.addState(intArrayOf(android.R.attr.state_pressed), scaleUpAnimator.clone())
            stateListAnimator.addState(intArrayOf(-android.R.attr.state_pressed), scaleDownAnimator)
            view.setStateListAnimator(stateListAnimator)
        }

        val currentColor = colors[firstIndex + position]
        // The tag receives copy() of the entry, or null for an empty slot.
        val color = currentColor?.copy()

        // Set the color for later use.
        view.setTag(R.id.tool_color_tag, color)

        // Fall back to medium gray when there is no color.
        val hsvColor = colors[firstIndex + position]
        // The background tint is the slot's color, or medium gray when the slot is null.
        val backgroundTintColor = hsvColor?.toColor() ?: ContextCompat.getColor(context, R.color.medium_gray)

        view.backgroundTintList = ColorStateList.valueOf(backgroundTintColor)

        // Activated only outside Zoom, for a color with saturation at most 0.05 and value at least
        // 0.95. For example, s 0.02 with v 0.98 is activated, while s 0.1 is not.
        view.setActivated(selectionStyle !is Magnification.Zoom && color != null && color.saturation <= 0.05 && color.value >= 0.95)

        return view
    }
}
