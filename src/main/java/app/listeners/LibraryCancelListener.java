/*
 * When the dialog is cancelled, applies the DO_NOT_USE conflict strategy to all entries through
 * the library view model's cloud service, then clears the view model's dismissPending flag.
 */
package app.listeners;

import android.content.DialogInterface;

import app.conflicts.ConflictResolutionViewModel;
import com.renreria.bamboopapertab.controller.LibraryController;

public final class LibraryCancelListener implements DialogInterface.OnCancelListener {
    public final LibraryController controller;

    public LibraryCancelListener(LibraryController libraryController) {
        this.controller = libraryController;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        ConflictResolutionViewModel conflictResolutionViewModel = this.controller.libraryViewModel;
        conflictResolutionViewModel.cloudService.applyStrategyToAll(app.cloud.nimbus.ConflictStrategy.DO_NOT_USE);
        conflictResolutionViewModel.dismissPending = false;
    }
}
