package com.renreria.uicomponents.colors.callback

import app.colorpicker2.ColorPanel
import app.colorpicker2.ColorPickerView

/**
 * Host of the colour tools sheet: the screen (or parent fragment) that receives the picked
 * colours. Its picker view is the one getCallbacks returns.
 */
interface ObviLorHost : ColorPanel {
    fun getCallbacks(): ColorPickerView?

    fun onHostReset()

    override fun getView2(): ColorPickerView = getCallbacks()!!
}
