/*
 * Abstract base for the app's activities that adds shared behavior on top of HostActivity. Key and
 * shortcut events go first to a lock-guarded listener registry, and activity results go to
 * handlers keyed by request code. It also handles storage-permission results, passes orientation
 * changes to rotation listeners and offers cloud logout dialogs. onCreate must run first, because
 * it sets accountManager and lastConfiguration, which later callbacks use without null checks.
 * Registrations come in lifecycle pairs: the storage alert receiver is added in onResume and
 * removed in onPause, and the DeX-only display listener is added in onStart and removed in onStop.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import com.renreria.bamboopapertab.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import app.broadcast.LocalBroadcasts;
import app.host.HostActivity;
import app.cloud.nimbus.NimbusCloudService;
import app.auth.LoginFlow;
import app.auth.LoginEvent;
import app.compat.PermissionCompat;
import app.ink.Resource;
import app.device.DeviceUtils;
import app.device.DisplayUtils;
import app.device.NotificationHelper;
import app.dialog.DialogUtils;
import app.preview.PreviewTouchListener;
import app.permission.PermissionAware;
import app.permission.PermissionHelper;
import app.permission.RationaleDialogListener;
import app.permission.SyncCallbacks;
import app.util.ItemList;

public abstract class BaseActivity extends HostActivity implements ActivityHolder, ActivityHost, PermissionAware {
    /**
     * Stays null until the first registerResultHandler call, and is keyed by request code.
     */
    public SparseArray<ActivityResultHandler> resultCallbacks;
    /**
     * The one listener setBackPressListener keeps in listenerRegistry; onBackPressed also asks it
     * whether back is blocked.
     */
    public PreviewTouchListener backPressListener;
    /**
     * Dereferenced without a null check in onRequestPermissionsResult, so it must be assigned
     * before a permission result arrives.
     */
    public PermissionHelper permissionHelper;
    /**
     * Raw list whose elements are cast to RotationListener in onConfigurationChanged; any other
     * element type throws ClassCastException on the next orientation change.
     */
    public final ArrayList handlers = new ArrayList();
    /**
     * Created only in DeX mode during onCreate; when it is null, onStart and onStop skip display
     * registration.
     */
    public DisplayChangeRestarter displayListener;
    public NimbusCloudService accountManager;
    /**
     * Snapshot of the last seen configuration, compared against each new one to detect orientation
     * changes.
     */
    public Configuration lastConfiguration;
    /**
     * Key and shortcut events are offered to this registry before the framework sees them; its
     * lock guards the listener set.
     */
    public ItemList listenerRegistry = new ItemList();
    /**
     * Replaced with a new receiver on every onResume.
     */
    public StorageAlertReceiver storageAlertReceiver;

    /**
     * Uses accountManager, so it is valid only after onCreate has set it.
     */
    public final void requestLogin(boolean z) {
        this.accountManager.resetContent(this, z, false);
    }

    /**
     * When z is true the dialog cannot be cancelled and gets no Cancel button, so the user must
     * choose between deleting and keeping local storage. All buttons share one listener, which
     * tells them apart by button id.
     */
    public final void showLogoutDialog(boolean z) {
        boolean z2 = !z;
        LogoutDialogListener logoutDialogListener = new LogoutDialogListener(this, this.accountManager);
        Resources resources = getResources();
        AlertDialog.Builder builder = DialogUtils.newBuilder(this);
        builder.setTitle(resources.getString(R.string.cloud_logout_dialog_title));
        builder.setMessage(resources.getString(R.string.cloud_logout_dialog_text));
        builder.setCancelable(z2);
        builder.setPositiveButton(resources.getString(R.string.cloud_logout_delete_local_storage), logoutDialogListener);
        builder.setNeutralButton(resources.getString(R.string.cloud_logout_keep_local_storage), logoutDialogListener);
        if (z2) {
            builder.setNegativeButton(resources.getString(R.string.alert_dialog_cancel), logoutDialogListener);
        }
        DialogUtils.showIfValid(builder.create(), this);
    }

    /**
     * Swaps the registered back listener: the old one is removed from the registry set and the new
     * one added, each under the registry's ReentrantLock. A null argument makes requireNonNull
     * throw NullPointerException.
     */
    public final void setBackPressListener(PreviewTouchListener previewTouchListener) {
        PreviewTouchListener previewTouchListener2 = this.backPressListener;
        if (previewTouchListener2 != null) {
            ItemList itemList = this.listenerRegistry;
            itemList.getClass();
            java.util.Objects.requireNonNull(previewTouchListener2, "listener");
            ReentrantLock reentrantLock = (ReentrantLock) itemList.lock;
            reentrantLock.lock();
            try {
                ((Set) itemList.items).remove(previewTouchListener2);
            } finally {
                reentrantLock.unlock();
            }
        }
        this.backPressListener = previewTouchListener;
        ItemList itemList2 = this.listenerRegistry;
        itemList2.getClass();
        java.util.Objects.requireNonNull(previewTouchListener, "listener");
        ReentrantLock reentrantLock2 = (ReentrantLock) itemList2.lock;
        reentrantLock2.lock();
        try {
            ((Set) itemList2.items).add(previewTouchListener);
        } finally {
            reentrantLock2.unlock();
        }
    }

    /**
     * Only key-up events (action 1) with no modifiers are offered to the registry first. The
     * result is true when either the registry or super handled the event.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean z = false;
        boolean z2 = true;
        if (keyEvent.getAction() == 1 && keyEvent.hasNoModifiers()) {
            boolean handleKey = this.listenerRegistry.handleKey(keyEvent);
            z = handleKey;
            if (!handleKey) {
                z = handleKey;
                // 111 is KEYCODE_ESCAPE, and an unhandled Escape clears focus from the focused
                // view. z stays false, so super still receives the key.
                if (keyEvent.getKeyCode() == 111) {
                    View currentFocus = getCurrentFocus();
                    z = handleKey;
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                        z = handleKey;
                    }
                }
            }
        }
        if (!z && !super.dispatchKeyEvent(keyEvent)) {
            z2 = false;
        }
        return z2;
    }

    /**
     * Ctrl+Shift together with minus (69), equals (70) or 0 (7) returns true and reaches neither
     * the registry nor the framework. 4097 is META_CTRL_ON (0x1000) plus META_SHIFT_ON (0x1), so
     * only that exact modifier set matches. Other shortcuts go to the registry, then to super.
     */
    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        boolean z = true;
        if (keyCode == 69 || keyCode == 70 || keyCode == 7) {
            if (keyEvent.hasModifiers(4097)) {
                return true;
            }
        }
        if (!this.listenerRegistry.handleKey(keyEvent) && !super.dispatchKeyShortcutEvent(keyEvent)) {
            z = false;
        }
        return z;
    }

    /**
     * Falls back to the application context when the activity context returns null for the service
     * name.
     */
    @Override
    public final Object getSystemService(String str) {
        Object systemService = super.getSystemService(str);
        Object obj = systemService;
        if (systemService == null) {
            obj = getApplicationContext().getSystemService(str);
        }
        return obj;
    }

    /**
     * Returns null by default, so no observer is attached. Subclasses override it to have onCreate
     * observe logout events, with this activity as the lifecycle owner.
     */
    public Observer<Resource<LoginEvent>> getSessionState() {
        return null;
    }

    /**
     * The handler registered for this request code runs first. The cloud service then receives
     * every result whatever its request code, so one result can be handled by both.
     */
    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        SparseArray<ActivityResultHandler> sparseArray = this.resultCallbacks;
        if (sparseArray != null) {
            ActivityResultHandler activityResultHandler = sparseArray.get(i);
            if (activityResultHandler != null) {
                activityResultHandler.handleActivityResult(i, i2, intent);
            }
        }
        this.accountManager.handleActivityResult(i, i2, intent);
    }

    /**
     * When DisplayUtils.syncCanvas returns true outside DeX mode, the launch activity is started
     * as a new task and System.exit ends the process. In DeX mode only this activity is recreated.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (DisplayUtils.syncCanvas(this, getWindow())) {
            if (!DeviceUtils.isDexMode(this)) {
                startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()));
                System.exit(0);
                return;
            }
            recreate();
        }
    }

    /**
     * A back listener that reports back as blocked swallows the press. With no listener, or an
     * unblocked one, the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        BackInterceptor backInterceptor = this.backPressListener;
        boolean z = false;
        if (backInterceptor != null) {
            z = false;
            if (backInterceptor.isBackBlocked()) {
                z = true;
            }
        }
        if (z) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Rotation listeners hear only orientation changes, with degrees converted from the default
     * display's rotation by NotificationHelper. The snapshot is refreshed on every call, so the
     * next comparison uses this configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.lastConfiguration.orientation != configuration.orientation) {
            int surfaceRotationToDegrees = NotificationHelper.surfaceRotationToDegrees(((WindowManager) getSystemService("window")).getDefaultDisplay().getRotation());
            Iterator it = this.handlers.iterator();
            while (it.hasNext()) {
                ((RotationListener) it.next()).onRotationChanged(surfaceRotationToDegrees);
            }
        }
        // A copy, so later changes to the passed object cannot alter the stored snapshot.
        this.lastConfiguration = new Configuration(configuration);
    }

    @Override
    @SuppressLint({"SourceLockedOrientationActivity"})
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NimbusCloudService c = android.support.v4.media.ResourceParser.cloudService(this);
        // getClass() throws NullPointerException at once if the service lookup returned null.
        c.getClass();
        this.accountManager = c;
        Observer<Resource<LoginEvent>> sessionState = getSessionState();
        if (sessionState != null) {
            this.accountManager.getLogoutEvents().observe(this, sessionState);
        }
        // On smartphone resources orientation is locked to 7, SCREEN_ORIENTATION_SENSOR_PORTRAIT,
        // which allows portrait either way up.
        if (getResources().getBoolean(R.bool.is_smartphone)) {
            setRequestedOrientation(7);
        }
        if (DeviceUtils.isDexMode(this)) {
            this.displayListener = new DisplayChangeRestarter(this);
        }
        this.lastConfiguration = new Configuration(getResources().getConfiguration());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Balances the registration made in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcasts.getInstance(this).unregisterReceiver(this.storageAlertReceiver);
    }

    /**
     * Only request code 100 is handled. A granted first result notifies the helper's callbacks, if
     * set. A denial shows the helper's rationale dialog only when showRationale is set and the
     * system says no rationale is needed for WRITE_EXTERNAL_STORAGE. Below API 23 that check
     * counts as false.
     */
    @Override
    public final void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        boolean shouldShowRequestPermissionRationale;
        super.onRequestPermissionsResult(i, strArr, iArr);
        PermissionHelper permissionHelper = this.permissionHelper;
        // Throws NullPointerException if permissionHelper was never assigned.
        permissionHelper.getClass();
        if (i == 100) {
            RationaleDialogListener rationaleDialogListener = new RationaleDialogListener(this);
            // An empty result array is treated as a denial; 0 is PERMISSION_GRANTED.
            if (iArr.length > 0 && iArr[0] == 0) {
                SyncCallbacks syncCallbacks = permissionHelper.callbacks;
                if (syncCallbacks != null) {
                    syncCallbacks.onPermissionGranted();
                    return;
                }
                return;
            }
            int i2 = PermissionCompat.flags;
            if (Build.VERSION.SDK_INT >= 23) {
                shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE");
            } else {
                shouldShowRequestPermissionRationale = false;
            }
            if (shouldShowRequestPermissionRationale || !permissionHelper.showRationale) {
                return;
            }
            permissionHelper.rationaleFactory.create(this, permissionHelper.permission, rationaleDialogListener).show();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The storage and page alerts show their dialogs over the activity in front.
        this.storageAlertReceiver = new StorageAlertReceiver(this);
        // Listens for low-storage, insufficient-storage and page-corrupted actions, all sent
        // through the app's local broadcaster.
        IntentFilter filter = new IntentFilter("com.renreria.bamboopapertab.FilePersistence.LOW_STORAGE_SPACE_BROADCAST");
        filter.addAction("com.renreria.bamboopapertab.FilePersistence.INSUFFICIENT_STORAGE_SPACE_BROADCAST");
        filter.addAction("com.renreria.bamboopapertab.PagePersistence.PAGE_CORRUPTED");
        LocalBroadcasts.getInstance(this).registerReceiver(this.storageAlertReceiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Ties display callbacks to the started state. The null Handler delivers them on the calling
     * thread's looper.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.displayListener != null) {
            ((DisplayManager) getSystemService("display")).registerDisplayListener(this.displayListener, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.displayListener != null) {
            ((DisplayManager) getSystemService("display")).unregisterDisplayListener(this.displayListener);
        }
    }

    /**
     * Creates the map on first use; registering again for the same request code replaces the
     * earlier handler.
     */
    public final void registerResultHandler(int i, ActivityResultHandler activityResultHandler) {
        if (this.resultCallbacks == null) {
            this.resultCallbacks = new SparseArray<>();
        }
        this.resultCallbacks.put(i, activityResultHandler);
    }

    /**
     * Holds the activity through a WeakReference; if the activity has been collected, a click only
     * dismisses the dialog.
     */
    public static final class LogoutDialogListener implements DialogInterface.OnClickListener {
        public final WeakReference<Activity> activityRef;
        public final LoginFlow logoutHandler;

        public LogoutDialogListener(BaseActivity baseActivity, NimbusCloudService nimbusCloudService) {
            this.activityRef = new WeakReference<>(baseActivity);
            this.logoutHandler = nimbusCloudService;
        }

        /**
         * Neutral (-3, keep local storage) calls startLogout with true, positive (-1, delete local
         * storage) calls it with false, and negative (-2, Cancel) only dismisses.
         */
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            Activity activity = this.activityRef.get();
            if (activity != null) {
                if (i != -3) {
                    if (i == -1) {
                        this.logoutHandler.startLogout(activity, false);
                    }
                } else {
                    this.logoutHandler.startLogout(activity, true);
                }
            }
            dialogInterface.dismiss();
        }
    }
}
