package com.renreria.bamboopapertab.gesture.region;

import android.view.View;

/**
 * A RectangularRegion connected to a View, whose coordinates will automatically be updated on view changes
 * and whenever a test is performed
 * Can also be used to prevent touch entry if this view is disabled
 */
public class ViewRegion<V extends View> extends RectangularRegion implements View.OnLayoutChangeListener {

    public final V view;

    /**
     * Registers itself so the bounds follow every layout change of the view.
     */
    public ViewRegion(V view){
        this.view = view;
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public boolean contains(float x, float y) {
        // Translation changes do not trigger a layout, so the bounds are refreshed before every
        // test too.
        update();
        return super.contains(x,y);
    }

    public boolean isEnabled(){
        return view.isEnabled();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        update();
    }

    /**
     * Parent coordinates including translation but not scale, e.g. left 10, translationX 5, width
     * 100 gives 15 to 115.
     */
    public final void update(){
        int width = view.getWidth();
        int height = view.getHeight();
        left = view.getLeft() + view.getTranslationX();
        top = view.getTop() + view.getTranslationY();
        right = left + width;
        bottom = top + height;
    }

}
