/*
 * Hosts the introduction flow that the launcher starts on first run or after an update. An
 * IntroductionPresenter does the work, and this activity hands it activity results, back presses
 * and the lifecycle, and turns its login requests into requestLogin calls. The activity also
 * answers import requests that arrive before first run is complete by showing a notice. It
 * remembers across recreation and new intents whether that notice has already been handled.
 */
package com.renreria.bamboopapertab;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;

import app.auth.LoginEvent;

import app.dialog.DialogUtils;

import app.ink.Resource;

import app.intro.IntroductionHost;

import app.listeners.IntroductionPresenter;

import app.storage.DataPersistence;
import app.storage.PathResolver;

import app.ui2.BaseActivity;
import app.ui2.MultiScreenObserver;

import com.renreria.bamboopapertab.view.IntroductionView;

public class IntroductionActivity extends BaseActivity implements IntroductionHost
{
	public IntroductionPresenter presenter;
	public IntroductionView introductionView;
	/**
	 * Set once an incoming intent has been checked, so the same notice is not shown again after
	 * recreation; it is kept in the saved instance state.
	 */
	public boolean importRequestHandled;


	public static final int DEFAULT_STATE = 0;


	public final void handleImportIntent(Intent intent)
	{
		// A notice appears only for intents flagged as import requests that are not yet handled;
		// quick-note intents get an OK alert, others a plain message.
		if (intent != null && intent.getBooleanExtra("com.renreria.bamboopapertab.importRequested", false) && !importRequestHandled)
		{
			boolean isQuickNoteIntent = intent.getBooleanExtra("com.renreria.bamboopapertab.quickNoteIntent", false);

			if (isQuickNoteIntent)
			{
				DialogUtils.showAlertWithOk(presenter.getContext(), null, presenter.getContext().getResources().getString(R.string.general_file_exchange_first_run_not_completed), null, null);
			}
			else
			{
				DialogUtils.showMessage(R.string.file_exchange_first_run_not_completed, presenter.getContext());
			}
		}
		// Marked handled even when no notice was shown, so a restored activity does not examine
		// the same intent again.
		importRequestHandled = true;
	}

	/**
	 * Opens the cloud account's sign-up or sign-in screen.
	 */
	@Override
	public final void startInkSpace(boolean signUp)
	{
		requestLogin(signUp);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);

		importRequestHandled = false;

		if (savedInstanceState != null)
		{
			// The restored flag overrides the fresh false, so recreation with the same intent
			// shows nothing.
			importRequestHandled = savedInstanceState.getBoolean("state_key_import_request_handled");
		}

		Intent intent = getIntent();
		boolean appUpdate = intent != null && intent.getBooleanExtra("application_update", false);

		introductionView = findViewById(R.id.introduction_container);

		// Both services are looked up by custom names through the application context.
		DataPersistence dataPersistence = (DataPersistence) getApplicationContext().getSystemService("dataPersistenceManager");
		PathResolver pathResolver = (PathResolver) getApplicationContext().getSystemService("pathResolver");

		presenter = new IntroductionPresenter(this, dataPersistence, pathResolver, introductionView, appUpdate, getSupportFragmentManager(), (LifecycleRegistry) getLifecycle());
		presenter.activity = this;

        // The presenter receives results for request code 300 and back presses, so it must exist
        // before these registrations.
        registerResultHandler(300, presenter);
        setBackPressListener(presenter);
		handleImportIntent(intent);
	}

	@Override
	public final void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent, and resetting the flag lets
		// a new import request show its notice.
		setIntent(intent);
		importRequestHandled = false;
		handleImportIntent(intent);
	}

	@Override
	public final void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("state_key_import_request_handled", importRequestHandled);
	}

	@Override
    public final Observer<Resource<LoginEvent>> getSessionState()
	{
		return new MultiScreenObserver(this, 0);
	}
}
