/*
 * Page listener that waits for pending page changes to be written before copying. It is registered
 * in loadingRequests when a copy finds unsaved pages, and it hands the pages to
 * checkStorageThenPaste once every one of them has lastChangedTime equal to lastViewedTime.
 */
package app.listeners;

import app.ink.Page;
import app.storage.NoOpPageListener;

import java.util.ArrayList;
import java.util.List;

public final class PendingPagesCallback extends NoOpPageListener {
    public final BrowsePagesPresenter.BrowseActions actions;
    public final List pages;

    @Override
    public final void onPageChanged(Page page, boolean z) {
        // It unregisters itself on the first page change it receives, so it acts at most once.
        actions.getPresenter().pagePersistence.loadingRequests.remove(this);
        List iterable = pages;
        boolean unsaved = false;
        for (Object item : iterable) {
            Page page2 = (Page) item;
            if (page2.lastChangedTime != page2.lastViewedTime) {
                unsaved = true;
                break;
            }
        }
        if (!unsaved) {
            actions.checkStorageThenPaste(pages);
        }
    }

    public PendingPagesCallback(final BrowsePagesPresenter.BrowseActions actions, final ArrayList pages) {
        super();
        this.actions = actions;
        this.pages = pages;
    }

}
