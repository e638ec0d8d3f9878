/*
 * When a dialog is dismissed, acts on target according to type: type 0 clears an Intent's action,
 * and any other type clears dismissPending on a LibraryController's view model.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import com.renreria.bamboopapertab.controller.LibraryController;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final Object target;
    public final int type;

    public DismissHandler(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // target must match type, or the cast throws.
        switch (type){
            case 0:
                ((Intent)target).setAction(null);
                break;
            default:
                ((LibraryController)target).libraryViewModel.dismissPending = false;
                break;
        }
    }
}
