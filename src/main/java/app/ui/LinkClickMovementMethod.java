/*
 * Extends link movement so that Enter or the D-pad centre key, pressed once without modifiers,
 * clicks the first link in the text; all other keys keep the default handling.
 */
package app.ui;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

public final class LinkClickMovementMethod extends LinkMovementMethod {
    @Override // android.text.method.LinkMovementMethod
    public final boolean handleMovementKey(TextView widget, Spannable buffer, int keyCode, int movementMetaState, KeyEvent event) {
        // 66 is KEYCODE_ENTER, 23 is KEYCODE_DPAD_CENTER and action 0 is ACTION_DOWN; requiring a
        // repeat count of 0 ignores auto-repeat.
        if ((keyCode == 66 || keyCode == 23) && KeyEvent.metaStateHasNoModifiers(movementMetaState) && event.getAction() == 0 && event.getRepeatCount() == 0) {
            // Spans are taken from the whole buffer, not the selection, so link[0] is the first
            // clickable span found.
            ClickableSpan[] link = buffer.getSpans(0, buffer.length(), ClickableSpan.class);
            if (link.length != 0) {
                link[0].onClick(widget);
                return true;
            }
        }
        return super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event);
    }
}
