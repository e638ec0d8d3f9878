/*
 * Scrolls the panel's paper type list to a position just before the next draw. It unregisters
 * itself first so it runs only once, and returning false cancels that drawing pass.
 */
package app.preview;

import android.view.ViewTreeObserver;

public final class PaperTypeScroller implements ViewTreeObserver.OnPreDrawListener {

    public final StylePreviewPanel panel;
    public final int position;

    @Override
    public final boolean onPreDraw() {
        this.panel.paperTypeOptionsList.getViewTreeObserver().removeOnPreDrawListener(this);
        panel.paperTypeOptionsList.smoothScrollToPosition(position);
        return false;
    }

    public PaperTypeScroller(StylePreviewPanel panel, int position) {
        this.panel = panel;
        this.position = position;
    }
}
