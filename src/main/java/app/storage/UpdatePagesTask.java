/*
 * Passes the page list to owner.deleteImages on the database task and returns that same list as
 * the result.
 */
package app.storage;

import java.util.List;

public final class UpdatePagesTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final List pages;

    public UpdatePagesTask(BookDatabase owner, ResultCallback status, List pages) {
        owner.super(status);
        this.owner = owner;
        this.pages = pages;
    }

    @Override
    public final Object execute() {
        owner.deleteImages(pages);
        return pages;
    }
}
