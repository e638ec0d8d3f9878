/*
 * Placement action that shows an AnchoredDialog within anchorRect, with clipRect fixed at null.
 */
package app.dialog

import android.graphics.Rect

class RectRangeAction(val anchorRect: Rect) : Function1<AnchoredDialog, Unit> {
    override fun invoke(quickActionDialog: AnchoredDialog) {
        quickActionDialog.showInBounds(anchorRect, clipRect)
    }

    val clipRect: Rect? = null
}
