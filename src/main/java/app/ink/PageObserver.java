/*
 * Base for observers of a notebook's pages: every insert reaches onChanged after it happens, the
 * before-insert callbacks do nothing, and subclasses must handle the last-viewed-page changes sent
 * by Notebook.setLastViewedPage.
 */
package app.ink;

import java.util.Collection;

import observable.ListChangeListener;

public abstract class PageObserver implements ListChangeListener {
    @Override
    public void onAfterInsertAll(int[] iArr, Collection collection) {
    }

    public void onChanged() {
    }

    /**
     * Receives the previous page, possibly null, and the new page.
     */
    public abstract void onLastViewedPageChanged(Page page, Page page2);

    @Override
    public void onBeforeInsertAll(int[] iArr, Collection collection) {
    }

    @Override
    public void onAfterInsert(int i, Object obj) {
        Page page = (Page) obj;
        onChanged();
    }

    @Override
    public final void onBeforeInsert(int i, Object obj) {
        Page page = (Page) obj;
    }
}
