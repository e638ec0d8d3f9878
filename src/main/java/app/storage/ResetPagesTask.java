/*
 * Rebuilds a book in place: loads it by timestamp, deletes its stored pages, fills it with
 * pageCount new numbered pages, copies fields from the TorveLia update, clears three state flag
 * bits and writes it back. The rebuilt Notebook is the task's result.
 */
package app.storage;

import app.torvelia.TorveLia;
import app.ink.Notebook;
import app.ink.Page;
import app.listeners.BookSelectionListener;
import observable.FlagUtils;

public final class ResetPagesTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final long timestamp;
    public final int pageCount;
    public final TorveLia update;

    public ResetPagesTask(BookDatabase owner, BookSelectionListener listener,
                          long timestamp, int pageCount, TorveLia update) {
        owner.super(listener);
        this.owner = owner;
        this.timestamp = timestamp;
        this.pageCount = pageCount;
        this.update = update;
    }

    @Override
    public final Object execute() {
        Notebook requiredResult = owner.loadBook(timestamp, false, false);
        // The stored pages are deleted before the in-memory list is cleared, because clear would
        // empty the very list deletePages needs.
        owner.deletePages(requiredResult.pages, false, owner.deleteMode == DataPersistence.DeleteMode.MARK_AS_DELETED);
        requiredResult.pages.clear();

        // page indexes are zero-based, but their numbers should be 1-based
        for (int i = 0; i < pageCount; i++) {
            // With pageCount 3 the loop creates pages numbered 1, 2 and 3 at indexes 0, 1 and 2.
            Page p = new Page(requiredResult);
            p.number = i + 1;
            requiredResult.pages.add(i, p);
        }
        // pageCount must be at least 1: with 0 the list stays empty and get(0) throws.
        requiredResult.setLastViewedPage((Page) requiredResult.pages.get(0));

        // Fields are copied as mapped here: defaultPaperId goes into height and defaultCoverId
        // into width.
        requiredResult.bookId = update.identifier;
        requiredResult.height = update.defaultPaperId;
        requiredResult.width = update.defaultCoverId;
        requiredResult.title = update.title;
        requiredResult.lastModified = System.currentTimeMillis();
        requiredResult.imageCacheGenerated = true;
        // clear flag bits 4, 2 and 1
        requiredResult.stateFlags = FlagUtils.mergeFlags(FlagUtils.mergeFlags(FlagUtils.mergeFlags(requiredResult.stateFlags, 4, false), 2, false), 1, false);
        requiredResult.syncStatus = 1;

        // Written only after every field and flag is set, so the stored row holds the fully
        // rebuilt book.
        owner.writeBook(requiredResult, 2,
                true, true);
        return requiredResult;
    }
}
