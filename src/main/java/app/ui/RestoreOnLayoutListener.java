/*
 * Watches the style store fragment's root view. When a layout change finds that view outside the
 * screen horizontally, it gives the fragment's style adapter a new empty Bundle through
 * restoreState.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;

public final class RestoreOnLayoutListener implements View.OnLayoutChangeListener {
    public final StyleStoreFragment fragment;
    public final View view;

    public RestoreOnLayoutListener(StyleStoreFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int[] viewPos = new int[2];
        this.view.getLocationOnScreen(viewPos);
        int viewX = viewPos[0];
        // Once the view lies outside the screen, restore the adapter from an empty state.
        if (v.getWidth() + viewX <= 1 || viewX >= v.getResources().getDisplayMetrics().widthPixels) {
            // createAdapter returns the fragment's cached adapter, so both calls here reach the
            // same instance.
            StyleStoreFragment.StylePagerAdapter adapter = this.fragment.createAdapter();
            Bundle state = new Bundle();
            ClassLoader loader = this.fragment.createAdapter().getClass().getClassLoader();
            // The empty bundle replaces any pending saved preview state. Because it contains no
            // position keys, restoreState refreshes every preview the adapter holds.
            adapter.restoreState(state, loader);
        }
    }
}
