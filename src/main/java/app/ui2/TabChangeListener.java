/*
 * Keeps the activity's view pager in step with its tab host: each tab change moves the pager to
 * the current tab's index, ignoring the tabId argument.
 */
package app.ui2;

import android.widget.TabHost;

import com.renreria.bamboopapertab.InfoActivity;

public final class TabChangeListener implements TabHost.OnTabChangeListener {
    public final InfoActivity activity;

    @Override
    public final void onTabChanged(final String tabId) {
        InfoActivity this$0 = this.activity;
        int currentTab = this$0.tabHost.getCurrentTab();
        this$0.viewPager.setCurrentItem(currentTab);
    }

    public TabChangeListener(InfoActivity activity) {
        this.activity = activity;
    }
}
