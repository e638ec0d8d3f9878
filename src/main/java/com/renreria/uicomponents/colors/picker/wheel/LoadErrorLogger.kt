package com.renreria.uicomponents.colors.picker.wheel

import android.util.Log
import ka.c_2

/**
 * Only logs the failure; overlayBitmap stays null, so the gradient fallback keeps drawing.
 */
internal object LoadErrorLogger : c_2<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e("HsvWheelPickerView", "Failed to load wheel overlay bitmap!", throwable)
    }
}
