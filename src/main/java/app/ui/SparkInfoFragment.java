/*
 * Shows the spark info screen either as a popup variant or as the full view, chosen by a boolean
 * argument. It rebuilds its layout on configuration changes by detaching and re-attaching itself.
 * The view is kept in a field and receives a touch listener, an action button listener and, only
 * in popup mode, a close button listener.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renreria.bamboopapertab.R;

import app.ui2.ActionClickListener;
import app.ui2.ConsumeTouchListener;
import app.ui2.NavigationClickListener;

public class SparkInfoFragment extends Fragment {
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Stays false unless the popup_Fragment argument is true, and is read afresh on each view
     * creation.
     */
    public boolean isPopup;

    public View view;

    @Override // androidx.fragment.app.Fragment
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Detach and re-attach this fragment so its layout is inflated again.
        FragmentTransaction localFragmentTransaction_ = fm.beginTransaction();
        // Detaching destroys the view and attaching recreates it through onCreateView; commit
        // schedules the transaction rather than running it at once.
        localFragmentTransaction_.detach(this);
        localFragmentTransaction_.attach(this);
        localFragmentTransaction_.commit();
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.isPopup = getArguments().getBoolean("popup_Fragment");
        }
        if (this.isPopup) {
            this.view = inflater.inflate(R.layout.info_bamboo_spark_promo_view, container, false);
        } else {
            this.view = inflater.inflate(R.layout.info_bamboo_spark_view, container, false);
        }
        this.view.setOnTouchListener(new ConsumeTouchListener(1));
        this.view.findViewById(R.id.info_bamboo_spark_button).setOnClickListener(new ActionClickListener(this, 3));

        if (this.isPopup) {
            // Only the popup layout is searched for a close button and given a listener.
            this.view.findViewById(R.id.spark_promo_close_button).setOnClickListener(new NavigationClickListener(this, 3));
        }
        return this.view;
    }

}
