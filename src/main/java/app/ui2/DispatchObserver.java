/*
 * Routes LiveData updates to one of five handlers chosen by the kind given at construction,
 * casting the target and the changed value per kind. Kind 0 refreshes store pages on a connection
 * change. Kind 1 toggles a progress bar and a session alert on the store list from the billing
 * init status. Kind 2 re-checks store state after a login event, kind 3 turns automatic cloud sync
 * on or off from the migration status, and any other kind shows or postpones a book-conflict
 * dialog in the library.
 */
package app.ui2;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import app.auth.LoginEvent;
import app.billing3.InitStatus;
import app.billing3.StoreManager;
import app.billing3.StoreManager.ConnectionState;
import app.cloud.nimbus.NimbusCloudService;
import app.conflicts.BookConflictItem;
import app.conflicts.ConflictResolutionViewModel;
import app.conflicts.ConflictResolutionViewModel.DialogRequest;
import app.conflicts.ConflictResolutionViewModel.DialogRequest.EmptyDialogRequest;
import app.conflicts.ConflictResolutionViewModel.DialogRequest.SingleItemDialogRequest;
import app.conflicts.ConflictsBottomSheet;
import app.conflicts.ConflictsDialogFragment;
import app.dialog.DialogUtils;
import app.ink.Resource;
import app.listeners.LibraryItemClickListener2;
import app.listeners.LibraryCancelListener;
import app.listeners.DismissHandler;
import migration.MigrationStatus;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.controller.LibraryController;

import java.util.Date;

public final class DispatchObserver implements Observer {
    public final int kind;
    public final Object target;

