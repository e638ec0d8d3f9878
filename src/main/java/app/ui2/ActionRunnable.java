/*
 * Runs one deferred UI action chosen by kind and casts target to the type that action needs, so a
 * kind paired with the wrong target type fails with ClassCastException. Kind 0 shows a
 * non-cancelable permission dialog, 1 posts an activity task, 2 refreshes the page view and 3
 * restores the default menu. Any other value refreshes a progress label.
 */
package app.ui2;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.cloud.migration.MigrationActivity;
import com.renreria.bamboopapertab.controller.CreationModeController;
import com.renreria.bamboopapertab.view.PagingView;

import app.listeners.LayoutChangeListener;
import app.tasks.ActivityTask;
import dialog.ProgressLabelUpdater;

/**
 * Runs one of several deferred UI actions, selected by {@code kind}, on {@code target}.
 */
public final class ActionRunnable implements Runnable {
	
	public final int kind;
	public final Object target;
	
	public ActionRunnable(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (kind) {

		case 0:
			LauncherActivity launcher = (LauncherActivity) target;
			// The alert theme constant is chosen by platform level.
			int style = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
			AlertDialog.Builder builder = new AlertDialog.Builder(launcher, style);
			// Both buttons share one listener of kind 0, which tells them apart by the button id.
			DialogClickListener2 listener = new DialogClickListener2(launcher, 0);
			AlertDialog dialog = builder.setTitle(launcher.getResources().getString(R.string.app_chinese_regulation_permission_title))
							.setMessage(launcher.getResources().getString(R.string.app_chinese_regulation_permission_text))
							.setNegativeButton(launcher.getString(R.string.app_chinese_regulation_permission_cancel), listener)
							.setPositiveButton(launcher.getString(R.string.app_chinese_regulation_permission_confirm), listener)
							.setCancelable(false)
							.create();                  
			// Skipping show avoids attaching a dialog window to an activity that is being torn
			// down.
			if (!launcher.isFinishing()) {
				dialog.show();
			}
			break;
			
		case 1:
			MigrationActivity activity = (MigrationActivity) target;
			// Posting hands ActivityTask kind 4 to the activity's UI thread rather than running it
			// here.
			activity.runOnUiThread(new ActivityTask(activity, 4));
			break;

		case 2:
			CreationModeController controller = (CreationModeController) target;
			controller.pageNavigator.loadPageContent(controller.pageNavigator.document.lastViewedPage);
			PagingView pagingView = controller.bookEditView.getBrowsePagesContainer().getPagingView();
			int selectedPageIndex = controller.book.lastViewedPage.number;
			int pageCount = controller.book.pages.size();
			// The paging label takes the last viewed page number and the current page total.
			pagingView.pageNumber = selectedPageIndex;
			pagingView.pageCount = pageCount;
			pagingView.updatePageText();
			break;

		case 3:
			LayoutChangeListener changeListener = (LayoutChangeListener) target;
			changeListener.controller.showDefaultMenu();
			break;

		default:
			ProgressLabelUpdater updater = (ProgressLabelUpdater) target;
			int progress = updater.progressBar.getProgress();
			int max = updater.progressBar.getMax();
			if (updater.valueFormat != null) {
				// The double cast avoids integer division: progress 30 of 120 formats 0.25, not 0.
				// A max of 0 yields NaN or infinity.
				String value = updater.valueFormat.format((double) progress / max);
				SpannableString spannableString = new SpannableString(value);
				spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				updater.valueLabel.setText(spannableString);
			} else {
				updater.valueLabel.setText("");
			}
			break;

		}
	}

}
