/*
 * Moves the presenter's eulaPager to the index of each newly selected tab, using ViewPager2's
 * default smooth scroll. Unselecting or reselecting a tab does nothing.
 */
package app.listeners;

import com.google.android.material.tabs.TabLayout;

import app.listeners.IntroductionPresenter.IntroPagerAdapter;

public final class TabSelectionSync implements TabLayout.OnTabSelectedListener {
    public final IntroPagerAdapter holder;

    public TabSelectionSync(IntroPagerAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        holder.presenter.eulaPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
