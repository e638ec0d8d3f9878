/*
 * Finishes a page-paste task by inserting the loaded pages into the browsed book, starting at a
 * fixed position. onPostExecute numbers and flags each page and inserts it in order. It then marks
 * the last page as last viewed, updates the book, resets page states, saves the book state and
 * ends the browse operation, all in that order.
 */
package app.listeners;

import app.clipboard.task.PastePagesTask;
import app.ink.Notebook;
import app.ink.Page;
import app.media.ResourceCache;
import app.storage.DataPersistence;
import app.storage.PathResolver;
import observable.FlagUtils;

import java.util.List;

public final class ItemsLoadTask extends PastePagesTask {
    public final BrowsePagesPresenter.BrowseActions parent;
    public final int position;

    public ItemsLoadTask(BrowsePagesPresenter.BrowseActions browseActions, PathResolver pathResolver, ResourceCache resourceCache, DataPersistence dataPersistence, Notebook notebook, int i7) {
        super(pathResolver, resourceCache, dataPersistence, notebook);
        this.parent = browseActions;
        this.position = i7;
    }

    @Override // app.clipboard.task.PastePagesTask
    public final void onPostExecute(List<Page> obj) {
        List<Page> list2 = obj;
        int offset = 0;
        for (Page page : list2) {
            // Page numbers are 1-based while insert indices are 0-based. With position 3, the
            // first page gets number 4 at index 3 and the second gets number 5 at index 4.
            page.number = this.position + offset + 1;
            page.layout = FlagUtils.mergeFlags(page.layout, 2, false);
            this.parent.insertPageAt(this.position + offset++, page);
        }
        // The page list must not be empty. An empty list reaches get(-1) and throws
        // IndexOutOfBoundsException.
        this.parent.getPresenter().controller.book.setLastViewedPage((Page) list2.get(list2.size() - 1));
        BrowsePagesPresenter browsePagesPresenter2 = this.parent.getPresenter();
        browsePagesPresenter2.dataPersistence.updateBook(browsePagesPresenter2.controller.book);
        this.parent.getPresenter().controller.book.resetPageStates();
        BrowsePagesPresenter browsePagesPresenter3 = this.parent.getPresenter();
        browsePagesPresenter3.dataPersistence.saveBookState(browsePagesPresenter3.controller.book, null);
        this.parent.finishOperation();
    }
}
