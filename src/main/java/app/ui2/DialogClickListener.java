/*
 * Runs one of two click actions chosen by kind, casting target to the type that action needs. Kind
 * 0 opens the app's store listing, and any other kind can cancel the current content generation
 * task.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.BradaLixController;

import app.broadcast.LocalBroadcasts;

/**
 * Click handler whose action depends on kind. Target must be a LibraryActivity for kind 0 and a
 * BradaLixController otherwise.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                LibraryActivity libraryActivity = (LibraryActivity) this.target;
                int i2 = LibraryActivity.NONE;
                libraryActivity.getClass();
                // The second openStoreListing call, with false, runs only if the first, with true,
                // returns false. If both fail, a short toast (0 is LENGTH_SHORT) shows the rating
                // error; the pressed button is ignored.
                if (androidx.navigation.fragment.AppHelpers.openStoreListing(libraryActivity, true) || androidx.navigation.fragment.AppHelpers.openStoreListing(libraryActivity, false)) {
                    return;
                }
                Toast.makeText(libraryActivity, R.string.rating_dialog_error, 0).show();
                return;
            default:
                BradaLixController bradaLixController = (BradaLixController) this.target;
                // Only the negative button (-2) acts, by sending a cancel broadcast locally; any
                // other button does nothing.
                if (i != -2) {
                    bradaLixController.getClass();
                    return;
                }
                LocalBroadcasts.getInstance(bradaLixController.getContext())
                        .sendBroadcast(new Intent("com.renreria.bamboopapertab.BookContentGenerationService.CANCEL_CURRENT_TASK"));
                return;
        }
    }
}
