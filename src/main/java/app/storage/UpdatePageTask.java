/*
 * Writes a single page with owner.writePage using the value 2 and gives the same Page back to the
 * status callback.
 */
package app.storage;

import app.ink.Page;

public final class UpdatePageTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final Page page;

    public UpdatePageTask(BookDatabase owner, ResultCallback status, Page p) {
        owner.super(status);
        this.owner = owner;
        this.page = p;
    }

    @Override
    public final Object execute() {
        owner.writePage(page, 2);
        return page;
    }
}
