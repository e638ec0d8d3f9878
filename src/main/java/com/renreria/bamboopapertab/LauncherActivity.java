/*
 * Sends each app launch to the right first screen after a splash delay. Once the window is
 * attached, a delayed task replaces the normal launch on Chinese-locale or Huawei devices while a
 * stored flag is still unset. Otherwise launchNextScreen reads first-run and version preferences,
 * the incoming intent and the migration state to choose between the introduction, the library and
 * the creation screen. It copies any import data and launch flags onto the chosen intent and posts
 * it on the handler. onCreate creates the handler and preference settings that every later step
 * uses.
 */
package com.renreria.bamboopapertab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.renreria.bamboopapertab.bradalix.BradaLixService;

import app.cloud.nimbus.UserStorageProvider;

import app.device.DeviceUtils;
import app.device.DisplayUtils;

import app.ui2.ActionRunnable;
import app.ui2.DeferredTask;
import app.ui2.DispatchRunnable;

import migration.MigrationStatus;

import settings.PreferenceSettings;

public class LauncherActivity extends Activity
{
	/**
	 * Created in onCreate; every delayed launch step is posted on it.
	 */
	public Handler handler;
	/**
	 * Looked up by name in onCreate through the overridden getSystemService.
	 */
	public PreferenceSettings prefsManager;


	public static final int DEFAULT_STATE = 0;


	/**
	 * The three flags travel as extras that IntroductionActivity reads.
	 */
	public final Intent createIntroductionIntent(boolean appUpdate, boolean importIntent, boolean isQuickNoteIntent)
	{
		Intent intent = new Intent("android.intent.action.MAIN");

		intent.setComponent(new ComponentName(this, IntroductionActivity.class));
		intent.addFlags(268435456);
		intent.putExtra("application_update", appUpdate);
		intent.putExtra("com.renreria.bamboopapertab.quickNoteIntent", isQuickNoteIntent);
		intent.putExtra("com.renreria.bamboopapertab.importRequested", importIntent);

		return intent;
	}

	public final Intent createLibraryIntent(boolean importIntent, Intent sourceIntent)
	{
		Intent intent = Intent.makeMainActivity(new ComponentName(this, LibraryActivity.class));

		// For imports the incoming data, type, clip data and stream extra are copied, so the
		// library receives the shared content.
		if (importIntent)
		{
			intent.setDataAndType(sourceIntent.getData(), sourceIntent.getType());
			intent.setClipData(sourceIntent.getClipData());
			intent.putExtra("android.intent.extra.STREAM", (Uri) sourceIntent.getParcelableExtra("android.intent.extra.STREAM"));
		}
		return intent;
	}

	public final void checkPermissionsAndLaunch()
	{
		long delay = getResources().getInteger(R.integer.splash_screen_delay);

		// On Huawei devices the launch waits for a choice stored under this key; otherwise it
		// proceeds with the splash delay.
		if (DeviceUtils.isHuawei() && !prefsManager.prefs().getBoolean("huaweiAppPerimission", false))
		{
			handler.postDelayed(new DeferredTask(this, 0), delay);
		}
		else
		{
			launchNextScreen(delay);
		}
	}

