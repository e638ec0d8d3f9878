/*
 * Runs as a database task that writes a notebook's sync state through writeBookSyncState, passing
 * the stored updateSync flag and false. The notebook itself is the task's result.
 */
package app.storage;

import app.ink.Notebook;

public final class PageDeleteTask extends BookDatabase.DbTask {
    public final BookDatabase db;
    public final Notebook page;
    public final boolean updateSync;

    public PageDeleteTask(BookDatabase db, BookDatabase.BlockingResult blockingResult, Notebook page, boolean updateSync) {
        db.super(blockingResult);
        this.db = db;
        this.page = page;
        this.updateSync = updateSync;
    }

    @Override // app.storage.BookDatabase.DbTask
    public final Object execute() {
        this.db.writeBookSyncState(this.page, this.updateSync, false);
        return this.page;
    }
}
