/*
 * Handles a quick action dialog being dismissed: it passes the dialog to the owner's
 * dismissListener with ShowMode.DIALOG and then removes the dialogs entry under its key.
 */
package app.dialog;

import android.content.DialogInterface;

/**
 * Reports a dismissed dialog to the owner's listener and forgets the dialog.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int key;
    public final QuickActionManager owner;

    public DismissListener(QuickActionManager owner) {
        this.owner = owner;
        // The key is fixed at 1, so every instance removes the same entry.
        this.key = 1;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        QuickActionManager manager = owner;
        int dialogKey = key;
        QuickActionListener activeListener = manager.dismissListener;
        if (activeListener != null) {
            activeListener.onActionSelected(dialogInterface, ShowMode.DIALOG);
        }
        manager.dialogs.remove(dialogKey);
    }
}
