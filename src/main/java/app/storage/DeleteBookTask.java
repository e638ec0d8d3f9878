/*
 * Deletes one book on the database task and returns that same book, so the callback receives the
 * object it asked to delete.
 */
package app.storage;

import app.ink.Notebook;

import java.util.Collections;
import java.util.List;

public final class DeleteBookTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final Notebook book;

    public DeleteBookTask(BookDatabase owner, ResultCallback c, Notebook book) {
        owner.super(c);
        this.owner = owner;
        this.book = book;
    }

    @Override
    public final Object execute() {
        List list = Collections.singletonList(book);
        // The book is wrapped in a singleton list to use the list-based delete; the last flag is
        // true only when the owner's delete mode is MARK_AS_DELETED.
        owner.deleteBooks(list, false,
                owner.deleteMode == DataPersistence.DeleteMode.MARK_AS_DELETED);
        return book;
    }
}
