/*
 * A frame for browsing pages that looks up its overflow button among its children when first asked
 * and then keeps it.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.renreria.bamboopapertab.R;

public class BrowsePagesActionBar extends FrameLayout
{
    public View overflowButton;
    public BrowsePagesActionBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * A null lookup is not cached, so it is tried again on the next call.
     */
    public View getOverflowButton()
    {
        if (overflowButton == null)
        {
            overflowButton = findViewById(R.id.browse_pages_action_overflow);
        }
        return overflowButton;
    }
}
