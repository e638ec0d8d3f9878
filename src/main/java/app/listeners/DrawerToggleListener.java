/*
 * A drawer toggle bound to the library toolbar that runs deferred work only after the drawer has
 * fully closed. Any Runnable the controller left in pendingDrawerAction runs once and is cleared.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;

import com.renreria.bamboopapertab.controller.LibraryController;

public final class DrawerToggleListener extends ActionBarDrawerToggle {
    public final LibraryController controller;

    public DrawerToggleListener(LibraryController controller, Activity activity, DrawerLayout drawerLayout, final Toolbar toolbar) {
        // The two zero arguments are the open and close description resource ids.
        super(activity, drawerLayout, toolbar, 0, 0);
        this.controller = controller;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Draws the indicator in its fully open state.
        super.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Clearing the action after it runs keeps the next close from running it again.
        if (controller.pendingDrawerAction != null) {
            controller.pendingDrawerAction.run();
            controller.pendingDrawerAction = null;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Focus moves to the drawer on every slide step before the base class updates the
        // indicator.
        drawerView.requestFocus();
        super.onDrawerSlide(drawerView, slideOffset);
    }
}
