/*
 * Receives page additions, and updates with an attempt count and a force flag.
 */
package app.billing;

import model.PageData;

public interface PageListener {
    void onPageAdded(PageData pd, int runningId);

    void onPageUpdated(PageData pd, int attempt, boolean force);
}
