/*
 * A second multi-purpose LiveData observer; kind chooses the target and the type of emitted value.
 * It reacts to login events on the ink space settings screen and to refresh flags on store
 * screens. It merges WorkManager results into the cloud service's conflict list and broadcasts
 * sync events. It locks conflict dialog buttons or closes the dialog after resolution, and handles
 * store connection changes after a purchase attempt. Migration states are simply passed to their
 * activity.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

import androidx.lifecycle.Observer;

import com.renreria.bamboopapertab.InkSpaceSettingsActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.cloud.migration.MigrationActivity;

import app.auth.LoginEvent;
import app.billing3.StoreManager;
import app.cloud.nimbus.NimbusCloudService;
import app.conflicts.ConflictDialogBase;
import app.conflicts.ConflictResolutionViewModel;
import app.delayed.DismissDialogRunnable;
import app.dialog.DialogUtils;
import app.ink.Resource;
import app.state.BookConflictInfo;
import app.state.ResolutionState;
import app.state.SyncEvent;
import app.ui.StorePagerFragment;
import androidx.work.WorkInfo;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class ScreenStateObserver implements Observer {
    public final int kind;
    public final Object target;

    public ScreenStateObserver(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                InkSpaceSettingsActivity inkSpaceSettingsActivity = (InkSpaceSettingsActivity) this.target;
                Resource resource = (Resource) obj;
                int i = InkSpaceSettingsActivity.DEFAULT_STATE;
                inkSpaceSettingsActivity.getClass();
                // A null content value ends the handler with no change.
                LoginEvent loginEvent = (LoginEvent) resource.takeContent();
                if (loginEvent == null) {
                    return;
                }
                int ordinal = loginEvent.ordinal();
                // Ordinal 1 rebinds the views, sets RESULT_OK (-1) and finishes. Ordinals 4 and 5
                // rebind and finish without setting a result. Ordinal 3 only shows the progress
                // overlay. All other ordinals are ignored.
                if (ordinal == 1) {
                    inkSpaceSettingsActivity.bindViews(inkSpaceSettingsActivity.findViewById(android.R.id.content));
                    inkSpaceSettingsActivity.setResult(-1);
                    inkSpaceSettingsActivity.finish();
                    return;
                } else if (ordinal == 3) {
                    View findViewById = inkSpaceSettingsActivity.findViewById(R.id.ink_space_settings_progress_overlay);
                    if (findViewById != null) {
                        // 0 is View.VISIBLE; the overlay is shown only when the layout contains
                        // it.
                        findViewById.setVisibility(0);
                    }
                    return;
                } else if (ordinal != 4 && ordinal != 5) {
                    return;
                } else {
                    inkSpaceSettingsActivity.bindViews(inkSpaceSettingsActivity.findViewById(android.R.id.content));
                    inkSpaceSettingsActivity.finish();
                    return;
                }
            case 1:
                StoreActivity storeActivity = (StoreActivity) this.target;
                boolean booleanValue = ((Boolean) obj).booleanValue();
                String[] strArr = StoreActivity.TAB_TYPES;
                if (booleanValue) {
                    // Only a true value refreshes the pages; false leaves them as they are.
                    storeActivity.refreshPages(false);
                    return;
                }
                return;
            case 2:
                StoreListActivity storeListActivity = (StoreListActivity) this.target;
                if (((Boolean) obj).booleanValue()) {
                    storeListActivity.storeListAdapter.notifyDataSetChanged();
                    return;
                }
                int i2 = StoreListActivity.NO_RESULT;
                storeListActivity.getClass();
                return;
            case 3:
                MigrationActivity migrationActivity = (MigrationActivity) this.target;
                Resource resource2 = (Resource) obj;
                int i3 = MigrationActivity.DEFAULT_VALUE;
                migrationActivity.handleState(resource2);
                return;
            case 4:
                NimbusCloudService nimbusCloudService = (NimbusCloudService) this.target;
                List list = (List) obj;
                // Maps a book id to the resolution state taken from the finished work. It is built
                // outside the lock because it reads only the emitted list.
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                // Pending state is sampled before the update, so SYNC_FINISHED_OK can fire only
                // when this update takes pending work to none.
                boolean hasPendingOperations = nimbusCloudService.hasPendingOperations();
                for (WorkInfo syncResult : (Iterable<WorkInfo>) list) {
                    Object obj2 = syncResult.getOutputData().getKeyValueMap().get("response.param.bookId");
                    // Work whose output has no Long book id is filed under -1. If several items
                    // share an id, the later one in the list overwrites the earlier one.
                    long j = obj2 instanceof Long ? ((Long) obj2).longValue() : -1L;
                    int ordinal2 = syncResult.getState().ordinal();
                    // With WorkInfo.State ordinals, 2 is SUCCEEDED, 3 is FAILED and 5 is
                    // CANCELLED. For example, a SUCCEEDED item with book id 7 puts 7 to COMPLETE,
                    // while a RUNNING or ENQUEUED item adds nothing.
                    if (ordinal2 == 2) {
                        linkedHashMap.put(Long.valueOf(j), ResolutionState.COMPLETE);
                    } else if (ordinal2 == 3 || ordinal2 == 5) {
                        linkedHashMap.put(Long.valueOf(j), ResolutionState.FAILED);
                    }
                }
                synchronized (nimbusCloudService.stateLock) {
                    Iterable iterable = nimbusCloudService.cloudOperations;
                    // collectionSizeOrDefault gives the collection's size, or 10 when the iterable
                    // is not a Collection, as the initial capacity.
                    ArrayList<BookConflictInfo> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                    for (BookConflictInfo bookConflictInfo : (Iterable<BookConflictInfo>) iterable) {
                        ResolutionState resolutionState = (ResolutionState) linkedHashMap.get(bookConflictInfo.getBookId());
                        // An entry is copied with the new state only when a result exists and
                        // differs; entries with no result or the same state are kept as they are.
                        if (resolutionState != null && resolutionState != bookConflictInfo.getState()) {
                            bookConflictInfo = bookConflictInfo.copy(bookConflictInfo.getBookId(), bookConflictInfo.getStrategy(), resolutionState);
                        }
                        arrayList.add(bookConflictInfo);
                    }
                    // A new list replaces the field rather than the old one being changed, and it
                    // is published to the LiveData, all while the lock is held.
                    nimbusCloudService.cloudOperations = arrayList;
                    nimbusCloudService.operationsLiveData.setValue(arrayList);
                    if (hasPendingOperations && !nimbusCloudService.hasPendingOperations()) {
                        nimbusCloudService.broadcastCloudServiceEvent(SyncEvent.SyncEventType.SYNC_FINISHED_OK);
                    }
                    // SYNC_STATUS_CHANGED is broadcast on every update, after any
                    // SYNC_FINISHED_OK.
                    nimbusCloudService.broadcastCloudServiceEvent(SyncEvent.SyncEventType.SYNC_STATUS_CHANGED);
                }
                return;
            case 5:
                ConflictDialogBase conflictDialogBase = (ConflictDialogBase) this.target;
                Resource resource3 = (Resource) obj;
                ConflictResolutionViewModel.ResolutionCompletion resolutionCompletion = (ConflictResolutionViewModel.ResolutionCompletion) resource3.takeContent();
                // Null content maps to -1; otherwise it is the ordinal plus one. The first
                // constant gives 1, which disables all three keep buttons. The second gives 2,
                // which closes the dialog. Any other value does nothing.
                int i4 = resolutionCompletion == null ? -1 : resolutionCompletion.ordinal() + 1;
                if (i4 == 1) {
                    View view = conflictDialogBase.keepAllBothButton;
                    if (view != null) {
                        view.setEnabled(false);
                    }
                    View view2 = conflictDialogBase.keepAllLocalButton;
                    if (view2 != null) {
                        view2.setEnabled(false);
                    }
                    View view3 = conflictDialogBase.keepAllServerButton;
                    if (view3 != null) {
                        view3.setEnabled(false);
                    }
                } else if (i4 == 2) {
                    Dialog dialog = conflictDialogBase.dialogProvider.getDialog();
                    if (dialog != null) {
                        View view4 = conflictDialogBase.recyclerView;
                        if (view4 != null) {
                            // The dismiss is posted to run 500 ms later, and only when both a
                            // dialog and the recycler view exist to post it on.
                            view4.postDelayed(new DismissDialogRunnable(dialog), 500L);
                        }
                    }
                }
                return;
            default:
                StorePagerFragment.StorePagerAdapter storePagerAdapter = (StorePagerFragment.StorePagerAdapter) this.target;
                StoreManager.ConnectionState connectionState = (StoreManager.ConnectionState) obj;
                storePagerAdapter.getClass();
                // A non-zero ordinal shows the failure message only when a productId was recorded.
                // Ordinal 0 refreshes products instead.
                if (connectionState.ordinal() != 0) {
                    if (storePagerAdapter.productId != null) {
                        DialogUtils.showMessage(R.string.store_purchase_failed_alert, storePagerAdapter.context);
                    }
                } else {
                    storePagerAdapter.refreshProducts();
                }
                // productId is cleared on every branch, so one recorded purchase attempt produces
                // at most one failure message.
                storePagerAdapter.productId = null;
                return;
        }
    }
}
