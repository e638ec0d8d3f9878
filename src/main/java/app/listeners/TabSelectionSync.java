package app.listeners;

import com.google.android.material.tabs.TabLayout;

/**
 * Turns the intro pager to the selected tab; the other two callbacks do nothing.
 */
public final class TabSelectionSync implements TabLayout.d_2 {
    public final IntroPagerAdapter holder;

    public TabSelectionSync(IntroPagerAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void b(TabLayout.Tab tab) {
        holder.presenter.eulaPager.setCurrentItem(tab.d);
    }

    @Override
    public void a() {
    }

    @Override
    public void c() {
    }
}
