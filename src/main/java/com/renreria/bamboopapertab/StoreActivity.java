/*
 * Runs a three-tab product store (styles, tools, packs) in an outer ViewPager whose pages are
 * fragments, each holding its own inner pager of product pages. A navigation request arrives
 * either as a local broadcast or as extras on the launch intent. navigationReceiver turns it into
 * a product object and a tab tag, then posts a deferred task to open that product. The page-change
 * callbacks share currentPosition, tabsReady and pagePositions, and keep the inner pagers of
 * neighbouring tabs at their edge pages so swipes flow across tabs. requestType and resultCode
 * survive recreation, and resultCode is handed back to the caller on finish.
 */
package com.renreria.bamboopapertab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.billing3.InitStatus;
import app.billing3.StoreManager;
import app.torvelia.StyleManager;
import app.brush.config.ToolsetLoader;
import app.brush.config.ToolSet;
import product.Product.ProductType;
import app.ui.PackStoreFragment;
import app.ui.StorePagerFragment;
import app.ui.StyleStoreFragment;
import app.ui.ToolStoreFragment;
import tooltip.TooltipUtils;
import app.ui2.ActionClickListener;
import app.ui2.BaseActivity;
import app.ui2.DeferredTaskRunnable;
import app.ui2.DispatchObserver;
import app.ui2.MultiScreenObserver;
import app.ui2.NavigationClickListener;
import app.ui2.ResultObserver;
import app.ui2.ScreenStateObserver;

import com.renreria.bamboopapertab.view.StorePageView;
import com.renreria.bamboopapertab.view.TabPageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives page changes from the tab indicator that is bound to viewPager in onCreate.
 */
