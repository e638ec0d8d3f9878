/*
 * Two modes, DIALOG and TOUCH, handed to QuickActionListener callbacks.
 */
package app.dialog

enum class ShowMode {
    DIALOG,
    TOUCH
}
