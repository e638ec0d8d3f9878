/*
 * Runs one deferred UI action chosen by kind and casts target to the type that action needs. Kind
 * 0 shows a permission dialog with a remember checkbox, 1 starts the cover slide animation and 2
 * shows a no-browser alert. Any other value scrolls the library to its right end.
 */
package app.ui2;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.BookTransitionAnimator;
import com.renreria.bamboopapertab.controller.CoverAnimationEndListener;
import com.renreria.bamboopapertab.controller.CreationModeController;
import com.renreria.bamboopapertab.view.BookEditView;
import com.renreria.bamboopapertab.view.LibraryView;

import animation.easing.EaseFunction;
import animation.easing.EaseType;
import animation.easing.Interpolators;
import app.dialog.DialogUtils;

/**
 * Runs one of several deferred UI actions, selected by {@code kind}, on {@code target}.
 */
public final class DeferredTask implements Runnable {
	
	public final int kind;
	public final Object target;
	
	public DeferredTask(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (kind) {

		case 0:
			LauncherActivity launcher = (LauncherActivity) target;
			int style = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
			AlertDialog.Builder builder = new AlertDialog.Builder(launcher, style);
			// One listener instance handles both the checkbox changes and the button clicks.
			LauncherActivity.HuaweiPermissionListener listener = launcher.new HuaweiPermissionListener();
			// Inflating with the builder's context gives the checkbox the dialog's theme.
			View checkbox = LayoutInflater.from(builder.getContext()).inflate(R.layout.huawei_app_permission_check_box, null, false);
			final CheckBox remember = (CheckBox) checkbox.findViewById(R.id.permission_check_box);
			remember.setOnCheckedChangeListener(listener);
			builder.setView(checkbox);       
			AlertDialog dialog = builder.setTitle(launcher.getResources().getString(R.string.app_permission_title))
							.setMessage(launcher.getResources().getString(R.string.app_permission_text))
							.setNegativeButton(launcher.getString(R.string.alert_dialog_cancel), listener)
							.setPositiveButton(launcher.getString(R.string.alert_dialog_ok), listener).create(); 
			// Skipping show avoids attaching a dialog window to an activity that is being torn
			// down.
			if (!launcher.isFinishing()) {
				dialog.show();
			}
			break;
			
		case 1:
			CreationModeController.CoverAnimationListener result = (CreationModeController.CoverAnimationListener) target;
			final CreationModeController controller = result.controller;
			final BookTransitionAnimator coverAnimator = controller.coverAnimator;
			final BookEditView bookEditView = controller.bookEditView;

			// The view to animate is stored as a tag on the edit view; if the tag is absent, no
			// animation runs.
			View mainLayout = (View) bookEditView.getTag(R.id.cover_animation_view);
			if (mainLayout != null) {
				CoverAnimationEndListener animationEnd = new CoverAnimationEndListener(coverAnimator, bookEditView, mainLayout, result);
				mainLayout.setBackground(null);
				coverAnimator.applyInitialTransform(mainLayout);
				// A book narrower than it is tall slides horizontally, otherwise vertically, from
				// its current translation to the offset the animator computes.
				PropertyValuesHolder slideInHolder = coverAnimator.bookSize.x < coverAnimator.bookSize.y
				? PropertyValuesHolder.ofFloat(View.TRANSLATION_X, mainLayout.getTranslationX(), coverAnimator.getHorizontalOffset(mainLayout))
				: PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, mainLayout.getTranslationY(), coverAnimator.getVerticalOffset(mainLayout));

				// The new animator replaces any previous one held in coverAnimator.slideAnimator.
				coverAnimator.slideAnimator = ObjectAnimator.ofPropertyValuesHolder(mainLayout, slideInHolder);
				coverAnimator.slideAnimator.setDuration(coverAnimator.slideDuration);
				coverAnimator.slideAnimator.setInterpolator(Interpolators.getInterpolator(EaseType.OUT, EaseFunction.QUADRATIC));
				// Completion handling is left to CoverAnimationEndListener, which is built with
				// the layout and the original listener.
				coverAnimator.slideAnimator.addListener(animationEnd);
				coverAnimator.slideAnimator.start();
			}
			break;

		case 2:
			DialogUtils.showAlert((Activity) target, R.string.no_browser_title, R.string.no_browser_description, -1, null);
			break;

		default:
			LibraryView libraryView = (LibraryView) target;
			// FOCUS_RIGHT makes fullScroll jump to the rightmost end of the scroll view.
			libraryView.scrollView.fullScroll(View.FOCUS_RIGHT);
			break;

		}
	}

}
