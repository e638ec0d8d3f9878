/*
 * Shows a screen where the user turns analytics collection on or off and reads text with links
 * about it. The switch starts from the in-memory AnalyticsState flag, and each toggle writes that
 * flag, Firebase, the tracker and the stored preference together so they stay in step.
 */
package com.renreria.bamboopapertab;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ui2.BaseActivity;
import settings.PreferenceSettings;
import shared.app.core.analytics.AnalyticsState;
import shared.external.services.reporting.AnalyticsTracker;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Pattern;

public class GoogleAnalyticsActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.google_analytics_layout);
        PreferenceSettings prefs = (PreferenceSettings)getSystemService("IPrefsManager");
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);

        SwitchCompat the_switch = (SwitchCompat)findViewById(R.id.settings_google_analytics_switch);
        boolean bAnalyticsState = AnalyticsState.enabled;
        // This runs before the listener is attached, so setting the starting state does not fire
        // the listener or write the same value back.
        the_switch.setChecked(bAnalyticsState);

        // Pass the opt-in choice on to Firebase, the tracker and the stored preferences
        the_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AnalyticsState.enabled = isChecked;
            fba.setAnalyticsCollectionEnabled(isChecked);
            AnalyticsTracker.getInstance().setCollectionEnabled(isChecked);
            prefs.setAnalyticsEnabled(isChecked);
        });

        View view_link = findViewById(R.id.analytics_text);
        String[] link_list = { this.getString(R.string.analytics_link_1), this.getString(R.string.analytics_link_2) };
        // Each link string is used both as the match pattern and as the link scheme
        for (String str : link_list) {
            // The string is compiled as a regular expression, so any regex metacharacters in it
            // are not matched literally.
            Pattern pattern = Pattern.compile(str);
            // The cast throws ClassCastException if the analytics_text view is not a TextView.
            Linkify.addLinks((TextView) view_link, pattern, str);
        }

        findViewById(R.id.back_button).setOnClickListener(view -> finish());

        // Moves focus to the container when the screen opens.
        findViewById(R.id.analytics_container).requestFocus();
    }
}
