/*
 * Finishes the book activity when animateOpen's zoom ends, then chooses where to go from the
 * launch details: the home screen, a next intent carried in the launch intent, or the library. The
 * owner must be a CreationModeController.CoverAnimationListener, whose controller holds the
 * activity and the launch intent.
 */
package com.renreria.bamboopapertab.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;

import app.device.QuickNoteManager;
import app.ui2.BaseActivity;

/**
 * Listener that finishes the activity when the zoom animation ends
 */

public final class ReturnToLibraryListener extends AnimatorListenerAdapter {

	public final BookTransitionAnimator.TransitionOwner owner;

	public ReturnToLibraryListener(BookTransitionAnimator.TransitionOwner owner) {
		this.owner = owner;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {

		animation.removeListener(this);
		final CreationModeController controller = ((CreationModeController.CoverAnimationListener)owner).controller;
		// The controller's eventRegistry is the running BaseActivity.
		final BaseActivity activity = (BaseActivity) controller.eventRegistry;

		activity.finish();
		// Passing the same resource for enter and exit replaces the default transition of finish.
		activity.overridePendingTransition(R.anim.fake_anim, R.anim.fake_anim);

		// A launcher start clears the task and goes to the home screen; when neither condition
		// below holds either, the activity only finishes.
		if (controller.fromLauncherApp) {
			// return to the home screen
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
							Intent.FLAG_ACTIVITY_CLEAR_TASK);
			((BaseActivity)controller.eventRegistry).startActivity(intent);
		} else if (controller.launchIntent.getBooleanExtra("com.renreria.bamboopapertab.fromHomescreenApp", false) ||
				QuickNoteManager.isNoteIntent(controller.launchIntent)){
			// continue with the next intent, or the library when there is none
			Intent nextIntent = (Intent) controller.launchIntent.getParcelableExtra("com.renreria.bamboopapertab.nextIntent");
			// The next intent is used only when it resolves to an exported activity or to one in
			// this package. Otherwise the library opens.
			if (nextIntent == null || !isExportedTarget(controller.getContext(), nextIntent)) {
				nextIntent = Intent.makeMainActivity(new ComponentName(controller.getContext(), LibraryActivity.class));
			}

			// CLEAR_TOP with SINGLE_TOP reuses a matching activity already on the stack instead of
			// stacking another one.
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			((BaseActivity)controller.eventRegistry).startActivity(nextIntent);
		}
	}

	/**
	 * Resolves with no flags; an intent that resolves to no activity counts as not exported.
	 */
	private static boolean isExportedTarget(Context context, Intent intent) {
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		if (info == null || info.activityInfo == null) {
			return false;
		}
		ActivityInfo activityInfo = info.activityInfo;
		return activityInfo.exported || context.getPackageName().equals(activityInfo.packageName);
	}
}
