/*
 * Store purchase control that shows a product state through two buttons, a purchase button and a
 * buy-in-pack button, by setting their text, background, text colour, visibility and clickability.
 * Callers pass the state with setStatusDetails, which first stores the price text and pack flag
 * that setStatus reads. They can also use setNonPurchasableStatus for any state but AVAILABLE.
 * setClickListeners wires one listener to both buttons through a throttled click stream and then
 * re-applies the state-based clickability.
 */
package com.renreria.bamboopapertab.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renreria.bamboopapertab.R;

import app.preview.ActionConsumer;
import product.Product;
import io.reactivex.Scheduler;
import rxview.ButtonClickObservable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class StoreButton extends LinearLayout {
    public static final int DEFAULT_STATE;
    /** Taps closer together than this reach the listener once. */
    private static final long THROTTLE_WINDOW_MS = 500L;

    public Button purchaseButton;
    public Button buyInPackButton;

    public Drawable availableBackground;
    public Drawable purchasedBackground;
    public Drawable freeBackground;
    public Drawable unavailableBackground;

    public int availableTextColor;
    public int disabledTextColor;
    public int freeTextColor;

    /**
     * Label on the purchase button for the two states that show a price; it is kept until the next
     * setStatusDetails call.
     */
    public String priceText;

    public Product.ProductState status;

    /**
     * Decides whether the buy-in-pack button is shown and clickable in the price-showing states;
     * the other states ignore it.
     */
    public boolean buyInPackEnabled;

    static {
        DEFAULT_STATE = 0;
    }

    public StoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StoreButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Turns clicks on the button into a stream and lets only the first click of each 500 ms window
     * through, timing the window on the computation scheduler. For example, taps at 0, 200 and 600
     * ms deliver the ones at 0 and 600. Clicks that pass go to an ActionConsumer built with the
     * listener and the button. A null button fails at once with a NullPointerException.
     */
    @SuppressLint("CheckResult")
    public static void setThrottledClickListener(final OnClickListener listener, Button button) {
        if (button == null) {
            throw new NullPointerException("view == null");
        }

        ButtonClickObservable clicks = new ButtonClickObservable(button);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        Scheduler scheduler = Schedulers.computation();
        if (unit == null) {
            throw new NullPointerException("unit is null");
        }
        if (scheduler == null) {
            throw new NullPointerException("scheduler is null");
        }
        clicks.throttleFirst(THROTTLE_WINDOW_MS, unit, scheduler).subscribe(new ActionConsumer(0, listener, button));
    }

    /**
     * Stores the state, refreshes clickability and then sets the look. The status must not be
     * null, because its ordinal is read.
     */
    private void setStatus(Product.ProductState status) {
        this.status = status;
        updateClickability();

        // Cases are the ordinals of the product state.
        switch (status.ordinal()) {
            // Reordering the enum's constants would change which branch each state takes. This
            // branch and case 6 both show priceText and honour buyInPackEnabled: this one with the
            // available look, case 6 with the unavailable background and the disabled text colour.
            case 1:
                if (buyInPackEnabled) {
                    buyInPackButton.setVisibility(VISIBLE);
                } else {
                    buyInPackButton.setVisibility(GONE);
                }
                purchaseButton.setBackground(availableBackground);
                purchaseButton.setText(priceText);
                purchaseButton.setTextColor(availableTextColor);
                break;
            case 0:
                buyInPackButton.setVisibility(GONE);
                purchaseButton.setBackground(freeBackground);
                purchaseButton.setText(getResources().getString(R.string.store_button_free));
                purchaseButton.setTextColor(freeTextColor);
                break;
            case 3:
                buyInPackButton.setVisibility(GONE);
                purchaseButton.setBackground(purchasedBackground);
                purchaseButton.setText(getResources().getString(R.string.store_button_purchased));
                purchaseButton.setTextColor(disabledTextColor);
                break;
            // These two states share the pending label and the purchased background.
            case 4:
            case 5:
                buyInPackButton.setVisibility(GONE);
                purchaseButton.setBackground(purchasedBackground);
                purchaseButton.setText(getResources().getString(R.string.store_button_pending));
                purchaseButton.setTextColor(disabledTextColor);
                break;
            case 2:
                buyInPackButton.setVisibility(GONE);
                purchaseButton.setBackground(unavailableBackground);
                purchaseButton.setText(getResources().getString(R.string.store_button_unavailable));
                purchaseButton.setTextColor(disabledTextColor);
                break;
            case 6:
                if (buyInPackEnabled) {
                    buyInPackButton.setVisibility(VISIBLE);
                } else {
                    buyInPackButton.setVisibility(GONE);
                }
                purchaseButton.setBackground(unavailableBackground);
                purchaseButton.setText(priceText);
                purchaseButton.setTextColor(disabledTextColor);
                break;
            // Any other ordinal keeps the previous text and look, although status and clickability
            // have already been updated.
            default:
                break;
        }
    }

    /**
     * Only AVAILABLE and UNAVAILABLE_PENDING_RELATED_ITEMS make the buttons interactive, and the
     * pack button only when buyInPackEnabled is set. Every other state, including a status that is
     * still null, disables both. Only the purchase button's enabled flag changes here.
     */
    public final void updateClickability() {
        if (status == Product.ProductState.AVAILABLE || status == Product.ProductState.UNAVAILABLE_PENDING_RELATED_ITEMS) {
            buyInPackButton.setClickable(buyInPackEnabled);
            buyInPackButton.setFocusable(buyInPackEnabled);
            purchaseButton.setClickable(true);
            purchaseButton.setFocusable(true);
            purchaseButton.setEnabled(true);
        } else {
            buyInPackButton.setClickable(false);
            buyInPackButton.setFocusable(false);
            purchaseButton.setClickable(false);
            purchaseButton.setFocusable(false);
            purchaseButton.setEnabled(false);
        }
    }

    /**
     * Each call subscribes the listener to both buttons and then re-applies the state-based
     * clickable and focusable flags once the listeners are attached.
     */
    public final void setClickListeners(OnClickListener listener) {
        setThrottledClickListener(listener, purchaseButton);
        setThrottledClickListener(listener, buyInPackButton);
        updateClickability();
    }

    /**
     * Runs from both constructors, before any status is set. All four backgrounds load the same
     * drawable resource and all three text colours load the same colour. With these resources the
     * states therefore differ by label, pack-button visibility and enabled state rather than by
     * colour.
     */
    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.store_button, this);

        purchaseButton = findViewById(R.id.store_purchase_button);
        buyInPackButton = findViewById(R.id.store_buy_in_pack_button);

        availableBackground = getResources().getDrawable(R.drawable.btn_raised_primary);
        freeBackground = getResources().getDrawable(R.drawable.btn_raised_primary);
        purchasedBackground = getResources().getDrawable(R.drawable.btn_raised_primary);
        unavailableBackground = getResources().getDrawable(R.drawable.btn_raised_primary);

        availableTextColor = getResources().getColor(R.color.white);
        freeTextColor = getResources().getColor(R.color.white);
        disabledTextColor = getResources().getColor(R.color.white);
    }

    public final void setStatusDetails(Product.ProductState status, String priceText, boolean buyInPackEnabled) {
        this.priceText = priceText;
        this.buyInPackEnabled = buyInPackEnabled;
        setStatus(status);
    }

    /**
     * AVAILABLE is ignored, so the button keeps what it already shows. Any other state is applied
     * with the price text and pack flag from the last setStatusDetails call.
     */
    public void setNonPurchasableStatus(Product.ProductState status) {
        if (Product.ProductState.AVAILABLE != status) {
            setStatus(status);
        }
    }
}
