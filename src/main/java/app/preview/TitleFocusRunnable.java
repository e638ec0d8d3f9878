/*
 * Focuses the title field of a StylePreviewPanel and forces the soft keyboard up for it. If the
 * caret sits at the start of the text, it moves to the end.
 */
package app.preview;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public final class TitleFocusRunnable implements Runnable {
    public final Activity activity;
    public final StylePreviewPanel titleHolder;

    public TitleFocusRunnable(StylePreviewPanel titleHolder, Activity activity) {
        this.titleHolder = titleHolder;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.titleHolder.titleView.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context
                .INPUT_METHOD_SERVICE);

        // Setting the soft input mode to unchanged stops the window from applying its own keyboard
        // state. SHOW_FORCED then asks for the keyboard to be shown for the focused title.
        this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_UNCHANGED);
        inputMethodManager.showSoftInput(this.titleHolder.titleView, InputMethodManager
                .SHOW_FORCED);

        // A selection end of 0 includes an empty field, where moving to length 0 changes nothing.
        // A caret anywhere else, or an existing selection, is left as it is.
        if (this.titleHolder.titleView.getSelectionEnd() == 0) {
            this.titleHolder.titleView.setSelection(this.titleHolder.titleView.getEditableText()
                    .length());
        }
    }
}
