/*
 * Holds the color picker state: the current HSV color, a fixed tool palette, the user palette with
 * its page and selection, and the picker mode. The constructor restores all of it from the
 * ObviLorPrefs SharedPreferences, and onStop writes it back because the class is a lifecycle
 * observer. Assigning currentColor pushes the new color to the listener. Changing currentToolState
 * copies persistable states into lastPickerMode.
 */
package com.renreria.bamboopapertab.persistence

import android.content.Context
import android.graphics.Color
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.controller.ToolsController
import com.renreria.uicomponents.colors.model.ObviLorState
import com.renreria.uicomponents.colors.model.HsvColor
import androidx.core.content.ContextCompat
import kotlin.properties.Delegates

class ObviLorRepository (
        context: Context
) : DefaultLifecycleObserver {

    /**
     * listener is declared before currentColor, so it is still null when init assigns the restored
     * color, and the observer does nothing then.
     */
    var listener : ColorChangeListener? = null

    private val prefs = context.getSharedPreferences("ObviLorPrefs", Context.MODE_PRIVATE)

    val toolPalette: ArrayList<HsvColor?>
    /**
     * Any non-null listener is cast to ToolsController, so any other implementation throws
     * ClassCastException. If the brush selection is on its default option, picking a color
     * reselects the previous option, marks the colors and tools buttons selected, clears the
     * eraser button and reapplies the tool.
     */
    var currentColor : HsvColor by Delegates.observable(HsvColor(0F, 0F, 0F), { _, _, data ->
        listener?.also {
            val controller = it as ToolsController
            controller.renderSurface?.setLayer(controller.obviLorRepository.currentColor.toColor())
            controller.toolsView.setColorIndicator(data.toColor())
            // Leave the eraser and go back to the previous tool when a color is picked
            if (controller.brushSelection.isDefaultSelected()) {
                val toolsView = controller.toolsView
                toolsView.colorsButton.setSelected(true)
                toolsView.toolsButton.setSelected(true)
                toolsView.eraserButton.setSelected(false)
                val toolSelector = controller.brushSelection
                toolSelector.select(toolSelector.previousOption)
                controller.applyActiveTool()
            }
        }
    })

    // Palette
    var paletteColors : List<HsvColor?>
    var palettePage = 0
    var paletteSelection = 0
    var lastClickedItemInPalette = 0

    /**
     * Only states whose shouldPersist returns true reach lastPickerMode. This can fire during
     * init, but the stored lastPickerShown value is read afterwards and overwrites what it copied.
     */
    var currentToolState : ObviLorState by Delegates.observable(ObviLorState.COLOR_PALETTE) { _, _, data ->
        if (data.shouldPersist())
            lastPickerMode = data
    }

    var lastPickerMode : ObviLorState = ObviLorState.HSV_WHEEL
    var tooltipShown : Boolean = false

    init {
        val defaultColor = ContextCompat.getColor(context, R.color.default_selected_color)

        // -1 marks a missing component. If any of the three is missing, for example hue saved but
        // saturation not, the default_selected_color resource is converted to HSV and used
        // instead.
        var hue = prefs.getFloat("curColorHue", -1F)
        val sat = prefs.getFloat("curColorSat", -1F)
        val value = prefs.getFloat("curColorVal", -1F)

        val curHsvColor : HsvColor = if (hue != -1F && sat != -1F && value != -1F) {
            HsvColor(hue, sat, value)
        } else {
            val hsvArr = FloatArray(3)
            Color.colorToHSV(defaultColor, hsvArr)
            HsvColor(hsvArr[0], hsvArr[1], hsvArr[2])
        }

        this.currentColor = curHsvColor

        val colors = context.resources.obtainTypedArray(R.array.tool_colors)
        // The tool palette always has 72 entries. If the color array has 60 items, indices 60 to
        // 71 are null. An array entry that cannot be resolved becomes medium_gray.
        toolPalette = ArrayList(72)
        for (i in 0 until 72) {
            val color = if (i < colors.length()) {
                val colorInt = colors.getColor(i, ContextCompat.getColor(context, R.color.medium_gray))

                val hsvArr = FloatArray(3)
                Color.colorToHSV(colorInt, hsvArr)
                HsvColor(hsvArr[0], hsvArr[1], hsvArr[2])
            } else {
                null
            }

            toolPalette.add(color)
        }
        colors.recycle()

        /**
         * Stored as comma-separated values, like "23.0,80.0,90.20775"
         */
        val colorCount = prefs.getInt("/_size" + "paletteColor", 0)
        // A stored entry may be null, and it then stays null. An entry that does not split into
        // three parts throws IllegalStateException, and a part that cannot be parsed throws
        // NumberFormatException, so restoring needs HsvColor.toString to give three
        // comma-separated floats. With no saved size, the palette starts as a copy of toolPalette.
        val colorsStringSet = ArrayList<String?>(colorCount)
        for (i in 0 until colorCount) {
            colorsStringSet.add(prefs.getString("paletteColor/_" + i, null))
        }

        this.paletteColors =
            if (colorsStringSet.isNotEmpty()) {
                ArrayList<HsvColor?>(colorsStringSet.size).apply {
                    for (i in colorsStringSet.indices) {
                        this.add(
                            colorsStringSet[i]?.split(",")?.let {
                                if (it.size != 3) {
                                    error("String not formatted properly")
                                }

                                HsvColor(it[0].toFloat(), it[1].toFloat(), it[2].toFloat())
                            }
                        )
                    }
                }
            } else {
                toolPalette.toMutableList()
            }

        palettePage = prefs.getInt("palettePage", 0)
        paletteSelection = prefs.getInt("paletteSelection", 3)
        lastClickedItemInPalette = prefs.getInt("lastClickedItemInPalette", 3)

        // valueOf throws IllegalArgumentException if the stored name is not an ObviLorState
        // constant.
        currentToolState = ObviLorState.valueOf(prefs.getString("currentToolsState", ObviLorState.COLOR_PALETTE.name)!!)
        lastPickerMode = ObviLorState.valueOf(prefs.getString("lastPickerShown", ObviLorState.HSV_WHEEL.name)!!)
        tooltipShown = prefs.getBoolean("obviLorTooltipShown", false)
    }

    override fun onStop(owner: LifecycleOwner) {
        prefs.edit().also {
            it.putFloat("curColorHue", currentColor.hue)
            it.putFloat("curColorSat", currentColor.saturation)
            it.putFloat("curColorVal", currentColor.value)
            it.putInt("palettePage", palettePage)
            it.putInt("paletteSelection", paletteSelection)
            it.putInt("lastClickedItemInPalette", lastClickedItemInPalette)

            it.putString("currentToolsState", currentToolState.name)
            it.putString("lastPickerShown", lastPickerMode.name)
            it.putBoolean("obviLorTooltipShown", tooltipShown)

            // putString with null removes the key, so a null color reads back as null. If the
            // palette shrinks, keys past the new size stay in the file but are never read, because
            // loading stops at the saved size.
            with (ArrayList<String?>(paletteColors.size).apply {
                for (index in paletteColors.indices) {
                    add(paletteColors[index]?.toString())
                }
            }) {
               it.putInt("/_size" + "paletteColor", this.size)
                for (i in this.indices) {
                    it.putString("paletteColor/_" + i, this[i])
                }
            }

            it.apply()
        }
    }

    fun d() {
    }

    fun t() {
    }

    fun h() {
    }
    fun b() {
    }

    fun k() {
    }

    interface ColorChangeListener
}
