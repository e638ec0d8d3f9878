/*
 * Hosts the browse-pages panel, inflating its layout into this LinearLayout and exposing the list,
 * paging view, action bar and panel through fields and getters. Both constructors run initViews,
 * which first clears all children and cached references and then inflates and looks them up again.
 * The window-insets callback caches the bottom system inset, and getBottomInset reports it unless
 * the hosting activity's decor view has the sticky immersive flag set. setEnabled passes the
 * enabled state on to the list view and the action bar's overflow button.
 */
package com.renreria.bamboopapertab.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.renreria.bamboopapertab.R;

public class BrowsePagesContainer extends LinearLayout
{
    /**
     * Child references set by initViews; removeAllViews sets them to null until initViews runs
     * again.
     */
    public LinearLayout browsePages;
    public ExtendedListView listView;
    public PagingView pagingView;
    public BrowsePagesActionBar actionBar;

    // cache values for bottom insets
    public int bottomInset;

    public BrowsePagesContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews();
    }

    public BrowsePagesContainer(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);

        initViews();
    }

    public final void initViews()
    {
        // Clearing first runs the overridden removeAllViews, which also nulls the cached
        // references, so a repeated call doesn't stack a second copy of the layout.
        this.removeAllViews();

        // Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.browse_pages_container, this);

        listView = findViewById(R.id.browse_pages_list);
        actionBar = findViewById(R.id.browse_pages_contextual_action_bar);
        browsePages = findViewById(R.id.browse_pages);
        pagingView = findViewById(R.id.page_paging_container);

        boolean isSmartphone = getResources().getBoolean(R.bool.is_smartphone);
        // The separator is shown or hidden from a boolean resource, so phone layouts drop it
        // without a code branch.
        findViewById(R.id.browse_pages_separator).setVisibility(isSmartphone ? View.GONE : View.VISIBLE);

        // Starts with the paging view's focus pointing at the page navigation buttons.
        updateFocusLinks(false);
    }

    // Either clears the focus links of the paging view or points them at the page navigation buttons
    public final void updateFocusLinks(boolean phoneHack) {
        // View.NO_ID removes the explicit target, so the framework's own focus search picks the
        // next view.
        if(phoneHack) {
            pagingView.setNextFocusForwardId(View.NO_ID);
            pagingView.setNextFocusRightId(View.NO_ID);
            pagingView.setNextFocusLeftId(View.NO_ID);
        }
        else {
            pagingView.setNextFocusForwardId(R.id.page_navigation_next);
            pagingView.setNextFocusRightId(R.id.page_navigation_next);
            pagingView.setNextFocusLeftId(R.id.page_navigation_previous);
        }
    }

    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
        // The insets are only read and are returned unconsumed, so children still receive them.
        bottomInset = insets.getSystemWindowInsetBottom();

        return insets;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // Item appear and disappear animations follow the enabled state, so they are off while the
        // container is disabled.
        listView.setAnimateAppearing(enabled);
        listView.setAnimateDisappearing(enabled);
        listView.setEnabled(enabled);
        // This goes through actionBar, so setEnabled needs initViews to have run.
        getOverflowButton().setEnabled(enabled);
    }

    @Override
    public final void removeAllViews()
    {
        super.removeAllViews();

        // After this, the getters return null, and setEnabled, setUseLightColor and
        // setPanelVisible would throw until initViews inflates the layout again.
        listView = null;
        actionBar = null;
        browsePages = null;
        pagingView = null;
    }

    public LinearLayout getBrowsePages()
    {
        return browsePages;
    }

    public ExtendedListView getListView()
    {
        return listView;
    }

    public View getOverflowButton()
    {
        return actionBar.getOverflowButton();
    }

    public PagingView getPagingView()
    {
        return pagingView;
    }

    public int getBottomInset()
    {
        // hide inset when the activity is in immersive mode
        Activity activity = findActivity(getContext());
        // Context wrappers are unwrapped to find the activity; without one, the inset is kept.
        // Only the sticky immersive flag counts as immersive.
        boolean immersive = activity != null
                && (activity.getWindow().getDecorView().getSystemUiVisibility()
                        & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // For example, with a cached inset of 48 and the sticky immersive flag set, this returns
        // 0; without the flag, or with no activity found, it returns 48.
        return immersive ? 0 : bottomInset;
    }

    private static Activity findActivity(Context context)
    {
        // Follows getBaseContext down the wrapper chain, stopping at the first Activity, or
        // returning null once a context is not a ContextWrapper.
        while (context instanceof ContextWrapper)
        {
            if (context instanceof Activity)
            {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void setUseLightColor(boolean useLightColor)
    {
        pagingView.setUseLightColor(useLightColor);
    }

    public void setPanelVisible(boolean visible)
    {
        // INVISIBLE keeps the panel's layout space, so the surrounding views do not shift when it
        // is hidden.
        browsePages.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
