/*
 * Page listener whose callbacks all do nothing; subclasses can override the two non-final ones.
 */
package app.storage;

import app.ink.Page;

public class NoOpPageListener implements PageListener {

    @Override
    public final void onPagesReloaded() {
    }

    @Override
    public void onPageChanged(Page page, boolean shouldRender) {
    }

    @Override
    public void onPageUpdated(Page page) {
    }
}
