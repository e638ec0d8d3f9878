/*
 * Bottom bar holding the next and previous page buttons, with padding that follows the system
 * window insets. The bottom padding is always the base value from applyPadding plus bottomInset,
 * which onApplyWindowInsets updates. nextEnabled and previousEnabled remember each button's own
 * state, so turning the whole view off and on again restores the buttons as they were.
 */
package com.renreria.bamboopapertab.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renreria.bamboopapertab.R;

import app.device.DeviceUtils;
import app.device.ResourceUtils;

import app.drawing.StrokeRenderer2;

import tooltip.TooltipUtils;

public class PageNavigationView extends RelativeLayout {

    public ImageView nextButton;

    public ImageView previousButton;

    public boolean nextEnabled = true;

    public boolean previousEnabled = true;

    /**
     * Zero until insets are applied, and zero again while the immersive-sticky flag is set.
     */
    public int bottomInset;

    public int paddingBottom;

    public PageNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyPadding();
    }

    public PageNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyPadding();
    }

    public PageNavigationView(Context context) {
        super(context);
        applyPadding();
    }

    /**
     * Called from every constructor. With a base of 24 px and a bottom inset of 48 px, the bottom
     * padding becomes 72 px.
     */
    public final void applyPadding() {
        // EMUI devices also let the framework fit this view to the system windows.
        if (DeviceUtils.isEmui()) {
            setFitsSystemWindows(true);
        }
        final int horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.toolbar_container_horizontal_padding);
        final int toolbarVerticalPadding = getResources().getDimensionPixelOffset(R.dimen.toolbar_container_vertical_padding);

        if (DeviceUtils.isKindleFire()) {
            final Context context = getContext();
            paddingBottom = DeviceUtils.isKindleFire()
                    ? context.getResources().getDimensionPixelOffset(R.dimen.paging_view_padding_bottom_kindle)
                    : ResourceUtils.getNavigationBarHeight(context);
        }
        else {
            paddingBottom = getResources().getDimensionPixelOffset(R.dimen.paging_view_padding_bottom);
        }

        setPadding(horizontalPadding, toolbarVerticalPadding, horizontalPadding, paddingBottom + bottomInset);

    }

    /**
     * Keeps the current left, top and right padding and recomputes only the bottom. This relies on
     * the context being an Activity, since it is cast to reach the window's decor view.
     */
    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        final Context context = getContext();
        // 0x1000 is View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        final boolean hiddenSystemUi = context != null
                && (((Activity) context).getWindow().getDecorView().getSystemUiVisibility() & 0x1000) == 0x1000;
        bottomInset = hiddenSystemUi ? 0 : insets.getSystemWindowInsetBottom();
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), paddingBottom + bottomInset);
        return insets;
    }

    @Override
    public final void onFinishInflate() {

        super.onFinishInflate();
        nextButton = (ImageView) findViewById(R.id.page_navigation_next);
        // Each button's starting flag comes from the enabled state set in the layout.
        nextEnabled = nextButton.isEnabled();

        previousButton = (ImageView) findViewById(R.id.page_navigation_previous);
        previousEnabled = previousButton.isEnabled();

        String keyEventString = getResources().getString(R.string.shortcut_next);
        TooltipUtils.setTooltip(nextButton, R.string.tooltip_creation_mode_next_page, keyEventString);
        keyEventString = getResources().getString(R.string.shortcut_previous);
        TooltipUtils.setTooltip(previousButton, R.string.tooltip_creation_mode_previous_page, keyEventString);
    }

    public void setButtonTint(final ColorStateList vTint) {
        nextButton.setImageTintList(vTint);
        previousButton.setImageTintList(vTint);
    }

    /**
     * Disabling turns both buttons off without touching their flags. Enabling restores each button
     * from its flag, so a page button that was off before stays off.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
        } else {
            nextButton.setEnabled(nextEnabled);
            previousButton.setEnabled(previousEnabled);
        }
    }

    /**
     * Records the flag for later setEnabled(true) calls and also applies it to the button right
     * away.
     */
    public void setNextEnabled(boolean enabled) {
        nextEnabled = enabled;
        nextButton.setEnabled(enabled);
    }

    /**
     * Maps by enum ordinal, so reordering the orientation constants changes the result. Ordinals 0
     * and 2 leave the buttons upright, 1 and 3 rotate them by -90 degrees, and any other ordinal
     * leaves the rotation as it was.
     */
    public void setOrientation(StrokeRenderer2.Orientation orientation) {
        switch (orientation.ordinal()) {
            case 0:
                nextButton.setRotation(0);
                previousButton.setRotation(0);
                break;
            case 1:
                nextButton.setRotation(-90);
                previousButton.setRotation(-90);
                break;
            case 2:
                nextButton.setRotation(0);
                previousButton.setRotation(0);
                break;
            case 3:
                nextButton.setRotation(-90);
                previousButton.setRotation(-90);
                break;
        }
    }

    public void setPreviousEnabled(boolean enabled) {
        previousEnabled = enabled;
        previousButton.setEnabled(enabled);
    }

}
