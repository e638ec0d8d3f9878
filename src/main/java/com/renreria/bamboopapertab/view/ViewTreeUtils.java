/*
 * Depth-first walk over a view hierarchy that hands only leaf views to a visitor; ViewGroups are
 * descended into but never visited themselves. ClickListenerSetter is one such visitor and gives
 * every leaf that is already clickable the controller as its click listener.
 */
package com.renreria.bamboopapertab.view;

import android.view.View;
import android.view.ViewGroup;

import com.renreria.bamboopapertab.controller.CreationModeController;

public final class ViewTreeUtils {
    public interface ViewVisitor {
        void visit(View view);
    }

    /**
     * A null view is ignored; the recursion goes as deep as the tree.
     */
    public static void applyToViewTree(View view, ViewVisitor visitor) {
        if (view == null) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyToViewTree(viewGroup.getChildAt(i), visitor);
            }
        } else {
            visitor.visit(view);
        }
    }

    public static final class ClickListenerSetter implements ViewVisitor {
        public View.OnClickListener clickListener;

        public ClickListenerSetter(CreationModeController creationModeController) {
            this.clickListener = creationModeController;
        }

        @Override
        public final void visit(View view) {
            // Views that are not clickable are skipped, since setOnClickListener would otherwise
            // make them clickable.
            if (view.isClickable()) {
                view.setOnClickListener(clickListener);
            }
        }
    }

}
