/*
 * When a dialog is dismissed, resubscribes the library's book list and restores the default menu,
 * but only if the listener was built with false.
 */
package app.listeners;

import android.content.DialogInterface;

import com.renreria.bamboopapertab.controller.LibraryController;

public final class LibraryDismissListener implements DialogInterface.OnDismissListener {
    public final LibraryController controller;
    public final boolean refreshOnDismiss;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        LibraryController libraryController = controller;
        // With true, dismissal does nothing and leaves the list subscription and the menu as they
        // are.
        if (!refreshOnDismiss) {
            libraryController.subscribeBookList();
            libraryController.showDefaultMenu();
        }
    }

    public LibraryDismissListener(LibraryController libraryController, boolean z) {
        this.controller = libraryController;
        this.refreshOnDismiss = z;
    }
}
