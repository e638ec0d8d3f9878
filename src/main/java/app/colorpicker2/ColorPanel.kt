/*
 * Declares a panel that exposes its color picker view and can be asked to refresh.
 */
package app.colorpicker2

interface ColorPanel {

    fun getView2(): ColorPickerView

    fun refresh()
}
