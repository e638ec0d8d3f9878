/*
 * Shows an information screen with three tabs: a tab host holds the tab labels and a view pager
 * holds the swipeable pages. Each tab is registered with the tab host using a placeholder
 * fragment, and the pager adapter builds the real page fragment from the same list of tab
 * descriptions, so tab index i and page index i refer to the same entry. Selecting a page moves
 * the tab host to match. A delayed handler message records recent scrolling, and focus returns to
 * the container only when a page is selected while that message is pending.
 */
package com.renreria.bamboopapertab;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import tooltip.TooltipUtils;

import app.device.DeviceUtils;

import app.ui.AboutFragment;
import app.ui.InkInfoFragment;
import app.ui.PlaceholderFragment;
import app.ui.SparkInfoFragment;

import app.ui2.BaseActivity;
import app.ui2.InfoTouchListener;
import app.ui2.MultiActionClickListener;
import app.ui2.TabChangeListener;

public class InfoActivity extends BaseActivity
{
	public TabPagerAdapter pagerAdapter;
	public FragmentTabHost tabHost;
	public Handler handler;
	public ViewPager viewPager;
	/**
	 * Holds TabInfo entries in display order; the indicator loop and the pager adapter both read
	 * this one list, so their orders always agree.
	 */
	public ArrayList tabs;

	public static final int DEFAULT_TAB_INDEX = 0;

	@Override
    @SuppressLint({"WrongConstant"})
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		handler = new Handler();
		DeviceUtils.isKindleFire();
		tabHost = findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager());

        // The order of these additions fixes both the tab position and the pager page index of
        // each entry.
        tabs = new ArrayList();
        tabs.add(new TabInfo(AboutFragment.class, "info", getString(R.string.drawer_item_info)));
        tabs.add(new TabInfo(InkInfoFragment.class, "renreria_ink", getString(R.string.info_renreria_ink_tab_name)));
        tabs.add(new TabInfo(SparkInfoFragment.class, "bamboo_spark", getString(R.string.info_bamboo_spark_heading)));

		for (Object obj : tabs)
		{
			TabInfo tab = (TabInfo) obj;

            // Inflated against the tab widget but not attached (false), so layout params fit the
            // widget while addTab does the attaching.
            View indicator = getLayoutInflater().inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);

            TextView title = (TextView) indicator.findViewById(android.R.id.title);
            title.setText(tab.title);

            indicator.setOnTouchListener(new InfoTouchListener(this));
            // The tab host only shows indicators; the pages themselves live in the view pager
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tab.tag).setIndicator(indicator);
            tabHost.addTab(tabSpec, PlaceholderFragment.class, null);
		}

		tabHost.setOnTabChangedListener(new TabChangeListener(this));

		View homeButton = findViewById(R.id.info_button_home);
		homeButton.setOnClickListener(new MultiActionClickListener(this, 0));
        TooltipUtils.setTooltip(homeButton, R.string.tooltip_go_to_library);

		// Given the same list as the tab host loop, so getItem(i) creates the page for the tab at
		// index i.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabs);
		viewPager = InfoActivity.super.findViewById(R.id.info_view_pager);
		viewPager.setAdapter(pagerAdapter);
		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
		{
			public void onPageScrolled(int pos, float f, int offset)
			{
				// message 101 marks a scroll that is still settling
				handler.removeMessages(101);
                // Each scroll callback pushes the message back by a second, so it stays pending
                // until about one second after the last scroll event.
                handler.sendEmptyMessageDelayed(101, 1000);
			}

			public void onPageScrollStateChanged(int pos)
			{
			}

			public void onPageSelected(int pos)
			{
				// Keeps the tab strip in step with the page now shown.
				int i = viewPager.getCurrentItem();
				tabHost.setCurrentTab(i);
				// Focus moves only if a scroll happened within the last second; a selection with
				// no recent scroll leaves focus where it is.
				if (!handler.hasMessages(101)) {
					return;
				}
				// Removing the message means a second selection in the same window does not
				// request focus again.
				handler.removeMessages(101);
                findViewById(R.id.container).requestFocus();
			}
		};
		viewPager.addOnPageChangeListener(pageChangeListener);
        // Initial focus goes to the container once tabs and pager are set up.
        findViewById(R.id.container).requestFocus();
	}

	/**
	 * Describes one tab: its label, its tag in the tab host and the fragment class the pager
	 * instantiates for it.
	 */
	public static final class TabInfo
	{
		public final String title;
		public String tag;
		public final Class<? extends Fragment> fragmentClass;

        public TabInfo(Class<? extends Fragment> fragmentClass, String tag, String title)
        {
            this.fragmentClass = fragmentClass;
            this.tag = tag;
            this.title = title;
        }
	}

    /**
     * Creates page fragments by reflection from the shared tab list; the page count is always the
     * list size.
     */
    public static final class TabPagerAdapter extends FragmentPagerAdapter
    {
        public List<TabInfo> tabs;

        public TabPagerAdapter(FragmentManager fragmentManager, ArrayList tabs)
        {
            super(fragmentManager);
            this.tabs = tabs;
        }

        @Override
        public final int getCount()
        {
            return tabs.size();
        }

        @Override
        public final Fragment getItem(int i)
        {
            // Position -1 gets no lookup and yields null.
            if(i != -1)
            {
                TabInfo tabInfo = tabs.get(i);
                try
                {
                    // newInstance needs an accessible no-argument constructor; if one of the
                    // caught exceptions is thrown, the trace is printed and null is returned.
                    return (Fragment) tabInfo.fragmentClass.newInstance();
                }
                catch (InstantiationException | IllegalAccessException | IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
