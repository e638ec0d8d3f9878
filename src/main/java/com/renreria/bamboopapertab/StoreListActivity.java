/*
 * Runs the store screen, which lists purchasable styles, tools and packs parsed from XML resources
 * and shows each item's buy button from the state of its product in the StoreManager catalog. A
 * navigation drawer can swap the list for preference fragments kept on the fragment back stack,
 * while drawerHistory holds drawer positions that onBackPressed pops to decide what to restore.
 * When the screen is opened from the creation screen, the drawer is locked and the toolbar shows a
 * back arrow instead. Purchases of the requested product type, or of a pack, set resultCode, which
 * finish hands back to the caller. The request type, result code and purchase SKU survive
 * recreation through the saved instance state.
 */
package com.renreria.bamboopapertab;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.style.preview.DrawerListAdapter;
import app.billing3.InitStatus;
import app.billing3.StoreManager;
import app.store3.StoreSectionParser;
import app.store2.ProductCatalog;
import app.store2.StoreItem;
import app.ui2.ActionClickListener;
import app.ui2.BaseActivity;
import app.ui2.ConsumeTouchListener;
import app.ui2.DispatchObserver;
import app.ui2.DrawerItemSelectRunnable;
import app.ui2.MultiScreenObserver;
import app.ui2.NavigationClickListener;
import app.ui2.PendingPurchaseClickListener;
import app.ui2.PurchaseClickListener;
import app.ui2.ResultObserver;
import app.ui2.ScreenStateObserver;
import app.ui2.StoreListDrawerToggle;

import com.renreria.bamboopapertab.view.StoreButton;