public class StoreActivity
        extends BaseActivity
        implements ViewPager.OnPageChangeListener, TabPageIndicator.OnTabSelectedListener {

    /**
     * Bundle keys under which onSaveInstanceState stores requestType and resultCode, and from
     * which onRestoreInstanceState reads them back.
     */
    private static final String REQUEST_TYPE_KEY = "com.renreria.bamboopapertab.store.request.type";
    private static final String REQUEST_RESULT_CODE_KEY = "com.renreria.bamboopapertab.store.result.code";

    /**
     * Same strings, in the same order, as the tags given to the tabs in onCreate and the tabType
     * values chosen by navigationReceiver.
     */
    public static final String[] TAB_TYPES = {
            "styles", "tools", "packs"
    };

    // Member variables
    public View progressBar;
    public ImageView homeButton;

    /**
     * Outer pager with one page per TabEntry; each tab's view is looked up by its tag to reach its
     * inner pager.
     */
    public ViewPager viewPager;
    public androidx.appcompat.app.AlertDialog pageListener;
    /**
     * The list order defines the outer positions, so every index into it is a viewPager position.
     */
    public ArrayList<TabEntry> tabs;

    /**
     * Outer position last handled by onPageSelected; starts at 0, the styles tab.
     */
    public int currentPosition;
    /**
     * Stays false until the first drag; before then onPageSelected only records the position and
     * leaves inner pagers alone.
     */
    public boolean tabsReady;
    /**
     * Maps an outer tab position to the inner page index showing when the user left that tab.
     */
    public SparseIntArray pagePositions = new SparseIntArray();

    public StoreManager storeViewModel;

    /**
     * TOOL switches the home button to the back arrow and is passed to each tab fragment as an
     * argument; stays null when no tool or style type was requested.
     */
    public ProductType requestType;
    /**
     * Passed to setResult in finish; it defaults to RESULT_OK and is restored after recreation.
     */
    public int resultCode = Activity.RESULT_OK;

    /** The navigation receiver, which hands its activity to the tasks it posts. */
    public abstract class NavigationReceiver extends BroadcastReceiver {
        /**
         * Captures the enclosing activity, so code that holds only the receiver can still reach
         * it.
         */
        public final StoreActivity storeActivity = StoreActivity.this;
    }

    public BroadcastReceiver navigationReceiver = new NavigationReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Expects "product.type" as 1 tool, 2 style or 3 pack, and "product.id" for tools and
            // styles; a missing key gives -1, which matches no case, so object stays null and only
            // the home button is updated.
            Bundle data = intent.getExtras();
            int type = data.getInt("product.type", -1);
            int id = data.getInt("product.id", -1);

            // Retrieve store fragment data
            Object object = null;
            String tabType = null;
            switch (type) {

                // Tool
                case 1: {
                    requestType = ProductType.TOOL;
                    ToolsetLoader toolManager = (ToolsetLoader) getApplicationContext()
                            .getSystemService("ToolManager");
                    ToolSet toolSet = toolManager.getToolset().style;

                    // Search for group
                    Collections.sort(toolSet.groups, ToolSet.groupComparator);
                    for (ToolSet.ToolGroup group : toolSet.groups) {
                        if (group.toolGroupId == id) {
                            object = group;
                            break;
                        }
                    }
                    tabType = "tools";
                }
                break;

                // Style
                case 2: {
                    requestType = ProductType.STYLE;
                    object = StyleManager.getInstance(context).getStyle(id, true);
                    tabType = "styles";
                }
                break;

                // Pack
                case 3: {
                    // The pack case ignores id and looks the product up by the pro pack SKU;
                    // requestType is left unchanged, so the home button keeps its previous icon.
                    object = storeViewModel.productCatalog.findProductBySku(context.getString(R.string.sku_pack_propack));
                    tabType = "packs";
                }
                break;
            }

            // Update home button
            updateHomeButton();

            // Update fragment
            if ((object != null) && (tabType != null)) {
                // Runs in a later main-thread pass instead of inside onReceive; "this" is the
                // receiver, whose storeActivity field leads back to the activity.
                viewPager.post(new DeferredTaskRunnable(this, tabType, object, 0));
            }
        }
    };

    /**
     * Visits every outer page's inner pager and each StorePageView in it. With blocking false, it
     * finds the adapter item belonging to each page view and rebinds that view's status if the
     * item has a product, stopping at the first such item. With blocking true, nothing is rebound:
     * it returns true as soon as an adapter with a page view has a non-null productId. Otherwise
     * it returns false, including when no inner pager exists.
     */
    public final boolean refreshPages(final boolean blocking) {
        final int tabCount = viewPager.getChildCount();
        for (int j = 0; j < tabCount; j++) {
            StorePagerFragment.StorePagerAdapter adapter;
            // A tab page without an inner pager yields null, and viewCount is then 0.
            final ViewPager pagerView = (ViewPager) viewPager.getChildAt(j).findViewById(R.id.store_view_pager);
            final int viewCount = (pagerView != null) ? pagerView.getChildCount() : 0;
            for (int i = 0; i < viewCount; i++) {
                // Get page view
                StorePageView pageView =
                        (StorePageView) pagerView.getChildAt(i);
                if ((pageView != null) && (pagerView.getAdapter() != null)) {
                    if (!blocking) {
                        // Get item product and update view
                        adapter = (StorePagerFragment.StorePagerAdapter) pagerView.getAdapter();
                        for (Object item : adapter.items) {
                            if (adapter.isViewFromObject(pageView, item)) {
                                Object product = adapter.getProduct(item);
                                if (product != null) {
                                    adapter.bindPageStatus(pageView, item);
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        adapter = (StorePagerFragment.StorePagerAdapter) pagerView.getAdapter();
                        if (adapter.productId != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves the next tab's inner pager to its first page and the previous tab's to its last page,
     * without animation. Example with three tabs and currentPage 1: tab 2 goes to item 0 and tab 0
     * goes to its last item. At page 0 only the next tab is handled, and at page 2 only the
     * previous one. Returns true if either pager moved.
     */
    public final boolean prepareAdjacentPages(int currentPage) {
        // Get the adapter
        boolean update = false;
        PagerAdapter adapter = viewPager.getAdapter();
        final int pageCount = adapter.getCount();
        if ((currentPage >= 0) && (currentPage < pageCount - 1)) {

            // Make visible the first page for the adjacent tab
            TabEntry tabEntry = tabs.get(currentPage + 1);
            ViewPager pagerView = (ViewPager) viewPager.findViewWithTag(tabEntry.tag);
            if ((pagerView != null) && (pagerView.getCurrentItem() != 0)) {
                pagerView.setCurrentItem(0, false);
                update = true;
            }
        }

        // Make visible the last page for the previous tab
        if ((currentPage > 0) && (currentPage <= pageCount - 1)) {
            TabEntry tabEntry = tabs.get(currentPage - 1);
            ViewPager pagerView = (ViewPager) viewPager.findViewWithTag(tabEntry.tag);
            if (pagerView != null) {
                if (pagerView.getCurrentItem() != pagerView.getAdapter().getCount() - 1) {
                    pagerView.setCurrentItem(pagerView.getAdapter().getCount() - 1, false);
                    return true;
                }
                // Pass an empty state bundle to the adapter of the first tab
                else if (currentPage == 1) {
                    PagerAdapter pagerAdapter = pagerView.getAdapter();
                    Bundle state = new Bundle();
                    pagerView.getAdapter().getClass().getClassLoader();
                    pagerAdapter.restoreState(state, pagerView.getAdapter().getClass().getClassLoader());
                }
            }
        }

        // Return whether the next tab was moved to its first page
        return update;
    }

    /**
     * Shows the back arrow for TOOL requests and the home icon otherwise, including when
     * requestType is null.
     */
    public final void updateHomeButton() {
        if (requestType == ProductType.TOOL) {
            homeButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_prev_page));
        }
        else {
            homeButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_home));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        // Progress bar
        progressBar = findViewById(R.id.progress_bar);

        // Initialize the store view model
        storeViewModel = StoreManager.getInstance(this);

        // Set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections
        tabs = new ArrayList<StoreActivity.TabEntry>(4);
        tabs.add(new StoreActivity.TabEntry(StyleStoreFragment.class,
                "styles", getResources().getString(R.string.store_notebooks_tab_label)));
        tabs.add(new StoreActivity.TabEntry(ToolStoreFragment.class,
                "tools", getResources().getString(R.string.store_tools_tab_label)));
        tabs.add(new StoreActivity.TabEntry(PackStoreFragment.class,
                "packs", getResources().getString(R.string.store_packs_tab_label)));

        // Create the adapter that will return a fragment for each of the three primary sections
        // of the app.
        Bundle launchExtras = (getIntent() != null) ? getIntent().getExtras() : null;
        // Reads the launch type only on a fresh start. On recreation onRestoreInstanceState runs
        // after onCreate, so the adapter built below receives a null requestType.
        if ((launchExtras != null) && (savedInstanceState == null)) {
            int launchType = launchExtras.getInt("product.type", -1);
            // Type 3 (pack) and any other value leave requestType null.
            requestType = (launchType == 1) ? ProductType.TOOL
                    : (launchType == 2) ? ProductType.STYLE : null;
        }
        StoreActivity.TabsAdapter adapter = new StoreActivity.TabsAdapter(getSupportFragmentManager(), tabs, requestType);

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) super.findViewById(R.id.store_tabs_view_pager);
        viewPager.setAdapter(adapter);
        // A limit equal to the tab count keeps all three tab fragments alive, so findViewWithTag
        // and refreshPages can reach every tab's inner pager, not just the neighbours.
        viewPager.setOffscreenPageLimit(adapter.getCount());

        // Bind the ViewPager to the tab indicator
        final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.store_tabs_indicator);
        indicator.setViewPager(viewPager);
        // Page changes reach this activity through the indicator bound on the line above.
        indicator.setOnPageChangeListener(this);
        indicator.setOnTabSelectedListener(this);

        // Set up the home button
        homeButton = (ImageView) findViewById(R.id.store_button_home);
        homeButton.setOnClickListener(new ActionClickListener(this, 0));
        TooltipUtils.setTooltip(homeButton, R.string.tooltip_go_to_library);

        // Set up promo-code action click
        final View promoButton = (ImageView) findViewById(R.id.promo_code_button);
        promoButton.setOnClickListener(new NavigationClickListener(this, 0));

        // Navigate to the product requested by the launch intent
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if ((extras != null) && (savedInstanceState == null)) {
                // Feeds the launch intent straight to the broadcast handler, so launch extras open
                // a product exactly as a broadcast would. Skipped on recreation so the navigation
                // is not repeated.
                navigationReceiver.onReceive(this, intent);
            }
        }

        // Register connection state observer
        storeViewModel.connectionState.observe(this,
                new DispatchObserver(this, 0));

        // Register purchase result observer
        storeViewModel.purchaseResult.observe(this,
                new ResultObserver(this, 0));

        // Register promo-purchase observer
        storeViewModel.promoApplied.observe(this,
                new ScreenStateObserver(this, 1));

        // Register to init state changes
        storeViewModel.initState.observe(this,
                new MultiScreenObserver(this, 2));
    }

    @Override
    public final void onPause() {
        // Unregistering here pairs with the registration at the end of onResume, so broadcasts
        // sent while the activity is paused are not received.
        super.onPause();

        // Stop receiving product store actions
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigationReceiver);
    }

    @Override
    public final void onResume() {
        // Retries store initialisation if it never ran, refreshes when needed, and registers
        // navigationReceiver for the pro pack navigation action last.
        super.onResume();

        // Retry the store initialization
        InitStatus status = storeViewModel.initState.getValue();
        if (status == InitStatus.NOT_INITIALIZED) {
            storeViewModel.retryInit();
        }
        // Refresh the catalog store data
        if (storeViewModel.getBillingStateCode() == 2) {
            // Refresh the store
            if (!refreshPages(true)) {
                // Reached only when the billing state code is 2 and refreshPages(true) found no
                // inner adapter holding a productId.
                storeViewModel.refreshState();
            }
        }

        // Start receiving the product store actions
        LocalBroadcastManager.getInstance(this).registerReceiver(navigationReceiver,
                new IntentFilter("com.renreria.bamboopapertab.store.navigate.propack"));
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ProductType is serialised as is, so a null requestType is saved and restored as null.
        outState.putSerializable(REQUEST_TYPE_KEY, requestType);
        outState.putInt(REQUEST_RESULT_CODE_KEY, resultCode);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        requestType = (ProductType) savedInstanceState.getSerializable(REQUEST_TYPE_KEY);
        resultCode = savedInstanceState.getInt(REQUEST_RESULT_CODE_KEY);
        // Needed because the icon set during onCreate was based on a requestType that had not yet
        // been restored.
        updateHomeButton();
    }

    @Override
    public final void finish() {
        // The result must be set before super.finish for the caller to receive resultCode.
        setResult(resultCode);
        super.finish();
    }

    /**
     * Once tabsReady is set, it aligns the neighbours of the new tab, then animates the new tab's
     * inner pager to its last page when moving left or to its first page when moving right. It
     * also records the inner page of the tab being left. Example going from 0 to 1: tab 0 is first
     * moved to its last item, so that last index is what pagePositions stores for 0.
     * currentPosition is updated even before tabsReady.
     */
    @Override
    public final void onPageSelected(int position) {
        // Move to the right or left page of the current selected items
        ViewPager checkoutPager = null;
        viewPager.getCurrentItem();
        TabEntry tabView = tabs.get(position);
        ViewPager pagerView = (ViewPager) viewPager.findViewWithTag(tabView.tag);

        // Check list and fix hidden pages for adjacent product views
        if (tabsReady) {
            prepareAdjacentPages(position);
            if (currentPosition > position) {
                pagerView.setCurrentItem(pagerView.getAdapter().getCount() - 1, true);
            }
            else if (currentPosition < position) {
                pagerView.setCurrentItem(0, true);
            }

            // Save last page of the last visited tab
            if (currentPosition >= 0 && currentPosition < tabs.size()) {
                TabEntry currentTab = tabs.get(currentPosition);
                checkoutPager = (ViewPager) viewPager.findViewWithTag(currentTab.tag);
                // currentPosition is range-checked above before it indexes tabs and pagePositions.
                pagePositions.put(currentPosition, checkoutPager.getCurrentItem());
            }
        }

        // Update current position
        currentPosition = position;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // The cases 0, 1 and 2 are ViewPager's idle, dragging and settling states; the pager is
        // disabled only while it settles.
        switch (state) {
            // Idle
            case 0:
                viewPager.setEnabled(true);
                break;
            // Dragging
            case 1:
                if (!tabsReady) {
                    viewPager.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public final boolean onPreDraw() {
                                    // All views of the hierarchy have been laid out
                                    viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                                    // The listener removes itself, so it runs once. Returning
                                    // false cancels the current draw when an inner pager moved, so
                                    // the next frame shows the moved pages.
                                    return !prepareAdjacentPages(currentPosition);
                                }
                            });
                }
                viewPager.setEnabled(true);
                // Set after the check, so only the first drag registers the pre-draw listener;
                // later tab changes are aligned by onPageSelected.
                tabsReady = true;
                break;
            // Settling
            case 2: {
                viewPager.setEnabled(false);
            }
            break;
        }
    }

    @Override
    public final void onPageScrolled(int page, float position, int offset) {
    }

    /**
     * Links a tab's fragment class, created in TabsAdapter.getItem, with its tag, passed to the
     * fragment and used to find its view, and with the title returned by getPageTitle.
     */
    public static final class TabEntry {

        public final Class<? extends StorePagerFragment> fragment;
        public final String tag;
        public final String title;

        public TabEntry(Class<? extends StorePagerFragment> fragment, String tag, String title) {
            this.fragment = fragment;
            this.tag = tag;
            this.title = title;
        }
    }

    /**
     * Creates one fragment per TabEntry; the tab count and titles come straight from the shared
     * list.
     */
    public static final class TabsAdapter extends FragmentPagerAdapter {

        public List<TabEntry> tabs;
        public final ProductType requestType;

        public TabsAdapter(FragmentManager fragmentManager, ArrayList<TabEntry> tabs, ProductType type) {
            super(fragmentManager);
            this.tabs = tabs;
            requestType = type;
        }

        @Override
        public final int getCount() {
            return tabs.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        /**
         * Creates the fragment reflectively, which needs an accessible no-argument constructor. It
         * passes "arg.key.tag" and, only when requestType is set, "arg.key.type" as the enum name,
         * for example "TOOL". A reflection failure prints the stack trace and returns null, as
         * does position -1.
         */
        @Override
        public final Fragment getItem(int position) throws IllegalArgumentException {
            if (position != -1) {
                TabEntry entry = tabs.get(position);
                try {
                    // Create new fragment and pass data to the fragment
                    StorePagerFragment store = entry.fragment.newInstance();
                    Bundle args = new Bundle();
                    args.putString("arg.key.tag", entry.tag);
                    if (requestType != null) {
                        args.putString("arg.key.type", requestType.name());
                    }
                    store.setArguments(args);

                    // Return view
                    return store;
                }
                catch (InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
