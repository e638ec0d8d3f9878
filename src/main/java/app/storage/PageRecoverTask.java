/*
 * Runs as a database task, built with a PageSaveCallback, that writes a notebook's sync state with
 * the flags false and true and returns the notebook.
 */
package app.storage;

import app.ink.Notebook;

public final class PageRecoverTask extends BookDatabase.DbTask {
    public final BookDatabase db;
    public final Notebook page;

    public PageRecoverTask(BookDatabase db, PageSaveCallback callback, Notebook page) {
        db.super(callback);
        this.db = db;
        this.page = page;
    }

    @Override // app.storage.BookDatabase.DbTask
    public final Object execute() {
        this.db.writeBookSyncState(this.page, false, true);
        return this.page;
    }
}
