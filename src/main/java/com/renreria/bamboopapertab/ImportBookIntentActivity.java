/*
 * Forwards every intent it receives to LauncherActivity, then finishes at once, so this activity
 * does not remain on the back stack.
 */
package com.renreria.bamboopapertab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class ImportBookIntentActivity extends Activity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Forward the incoming intent to the launcher activity, keeping the original action as an extra.
		Intent intent = getIntent();
		Intent actionIntent = new Intent(intent);
		actionIntent.setComponent(new ComponentName(this, LauncherActivity.class));
		// setFlags replaces the flags copied from the incoming intent, and
		// FLAG_GRANT_READ_URI_PERMISSION passes read access to the intent's data on to the
		// launcher.
		actionIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		actionIntent.putExtra("com.renreria.bamboopapertab.importIntentAction", intent.getAction());
		actionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(actionIntent);
		finish();
	}

}
