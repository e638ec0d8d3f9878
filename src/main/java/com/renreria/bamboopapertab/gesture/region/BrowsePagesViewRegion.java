/*
 * Hit-tests the page-browsing container by combining its own view bounds with two child regions,
 * the paging view and the page list. A point is made relative to the container by subtracting its
 * refreshed left and top. It is then tested against the paging view, which counts only while
 * enabled, and then against the list.
 */
package com.renreria.bamboopapertab.gesture.region;

import android.view.View;

import com.renreria.bamboopapertab.view.BrowsePagesContainer;
import com.renreria.bamboopapertab.view.PagingView;

public class BrowsePagesViewRegion extends ViewRegion<BrowsePagesContainer> {
    private ViewRegion<View> browsePagesListParent;

    private ViewRegion<PagingView> pagingView;

    public BrowsePagesViewRegion(BrowsePagesContainer view) {
        super(view);
        // The child regions are null until reset runs, so the constructor must call it before any
        // test.
        reset();
    }

    private boolean isInListParentLocal(float x, float y){
        return browsePagesListParent.contains(x,y);
    }

    private boolean isInPagingViewLocal(float x, float y){
        return pagingView.isEnabled() && pagingView.contains(x, y);
    }

    @Override
    public boolean contains(float x, float y) {
        update();

        return isInPagingViewLocal(x - left, y - top) ||
                isInListParentLocal(x - left, y - top);
    }

    public boolean isInPagingView(float x, float y) {
        update();

        return isInPagingViewLocal(x -left, y - top);
    }

    public void reset(){
        // Builds new child regions from the views the container returns now, so call this again
        // whenever those child views are replaced.
        pagingView = new ViewRegion<>(view.getPagingView());
        browsePagesListParent = new ViewRegion<>(view.getBrowsePages());
    }
}
