/*
 * One-shot pre-draw hook: on the next frame it detaches itself, marks the owning layout strategy's
 * data invalid, requests a new layout of its list view and starts the item-change animation for
 * the stored position.
 */
package com.renreria.bamboopapertab.view;

import android.view.ViewTreeObserver;

public final class ListScrollPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ExtendedListView.LayoutStrategy owner;
    public final ViewTreeObserver observer;
    public final int position;

    public ListScrollPreDrawListener(ExtendedListView.LayoutStrategy owner, ViewTreeObserver observer, int position, int[] location) {
        this.owner = owner;
        this.observer = observer;
        this.position = position;
    }

    @Override
    public final boolean onPreDraw() {
        this.observer.removeOnPreDrawListener(this);
        owner.dataValid = false;
        ExtendedListView listView = owner.listView;
        listView.requestLayout();
        owner.animateItemChange(position, true);
        // Returning false cancels drawing of this frame, so nothing is drawn with the stale layout
        // before the requested one runs.
        return false;
    }
}
