/*
 * One LiveData observer type that serves six screens and services. kind chooses both the target's
 * type and the type of each emitted value, and onChanged routes each value to its target. Login
 * events drive the introduction flow and the cloud service's account handling. Store setup status
 * shows or clears a progress bar and a session alert. A store connection reaching OK refreshes
 * product lists. Migration and library updates are simply passed through to their activities.
 */
package app.ui2;

import androidx.lifecycle.Observer;

import com.renreria.bamboopapertab.IntroductionActivity;
import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.cloud.migration.MigrationActivity;

import app.auth.LoginEvent;
import app.billing3.InitStatus;
import app.billing3.StoreManager;
import app.cloud.nimbus.NimbusCloudService;
import app.dialog.DialogUtils;
import app.ink.Resource;
import app.listeners.IntroductionPresenter;
import app.state.SyncPreferences;
import app.ui.StorePagerFragment;

public final class MultiScreenObserver implements Observer {
    /**
     * Chooses the branch in onChanged; the value the LiveData emits must have the type that branch
     * casts it to.
     */
    public final int kind;
    public final Object target;

    public MultiScreenObserver(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                IntroductionActivity introductionActivity = (IntroductionActivity) this.target;
                Resource resource = (Resource) obj;
                int i = IntroductionActivity.DEFAULT_STATE;
                introductionActivity.getClass();
                // takeContent is used here, unlike case 5, which reads content directly.
                boolean z = resource.takeContent() == LoginEvent.LOGIN;
                IntroductionPresenter introductionPresenter = introductionActivity.presenter;
                // The first LOGIN sets whatsNew and creates the initial book; any later LOGIN
                // completes the introduction instead, because whatsNew stays true.
                if (z) {
                    if (!introductionPresenter.whatsNew) {
                        introductionPresenter.whatsNew = true;
                        introductionPresenter.createInitialBook();
                        return;
                    }
                    introductionPresenter.completeIntroduction();
                    return;
                }
                introductionPresenter.getClass();
                return;
            case 1:
                LibraryActivity libraryActivity = (LibraryActivity) this.target;
                Resource resource2 = (Resource) obj;
                int i2 = LibraryActivity.NONE;
                libraryActivity.handleBroadcast(resource2);
                return;
            case 2:
                StoreActivity storeActivity = (StoreActivity) this.target;
                InitStatus initStatus = (InitStatus) obj;
                // pageListener holds the session alert currently shown, or null when none is
                // shown.
                androidx.appcompat.app.AlertDialog bVar = storeActivity.pageListener;
                switch (initStatus.ordinal()) {
                    case 0:
                        if (bVar != null) {
                            // The dismiss listener is cleared before dismiss, so the listener
                            // attached when the alert was shown does not run when this code closes
                            // it.
                            bVar.setOnDismissListener(null);
                            bVar.dismiss();
                            storeActivity.pageListener = null;
                        }
                        storeActivity.progressBar.setVisibility(0);
                        return;
                    case 1:
                    // Ordinal 1 and every ordinal outside 0 to 3 hide the progress bar and close
                    // any alert.
                    default:
                        storeActivity.progressBar.setVisibility(8);
                        if (bVar != null) {
                            bVar.setOnDismissListener(null);
                            bVar.dismiss();
                            storeActivity.pageListener = null;
                            return;
                        }
                        return;
                    case 2:
                    case 3:
                        // An alert is created only when none is showing, so repeated 2 or 3 values
                        // do not stack dialogs. The boolean argument is true for ordinal 2 and
                        // false for 3.
                        if (bVar == null) {
                            androidx.appcompat.app.AlertDialog showSessionAlert = DialogUtils.showSessionAlert(storeActivity, initStatus.ordinal() == 2, new DialogClickListener2(storeActivity, 2));
                            // The dismiss listener is attached only to a non-null alert, but
                            // pageListener is set either way, so a null result leaves the slot
                            // empty.
                            if (showSessionAlert != null) {
                                showSessionAlert.setOnDismissListener(new FinishOnDismissListener(storeActivity));
                            }
                            storeActivity.pageListener = showSessionAlert;
                            return;
                        }
                        return;
                }
            case 3:
                StoreListActivity storeListActivity = (StoreListActivity) this.target;
                // Any state other than OK leaves the list as it is.
                if (((StoreManager.ConnectionState) obj) == StoreManager.ConnectionState.OK) {
                    storeListActivity.storeListAdapter.notifyDataSetChanged();
                    return;
                }
                int i3 = StoreListActivity.NO_RESULT;
                storeListActivity.getClass();
                return;
            case 4:
                MigrationActivity migrationActivity = (MigrationActivity) this.target;
                Resource resource3 = (Resource) obj;
                int i4 = MigrationActivity.DEFAULT_VALUE;
                migrationActivity.handleState(resource3);
                return;
            case 5:
                NimbusCloudService nimbusCloudService = (NimbusCloudService) this.target;
                Resource resource4 = (Resource) obj;
                nimbusCloudService.getClass();
                LoginEvent loginEvent = null;
                // A null Resource or null content leaves loginEvent null and ends the handler with
                // no action.
                if (resource4 != null) {
                    loginEvent = (LoginEvent) resource4.content;
                }
                if (loginEvent != null) {
                    switch (loginEvent.ordinal()) {
                        // These four ordinals are passed to relayUserAccountActionEvent unchanged.
                        case 0:
                        case 2:
                        case 3:
                        case 6:
                            nimbusCloudService.relayUserAccountActionEvent(loginEvent);
                            return;
                        case 1:
                            // For ordinal 1, sync settings are reset to the defaults and state is
                            // updated for the current user before a LOGIN event is relayed, so
                            // observers see the reset state.
                            nimbusCloudService.preferences.setSyncSettings(SyncPreferences.Companion.getDEFAULT());
                            nimbusCloudService.updateStateForUser(nimbusCloudService.getUser());
                            nimbusCloudService.relayUserAccountActionEvent(LoginEvent.LOGIN);
                            return;
                        case 4:
                            // Ordinals 4 and 5 both log out; they differ only in the boolean
                            // passed to handleLogout.
                            nimbusCloudService.handleLogout(false);
                            return;
                        case 5:
                            nimbusCloudService.handleLogout(true);
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            default:
                StorePagerFragment.StorePagerAdapter storePagerAdapter = (StorePagerFragment.StorePagerAdapter) this.target;
                // Only OK refreshes products; other states leave the adapter as it is.
                if (((StoreManager.ConnectionState) obj) == StoreManager.ConnectionState.OK) {
                    storePagerAdapter.refreshProducts();
                    return;
                }
                storePagerAdapter.getClass();
                return;
        }
    }
}
