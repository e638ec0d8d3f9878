/*
 * Coordinates a ColorPickerFragment, a shared ObviLorModel and the fragment manager that swaps
 * picker pages in the view's picker container. Palette and picker events first write to model
 * fields and then copy them to the optional ColorPickerView callbacks. Switching pages
 * (showPalette, onSelectionCleared) sets currentToolState, replaces the page, then notifies the
 * callbacks and calls view.updateUi. When callbacks is null, only the model and the view are
 * updated.
 */
package app.obvilor

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.renreria.bamboopapertab.R
import app.colorpicker2.ColorPickerView
import com.renreria.uicomponents.colors.model.ObviLorModel
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.model.PickerMode
import app.colorpicker.HsvColorPickerFragment
import app.colormixer.ColorMixerFragment
import app.palette.ColorPaletteFragment

class ObviLorPresenter(val view: ColorPickerFragment, val model: ObviLorModel, val fragmentManager: FragmentManager) : ObviLorListener, ColorPaletteFragment.PaletteListener {

    /**
     * Stays null until something outside assigns it; every use goes through ?. so model updates
     * happen regardless.
     */
    var callbacks: ColorPickerView? = null

    /**
     * Stores the palette page, then passes the same page number to setHue.
     */
    override fun onPageChanged(page: Int) {

        model.palettePage = page
        callbacks?.setHue(page)
    }

    override fun onColorChanged(color: HsvColor) {

        model.currentColor = color
        callbacks?.setSelectedColor(color)

        // Deselect palette item when selected color is different from palette item
        if (!model.currentToolState.isPaletteActive) {
            // -1 marks no palette slot selected. This only happens while a picker is the active
            // tool.
            model.paletteSelectionIndex = -1
            callbacks?.setSelectedIndex(-1)
        }
    }

    /**
     * Reads the selection, page, theme and palette colors at creation time, so later model changes
     * do not reach a page that has already been built; toTypedArray puts the colors into a new
     * array.
     */
    fun createPalettePage(): ColorPaletteFragment {

        val selectedColor = model.currentColor
        val selectedPosition = model.paletteSelectionIndex
        val currentPage = model.palettePage
        val customColors = model.paletteColors
        val theme = view.theme

        return ColorPaletteFragment().apply {
            arguments = Bundle().apply {
                putParcelable("SELECTED_COLOR_EXTRA", selectedColor)
                putInt("SELECTED_POSITION_EXTRA", selectedPosition)
                putInt("CURRENT_PAGE_EXTRA", currentPage)
                putInt("THEME_EXTRA", theme)
                putParcelableArray("CUSTOM_COLORS_EXTRA", customColors.toTypedArray())
            }
        }
    }

    /**
     * Returns the most recently listed fragment; with no fragments, size - 1 is -1 and the lookup
     * throws.
     */
    val topFragment: Fragment
        get() = fragmentManager.fragments[fragmentManager.fragments.size - 1]

    /**
     * When selected is false, the position becomes the palette selection. In every case it is
     * stored as the last clicked item and passed to setBrightness.
     */
    override fun onSlotEmptyChanged(position: Int, selected: Boolean) {

        if (!selected) {
            model.paletteSelectionIndex = position
            callbacks?.setSelectedIndex(position)
        }

        model.lastClickedItemInPalette = position
        callbacks?.setBrightness(position)
    }

    /**
     * Writes the color into the palette slot, enables the view's button and sends the whole
     * palette to the callbacks.
     */
    override fun onColorAssigned(position: Int, color: HsvColor) {
        model.paletteColors[position] = color
        view.setButtonEnabled(true)
        callbacks?.setColors(model.paletteColors)
    }

    /**
     * The palette page ignores initialColor. Both HSV pages receive initialColor and also the
     * model's current color as the mixed color.
     */
    fun createModePage(mode: PickerMode, initialColor: HsvColor): Fragment = when (mode) {
        PickerMode.COLOR_PALETTE -> createPalettePage()
        PickerMode.HSV_WHEEL -> {
            val mixedColor = model.currentColor
            val theme = view.theme

            HsvColorPickerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("INITIAL_COLOR_EXTRA", initialColor)
                    putParcelable("MIXED_COLOR_EXTRA", mixedColor)
                    putInt("THEME_EXTRA", theme)
                }
            }
        }
        PickerMode.HSV_SLIDERS -> {
            val mixedColor = model.currentColor
            val theme = view.theme

            ColorMixerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("INITIAL_COLOR_EXTRA", initialColor)
                    putParcelable("MIXED_COLOR_EXTRA", mixedColor)
                    putInt("THEME_EXTRA", theme)
                }
            }
        }
    }

    /**
     * The tool state is set before setPalette and updateUi read it; the pop animations are applied
     * only when animate is true.
     */
    fun showPalette(animate: Boolean) {
        model.currentToolState = PickerMode.COLOR_PALETTE
        val fragment = createPalettePage()
        fragmentManager.beginTransaction().apply {
            if (animate) {
                setCustomAnimations(R.anim.horizontal_enter_pop, R.anim.horizontal_exit_pop, 0, 0)
            }
            replace(view.pickerContainerId, fragment, null)
        }.commit()
        callbacks?.setPalette(model.currentToolState)
        view.updateUi(model)
    }

    /**
     * Goes back to the last picker, starting it from the current color with the forward
     * animations, and then makes that picker the active tool.
     */
    override fun onSelectionCleared() {
        fragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.horizontal_enter, R.anim.horizontal_exit, 0, 0)
            replace(view.pickerContainerId, createModePage(model.lastSelectedPicker, model.currentColor), null)
        }.commit()
        model.currentToolState = model.lastSelectedPicker
        callbacks?.setPalette(model.currentToolState)
        view.updateUi(model)
    }
}
