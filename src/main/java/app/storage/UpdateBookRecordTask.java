package app.storage;

import app.ink.Notebook;

/**
 * Writes the book's own row (title, cover, paper, style and the rest, without its pages) and its
 * sync status, and hands the same book back.
 */
public final class UpdateBookRecordTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final Notebook book;

    public UpdateBookRecordTask(BookDatabase owner, ResultCallback status, Notebook book) {
        owner.super(status);
        this.owner = owner;
        this.book = book;
    }

    @Override
    public final Object execute() {
        owner.writeBook(book, 1, true, false);
        owner.writeBookSyncState(book, true, true);
        return book;
    }
}
