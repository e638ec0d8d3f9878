/*
 * Makes a menu item click toggle the menu and attach an AnimationEndListener, so the item's action
 * runs after the toggle animation; the click does nothing while the menu has no item listener.
 */
package com.renreria.bamboopapertab.view;

import android.view.View;

public final class LibraryTypeClickListener implements View.OnClickListener {

    public final FloatingActionsMenu menu;

    public LibraryTypeClickListener(FloatingActionsMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(final View view) {
        if (menu.onItemClickListener != null) {
            menu.toggle();
            FloatingActionsMenu.animatorOf(menu).addListener(new AnimationEndListener(this, view));
        }
    }
}
