/*
 * Mirrors page changes in the intro pager onto the tab layout: each selected page selects the tab
 * at the same index. TabSelectionSync moves eulaPager the other way.
 */
package app.listeners;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.listeners.IntroductionPresenter.IntroPagerAdapter;

public final class TabPageChangeListener extends ViewPager2.OnPageChangeCallback {
    public final IntroPagerAdapter holder;

    public TabPageChangeListener(IntroPagerAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onPageSelected(int position) {
        TabLayout tabLayout = holder.presenter.tabLayout;
        tabLayout.selectTab(tabLayout.getTabAt(position), true);
    }
}