	public final void launchNextScreen(long delay)
	{
		// Defaults to true, so an install with no stored preference counts as first run.
		boolean firstRun = prefsManager.prefs().getBoolean("firstRun", true);
		// An update is reported only after first run, when the resource version exceeds the stored
		// one; e.g. resource 5 against stored 4 gives true, and a missing stored value counts as
		// 0.
		boolean appUpdate = !firstRun && getResources().getInteger(R.integer.whats_new_version) > prefsManager.prefs().getInt("lastRunAppVersion", 0);

		Intent origIntent = getIntent();
		// An import needs content (data, clip data or a stream extra) and also either a VIEW or
		// SEND action or the custom import-action extra.
		boolean importRequested = origIntent != null && (origIntent.getData() != null || origIntent.getClipData() != null || origIntent.hasExtra("android.intent.extra.STREAM")) && ("android.intent.action.VIEW".equals(origIntent.getAction()) || "android.intent.action.SEND".equals(origIntent.getAction()) || origIntent.hasExtra("com.renreria.bamboopapertab.importIntentAction"));

		boolean fromHomescreen = origIntent != null && (origIntent.getBooleanExtra("com.renreria.bamboopapertab.fromHomescreenApp", false) || origIntent.getBooleanExtra("com.renreria.bamboopapertab.quickNoteIntent", false));
        boolean fromLauncher = origIntent != null && origIntent.getBooleanExtra("com.renreria.bamboopapertab.fromLauncherApp", false);

		UserStorageProvider userStorageProvider = UserStorageProvider.Companion.getInstance(this);
		boolean isPendingLogin = userStorageProvider.getMigration().getMigrationState() == MigrationStatus.PENDING_USER_LOGIN;

		if (DeviceUtils.isDexMode(this) == false)
		{
			DisplayUtils.syncCanvas(this, getWindow());
		}

		// When the launcher app starts this before first run is complete, a toast is shown and
		// nothing else is launched.
		if (firstRun && fromLauncher)
		{
			Toast toast = Toast.makeText(this, getString(R.string.general_file_exchange_first_run_not_completed), Toast.LENGTH_SHORT);
			toast.show();

			finish();
			return;
		}
		else if (firstRun)
		{
			DisplayUtils.saveCanvasSize(this, getWindow());
		}
		else if (appUpdate)
		{
			DisplayUtils.syncCanvas(this, getWindow());
		}

		Intent nextIntent;

		// Because && binds tighter than ||, first run always leads to the introduction, while an
		// update does so only with no pending login and no homescreen or launcher-app start.
		if (firstRun || appUpdate && !isPendingLogin && !fromHomescreen && !fromLauncher)
		{
			nextIntent = createIntroductionIntent(appUpdate, importRequested, fromHomescreen);
		}
		else
		{
			if (isPendingLogin)
			{
				// A pending login goes to the library without import data.
				nextIntent = createLibraryIntent(false, origIntent);
			}
			else if (fromHomescreen || fromLauncher)
			{
				// The incoming intent is copied, so its data and extras carry over to the creation
				// screen.
				nextIntent = new Intent(origIntent);
                if (fromLauncher)
                {
                    nextIntent.setComponent(new ComponentName(this, CreationModeActivity.class));
                }
                else
				{
					nextIntent.setComponent(new ComponentName(this, CreationModeActivity.class));
					nextIntent.putExtra("com.renreria.bamboopapertab.fromHomescreenApp", true);
					nextIntent.putExtra("com.renreria.bamboopapertab.openFromLibrary", true);

					if (appUpdate)
					{
						// After an update the introduction intent is stored in an extra for the
						// creation screen.
						nextIntent.putExtra("com.renreria.bamboopapertab.nextIntent", createIntroductionIntent(true, false, false));
					}
				}
			}
			else
			{
				nextIntent = createLibraryIntent(importRequested, origIntent);
			}
		}

        // setFlags replaces any flags already set; launcher-app starts replace the task and stay
        // out of recents, while others clear activities above the target and grant read access to
        // the passed URIs.
        if (fromLauncher)
        {
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else
        {
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Without an import an existing top instance is reused; with an import the action
            // becomes VIEW unless it is a homescreen start or the named service is running.
            if (importRequested == false)
            {
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            else if ((fromHomescreen || BradaLixService.isServiceRunning(getApplicationContext())) == false)
            {
                nextIntent.setAction("android.intent.action.VIEW");
            }
        }

		Runnable r = new DispatchRunnable(0, this, nextIntent);

		// Homescreen starts after setup skip the splash delay; e.g. fromHomescreen with firstRun
		// and appUpdate both false posts with 0 ms.
		handler.postDelayed(r, fromHomescreen && !firstRun && !appUpdate ? 0 : delay);
	}

	@Override
    public final Object getSystemService(String str)
	{
		// Falls back to the application context for names this activity does not resolve, which is
		// how the custom preference service name is found here.
		Object result = super.getSystemService(str);
		return result == null ? getApplicationContext().getSystemService(str) : result;
	}

	@Override
	public final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		long delay = getResources().getInteger(R.integer.splash_screen_delay);
		// The locale check comes before the Huawei check; while its flag is unset, the delayed
		// task takes the place of the normal launch.
		if (DeviceUtils.isChineseLocale() && !prefsManager.prefs().getBoolean("chineseRegulationPermission", false))
		{
			handler.postDelayed(new ActionRunnable(this, 0), delay);
		}
		else
		{
			checkPermissionsAndLaunch();
		}
	}

	@SuppressLint({"WrongConstant"})
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.is_smartphone))
		{
			setRequestedOrientation(7);
		}
		handler = new Handler();
		prefsManager = (PreferenceSettings) getSystemService("IPrefsManager");
	}

	/**
	 * Listens to a checkbox and to dialog buttons: the checkbox state is kept, the positive button
	 * (-1) saves it under the Huawei key and launches, the negative button (-2) closes the
	 * launcher, and any other button does nothing.
	 */
	public final class HuaweiPermissionListener implements CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener
	{
		public boolean checked;

		@Override
		public final void onCheckedChanged(CompoundButton compoundButton, boolean z)
		{
			checked = z;
		}

		@Override
		public final void onClick(DialogInterface dialogInterface, int i)
		{
			if (i != -2)
			{
				if (i == -1)
				{
					prefsManager.prefs().edit().putBoolean("huaweiAppPerimission", checked).apply();
					// Launches with no further delay once the choice is saved.
					launchNextScreen(0);
				}
			}
			else
			{
				finish();
			}
		}
	}
}
