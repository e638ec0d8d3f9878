/*
 * Shows the cloud ink account settings screen and picks one of two layouts at creation. If the
 * sync manager reports a logged-in session, it shows a settings view with sync switches and the
 * last sync time; otherwise it shows a sign-in view. That login state is read once in onCreate and
 * kept in signedIn, and bindViews uses it to decide whether the account name and switches exist to
 * be filled. Clicks from both layouts go to one onClick, which starts login or sign-up, opens web
 * links, shows the logout dialog or finishes the activity. Each bindViews call ends with a local
 * sync status broadcast.
 */
package com.renreria.bamboopapertab;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Observer;

import tooltip.TooltipUtils;

import app.auth.LoginEvent;
import app.auth.LoginFlow;

import app.broadcast.LocalBroadcasts;

import app.cloud.nimbus.NimbusCloudService;

import app.device.SurveyLauncher;

import app.ink.Resource;

import app.state.DisplayNameProvider;
import app.state.SyncPreferences;

import app.ui2.ScreenStateObserver;
import app.ui2.SyncSwitchAltListener;
import app.ui2.SyncSwitchListener;
import app.ui2.BaseActivity;

import java.util.concurrent.TimeUnit;

public class InkSpaceSettingsActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Set in onCreate before anything else reads it; login state, token store and sync settings
	 * all come through it.
	 */
	public NimbusCloudService syncManager;
	/**
	 * Snapshot taken in onCreate that selects the layout; it is not refreshed later, while the
	 * sign-in text reads the live login state.
	 */
	public boolean signedIn;


	public static final int DEFAULT_STATE = 0;


	/**
	 * Update the settings in the view.
	 *
	 * @param mainView the view of the current settings
	 */
	public final void bindViews(View mainView)
	{
		// Checked for null so bindViews can run over either layout.
		TextView signInOrOutText = mainView.findViewById(R.id.ink_space_settings_sign_in_or_out_text);
		if (signInOrOutText != null)
		{
			signInOrOutText.setText(getString(syncManager.isLoggedIn() ? R.string.ink_logout_button_text : R.string.ink_sign_up_button_text));
		}

		// The account text and switches are looked up only when signedIn held at creation, which
		// is when the settings layout was inflated.
		if (signedIn)
		{
			TextView accountText = mainView.findViewById(R.id.ink_space_settings_renreria_account_text);
			DisplayNameProvider tknStore = syncManager.getTokenStore();
			// With no token store the account text is set to null.
			accountText.setText(tknStore != null ? tknStore.resolveName(this) : null);

			SwitchCompat syncSwitch = mainView.findViewById(R.id.ink_space_settings_sync_switch);
			SwitchCompat cellularSyncSwitch = mainView.findViewById(R.id.ink_space_settings_cell_sync_switch);

			SyncPreferences prefs = syncManager.getSyncSettings();

			syncSwitch.setChecked(prefs.getSyncEnabled());
			syncSwitch.setVisibility(View.VISIBLE);

			cellularSyncSwitch.setChecked(prefs.getSyncOverCellularEnabled());
			cellularSyncSwitch.setVisibility(View.VISIBLE);

            // When the sync manager is marked deleted, both switches stay visible with their
            // checked state but cannot be toggled.
            boolean syncUnsupported = syncManager.markedDeleted;
			if (syncUnsupported)
			{
				syncSwitch.setEnabled(false);
				cellularSyncSwitch.setEnabled(false);
			}
			else
			{
				syncSwitch.setEnabled(true);
				cellularSyncSwitch.setEnabled(true);
			}
		}

        // Sent on every bind, whichever layout is showing.
        LocalBroadcasts.getInstance(this).sendBroadcast(new Intent("com.renreria.bamboopapertab.sync.status.changed"));
	}

	@Override
	public void onBackPressed()
	{
		View alertOverlay = findViewById(R.id.ink_space_settings_progress_overlay);
		// Back does nothing while the progress overlay is visible.
		boolean disableActivityExit = alertOverlay != null && alertOverlay.getVisibility() == View.VISIBLE;
		if (disableActivityExit)
		{
			return;
		}
		super.onBackPressed();
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
			// The same text shows the logout dialog when logged in and otherwise opens sign-in.
			case R.id.ink_space_settings_sign_in_or_out_text:
                if (syncManager.isLoggedIn())
                    showLogoutDialog(false);
                else
                    signOut(false);
				break;

			// The dashboard and account entries each open a web address read from string resources
			// through SurveyLauncher.
			case R.id.ink_space_settings_inkspace:
				Uri ibopLink = Uri.parse(getString(R.string.ink_space_view_dashboard_link));
				if (ibopLink != null)
                    SurveyLauncher.launch(this, ibopLink);
				break;

			case R.id.ink_space_settings_account_details:
				Uri accountLink = Uri.parse(getString(R.string.ink_space_books_on_web_link));
				if (accountLink != null)
                    SurveyLauncher.launch(this, accountLink);
				break;

			// The home buttons of both layouts simply close this screen.
			case R.id.ink_settings_home_button:
			case R.id.ink_space_sign_in_home_button:
				finish();
				break;

			// Sign-in passes false and sign-up passes true to the same login request.
			case R.id.ink_space_sign_in_sign_in_button:
				signOut(false);
				break;

			case R.id.ink_space_sign_in_sign_up_button:
				signOut(true);
				break;
		}
	}

	/**
	 * Opens the account screen, on sign-up when signUp is set, on sign-in otherwise.
	 */
	public final void signOut(boolean signUp)
	{
		requestLogin(signUp);
	}

	@SuppressLint({"WrongConstant"})
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Must be set before the isLoggedIn check below and before bindViews runs.
        syncManager = android.support.v4.media.ResourceParser.cloudService(this);

        signedIn = syncManager.isLoggedIn();
		if (signedIn)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.ink_space_settings_view);

			SwitchCompat syncSwitch = findViewById(R.id.ink_space_settings_sync_switch);
			SwitchCompat cellularSyncSwitch = findViewById(R.id.ink_space_settings_cell_sync_switch);
			// Each switch listener is given the other switch, so a change on one can act on its
			// partner.
			syncSwitch.setOnCheckedChangeListener(new SyncSwitchListener(this, cellularSyncSwitch));
			cellularSyncSwitch.setOnCheckedChangeListener(new SyncSwitchAltListener(this, syncSwitch));

			// Milliseconds since the stored last sync; e.g. a sync 90 000 ms ago gives diffSeconds
			// 90 and diffDays 0, so the relative-time branch is used.
			long diff = System.currentTimeMillis() - syncManager.preferences.getLastSyncTime();

			long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
			long diffDays = TimeUnit.MILLISECONDS.toDays(diff);

			// A minimum resolution of 0 lets the relative text go down to seconds.
			CharSequence timestamp = DateUtils.getRelativeTimeSpanString(syncManager.preferences.getLastSyncTime(), System.currentTimeMillis(), 0);

			TextView lastSync = findViewById(R.id.ink_space_settings_last_sync);
			// A last sync time in the future gives a negative diff and also lands in this just-now
			// branch.
			if (diffSeconds < 1)
			{
				lastSync.setText(getString(R.string.ink_last_sync_just_now_text).toLowerCase());
			}
			else if (diffDays > 31)
			{
				lastSync.setText(getString(R.string.ink_last_sync_month_text).toLowerCase());
			}
			else
			{
				// Only the resource prefix is lowercased; the relative span is appended as
				// DateUtils formats it.
				lastSync.setText(getResources().getString(R.string.ink_last_sync_text).toLowerCase() + " " + timestamp);
			}


			findViewById(R.id.ink_space_settings_sign_in_or_out_text).setOnClickListener(this);
			findViewById(R.id.ink_space_settings_inkspace).setOnClickListener(this);
			findViewById(R.id.ink_space_settings_account_details).setOnClickListener(this);

			View homeButton = findViewById(R.id.ink_settings_home_button);
			homeButton.setOnClickListener(this);
            TooltipUtils.setTooltip(homeButton,  R.string.tooltip_go_to_library);
		}
		else
		{
			// The sign-in layout is laid out behind the status bar instead of hiding it.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			setContentView(R.layout.ink_space_sign_in_view);

			Button notNowButton = findViewById(R.id.ink_space_sign_in_not_now_button);
			if (notNowButton != null)
			{
				// Hidden only if this layout contains the button.
				notNowButton.setVisibility(View.GONE);
			}

			findViewById(R.id.ink_space_sign_in_sign_up_button).setOnClickListener(this);
			findViewById(R.id.ink_space_sign_in_sign_in_button).setOnClickListener(this);

			View homeButton = findViewById(R.id.ink_space_sign_in_home_button);
			homeButton.setOnClickListener(this);
            TooltipUtils.setTooltip(homeButton,  R.string.tooltip_go_to_library);
		}
		// Runs on the content root after either layout is set, so it finds views from whichever
		// layout was inflated.
		bindViews(findViewById(android.R.id.content));
	}

	@Override
    public final Observer<Resource<LoginEvent>> getSessionState()
	{
		// Builds a new observer bound to this activity on each call.
		return new ScreenStateObserver(this, 0);
	}
}
