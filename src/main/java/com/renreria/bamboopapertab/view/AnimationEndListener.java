/*
 * Passes the clicked menu item to the library controller once the menu's toggle animation ends,
 * and does so at most once per collapse. If no collapse is pending, a style id (one of five) is
 * handed to the controller's addBookOfType and pendingCollapse is set to true. The listener then
 * unregisters itself, so each click acts once.
 */
package com.renreria.bamboopapertab.view;

import android.animation.Animator;
import android.view.View;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.LibraryController;

public final class AnimationEndListener extends FloatingActionsMenu.BaseAnimatorListener {
    public final LibraryTypeClickListener clickListener;
    public final View view;

    public AnimationEndListener(LibraryTypeClickListener clickListener, View view) {
        // the base listener is an inner class of the menu
        clickListener.menu.super();
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        FloatingActionsMenu menu = clickListener.menu;
        menu.indexOfChild(view);

        if (!menu.pendingCollapse) {
            FloatingActionsMenu.OnItemClickListener onItemClickListener = menu.onItemClickListener;
            view.getId();
            // The menu's item listener must be a LibraryController; the cast runs for every view
            // id, not only the five style ids.
            final LibraryController onItemClickListener1 = (LibraryController) onItemClickListener;
            switch (view.getId()) {
                case R.id.style_art:
                case R.id.style_basic:
                case R.id.style_classic:
                case R.id.style_drgrip:
                case R.id.style_grayscale:
                    onItemClickListener1.addBookOfType(view.getId());
                    break;
            }
            // Marking the collapse pending makes any later animation end skip the controller call.
            clickListener.menu.pendingCollapse = true;
        }
        // Removing itself keeps this listener from firing again on the menu's next animation.
        FloatingActionsMenu.animatorOf(clickListener.menu).removeListener(this);
    }
}
