/*
 * Queued DbTask that hard-deletes the given pages together with their page_image rows inside the
 * task's transaction, returning null with the success flag.
 */
package app.storage;

import java.util.List;

public final class DeletePagesTask extends BookDatabase.DbTask {
	public final BookDatabase owner;
	public final List pages;

	public DeletePagesTask(BookDatabase owner, BookDatabase.BlockingResult callback, List pages) {
		owner.super(callback);
		this.owner = owner;
		this.pages = pages;
	}

	@Override
	public final Object execute() {
		this.owner.deletePages(this.pages, false, false);
		return null;
	}
}
