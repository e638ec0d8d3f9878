/*
 * Deletes the given books with both flags false on the database task and returns null, so the
 * result handler gets no object back.
 */
package app.storage;

import java.util.List;

public final class SetBooksTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final List books;

    public SetBooksTask(BookDatabase owner, BookDatabase.BlockingResult returnMethod, List books) {
        owner.super(returnMethod);
        this.owner = owner;
        this.books = books;
    }

    @Override
    public final Object execute() {
        owner.deleteBooks(books, false, false);
        return null;
    }
}
