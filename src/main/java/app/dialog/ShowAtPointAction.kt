/*
 * Placement action showing an AnchoredDialog at one point, as a zero-size Rect at (pointX,
 * pointY).
 */
package app.dialog

import android.graphics.Rect

class ShowAtPointAction(val pointX: Int, val pointY: Int) : Function1<AnchoredDialog, Unit> {
    override fun invoke(quickActionDialog: AnchoredDialog) {
        quickActionDialog.showInBounds(Rect(pointX, pointY, pointX, pointY), null)
    }
}
