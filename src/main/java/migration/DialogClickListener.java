/*
 * Handles dialog button clicks for several dialogs through one listener class, choosing the
 * behavior by the action code given at construction. Action 0 serves the migration message dialog.
 * There, an Integer argument chooses between showing an acknowledgement dialog and opening a
 * support link, and the dialog is dismissed in every case. Any other action treats the argument as
 * an Activity, tries the store listing when the Play Store package is present, and then closes the
 * task's activities.
 */
package migration;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.navigation.fragment.AppHelpers;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.cloud.migration.MigrationActivity;

import app.ui2.ActionRunnable;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * Used only by action 0, where it must be the MigrationMessageDialog whose button was pressed.
     */
    public final Object receiver;
    /**
     * Holds an Integer dialog code for action 0 or the Activity for any other action; a wrong type
     * throws ClassCastException at the cast.
     */
    public final Object argument;

    public DialogClickListener(int action, Object receiver, Object argument) {
        this.action = action;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int kind = this.action;
        Object target = this.receiver;
        Object extra = this.argument;
        switch (kind) {
            case 0:
                MigrationActivity.MigrationMessageDialog migrationMessageDialog = (MigrationActivity.MigrationMessageDialog) target;
                Integer dialogCode = (Integer) extra;
                Context context = migrationMessageDialog.getContext();
                // When the dialog is not attached to a MigrationActivity, only the dismiss
                // happens.
                MigrationActivity migrationActivity = context instanceof MigrationActivity ? (MigrationActivity) context : null;
                if (migrationActivity != null) {
                    if (dialogCode != null && dialogCode.intValue() == 101) {
                        // Code 101 opens a second dialog created with code 102, the code that the
                        // branch below handles.
                        migrationActivity.showDialog(MigrationActivity.MigrationMessageDialog.Factory.newInstance(R.string.nimbus_migration_error_report_acknowledgement_dialog_title, R.string.nimbus_migration_error_report_acknowledgement_dialog_text, R.string.nimbus_migration_error_report_acknoledgement_dialog_btn_label, R.string.nimbus_migration_error_report_acknoledgement_dialog_support_btn_label, 102));
                    } else if (dialogCode != null && dialogCode.intValue() == 102) {
                        String supportLink = migrationActivity.getString(R.string.nimbus_migration_support_link);
                        try {
                            migrationActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(supportLink)));
                        } catch (ActivityNotFoundException ignored) {
                            // No app can open the link; continue without it.
                        }
                        View view = migrationActivity.progress;
                        // Runs whether or not a browser opened, and is posted to the progress
                        // view's queue so it executes after this click returns.
                        view.post(new ActionRunnable(migrationActivity, 1));
                    }
                }
                dialogInterface.dismiss();
                return;
            default:
                Activity activity = (Activity) extra;
                PackageManager packageManager = activity.getPackageManager();
                boolean hasPlayStore = false;
                try {
                    // Only the package's presence is checked; without it, no listing is attempted.
                    packageManager.getPackageInfo("com.android.vending", 0);
                    hasPlayStore = true;
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Play Store is not installed.
                }
                // Second attempt only runs when the first one fails.
                if (hasPlayStore && !AppHelpers.openStoreListing(activity, true)) {
                    AppHelpers.openStoreListing(activity, false);
                }
                // Runs even when no listing opened, finishing this activity and those below it in
                // the task that share its affinity.
                activity.finishAffinity();
                return;
        }
    }
}
