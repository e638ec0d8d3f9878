/*
 * Runs one page-load step for a navigator's page callback. Unless this is a reload, it first shows
 * the document's last viewed page and marks the page as not loaded. It then resets the slide state
 * and either settles the page already loaded or notifies the page-change listeners.
 */
package app.listeners;

import com.renreria.bamboopapertab.controller.PageNavigator;

import app.ink.Page;
import observable.FlagUtils;

public final class PageLoadRunnable implements java.lang.Runnable {
  public final PageNavigator.PageCallback callback;
  public final boolean reload;

  public PageLoadRunnable(PageNavigator.PageCallback pageCallback, boolean reload) {
    this.callback = pageCallback;
    this.reload = reload;
  }

  @Override
  public final void run() {
    Page page;
    boolean isSliding;
    PageNavigator.PageCallback pc = this.callback;
    if (!this.reload) {
      PageNavigator.showPage(pc.owner, pc.owner.document.lastViewedPage);
      pc.owner.pageLoaded = false;
    }
    int slideState = pc.owner.slideState;
    // States 3 and 4 count as sliding. slideState is read before it is reset to 1, so a slide in
    // progress still forces the listener path.
    isSliding = slideState == 3 || slideState == 4;
    pc.owner.slideState = 1;
    if (pc.owner.pageLoaded && !isSliding) {
      Page lastLoadedPage = pc.owner.lastLoadedPage;
      Page currentPage = pc.owner.currentPage;
      // If the current page is not the one last loaded, it is only recorded as last viewed, and no
      // listeners are notified.
      if (lastLoadedPage != currentPage) {
        pc.owner.document.setLastViewedPage(currentPage);
        return;
      }
      // A loaded page carrying flag 1 is validated, unless a restore is pending.
      if (!pc.owner.pendingRestore && FlagUtils.hasFlag(lastLoadedPage.flags, 1)) {
        pc.owner.validatePage(pc.owner.lastLoadedPage);
        return;
      }
      return;
    }
    page = pc.owner.currentPage;
    int i = pc.owner.listeners2.size();
    // Listeners are called from last to first, each with false as the second argument.
    while (--i >= 0) {
      pc.owner.listeners2.get(i).onPageChanged(page, false);
    }
  }
}
