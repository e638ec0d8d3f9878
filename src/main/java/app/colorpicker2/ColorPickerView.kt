/*
 * Declares setters that push a palette mode, a color list, the selected color or index, the hue
 * and the brightness into a color picker view.
 */
package app.colorpicker2

import com.renreria.uicomponents.colors.model.PickerMode
import com.renreria.uicomponents.colors.model.HsvColor

interface ColorPickerView {

    fun setPalette(mode: PickerMode)

    fun setColors(colors: List<HsvColor>)

    fun setSelectedColor(color: HsvColor)

    fun setSelectedIndex(index: Int)

    fun setHue(hue: Int)

    fun setBrightness(brightness: Int)
}
