/*
 * Routes LiveData updates to seven handlers by the kind given at construction. Kind 0 refreshes
 * store pages, kind 1 reports a purchase outcome on the store list, kind 2 reacts to login events
 * during migration, and kind 3 posts a migration failure. Kind 4 turns the newest WorkManager sync
 * result into sync state and events on the cloud service, kind 5 feeds conflicts into the dialog
 * adapter, and any other kind handles a force-update signal. Kind 4 alone takes a lock,
 * synchronizing on the cloud service while it updates sync flags and conflict operations.
 */
package app.ui2;

import android.app.Activity;

import androidx.lifecycle.Observer;

import app.auth.LoginEvent;
import app.billing3.StoreManager.ConnectionState;
import app.state.SyncEvent.SyncEventType;
import app.cloud.nimbus.NimbusCloudService;
import app.cloud.nimbus.NimbusSyncManager;
import app.conflicts.BookConflictItem;
import app.conflicts.ConflictAdapter;
import app.conflicts.ConflictDialogBase;
import app.dialog.DialogUtils;
import app.forceupdate.ForceUpdateManager;
import app.ink.Resource;
import migration.MigrationEvent;
import app.tasks.ActivityTask;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.cloud.migration.MigrationActivity;
import com.renreria.bamboopapertab.cloud.migration.NimbusMigrationService;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import product.Product;

