/*
 * Maps the buttons of a book conflict dialog to a conflict strategy for one book and passes it to
 * the cloud service of the library's view model.
 */
package app.listeners;

import android.content.DialogInterface;

import app.conflicts.BookConflictItem;
import app.conflicts.ConflictResolutionViewModel;
import com.renreria.bamboopapertab.controller.LibraryController;

public final class LibraryItemClickListener2 implements DialogInterface.OnClickListener {
    public final LibraryController controller;
    public final BookConflictItem item;

    public LibraryItemClickListener2(LibraryController libraryController,
                                     BookConflictItem bookConflictItem) {
        this.controller = libraryController;
        this.item = bookConflictItem;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        LibraryController libraryController = controller;
        BookConflictItem bookConflictItem = item;
        // -3, -2 and -1 are DialogInterface's BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE,
        // which select USE_BOTH, USE_LOCAL and USE_SERVER. Any other value, such as a list
        // position of 0 or more, changes nothing.
        if (i == -3) {
            // The strategy is keyed by the conflict item's bookId, so only that book's operation
            // is updated.
            ConflictResolutionViewModel viewModel =
                    libraryController.libraryViewModel;
            viewModel.cloudService
                    .updateOperationStrategy(bookConflictItem.bookId, app.cloud.nimbus.ConflictStrategy.USE_BOTH);
        } else if (i == -2) {
            ConflictResolutionViewModel viewModel =
                    libraryController.libraryViewModel;
            viewModel.cloudService
                    .updateOperationStrategy(bookConflictItem.bookId, app.cloud.nimbus.ConflictStrategy.USE_LOCAL);
        } else if (i == -1) {
            ConflictResolutionViewModel viewModel =
                    libraryController.libraryViewModel;
            viewModel.cloudService
                    .updateOperationStrategy(bookConflictItem.bookId, app.cloud.nimbus.ConflictStrategy.USE_SERVER);
        }
    }
}
