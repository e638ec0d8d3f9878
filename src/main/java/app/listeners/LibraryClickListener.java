/*
 * Dialog click handler whose action is fixed by the index given at construction, not by the button
 * that was pressed. Index 0 records a migration action for the current user and then either starts
 * sign-in or opens the migration screen. Any other index resets the selected book when it is the
 * only one in the library, and deletes it otherwise.
 */
package app.listeners;

import android.content.Context;
import android.content.DialogInterface;

import app.cloud.nimbus.UserStorageProvider;
import app.ink.Notebook;
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.zushi.dao.UserDao;
import migration.MigrationStatus;
import migration.NimbusMigration;

public final class LibraryClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final LibraryController controller;

    public LibraryClickListener(LibraryController libraryController, int i) {
        this.index = i;
        this.controller = libraryController;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (index) {
            case 0: {
                LibraryController libraryController = controller;
                // The dialog is dismissed first, so it closes even when reading the user id fails
                // and the handler returns early.
                dialogInterface.dismiss();
                Context context = libraryController.getActivityContext();
                UserStorageProvider.Companion companion = UserStorageProvider.Companion;
                NimbusMigration nimbusMigration = companion.getInstance(context).getMigration();
                try {
                    // The user id comes from the user store of the migration's app context; a
                    // CloudError is logged as a warning and nothing else happens.
                    nimbusMigration.setMigrationAction(UserDao.getInstance(nimbusMigration.getAppContext()).getUserId());
                } catch (com.renreria.zushi.api.CloudError e) {
                    android.util.Log.w("LibraryClickListener", "Could not read the user id", e);
                    return;
                }
                Context hostContext = libraryController.getActivityContext();
                // Sign-in and the migration screen both need an AppCompatActivity; with any other
                // context the action is recorded but nothing is shown.
                if (hostContext instanceof androidx.appcompat.app.AppCompatActivity) {
                    // The provider is looked up again from the controller's context to read the
                    // current migration state.
                    NimbusMigration activeMigration = companion.getInstance(libraryController.getActivityContext()).getMigration();
                    androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) hostContext;
                    MigrationStatus migrationStatus = activeMigration.getMigrationState();
                    // State ordinal 1 signs in first.
                    if (migrationStatus.ordinal() == 1) {
                        activeMigration.getAuthenticationSession().resetContent(activity, false, true);
                        return;
                    }
                    // A signed-in user goes on to the move, which the migration screen runs.
                    activity.startActivity(new android.content.Intent(activity, com.renreria.bamboopapertab.cloud.migration.MigrationActivity.class));
                    return;
                }
                return;
            }
            default:
                LibraryController libraryController = controller;
                // With exactly one notebook the selected book is reset instead of deleted, so the
                // last book is never removed through this path.
                if (libraryController.bookCollection.notebooks.size() == 1) {
                    libraryController.resetBook((Notebook) libraryController.libraryView.getSelectedItem());
                    return;
                } else {
                    libraryController.deleteBookAt(libraryController.libraryView.getSelectedItemPosition());
                    return;
                }
        }
    }
}
