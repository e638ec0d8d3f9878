package app.ui2;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renreria.bamboopapertab.StoreListActivity;

import app.drawer.DrawerToggle;

/**
 * Drawer toggle that also runs an action the activity deferred until the drawer has fully closed.
 */
public final class StoreListDrawerToggle extends DrawerToggle {
    public final StoreListActivity activity;

    public StoreListDrawerToggle(StoreListActivity storeListActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar);
        this.activity = storeListActivity;
    }

    @Override
    public final void onDrawerOpened(View view) {
        setPosition(1.0f);
        if (this.indicatorEnabled) {
            int i = this.openedDescription;
            this.delegate.setDescription(i);
        }
    }

    @Override
    public final void onDrawerClosed(View view) {
        setPosition(0.0f);
        if (this.indicatorEnabled) {
            int i = this.closedDescription;
            this.delegate.setDescription(i);
        }
        // The deferred action runs once and is then cleared, so a later close does not repeat it.
        // If run() throws, the action stays set.
        Runnable pendingDrawerAction = this.activity.pendingDrawerAction;
        if (pendingDrawerAction != null) {
            pendingDrawerAction.run();
            this.activity.pendingDrawerAction = null;
        }
    }
}
