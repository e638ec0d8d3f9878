/*
 * Store item page: inflates a layout holding a description container, a preview container and a
 * StoreButton, and lets callers swap the content of both containers. inflateDescription rebuilds
 * the description area around the same StoreButton instance and fills in an optional title and
 * body. inflatePreview replaces the preview content.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renreria.bamboopapertab.R;

public class StorePageView extends RelativeLayout {
    public ViewGroup descriptionContainer;
    public ViewGroup previewContainer;
    public StoreButton statusButtons;

    public TextView titleView;
    public TextView descriptionView;

    public StorePageView(Context context) {
        super(context);
        initViews();
    }

    public StorePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StorePageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.store_item_view, this);

        descriptionContainer = findViewById(R.id.store_item_description_container);
        previewContainer = findViewById(R.id.store_item_preview_container);
        statusButtons = findViewById(R.id.store_item_buttons);
    }

    /**
     * Clearing the container drops all its children, the status buttons included. The buttons are
     * added back after the new layout, so they sit last and keep their earlier layout params.
     * addView needs statusButtons to have no parent at that point. Title and body views are looked
     * up across the whole page and are set only when the inflated layout provides them.
     */
    public final void inflateDescription(int layoutId, String title, String body) {
        descriptionContainer.removeAllViewsInLayout();
        LayoutInflater.from(getContext()).inflate(layoutId, descriptionContainer, true);
        descriptionContainer.addView(statusButtons, statusButtons.getLayoutParams());

        titleView = findViewById(R.id.store_description_title);
        descriptionView = findViewById(R.id.store_description_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        if (descriptionView != null) {
            descriptionView.setText(body);
        }
    }

    /**
     * With attachToRoot true, inflate returns previewContainer itself, not the root of the
     * inflated layout.
     */
    public final View inflatePreview(int layoutId) {
        previewContainer.removeAllViewsInLayout();
        return LayoutInflater.from(getContext()).inflate(layoutId, previewContainer, true);
    }

    public ViewGroup getDescriptionContainer() {
        return descriptionContainer;
    }

    public ViewGroup getPreviewContainer() {
        return previewContainer;
    }

    public StoreButton getStatusButtons() {
        return statusButtons;
    }
}