import product.Product;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class StoreListActivity extends BaseActivity {
    public static final int NO_RESULT = 0;

    public DrawerLayout drawerLayout;
    public ListView drawerList;
    public AlertDialog drawerToggle;
    /**
     * Set when a drawer row is clicked, just before the drawer starts closing; it is not run in
     * this class.
     */
    public Runnable pendingDrawerAction;
    public ListView storeListView;
    public StoreListAdapter storeListAdapter;
    /**
     * Shared StoreManager from getInstance(this); it supplies the product catalog and the
     * observable purchase, promo, connection and init state.
     */
    public StoreManager storeViewModel;
    public View fragmentContainer;
    public View progressBar;
    /**
     * Tag of the fragment on top of the back stack, null before any fragment is shown and "" once
     * the back stack empties.
     */
    public String currentFragmentName;
    /** True while a preferences fragment is shown */
    public boolean fragmentShown;
    public int animationDuration;
    /**
     * Product type requested by the caller through the "product.type" extra, null when absent;
     * updateResultCode maps it to the result code.
     */
    public Product.ProductType requestType;
    /**
     * Starts at -1, the value of Activity.RESULT_OK, and stays there unless updateResultCode sets
     * 2, 3 or 4.
     */
    public int resultCode = -1;
    /**
     * When non-null, onResume looks up this SKU's product and uses its type to update the result
     * code.
     */
    public String purchaseSku;

    // drawer positions by fragment name; "none" is the store item
    public HashMap drawerPositions = new HashMap();
    /**
     * Drawer positions that onBackPressed pops and peeks to choose which screen and which checked
     * row to restore.
     */
    public Stack<Integer> drawerHistory = new Stack<Integer>();

    /**
     * Shows a preferences fragment in place of the store list. Only the first fragment on the
     * back stack is faded in.
     */
    public static void showFragment(StoreListActivity activity, Fragment fragment, String tag) {
        // Read before the transaction is built: an empty back stack means this is the first
        // fragment, so only it gets the fade animations and later replacements use the defaults.
        boolean firstFragment = activity.getSupportFragmentManager().getBackStackEntryCount() < 1;
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (firstFragment) {
            transaction.setCustomAnimations(R.anim.fragment_fade_in_anim, R.anim.fragment_fade_out_anim,
                    R.anim.fragment_fade_in_anim, R.anim.fragment_fade_out_anim);
        }
        // The tag doubles as the back stack entry name, which onBackPressed reads back through
        // getBackStackEntryAt(...).getName().
        transaction.replace(R.id.preferance_fragment_container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
        activity.fragmentShown = true;
        activity.currentFragmentName = tag;
        // The container fades in while the store list is hidden straight away.
        activity.showFragmentContainer();
        if (activity.storeListView.getVisibility() != View.GONE) {
            activity.storeListView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        setContentView(R.layout.store_list_layout);

        progressBar = findViewById(R.id.progress_bar);
        storeViewModel = StoreManager.getInstance(this);

        Intent intent = getIntent();
        boolean openFromCreationScreen = false;
        int highlightedItemId = -1;
        // Extras are read only on a fresh launch; after recreation these values come from
        // onRestoreInstanceState instead. getInt without a default returns 0 for a missing key, so
        // highlightedItemId keeps -1 only when there are no extras or the activity is being
        // recreated.
        if (intent != null && intent.getExtras() != null && savedInstanceBundle == null) {
            // 2 maps to STYLE and 1 to TOOL; any other value, including the -1 default, leaves
            // requestType null.
            switch (intent.getExtras().getInt("product.type", -1)) {
                case 2:
                    requestType = Product.ProductType.STYLE;
                    break;
                case 1:
                    requestType = Product.ProductType.TOOL;
                    break;
            }

            openFromCreationScreen = intent.getExtras().getBoolean("com.renreria.bamboopapertab.store.return.creation");
            highlightedItemId = intent.getExtras().getInt("store.highlighted.item.id");
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.store_toolbar);
        // Without a toolbar neither the drawer nor the back arrow is set up and drawerList stays
        // null, which onResume checks for.
        if (toolbar != null) {
            if (!openFromCreationScreen) {
                // prepare the navigation drawer
                drawerList = (ListView) findViewById(R.id.drawer_list);
                DrawerListAdapter drawerAdapter = new DrawerListAdapter(this);
                // Records the position of the store row under "none", the default checked row used
                // by onResume and onBackPressed; if several rows had that id the last one would
                // win.
                for (int i = 0; i < drawerAdapter.getCount(); i++) {
                    long id = drawerAdapter.getItemId(i);
                    if (id == R.id.drawer_item_store) {
                        drawerPositions.put("none", i);
                    }
                }
                // A second adapter instance is attached, so the positions found above hold only
                // while both list the same rows in the same order.
                drawerList.setAdapter(new DrawerListAdapter(this));
                drawerList.setOnItemClickListener(drawerItemClickListener);

                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawerLayout.findViewById(R.id.drawer_list_image).
                        setOnTouchListener(new ConsumeTouchListener(0));
                ActionBarDrawerToggle toggle = new StoreListDrawerToggle(this, this, drawerLayout, toolbar);

                // syncState aligns the toggle's indicator with the drawer's current open or closed
                // state.
                drawerLayout.setDrawerListener(toggle);
                toggle.syncState();
                toolbar.setNavigationIcon(R.drawable.btn_drawer_stateful);
            } else {
                DrawerLayout viewById = (DrawerLayout) findViewById(R.id.drawer_layout);
                // Lock mode 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED, so the drawer cannot be
                // opened on this path.
                viewById.setDrawerLockMode(1);

                toolbar.setNavigationIcon(R.drawable.btn_prev_page_stateful);
                toolbar.setNavigationOnClickListener(new ActionClickListener(this, 1));
            }
        }

        storeListView = (ListView) findViewById(R.id.store_list_view);

        // The order of these resources sets the order of sections in the list: styles, then tools,
        // then packs.
        int[] storeItemsXmls = {R.xml.store_items_style, R.xml.store_items_tools, R.xml.store_items_pack};
        ArrayList<StoreItem> items = new ArrayList<StoreItem>();

        StoreSectionParser itemParser = new StoreSectionParser();
        itemParser.storeItemsEnabled = true;
        ProductCatalog catalog = storeViewModel.productCatalog;
        // proStyles is true only when the catalog holds a product for the SKU mapped to the pro
        // pack id.
        itemParser.proStyles = catalog.findProductBySku(catalog.getSkuById(R.id.pack_pro)) != null;

        for (String id : getResources().getStringArray(R.array.stylus_feel_galaxy_note_ids)) {
            if (Build.DEVICE.equals(id)) {
                break;
            }
        }
        for (int i = 0; i < storeItemsXmls.length; i++) {
            Integer xmlId = storeItemsXmls[i];
            // Each resource's parsed items are appended, so headers and items keep their XML order
            // within each section.
            items.addAll((Collection<StoreItem>) itemParser.parseResource(xmlId, this));
        }

        storeListAdapter = new StoreListAdapter(this, items);
        storeListView.setAdapter(storeListAdapter);

        // findPositionById returns -1 when no item has the id, and that position is passed on
        // unchanged.
        if (highlightedItemId != -1) {
            int position = storeListAdapter.findPositionById(highlightedItemId);

            storeListView.setItemChecked(position, true);
            storeListView.setSelection(position);
        }

        ((ImageView) findViewById(R.id.promo_code_button)).setOnClickListener(new NavigationClickListener(this,
                1));

        fragmentContainer = findViewById(R.id.preferance_fragment_container);
        animationDuration = getResources().getInteger(R.integer.show_fragment_animation_duration);

        // Registered after the adapter and fragment container exist; with this activity as owner,
        // each observer is removed when the activity is destroyed.
        storeViewModel.purchaseResult.observe(this, new ResultObserver(this, 1));
        storeViewModel.promoApplied.observe(this, new ScreenStateObserver(this, 2));
        storeViewModel.connectionState.observe(this, new MultiScreenObserver(this, 3));
        storeViewModel.initState.observe(this, new DispatchObserver(this, 1));

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys are read back in onRestoreInstanceState; the enum is stored as a
        // Serializable.
        outState.putSerializable("com.renreria.bamboopapertab.store.request.type", requestType);
        outState.putInt("com.renreria.bamboopapertab.store.result.code", resultCode);
        outState.putString("com.renreria.bamboopapertab.store.purchase.sku", purchaseSku);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        requestType = (Product.ProductType) savedInstanceState.getSerializable("com.renreria.bamboopapertab.store.request.type");
        resultCode = savedInstanceState.getInt("com.renreria.bamboopapertab.store.result.code");
        purchaseSku = savedInstanceState.getString("com.renreria.bamboopapertab.store.purchase.sku", null);
        // onCreate has already built the adapter by now, so the rows can be rebound with the
        // restored values.
        storeListAdapter.notifyDataSetChanged();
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
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Billing setup is retried on every resume while it is still not initialized.
        if(storeViewModel.initState.getValue() == InitStatus.NOT_INITIALIZED) {
            storeViewModel.retryInit();
        }

        // A missing product passes null, which leaves resultCode unchanged; otherwise its type is
        // checked against the requested type.
        if(purchaseSku != null) {
            Product product = storeViewModel.productCatalog.findProductBySku(purchaseSku);
            updateResultCode(product == null ? null : product.type);
        } else {
            storeViewModel.refreshState();
        }

        if(drawerList != null) {
            // Defaults to the store row, then switches to the current fragment's row when its tag
            // has a recorded position.
            int selection = (Integer) drawerPositions.get("none");
            if (currentFragmentName != null && drawerPositions.containsKey(currentFragmentName)) {
                selection = (Integer) drawerPositions.get(currentFragmentName);
            }
            drawerList.setItemChecked(selection, true);
        }
    }

    /**
     * Acts only when request is PACK, or non-null and equal to requestType; requestType's ordinal
     * then maps 0 to 2, 1 to 3 and 2 to 4, for example ordinal 1 gives resultCode 3. A null
     * request, a type mismatch or any other ordinal leaves resultCode as it was.
     */
    public final void updateResultCode(Product.ProductType request) {
        if (request == Product.ProductType.PACK || request != null && request == requestType) {
            // a pack purchase or a purchase of the requested type sets the result from the requested type
            switch (requestType.ordinal()) {
                case 0:
                    resultCode = 2;
                    break;
                case 1:
                    resultCode = 3;
                    break;
                case 2:
                    resultCode = 4;
                    break;
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open drawer, then unwinds drawer history while a fragment is shown,
        // and only otherwise finishes through the default handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fragmentShown) {
            // With a fragment shown but an empty history, the press does nothing at all.
            if(drawerHistory.size() != 0){
                // The popped position is the row being left, and the new top of the stack, if any,
                // is the row being returned to.
                int previousPosition = drawerHistory.pop();
                long id = drawerList.getAdapter().getItemId(previousPosition);
                switch ((int) id) {
                    case R.id.drawer_item_info:
                    case R.id.drawer_item_will:
                    case R.id.drawer_item_spark:
                        // The store list comes back only when nothing remains in history or the
                        // row returned to is the store row; otherwise the container stays and
                        // shows the fragment underneath.
                        if(drawerHistory.size() == 0 || drawerList.getAdapter().getItemId(drawerHistory.peek()) == R.id.drawer_item_store){
                            if (storeListView.getVisibility() != View.VISIBLE) {
                                storeListView.setVisibility(View.VISIBLE);
                            }
                            if (fragmentContainer.getVisibility() != View.GONE) {
                                fragmentContainer.setVisibility(View.GONE);
                            }
                        }
                        fragmentShown = false;
                        if (getSupportFragmentManager() != null) {
                            // Popping immediately updates the back stack before it is read; if
                            // entries remain, the new top's name becomes current and fragmentShown
                            // is set again, otherwise the name becomes "".
                            getSupportFragmentManager().popBackStackImmediate();
                            if(getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
                                currentFragmentName = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() -1).getName();
                                fragmentShown = true;
                            } else {
                                currentFragmentName = "";
                            }
                        }
                        break;
                    // Leaving the store row for a fragment screen hides the list and fades the
                    // container back in, leaving fragmentShown true.
                    case R.id.drawer_item_store:
                        if (storeListView.getVisibility() != View.GONE) {
                            storeListView.setVisibility(View.GONE);
                        }
                        showFragmentContainer();
                        break;
                }

                // Checks the row now on top of history, or the store row once history is empty.
                drawerList.setItemChecked(drawerHistory.size() > 0 ? drawerHistory.peek() : (int) drawerPositions.get("none"), true);
            }
        } else {

            super.onBackPressed();
        }
    }

    public final void showFragmentContainer(){
        // Does nothing when already visible; otherwise alpha animates to 1 over animationDuration
        // and visibility becomes VISIBLE only when the animation ends, so a container that was
        // GONE stays GONE until then.
        if(fragmentContainer.getVisibility() != View.VISIBLE) {
            fragmentContainer.animate().alpha(1).setDuration(animationDuration)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            fragmentContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }).start();
        }
    }

    @Override
    public final void finish() {
        // The result is set before super.finish so the caller receives it; this covers the home
        // button and the toolbar back arrow alike.
        setResult(resultCode);
        super.finish();
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when onCreate
     * attaches it to the drawer list.
     */
    public final AdapterView.OnItemClickListener drawerItemClickListener = new DrawerItemClickListener();

    public final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        public final StoreListActivity activity = StoreListActivity.this;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the clicked row stays checked; the drawer then closes, and the stored runnable
            // is not started here.
            pendingDrawerAction = new DrawerItemSelectRunnable(this, view, position);
            drawerList.clearChoices();
            drawerList.setItemChecked(position, true);
            drawerList.setSelection(position);

            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds two row kinds, headers and store items, and decodes every item image once when the
     * adapter is created.
     */
    public final class StoreListAdapter extends BaseAdapter {

        public final StoreListActivity activity = StoreListActivity.this;
        public Context context;
        public List<StoreItem> items;
        public int itemLayoutRes;
        public int headerLayoutRes;
        /**
         * Keyed by image resource id; items sharing an image each decode it, and the later decode
         * replaces the earlier one.
         */
        public SparseArray<Bitmap> bitmapCache = new SparseArray<Bitmap>();

        public StoreListAdapter(Context context, ArrayList<StoreItem> items) {
            this.context = context;
            this.itemLayoutRes = R.layout.store_list_item_layout;
            this.headerLayoutRes = R.layout.store_list_header_layout;

            this.items = items;
            Resources resources = context.getResources();
            final int itemPreviewImgSize = resources.getDimensionPixelSize(R.dimen.store_list_item_image_preview_size);
            final int stylusImgSize = resources.getDimensionPixelSize(R.dimen.store_list_item_stylus_image_preview_size);

            for (StoreItem item: this.items) {
                if(!item.isHeader()) {
                    int imgId = item.getImageResId();
                    // Init and cache the bitmaps only for the non header items.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imgId);
                    bitmapCache.put(imgId, bitmap);
                }
            }
        }

        /**
         * Linear scan by item id that returns the index of the first match, or -1 when none
         * matches.
         */
        public final int findPositionById(int id) {
            for (StoreItem storeItem : items) {
                if (storeItem.getId() == id) {
                    return items.indexOf(storeItem);
                }
            }

            return -1;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Every row reports itself disabled, so the list takes no row clicks and purchases go only
         * through each row's StoreButton.
         */
        @Override
        public final boolean isEnabled(int position) {
            return false;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return items.get(position).getId();
        }

        /**
         * Types as used in getView: a header of type 0 hides its top spacing, an item of type 2
         * cannot be overridden by the pack, and an item of type 3 has no buy button.
         */
        @Override
        public final int getItemViewType(int position) {
            return items.get(position).getType();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            StoreItem storeItem = (StoreItem) getItem(position);

            // Item rows are always inflated anew, ignoring convertView, and their child views are
            // kept as tags keyed by their own ids.
            if (!storeItem.isHeader()) {
                convertView = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
                convertView.setTag(R.id.store_list_item_image_preview, convertView.findViewById(R.id.store_list_item_image_preview));
                convertView.setTag(R.id.store_list_item_title, convertView.findViewById(R.id.store_list_item_title));
                convertView.setTag(R.id.store_list_item_description, convertView.findViewById(R.id.store_list_item_description));
                convertView.setTag(R.id.store_item_buttons, convertView.findViewById(R.id.store_item_buttons));

                TextView titleView = (TextView) convertView.getTag(R.id.store_list_item_title);
                titleView.setText(storeItem.getName());

                TextView descriptionView = (TextView) convertView.getTag(R.id.store_list_item_description);
                descriptionView.setText(storeItem.getDescription());

                // Type 3 items skip the button setup entirely.
                if (storeItem.getType() != 3) {
                    StoreButton storeButton = (StoreButton) convertView.getTag(R.id.store_item_buttons);
                    storeButton.setVisibility(View.VISIBLE);
                    storeButton.setClickable(true);
                    String sku = storeItem.getSku();
                    Product product = storeViewModel.productCatalog.findProductBySku(sku);
                    ProductCatalog catalog = storeViewModel.productCatalog;
                    String packSku = catalog.proPackSku;
                    // The pack state stays null when the catalog has no pro pack SKU or no product
                    // for it.
                    Product.ProductState packState = null;
                    if (packSku != null) {
                        Product pack = catalog.findProductBySku(packSku);
                        if (pack != null) {
                            packState = pack.state;
                        }
                    }

                    // Owning access through the pack counts only when the pack is AVAILABLE or
                    // pending related items, and never for type 2 items.
                    boolean packAvailable = packState == Product.ProductState.AVAILABLE || packState == Product.ProductState.UNAVAILABLE_PENDING_RELATED_ITEMS;
                    boolean canOverride = packAvailable;
                    if (storeItem.getType() == 2) {
                        canOverride = false;
                    }
                    // A missing product shows UNAVAILABLE; pending and available products show
                    // details with their own click listener; any other state is shown as
                    // non-purchasable.
                    if (product == null) {
                        storeButton.setNonPurchasableStatus(Product.ProductState.UNAVAILABLE);
                    } else if (product.state == Product.ProductState.UNAVAILABLE_PENDING_RELATED_ITEMS) {
                        storeButton.setStatusDetails(product.state, product.purchaseToken, canOverride);
                        storeButton.setClickListeners(new PendingPurchaseClickListener(this, convertView));
                    } else if (product.state == Product.ProductState.AVAILABLE) {
                        storeButton.setStatusDetails(product.state, product.purchaseToken, canOverride);
                        storeButton.setClickListeners(new PurchaseClickListener(0, this, product));
                    } else {
                        storeButton.setNonPurchasableStatus(product.state);
                    }
                }

                // Non-header items were all decoded in the constructor, so their images come from
                // the cache.
                Bitmap cachedBitmap = bitmapCache.get(storeItem.getImageResId());

                ImageView imageView = (ImageView) convertView.getTag(R.id.store_list_item_image_preview);
                imageView.setImageBitmap(cachedBitmap);
            } else {
                // A header row is reused only when it is not an item row; the top spacing is set
                // only at inflation, so a reused header keeps the spacing from its first bind.
                if (convertView == null || convertView.getId() == R.id.store_list_item) {
                    convertView = LayoutInflater.from(context).inflate(headerLayoutRes, parent, false);
                    convertView.setTag(R.id.store_list_header, convertView.findViewById(R.id.store_list_header));
                    convertView.findViewById(R.id.store_list_header_top_spacing).setVisibility(storeItem.getType() == 0 ? View.GONE : View.VISIBLE);
                }

                // The header text is set on every bind, whether the view was reused or newly
                // inflated.
                TextView headerView = (TextView) convertView.getTag(R.id.store_list_header);
                headerView.setText(storeItem.getName());
            }

            return convertView;
        }
    }
}
