package app.listeners;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.drawer.DrawerToggle;

import com.renreria.bamboopapertab.controller.LibraryController;

public final class DrawerToggleListener extends DrawerToggle {
    public final LibraryController controller;

    public DrawerToggleListener(LibraryController controller, Activity activity, DrawerLayout drawerLayout, final Toolbar toolbar) {
        super(activity, drawerLayout, toolbar);
        this.controller = controller;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // 1.0 draws the indicator in its fully open state, 0.0 below in its closed state.
        setIndicatorPosition(1.0F);

        if (indicatorEnabled) {
            delegate.setDescription(openedDescriptionRes);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setIndicatorPosition(0.0F);

        if (indicatorEnabled)
            delegate.setDescription(closedDescriptionRes);
        // A queued action runs once the drawer has fully closed, then is cleared so it never runs
        // twice.
        if (controller.pendingDrawerAction != null) {
            controller.pendingDrawerAction.run();
            controller.pendingDrawerAction = null;
        }
    }

    @Override
    public void onDrawerSlide(float slideOffset, View drawerView) {
        // The drawer takes focus before the base class updates the indicator.
        drawerView.requestFocus();
        super.onDrawerSlide(slideOffset, drawerView);
    }
}
