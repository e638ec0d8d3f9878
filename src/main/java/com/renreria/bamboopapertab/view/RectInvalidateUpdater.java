package com.renreria.bamboopapertab.view;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;

/**
 * AnimatorUpdateListener which invalidates the union of the current and the previous animated rect.
 */
public final class RectInvalidateUpdater implements ValueAnimator.AnimatorUpdateListener {

    /**
     * The target view to invalidate.
     */
    public final View view;

    /**
     * The animated rect of the previous update.
     */
    public Rect lastRect;

    /**
     * Reused on every update so that no Rect is allocated per frame.
     */
    public Rect dirtyRect;

    public RectInvalidateUpdater(ExtendedListView view) {
        this.view = view;
        this.lastRect = null;
        this.dirtyRect = new Rect();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Rect source = (Rect) animation.getAnimatedValue();
        dirtyRect.set(source);
        if (lastRect != null) {
            // The previous rect is added so that the area left behind since the last frame is
            // repainted along with the new one.
            dirtyRect.union(lastRect);
        }
        lastRect = source;
        view.invalidate(dirtyRect);
    }
}
