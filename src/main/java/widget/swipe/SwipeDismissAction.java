/*
 * If the behavior's s accepts the view, passes the view's full width, negated in some cases, to
 * t_2.i, makes the view fully transparent and returns true; otherwise it returns false and leaves
 * the view alone. The sign comes from the behavior's c field together with the view's layout
 * direction.
 */
package widget.swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

import k0.a0_2;
import k0.t_2;

import l0.h;

public final class SwipeDismissAction implements h {
    public final SwipeDismissBehavior behavior;

    public SwipeDismissAction(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public final boolean b(View view) {
        if (behavior.s(view)) {
            WeakHashMap<View, a0_2> weakHashMap = t_2.a;
            // Layout direction 1 is View.LAYOUT_DIRECTION_RTL.
            boolean isRtl = view.getLayoutDirection() == 1;
            int i = behavior.c;
            // Offset to the left when the swipe direction points that way for the current layout direction
            boolean dismiss = ((i == 0 && isRtl) || (i == 1 && !isRtl));

            int width = view.getWidth();
            if (dismiss) {
                // For example, a 300-pixel-wide view with c=1 in a left-to-right layout gets −300.
                width = -width;
            }
            t_2.i(view, width);
            view.setAlpha(0.0f);

            behavior.getClass();
            return true;
        }
        return false;
    }
}
