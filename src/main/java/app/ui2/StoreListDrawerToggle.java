/*
 * A drawer toggle for the store list screen that runs the activity's pending drawer action once
 * the drawer has fully closed, then clears it. Drawer item handling can therefore store a Runnable
 * and have it take effect only after the closing animation ends.
 */
package app.ui2;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renreria.bamboopapertab.StoreListActivity;

import androidx.appcompat.app.ActionBarDrawerToggle;

public final class StoreListDrawerToggle extends ActionBarDrawerToggle {
    public final StoreListActivity activity;

    /**
     * The two 0 arguments are the open and close description string resources passed to
     * ActionBarDrawerToggle.
     */
    public StoreListDrawerToggle(StoreListActivity storeListActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar, 0, 0);
        this.activity = storeListActivity;
    }

    @Override
    public final void onDrawerOpened(View view) {
        // Only the base behaviour runs; opening the drawer does not touch the pending action.
        super.onDrawerOpened(view);
    }

    @Override
    public final void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        Runnable pendingDrawerAction = this.activity.pendingDrawerAction;
        // The action runs at most once, because the field is set back to null after it returns.
        if (pendingDrawerAction != null) {
            pendingDrawerAction.run();
            this.activity.pendingDrawerAction = null;
        }
    }
}
