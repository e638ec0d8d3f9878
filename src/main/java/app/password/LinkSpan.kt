/*
 * Makes a text span clickable: a click runs the action's callback and then asks the view to
 * redraw. The link text is drawn without an underline.
 */
package app.password

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class LinkSpan(val action: LinkAction) : ClickableSpan() {
    override fun onClick(widget: View) {
        action.callback()
        widget.postInvalidate()
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
