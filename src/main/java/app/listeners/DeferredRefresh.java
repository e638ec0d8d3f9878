/*
 * Runnable that, when shouldRefresh is set, makes the pending show's navigator show its current
 * slidePage; with the flag clear, no page is shown.
 */
package app.listeners;

import com.renreria.bamboopapertab.controller.PageNavigator;

public final class DeferredRefresh implements Runnable {
    public final PageNavigator.PendingShow target;
    public final boolean shouldRefresh;

    @Override
    public final void run() {
        PageNavigator.PendingShow access = this.target;
        if (this.shouldRefresh) {
            PageNavigator navigator = access.navigator;
            PageNavigator.showPage(navigator, navigator.slidePage);
        } else {
            access.getClass();
        }
    }

    public DeferredRefresh(final PageNavigator.PendingShow target, final boolean shouldRefresh) {
        this.target = target;
        this.shouldRefresh = shouldRefresh;
    }

}
