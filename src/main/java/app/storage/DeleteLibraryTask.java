/*
 * Removes a library: first its notebooks through the owner's book delete, then its own row in the
 * library table, keyed by the library's bookId; the library is returned.
 */
package app.storage;

import app.ink.NotebookList;

public final class DeleteLibraryTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final NotebookList library;

    public DeleteLibraryTask(BookDatabase owner, BookDatabase.BlockingResult returnMethod,
                             NotebookList library) {
        owner.super(returnMethod);
        this.owner = owner;
        this.library = library;
    }

    @Override
    public final Object execute() {
        // Books go first, so if this call throws, the library row is left in place.
        owner.deleteBooks(library.notebooks, false, false);

        final String table = "library";
        final long id = library.bookId;
        owner.database.delete(table, "_id=?",
                new String[]{Long.toString(id)});

        return library;
    }
}
