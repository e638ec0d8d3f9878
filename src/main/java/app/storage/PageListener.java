/*
 * Receives page events from PageImageManager: onPageChanged after a save finishes and
 * onPageUpdated after a load completes.
 */
package app.storage;

import app.ink.Page;

public interface PageListener {
    void onPageChanged(Page p, boolean saveSuccess);

    void onPageUpdated(Page p);

    void onPagesReloaded();
}
