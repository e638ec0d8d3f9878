/*
 * Handles a button click inside a quick action dialog: the owner's itemClickListener, if set, sees
 * the click first, and then the dialog is closed and dropped from owner.dialogs under key.
 */
package app.dialog;

import android.app.Dialog;
import android.view.View;

/**
 * Forwards a click to the owner's listener, then dismisses the dialog and forgets it.
 */
public final class ButtonClickListener implements View.OnClickListener {
    /**
     * The key under which this dialog is stored in the owner's dialogs collection.
     */
    public final int key;
    public final QuickActionManager owner;
    public final Dialog dialog;

    public ButtonClickListener(QuickActionManager owner, AnchoredDialog dialog, int key) {
        this.owner = owner;
        this.dialog = dialog;
        this.key = key;
    }

    /**
     * Handles item selections.
     */
    @Override
    public final void onClick(View v) {
        QuickActionManager manager = owner;
        Dialog shownDialog = dialog;
        int dialogKey = key;
        View.OnClickListener clickListener = manager.itemClickListener;
        // When no itemClickListener is set, the click goes straight to dismissal.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
        shownDialog.dismiss();
        manager.dialogs.remove(dialogKey);
    }
}
