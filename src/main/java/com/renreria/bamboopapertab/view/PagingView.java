/*
 * Square, vertically stacked widget that inflates the paging_view layout into itself and shows a
 * formatted page label above a browser button. init reads the touch tolerance and bottom padding
 * from resources, and those values drive both the initial padding and the later scaling done by
 * setBottomPaddingPercent. The label is rebuilt from pageNumberFormat, pageNumber and pageCount
 * only when updatePageText runs. setUseLightColor recolours the label and the button icon.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renreria.bamboopapertab.R;

import app.device.DeviceUtils;
import app.device.ResourceUtils;

import tooltip.TooltipUtils;

import androidx.core.content.res.ResourcesCompat;

public class PagingView extends LinearLayout {

    public TextView pagingText;

    public View browserButton;

    /**
     * -1 means the value has not been read from resources yet.
     */
    public int touchTolerance = -1;

    public int bottomPadding = -1;

    public int pageCount;

    /**
     * String resource id, formatted with pageNumber and then pageCount.
     */
    public int pageNumberFormat;

    public int pageNumber;

    public PagingView(Context context) {
        super(context);
        init();
    }

    public PagingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public final void init() {
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER);
        // Field initializers run before init, so on the first call from a constructor both values
        // are still -1 and are read here.
        if (bottomPadding == -1 || touchTolerance == -1) {
            touchTolerance = getResources().getDimensionPixelOffset(R.dimen.paging_view_touch_tolerance);
            if (DeviceUtils.isKindleFire()) {
                final Context context = getContext();
                bottomPadding = DeviceUtils.isKindleFire() ?
                        context.getResources().getDimensionPixelOffset(R.dimen.paging_view_padding_bottom_kindle) :
                        ResourceUtils.getNavigationBarHeight(context);
            }
            else {
                bottomPadding = getResources().getDimensionPixelOffset(R.dimen.paging_view_padding_bottom);
            }
        }
        pageNumberFormat = R.string.page_number;

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.paging_view, this, true);
        browserButton = findViewById(R.id.button_browser);
        browserButton.setFocusable(false);
        pagingText = (TextView) findViewById(R.id.paging_text);
        // Without a paging_text view, the content is anchored to the bottom instead of being
        // centred vertically.
        if (pagingText != null) {
            updatePageText();
        } else {
            setGravity(Gravity.BOTTOM | Gravity.CENTER);
        }

        setPadding(touchTolerance, touchTolerance, touchTolerance, bottomPadding);
    }

    /**
     * Callers that change pageNumber or pageCount must call this to refresh the label. Both start
     * at 0, so the first label is formatted with 0 and 0.
     */
    public final void updatePageText() {
        if (pagingText != null) {
            pagingText.setText(getResources().getString(pageNumberFormat, pageNumber, pageCount));
        }
    }

    /**
     * Forces a square using the larger dimension. For example, a 80x120 measurement becomes
     * 120x120.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int vWidth = getMeasuredWidth();
        int vHeight = getMeasuredHeight();
        int vSize = Math.max(vWidth, vHeight);
        setMeasuredDimension(vSize, vSize);
    }

    /**
     * Scales only the bottom padding, truncating toward zero; the other sides stay at
     * touchTolerance. With bottomPadding 40, a value of 50 gives 20 and 33 gives 13.
     */
    public void setBottomPaddingPercent(final float vPercent) {
        final int newPadding = (int) ((vPercent / 100) * bottomPadding);
        setPadding(touchTolerance, touchTolerance, touchTolerance, newPadding);
    }

    public void setTooltip(final int vResId) {
        TooltipUtils.setTooltip(browserButton, vResId);
    }

    /**
     * The chosen colour state list is applied to the label text and, with SRC_IN, to the browser
     * icon, so the icon takes the colour while keeping its own shape.
     */
    public void setUseLightColor(boolean vUseLightColor) {
        final ColorStateList newColorState;
        if (vUseLightColor) {
            newColorState = ResourcesCompat.getColorStateList(getResources(), R.color.toolbar_button_light_stateful, getContext().getTheme());
        } else {
            newColorState = ResourcesCompat.getColorStateList(getResources(), R.color.toolbar_button_stateful, getContext().getTheme());
        }

        if (pagingText != null) {
            pagingText.setTextColor(newColorState);
        }
        ImageView viewById = (ImageView) findViewById(R.id.button_browser);
        if (viewById != null) {
            viewById.setImageTintList(newColorState);
            viewById.setImageTintMode(PorterDuff.Mode.SRC_IN);
        }
    }
}
