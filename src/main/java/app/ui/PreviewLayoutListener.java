/*
 * Refreshes a store page's style book preview after a layout change, but only when that page's
 * horizontal screen position puts it off screen.
 */
package app.ui;

import android.view.View;

import com.renreria.bamboopapertab.view.StorePageView;

import app.listeners.StyleBookPreview;

public final class PreviewLayoutListener implements View.OnLayoutChangeListener {
    public final StorePageView view;
    public final StyleBookPreview page;

    public PreviewLayoutListener(StorePageView pageView, StyleBookPreview page) {
        this.view = pageView;
        this.page = page;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int[] viewPos = new int[2];
        this.view.getLocationOnScreen(viewPos);
        // Only the x offset is checked. For example, a page at x = -1080 whose listened view is
        // 1080 wide has a right edge of 0, which is not above 1, so it counts as off screen.
        int coordinateSystem = viewPos[0];
        // Refresh the preview only once the page lies outside the screen.
        if(v.getWidth() + coordinateSystem > 1 && coordinateSystem < v.getResources().getDisplayMetrics().widthPixels) {
            ;
        } else {
            this.page.refreshIfChanged();
        }

    }
}
