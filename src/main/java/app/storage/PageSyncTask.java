/*
 * Runs as a database task that writes one page's sync state through writePageSyncState and returns
 * the page. updateSync is always false, because the constructor sets it.
 */
package app.storage;

import app.ink.Page;

public final class PageSyncTask extends BookDatabase.DbTask {
    public final BookDatabase db;
    public final Page page;
    public final boolean updateSync;

    public PageSyncTask(BookDatabase db, BookDatabase.BlockingResult blockingResult, Page page) {
        db.super(blockingResult);
        this.db = db;
        this.page = page;
        this.updateSync = false;
    }

    @Override // app.storage.BookDatabase.DbTask
    public final Object execute() {
        this.db.writePageSyncState(this.page, this.updateSync, false);
        return this.page;
    }
}