import java.lang.ref.Reference;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public final class ResultObserver implements Observer {
    public final int kind;
    public final Object target;

    @Override
    public final void onChanged(Object obj) {
        Map map = null;
        Object obj2 = null;
        int i = 1;
        switch (this.kind) {
            case 0:
                StoreActivity this$0 = (StoreActivity) this.target;
                ConnectionState state = (ConnectionState) obj;
                String[] tabTypes = StoreActivity.TAB_TYPES;
                this$0.refreshPages(false);
                return;
            case 1:
                StoreListActivity this$02 = (StoreListActivity) this.target;
                ConnectionState state2 = (ConnectionState) obj;

                String message = null;
                int ordinal = state2.ordinal();
                // Ordinal 0 is the success path: the list is redrawn and, if a purchase SKU is
                // remembered, the product type found for it, or null when the catalog lacks it,
                // goes to updateResultCode.
                if (ordinal == 0) {
                    this$02.storeListAdapter.notifyDataSetChanged();
                    String sku = this$02.purchaseSku;
                    if (sku != null) {
                        Product p = this$02.storeViewModel.productCatalog.findProductBySku(sku);
                        this$02.updateResultCode(p != null ? p.type : null);
                    }
                } else if (ordinal == 2) {
                    message = this$02.getResources().getString(R.string.store_purchase_verification_failed_alert);
                } else {
                    message = this$02.getResources().getString(R.string.store_purchase_failed_alert);
                }

                if (message != null) {
                    DialogUtils.showAlertWithOk(this$02, null, message, null, null);
                }

                // The remembered SKU is cleared after any state, so a later success without a new
                // purchase does not call updateResultCode.
                this$02.purchaseSku = null;
                return;
            case 2:
                MigrationActivity this$03 = (MigrationActivity) this.target;
                Resource resource = (Resource) obj;
                this$03.getClass();
                if (resource != null) {
                    obj2 = resource.getContentIfNotHandled();
                }
                // A null resource or null content ends here; LoginEvent ordinal 1 runs
                // ActivityTask kind 4 on the UI thread, ordinal 2 starts sign-in, and other
                // ordinals are ignored.
                if (obj2 != null) {
                    int ordinal2 = ((LoginEvent) obj2).ordinal();
                    if (ordinal2 != 1) {
                        if (ordinal2 != 2) {
                            return;
                        }
                        this$03.startSignIn();
                        return;
                    }
                    this$03.runOnUiThread(new ActivityTask(this$03, 4));
                    return;
                }
                return;
            case 3:
                NimbusMigrationService this$04 = (NimbusMigrationService) this.target;
                Unit unit = (Unit) obj;
                Intrinsics.checkNotNullParameter(this$04, "this$0");
                // Every emission, whatever its Unit value, becomes one Failed migration event;
                // postValue allows this from any thread.
                this$04.migrationState.postValue(new Resource<>(MigrationEvent.Failed.INSTANCE));
                return;
            case 4:
                NimbusCloudService this$05 = (NimbusCloudService) this.target;
                List list = (List) obj;
                Intrinsics.checkNotNullParameter(this$05, "this$0");
                Intrinsics.checkNotNullExpressionValue(list, "it");
                SyncEventType syncEventType = SyncEventType.SYNC_STATUS_CHANGED;
                // Only the first WorkInfo in the list is inspected; an empty list yields null and
                // nothing happens.
                androidx.work.WorkInfo syncResult = (androidx.work.WorkInfo) kotlin.collections.CollectionsKt.firstOrNull(list);
                if (syncResult != null) {
                    // When the work is not finished, only a status change is broadcast and no
                    // sync state is touched.
                    if (!syncResult.getState().isFinished()) {
                        this$05.broadcastCloudServiceEvent(syncEventType);
                        return;
                    }
                    // A finished run whose id equals the stored last run id was already handled
                    // and is skipped; the id is stored before handling, so the next delivery of
                    // the same run is skipped too.
                    if (Intrinsics.areEqual(syncResult.getId().toString(), this$05.preferences.getLastSyncRunId())) {
                        return;
                    }
                    String workId = syncResult.getId().toString();
                    Intrinsics.checkNotNullExpressionValue(workId, "workInfo.id.toString()");
                    this$05.preferences.setLastSyncRunId(workId);
                    // The service object is the lock, so the flag and operation updates below
                    // happen as one step with respect to other code synchronized on it.
                    synchronized (this$05) {
                        int state3 = syncResult.getState().ordinal();
                        // Ordinal 2 replaces the operations with the session's conflicts and
                        // records the sync time now. Without a session, an empty map is used instead.
                        if (state3 == 2) {
                            Object obj3 = syncResult.getOutputData().getKeyValueMap().get("request.param.conflicts");
                            String[] strArr = obj3 instanceof String[] ? (String[]) obj3 : null;
                            NimbusSyncManager nimbusSyncManager = this$05.getUserSession();
                            if (nimbusSyncManager != null) {
                                map = nimbusSyncManager.getConflictsByBookId();
                            }
                            this$05.replaceOperations(map == null ? kotlin.collections.MapsKt.emptyMap() : map);
                            this$05.preferences.setLastSyncTime(Calendar.getInstance().getTimeInMillis());
                        } else if (state3 == 3) {
                            Object obj4 = syncResult.getOutputData().getKeyValueMap().get("response.param.error");
                            int intValue = obj4 instanceof Integer ? ((Integer) obj4).intValue() : 0;
                            Object obj5 = syncResult.getOutputData().getKeyValueMap().get("response.param.errorMessage");
                            String str = obj5 instanceof String ? (String) obj5 : null;
                            if (intValue == 2401) {
                                if (this$05.autoSyncEnabled) {
                                    this$05.autoSyncEnabled = false;
                                    this$05.refreshSchedule();
                                }
                                this$05.markedDeleted = true;
                                this$05.broadcastCloudServiceEvent(SyncEventType.SESSION_EXPIRED);
                            }
                        }
                        // lastStrategy becomes 1 after SUCCEEDED and 7 after FAILED; any other
                        // finished state, such as CANCELLED, keeps the previous value.
                        int ordinal3 = syncResult.getState().ordinal();
                        if (ordinal3 == 2) {
                            i = 1;
                        } else if (ordinal3 == 3) {
                            i = 7;
                        } else {
                            i = this$05.lastStrategy;
                        }
                        this$05.lastStrategy = i;
                        this$05.syncInProgress = false;
                        // Two events follow every finished run: SYNC_FINISHED_OK only for
                        // SUCCEEDED and SYNC_ABORTED otherwise, then SYNC_STATUS_CHANGED.
                        this$05.broadcastCloudServiceEvent(syncResult.getState() == androidx.work.WorkInfo.State.SUCCEEDED ? SyncEventType.SYNC_FINISHED_OK : SyncEventType.SYNC_ABORTED);
                        this$05.broadcastCloudServiceEvent(syncEventType);
                        // syncInProgress was just cleared, so this depends only on syncPending. A
                        // pending request is consumed and a new sync is started unless the run was
                        // CANCELLED, in which case the pending request is simply dropped.
                        if (this$05.syncPending && !this$05.syncInProgress) {
                            this$05.syncPending = false;
                            if (syncResult.getState() != androidx.work.WorkInfo.State.CANCELLED) {
                                this$05.requestSync();
                            }
                        }
                        Unit unit2 = Unit.INSTANCE;
                        return;
                    }
                }
                return;
            case 5:
                ConflictDialogBase this$06 = (ConflictDialogBase) this.target;
                List<BookConflictItem> items = (List) obj;
                Intrinsics.checkNotNullParameter(this$06, "this$0");
                ConflictAdapter conflictAdapter = this$06.adapter;
                // Updates are skipped while the adapter does not exist yet or when the list is
                // null.
                if (conflictAdapter != null && items != null) {
                    conflictAdapter.updateConflicts(items);
                    return;
                }
                return;
            default:
                ForceUpdateManager this$07 = (ForceUpdateManager) this.target;
                Boolean needsUpdate = (Boolean) obj;
                this$07.getClass();
                // areEqual treats null like false, so only an explicit TRUE acts.
                if (Intrinsics.areEqual(needsUpdate, Boolean.TRUE)) {
                    // The cloud service must be a NimbusCloudService for this cast; auto sync is
                    // turned off, and the schedule refreshed, only if it was on.
                    NimbusCloudService nimbusCloudService = (NimbusCloudService) this$07.cloudService;
                    if (nimbusCloudService.autoSyncEnabled) {
                        nimbusCloudService.autoSyncEnabled = false;
                        nimbusCloudService.refreshSchedule();
                    }

                    Unit unit3 = null;
                    Reference reference = this$07.getResumedActivity();
                    if (reference != null) {
                        Activity activity = (Activity) reference.get();
                        if (activity != null) {
                            this$07.showUpdateDialog(activity);
                            unit3 = Unit.INSTANCE;
                        }
                    }
                    // With no resumed activity, or when its reference has been cleared, the check
                    // is flagged as pending instead of showing the dialog.
                    if (unit3 == null) {
                        this$07.setPendingCheck(true);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public ResultObserver(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
