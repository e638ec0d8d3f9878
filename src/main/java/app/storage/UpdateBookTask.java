/*
 * Writes one book through owner.writeBook using a page list taken when the task is built, and
 * returns the book.
 */
package app.storage;

import app.ink.Notebook;

public final class UpdateBookTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final Notebook book;
    /** The book's pages when the write was asked for, on the caller's thread. */
    public final java.util.ArrayList<app.ink.Page> pages;
    public final boolean forceSave, notifyListeners;

    public UpdateBookTask(BookDatabase owner, ResultCallback status, Notebook book,
                          boolean forceSave, boolean notifyListeners) {
        owner.super(status);
        this.owner = owner;
        this.book = book;
        // Copied at construction, so pages the caller adds or removes before execute runs do not
        // change the written list; the Page objects themselves are shared.
        this.pages = new java.util.ArrayList<>(book.pages);
        this.forceSave = forceSave;
        this.notifyListeners = notifyListeners;
    }

    @Override
    public final Object execute() {
        // forceSave selects 1, otherwise 3.
        owner.writeBook(book, forceSave ? 1 : 3, notifyListeners,
                false, pages);
        return book;
    }
}
