/*
 * Result callback for creating the replacement page when the last remaining page is deleted. It
 * carries the old page's cloud identity onto the new page, using title and zIndex as read from
 * NimbusPage's nimbusId and nimbusVersion. It then deletes the old page synchronously, swaps the
 * new one into slot 0 with listener notifications, and saves the book and its state.
 */
package app.listeners;

import app.ink.NimbusPage;
import app.ink.Page;
import app.storage.ResultCallback;
import observable.ObservableArrayList;

public final class PageCreateCallback implements ResultCallback {
    public final BrowsePagesPresenter.BrowseActions actions;
    public final int index;

    public PageCreateCallback(final BrowsePagesPresenter.BrowseActions actions, final int index) {
        this.actions = actions;
        this.index = index;
    }

    @Override
    public final void onResult(Object value, boolean z) {
        Page page = (Page) value;
        int index = this.index;
        // The shown caller passes index 0, the only page, so get(index) here and set(0) below
        // address the same slot.
        Page oldPage = (Page) actions.getPresenter().controller.book.pages.get(index);
        int syncStatus = oldPage.syncStatus;
        NimbusPage nimbusPage = new NimbusPage(oldPage.id, oldPage.title, oldPage.zIndex, syncStatus);
        // When the old page has no title in memory, its stored page info is loaded instead of the
        // one built from its fields.
        if (oldPage.title == null) {
            nimbusPage = actions.getPresenter().dataPersistence.loadPageInfo(oldPage.id);
        }
        page.title = nimbusPage.nimbusId;
        page.zIndex = nimbusPage.nimbusVersion;
        page.syncStatus = 1;
        actions.getPresenter().dataPersistence.updatePageInfo(new NimbusPage(page.id, page.title, page.zIndex, 1));
        actions.persistPage(oldPage, true);
        ObservableArrayList pages = actions.getPresenter().controller.book.pages;
        // The otherListeners are notified with false before the set and true after it, bracketing
        // the replacement of slot 0.
        ObservableArrayList.notifyListeners(pages.otherListeners, page, 0, false);
        pages.set(0, page);
        ObservableArrayList.notifyListeners(pages.otherListeners, page, 0, true);
        actions.getPresenter().controller.book.setLastViewedPage(page);
        actions.getPresenter().controller.book.syncStatus = 1;
        actions.getPresenter().dataPersistence.updateBook(actions.getPresenter().controller.book);
        actions.getPresenter().controller.book.resetPageStates();
        actions.getPresenter().dataPersistence.saveBookState(actions.getPresenter().controller.book, null);
    }

}
