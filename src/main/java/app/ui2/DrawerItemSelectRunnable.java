/*
 * Carries out a navigation drawer choice once it is run, using the clicked row's view id to pick
 * the action. The library row sets a result code on the store list activity and finishes it. The
 * spark, will and info rows show a fragment and remember which drawer position showed it. The
 * store row hides the fragment area and brings back the store list with its first row checked.
 */
package app.ui2;

import android.view.View;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreListActivity;

import app.ui.AboutFragment;
import app.ui.InkInfoFragment;
import app.ui.SparkInfoFragment;

public final class DrawerItemSelectRunnable implements Runnable {
    /**
     * Its activity field gives access to the store list screen's views, position map and history.
     */
    public final StoreListActivity.DrawerItemClickListener listener;
    public final int position;
    public final View view;

    public DrawerItemSelectRunnable(StoreListActivity.DrawerItemClickListener drawerItemClickListener, View view, int i) {
        this.listener = drawerItemClickListener;
        this.view = view;
        this.position = i;
    }

    @Override
    public final void run() {
        StoreListActivity.DrawerItemClickListener drawerItemClickListener = this.listener;
        View view = this.view;
        int i = this.position;
        drawerItemClickListener.getClass();
        // The choice is made from the row view's id, not from position; position is only recorded.
        switch (view.getId()) {
            case R.id.drawer_item_library:
                // 999 is stored as the activity's result code just before it finishes.
                drawerItemClickListener.activity.resultCode = 999;
                drawerItemClickListener.activity.finish();
                break;
            case R.id.drawer_item_spark:
                StoreListActivity.showFragment(drawerItemClickListener.activity, new SparkInfoFragment(), "spark_fragment");
                // The tag string is the key for that fragment's drawer position, so a later lookup
                // by tag gets back the row that showed it.
                drawerItemClickListener.activity.drawerPositions.put("spark_fragment", i);
                break;
            case R.id.drawer_item_store:
                StoreListActivity storeListActivity = drawerItemClickListener.activity;
                int i2 = StoreListActivity.NO_RESULT;
                // 8 is View.GONE and 0 is View.VISIBLE; each change is made only when the state
                // differs.
                if (storeListActivity.fragmentContainer.getVisibility() != 8) {
                    storeListActivity.fragmentContainer.setVisibility(8);
                }
                StoreListActivity storeListActivity2 = drawerItemClickListener.activity;
                if (storeListActivity2.storeListView.getVisibility() != 0) {
                    storeListActivity2.storeListView.setVisibility(0);
                }
                // Row 0 is both checked and scrolled to, so the list opens at its top entry.
                drawerItemClickListener.activity.storeListView.setItemChecked(0, true);
                drawerItemClickListener.activity.storeListView.setSelection(0);
                break;
            case R.id.drawer_item_will:
                StoreListActivity.showFragment(drawerItemClickListener.activity, new InkInfoFragment(), "will_fragment");
                drawerItemClickListener.activity.drawerPositions.put("will_fragment", i);
                break;
            case R.id.drawer_item_info:
                StoreListActivity.showFragment(drawerItemClickListener.activity, new AboutFragment(), "info_fragment");
                drawerItemClickListener.activity.drawerPositions.put("info_fragment", i);
                break;
        }
        // The position is added for every run, including ids that match no case and the store row,
        // which puts nothing in drawerPositions.
        drawerItemClickListener.activity.drawerHistory.add(i);
    }
}