    @Override
    public final void onChanged(Object obj) {
        // Defaults used by the branches: z is the flag passed to the session alert, i is the kind
        // given to its click listener, and z6 keeps auto sync off unless kind 3 finds a qualifying
        // status.
        boolean z = true;
        int i = 0;
        boolean z6 = false;
        switch (this.kind) {
            case 0:
                StoreActivity this$0 = (StoreActivity) this.target;
                ConnectionState state = (ConnectionState) obj;
                String[] tabTypes = StoreActivity.TAB_TYPES;
                this$0.refreshPages(false);
                return;
            case 1:
                StoreListActivity this$02 = (StoreListActivity) this.target;
                InitStatus initStatus = (InitStatus) obj;
                AlertDialog b_2Var = this$02.drawerToggle;
                int ordinal = initStatus.ordinal();
                if (ordinal != 0) {
                    // Ordinals 2 and 3 both show the session alert, with true for 2 and false for
                    // 3; if an alert is already held in drawerToggle, no second one is created.
                    if (ordinal == 2 || ordinal == 3) {
                        if (ordinal == 3) {
                            z = false;
                        }
                        if (b_2Var == null) {
                            AlertDialog showSessionAlert = DialogUtils.showSessionAlert(this$02, z, new ActionDialogClickListener(this$02, i));
                            if (showSessionAlert != null) {
                                // The dismiss listener attached here is removed before each
                                // programmatic dismissal below, so only a dismissal that does not
                                // come from this observer reaches it.
                                showSessionAlert.setOnDismissListener(new StoreListDismissListener(this$02));
                            }
                            this$02.drawerToggle = showSessionAlert;
                            return;
                        }
                        return;
                    }
                    // Any ordinal other than 0, 2 or 3 hides the progress bar (GONE) and drops a
                    // shown alert.
                    this$02.progressBar.setVisibility(8);
                    // The field is cleared after dismissal, so a later 2 or 3 status shows a new
                    // alert.
                    if (b_2Var != null) {
                        b_2Var.setOnDismissListener(null);
                        b_2Var.dismiss();
                        this$02.drawerToggle = null;
                        return;
                    }
                    return;
                }
                // Ordinal 0 drops any alert first and then shows the progress bar (VISIBLE).
                if (b_2Var != null) {
                    b_2Var.setOnDismissListener(null);
                    b_2Var.dismiss();
                    this$02.drawerToggle = null;
                }
                this$02.progressBar.setVisibility(0);
                return;
            case 2:
                StoreManager this$03 = (StoreManager) this.target;
                Resource resource = (Resource) obj;
                this$03.getClass();
                // Only a LOGIN event resets the init state to NO_ERROR; every event, login or not,
                // then refreshes the store state.
                if (resource.content == LoginEvent.LOGIN) {
                    StoreManager.setIfChanged(this$03.initState, InitStatus.NO_ERROR);
                }
                this$03.refreshState();
                return;
            case 3:
                NimbusCloudService this$04 = (NimbusCloudService) this.target;
                Resource resource2 = (Resource) obj;
                this$04.getClass();
                int ordinal2 = ((MigrationStatus) resource2.content).ordinal();
                // Auto sync is on only for migration status ordinals 3 and 4, and then only when
                // the sync settings allow it; ordinal 0, for example, always gives false.
                if (ordinal2 == 3 || ordinal2 == 4) {
                    z6 = this$04.getSyncSettings().getSyncEnabled();
                }
                // The schedule is refreshed only when the flag actually changes, so repeated equal
                // statuses cause no rescheduling.
                if (this$04.autoSyncEnabled != z6) {
                    this$04.autoSyncEnabled = z6;
                    this$04.refreshSchedule();
                    return;
                }
                return;
            default:
                LibraryController controller = (LibraryController) this.target;
                Resource resource3 = (Resource) obj;
                // Conflicts are only shown when no other screen or edit mode is in the way; otherwise they are postponed.
                if (!controller.launchingActivity && !controller.promptState.getDummy()
                        && controller.fragmentManager.findFragmentByTag("preferences_fragment") == null
                        && (!controller.libraryLoaded || !controller.libraryView.isInEditMode())) {
                    // A SingleItemDialogRequest gets an inline dialog for that one book, an
                    // EmptyDialogRequest opens the full conflict list, and any other value shows
                    // nothing.
                    DialogRequest request = (DialogRequest) resource3.getContentIfNotHandled();
                    if (request instanceof SingleItemDialogRequest) {
                        BookConflictItem item = ((SingleItemDialogRequest) request).item;
                        View view = LayoutInflater.from(controller.getActivityContext())
                                .inflate(R.layout.dialog_conflicts_single, null, false);
                        ((TextView) view.findViewById(R.id.conflicts_dialog_book_title)).setText(item.title);
                        // lastModified is read as milliseconds since the epoch and shown in the
                        // device's medium date format inside the details template.
                        String date = DateFormat.getMediumDateFormat(controller.getActivityContext()).format(new Date(item.lastModified));
                        ((TextView) view.findViewById(R.id.conflicts_dialog_details))
                                .setText(controller.getActivityContext().getResources()
                                .getString(R.string.conflicts_last_modified_template, date));
                        // The same listener is registered for all three buttons; Android passes it
                        // the button identifier, which is what tells keep-server, keep-local and
                        // keep-both apart.
                        LibraryItemClickListener2 choiceListener = new LibraryItemClickListener2(controller, item);
                        AlertDialog.Builder builder = DialogUtils.newStyledBuilder(R.style.AlertDialog_Conflicts, controller.getActivityContext());
                        builder.setView(view);
                        builder.setPositiveButton(R.string.conflicts_label_keep_server, choiceListener);
                        builder.setNegativeButton(R.string.conflicts_label_keep_local, choiceListener);
                        builder.setNeutralButton(R.string.conflicts_label_keep_both, choiceListener);
                        builder.setCancelable(true);
                        builder.setOnCancelListener(new LibraryCancelListener(controller));
                        builder.setOnDismissListener(new DismissHandler(controller, 1));
                        builder.create().show();
                    } else if (request instanceof EmptyDialogRequest) {
                        // Phones, per the is_smartphone resource, get a bottom sheet and other
                        // devices a dialog fragment; both use the same tag, so a lookup by
                        // "conflicts_fragment" finds either.
                        if (controller.getActivityContext().getResources().getBoolean(R.bool.is_smartphone)) {
                            new ConflictsBottomSheet().show(controller.fragmentManager, "conflicts_fragment");
                        } else {
                            new ConflictsDialogFragment().show(controller.fragmentManager, "conflicts_fragment");
                        }
                    }
                } else {
                    // When display is blocked, every pending conflict is set to DO_NOT_USE and
                    // dismissPending is cleared instead of showing anything.
                    ConflictResolutionViewModel viewModel = controller.libraryViewModel;
                    viewModel.cloudService.applyStrategyToAll(app.cloud.nimbus.ConflictStrategy.DO_NOT_USE);
                    viewModel.dismissPending = false;
                }
                return;
        }
    }

    public DispatchObserver(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
