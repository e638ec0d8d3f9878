/*
 * Lets DiffUtil treat each page of groupSize colors as one item. Pages match by index alone, and a
 * page's contents are equal only when its slice of colors matches element by element.
 */
package app.palette

import androidx.recyclerview.widget.DiffUtil
import com.renreria.uicomponents.colors.model.HsvColor
import kotlin.math.ceil

/**
 * Compares two palettes page by page, each page holding [groupSize] colors.
 */
class PaletteDiffCallback(private val groupSize: Int, private val oldColors: Array<HsvColor?>, private val newColors: Array<HsvColor?>) : DiffUtil.Callback() {
    /**
     * Partial last pages count as pages: 25 colors with groupSize 12 give ceil(25 / 12) = 3.
     */
    override fun getOldListSize(): Int = ceil((oldColors.size.toDouble() / groupSize.toDouble())).toInt()
    override fun getNewListSize(): Int = ceil((newColors.size.toDouble() / groupSize.toDouble())).toInt()
    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean = oldPosition == newPosition
    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldFrom = oldPosition * groupSize
        val oldTo = oldFrom + groupSize
        // Bounds are clamped to the array size, so the last page slices only what remains: with 25
        // colors, page 2 covers indexes 24 to 25, and a page beyond the end yields an empty slice.
        val oldGroup = oldColors.copyOfRange(if(oldFrom > oldColors.size) oldColors.size else oldFrom, if(oldTo > oldColors.size) oldColors.size else oldTo)
        val newFrom = newPosition * groupSize
        val newTo = newFrom + groupSize
        val newGroup = newColors.copyOfRange(if(newFrom > newColors.size) newColors.size else newFrom, if(newTo > newColors.size) newColors.size else newTo)
        return oldGroup contentEquals newGroup
    }
}
