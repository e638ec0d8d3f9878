/*
 * Runs as a database task with no blocking result and deletes one page. It marks the page instead
 * of removing it when the delete mode is MARK_AS_DELETED, and returns the page.
 */
package app.storage;

import java.util.Collections;

import app.ink.Page;

public final class PageMarkDeletedTask extends BookDatabase.DbTask {
    public final BookDatabase db;
    public final Page page;

    public PageMarkDeletedTask(BookDatabase db, Page page) {
        db.super(null);
        this.db = db;
        this.page = page;
    }

    @Override // app.storage.BookDatabase.DbTask
    public final Object execute() {
        this.db.deletePages(Collections.singletonList(this.page), false, this.db.deleteMode == DataPersistence.DeleteMode.MARK_AS_DELETED);
        return this.page;
    }
}
