/*
 * Handles a dialog button press in one of three ways chosen by actionType. Each way casts target
 * to the type it expects: a store list screen to close, a migration message dialog to acknowledge,
 * or a Context used to open the ink space settings screen. Whoever builds the listener must pair
 * actionType with a matching target, or the click fails with ClassCastException.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.renreria.bamboopapertab.InkSpaceSettingsActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.cloud.migration.MigrationActivity;
import com.renreria.bamboopapertab.cloud.migration.NimbusMigrationService;

import app.tasks.ActivityTask;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0 and 1 have their own branches, and every other value falls
     * to the settings branch.
     */
    public final int actionType;
    public final Object target;

    public ActionDialogClickListener(Object obj, int i) {
        this.actionType = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.actionType) {
            case 0:
                StoreListActivity storeListActivity = (StoreListActivity) this.target;
                int i2 = StoreListActivity.NO_RESULT;
                storeListActivity.getClass();
                // The dialog is dismissed before finish, so it is closed explicitly rather than
                // left with the finishing activity.
                dialogInterface.dismiss();
                storeListActivity.finish();
                return;
            case 1:
                MigrationActivity.MigrationMessageDialog migrationMessageDialog = (MigrationActivity.MigrationMessageDialog) this.target;
                int i3 = MigrationActivity.MigrationMessageDialog.DEFAULT_CODE;
                Context context = migrationMessageDialog.getContext();
                // The dialog's context might not be a MigrationActivity; then the progress update
                // and the task are skipped, but the dialog is still dismissed below.
                MigrationActivity migrationActivity = context instanceof MigrationActivity ? (MigrationActivity) context : null;
                if (migrationActivity != null) {
                    NimbusMigrationService nimbusMigrationService = migrationActivity.service;
                    if (nimbusMigrationService != null) {
                        nimbusMigrationService.updateProgress();
                    }
                    // runOnUiThread runs the task at once when already on the main thread and
                    // posts it otherwise; the 4 is handed to ActivityTask unchanged.
                    migrationActivity.runOnUiThread(new ActivityTask(migrationActivity, 4));
                }
                dialogInterface.dismiss();
                return;
            default:
                // Unlike the other branches, this one makes no dismiss call; target must be a
                // Context because it both builds the Intent and starts it.
                Context context2 = (Context) this.target;
                context2.startActivity(new Intent(context2, InkSpaceSettingsActivity.class));
                return;
        }
    }
}
