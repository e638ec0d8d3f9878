/*
 * Animator update listener that copies each animated integer into a bitmap drawable's alpha and
 * repaints only that drawable's bounds on the view.
 */
package com.renreria.bamboopapertab.view;

import android.animation.ValueAnimator;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * UpdateListener specific for drawable.
 */
public final class DrawableAlphaUpdater implements ValueAnimator.AnimatorUpdateListener  {

    public final BitmapDrawable drawable;

    public final View view;

    public DrawableAlphaUpdater(BitmapDrawable drawable, ExtendedListView listView) {
        this.drawable = drawable;
        this.view = listView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // The animator must produce Integer values, such as 255 down to 0, or this cast throws.
        int alpha = (Integer)animator.getAnimatedValue();
        drawable.setAlpha(alpha);

        view.invalidate(drawable.getBounds());
    }
}
