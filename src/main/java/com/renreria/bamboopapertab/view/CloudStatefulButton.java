/*
 * Shows a cloud sync button as two stacked ImageViews in a FrameLayout: a main icon tinted by a
 * colour state list that follows the button's own state, and a status badge drawn above it. The
 * icons are read from styled attributes at fixed indices in the constructor. setState picks the
 * icon pair and badge visibility for each CloudState, starts the sync-up animation while
 * synchronizing, and records a numeric syncStatus. Both animators target the badge and carry
 * listeners from app.preview that receive this button.
 */
package com.renreria.bamboopapertab.view;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;


import app.preview.CloudButtonBounceListener;
import app.preview.CloudButtonFadeListener;

import com.renreria.bamboopapertab.R;

public class CloudStatefulButton extends FrameLayout
{
    public ImageView iconView;
    public ImageView syncStatusView;

    public android.animation.AnimatorSet syncUpAnimator;
    public android.animation.AnimatorSet syncDownAnimator;

    public int syncStatus;


    public android.graphics.drawable.Drawable baseIcon;
    public android.graphics.drawable.Drawable disconnectedIcon;
    public android.graphics.drawable.Drawable synchronizingIcon;
    public android.graphics.drawable.Drawable staticIcon;
    public android.graphics.drawable.Drawable synchronizedIcon;
    public android.graphics.drawable.Drawable errorIcon;
    public android.graphics.drawable.Drawable undefinedIcon;


    public enum CloudState
    {
        DISCONNECTED,
        SYNCHRONIZING,
        SYNCHRONIZED,
        UNDEFINED,
        ERROR
    }

    public CloudStatefulButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Loading Icons from typed array
        TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.CloudStatefulButton, 0, 0);
        // If reading throws, the stack trace is printed and the icons not yet read stay null; the
        // array is recycled either way.
        try {
            baseIcon = array.getDrawable(1); // base static icon
            undefinedIcon = array.getDrawable(0); // undefined sync status
            disconnectedIcon = array.getDrawable(2); // not synchronized with the server
            synchronizingIcon = array.getDrawable(5); // synchronization in progress
            staticIcon = array.getDrawable(4); // initial state (it is not ensured that synchronization has already happened yet)
            synchronizedIcon = array.getDrawable(6); // synchronized with the server
            errorIcon = array.getDrawable(3); // synchronization error has occurred

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            array.recycle();
        }

        // Main Icon
        iconView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.cloud_image_view,null,false);
        iconView.setId(R.id.cloud_image_btn);
        // here is colors set
        iconView.setImageTintList(getResources().getColorStateList(R.color.library_button_stateful));
        iconView.setImageTintMode(PorterDuff.Mode.SRC_IN);

        // Duplicating the parent's state lets pressed and enabled states of the button drive the
        // tint list.
        iconView.setDuplicateParentStateEnabled(true);
        // Added first, so it is drawn beneath the status view.
        addView(iconView);


        // Sync Status Icon
        syncStatusView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.cloud_image_view,null,false);
        syncStatusView.setId(R.id.cloud_sync_status_view);



        // Added second, so the badge is drawn on top of the main icon.
        addView(syncStatusView);

        syncUpAnimator = (android.animation.AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.sync_up_anim);
        // Both animators animate the badge view only; the fade and bounce listeners get this
        // button.
        syncUpAnimator.setTarget(syncStatusView);
        syncUpAnimator.addListener(new CloudButtonFadeListener(this));

        syncDownAnimator = (android.animation.AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.sync_down_anim);
        syncDownAnimator.setTarget(syncStatusView);
        syncDownAnimator.addListener(new CloudButtonBounceListener(this));
    }

    /*
     * Updates the main icon and sync status view on cloud button
     */
    public void setState(CloudState state)
    {
        // A null state throws NullPointerException at the switch, because Java switches on an enum
        // call ordinal on it.
        switch (state)
        {
            case DISCONNECTED:
                iconView.setImageDrawable(baseIcon);
                syncStatusView.setImageDrawable(disconnectedIcon);
                syncStatusView.setVisibility(VISIBLE);
                break;
            case SYNCHRONIZING:
                iconView.setImageDrawable(baseIcon);
                syncStatusView.setImageDrawable(synchronizingIcon);
                syncStatusView.setVisibility(VISIBLE);
                if (syncUpAnimator!=null) syncUpAnimator.start();
                break;
            case SYNCHRONIZED:
                // While either animator is running, SYNCHRONIZED leaves both images unchanged;
                // only syncStatus is updated below.
                if(syncUpAnimator.isStarted()||syncDownAnimator.isStarted()){

                } else {
                    iconView.setImageDrawable(baseIcon);
                    syncStatusView.setImageDrawable(synchronizedIcon);
                    syncStatusView.setVisibility(VISIBLE);
                }
                break;
            case ERROR:
                iconView.setImageDrawable(baseIcon);
                syncStatusView.setImageDrawable(errorIcon);
                syncStatusView.setVisibility(VISIBLE);
                break;
            case UNDEFINED:
                // UNDEFINED is the one state that replaces the main icon, and it removes the badge
                // from layout.
                iconView.setImageDrawable(undefinedIcon);
                syncStatusView.setVisibility(GONE);
                break;
        }
        // 0: synchronized, 2: synchronizing, 1: any other state
        syncStatus = (state==CloudState.SYNCHRONIZED)?0
                :(state==CloudState.SYNCHRONIZING)?2
                :1;
    }

}
