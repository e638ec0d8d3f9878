/*
 * Queued DbTask that loads one page by row id through BookDatabase.queryPage. Its book is read
 * with or without pages as withoutPages says, and the result is null when the page is absent.
 */
package app.storage;

public final class GetPageTask extends BookDatabase.DbTask {
	public final BookDatabase owner;
	public final long pageId;
	public final boolean withoutPages;

	public GetPageTask(BookDatabase owner, BookDatabase.BlockingResult callback, long pageId, boolean withoutPages) {
		owner.super(callback);
		this.owner = owner;
		this.pageId = pageId;
		this.withoutPages = withoutPages;
	}

	@Override
	public final Object execute() {
		String[] selectionArgs = new String[]{Long.toString(this.pageId)};
		return BookDatabase.queryPage(this.owner, "_id=?", selectionArgs, this.withoutPages);
	}
}
