/*
 * Handles the outcome of an operation on a notebook. On success it replaces book in the
 * controller's collection by id with the returned Notebook, resets the quick-note id to -1 if it
 * pointed at book, clears the page cache for each page of bookGroup, refreshes the book list
 * adapter and requests a cloud sync. The progress indicator is dismissed whether or not the call
 * succeeded.
 */
package app.listeners;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import app.ink.Notebook;
import app.ink.Page;
import app.storage.ResultCallback;

import com.renreria.bamboopapertab.controller.LibraryController;

public final class BookSelectionListener implements ResultCallback {
    public final LibraryController controller;
    public final Notebook book;
    public final Notebook bookGroup;

    public BookSelectionListener(LibraryController controller, Notebook book, Notebook bookGroup) {
        this.controller = controller;
        this.book = book;
        this.bookGroup = bookGroup;
    }

    @Override
    public void onResult(Object result, boolean success) {
        // The cast runs before the success check, so even on failure the result must be a Notebook
        // or null.
        final Notebook notebook = (Notebook) result;

        if (success) {
            controller.bookCollection.replaceNotebookById(book.id, notebook);

            if (book.id == controller.prefsManager.getQuickNoteBookId()) {
                controller.prefsManager.setQuickNoteBookId(-1L);
            }

            for (Page page : bookGroup.pages) {
                controller.filePersistence.clearPageCache(page);
            }

            ((BaseAdapter) ((AdapterView) controller.libraryView.bookList).getAdapter()).notifyDataSetChanged();
            controller.cloudSync.requestSync();
        }

        controller.libraryView.getProgressIndicator().dismiss();
    }
}
