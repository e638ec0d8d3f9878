package app.delayed;

import android.app.Dialog;

/**
 * Closes a dialog when run, for a dismissal posted with a delay.
 */
public final class DismissDialogRunnable implements Runnable {
    public final Dialog dialog;

    public DismissDialogRunnable(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
