/*
 * Handles button clicks for several dialogs, choosing behavior by kind and casting target to the
 * matching type. Only kind 0 checks which button was pressed.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.renreria.bamboopapertab.InkSpaceSettingsActivity;
import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.controller.LibraryController;

import app.device.SurveyLauncher;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
	public final int kind;
	public final Object target;

	public DialogClickListener2(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
		case 0:
			LauncherActivity launcher = (LauncherActivity) target;
			// Positive stores the consent flag and resumes the permission check, negative closes
			// the launcher, and any other button does nothing.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				launcher.prefsManager.prefs().edit().putBoolean("chineseRegulationPermission", true).apply();
				launcher.checkPermissionsAndLaunch();
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				launcher.finish();
			}
			break;
			
		case 1:
			LibraryActivity libraryActivity = (LibraryActivity) target;
			// reset the survey reminder counter and open the survey for this device type
			libraryActivity.prefsManager.prefs().edit().putInt("new_survey_count_key", -1).apply();
			// The resource flag selects the phone or the tablet survey link.
			Uri uri = libraryActivity.getResources().getBoolean(R.bool.is_smartphone)? 
			Uri.parse(libraryActivity.getString(R.string.user_survey_dialog_link_smart_phone)) : Uri.parse(libraryActivity.getString(R.string.user_survey_dialog_link_table));
			SurveyLauncher.launch(libraryActivity, uri);
			break;
			
		case 2:
			StoreActivity activity = (StoreActivity) target;
			dialog.dismiss();
			activity.finish();			
			break;
			
		case 3:
			LibraryController controller = (LibraryController) target;
			// The stored DISPLAYED value marks this update-required notice as already shown.
			controller.prefsManager.prefs().edit().putString("cloudErrorUpdateRequired", "DISPLAYED").apply();
			break;
			
		default:
			// Any other kind opens the settings screen, whichever button was pressed.
			Context context = (Context) target;
			Intent intent = new Intent(context, InkSpaceSettingsActivity.class);
			context.startActivity(intent);
			break;
			
		}
	}
}
