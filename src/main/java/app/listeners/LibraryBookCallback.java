package app.listeners;

import app.ink.Notebook;
import app.storage.ResultCallback;
import com.renreria.bamboopapertab.controller.LibraryController;

/**
 * Callback for persisting a Notebook; on success the book is added to the library at the given position.
 */
public final class LibraryBookCallback implements ResultCallback {

    public final LibraryController controller;

    public final int position;

    public LibraryBookCallback(final LibraryController controller, final int position) {
        this.controller = controller;
        this.position = position;
    }


    @Override
    public final void onResult(final Object result, final boolean success) {
        LibraryController controller = this.controller;
        int position = this.position;
        // The cast runs before the success check, so a failed result must still be a Notebook or
        // null.
        Notebook book = (Notebook) result;
        if (success) {
            // The book is added in a task posted to the controller's handler, but the change
            // listener is called right away, so it may run before that task has added the book.
            controller.libraryView.post(new LibraryItemUpdateTask(controller, position, book));
            controller.cloudSync.requestSync();
        }
    }
}
