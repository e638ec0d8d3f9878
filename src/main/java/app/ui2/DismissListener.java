/*
 * Dialog click listener that dismisses its dialog for any button. All three branches only call
 * dismiss, so the kind value never changes the outcome.
 */
package app.ui2;

import android.content.DialogInterface;

import com.renreria.bamboopapertab.LibraryActivity;

public final class DismissListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissListener(int i) {
        this.kind = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                int i2 = LibraryActivity.NONE;
                dialogInterface.dismiss();
                return;
            case 1:
                dialogInterface.dismiss();
                return;
            default:
                dialogInterface.dismiss();
                return;
        }
    }
}
