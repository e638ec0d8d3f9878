/*
 * Logs errors from the wheel's background overlay render under the HsvWheelPickerView tag, without
 * rethrowing them.
 */
package com.renreria.uicomponents.colors.picker.wheel

import android.util.Log
import io.reactivex.functions.Consumer

internal object LoadErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e("HsvWheelPickerView", "Failed to load wheel overlay bitmap!", throwable)
    }
}
