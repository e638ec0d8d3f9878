/*
 * Runs one request for the storage permission. request first checks whether the permission is
 * already held. If it is not, request packs the permission, the grant callback and the optional
 * rationale factory into a PermissionHelper, stores it on the hosting BaseActivity and asks the
 * system. request reads callback and listener at the time it is called, so they must be set before
 * then.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui2.BaseActivity;

/**
 * Asks the hosting activity for the storage permission (request code 100, answered in
 * BaseActivity.onRequestPermissionsResult). A permission already held is granted at once.
 */
public final class PermissionRequest {

    /**
     * A text shown to the user, given as a string resource.
     */
    public static final class Message {
        public int textRes;
    }

    public final PermissionAware owner;
    public final Message explanationMessage = new Message();
    public final Message settingsMessage = new Message();
    public SyncCallbacks callback;
    public PermissionListener listener;

    public PermissionRequest(PermissionAware owner) {
        this.owner = owner;
    }

    public void request(Context context) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When the permission is already held, the callback runs at once and no helper is stored;
        // with a null callback nothing happens.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onPermissionGranted();
            }
            return;
        }
        PermissionHelper helper = new PermissionHelper();
        helper.permission = permission;
        helper.callbacks = callback;
        // A rationale is offered only when a listener is given, and its dialog shows
        // settingsMessage's text.
        helper.showRationale = listener != null;
        if (listener != null) {
            listener.messageRes = settingsMessage.textRes;
        }
        helper.rationaleFactory = listener;
        // Only a BaseActivity gets the helper; other owners receive the system request without it.
        if (owner instanceof BaseActivity) {
            ((BaseActivity) owner).permissionHelper = helper;
        }
        // The owner must be an Activity; any other PermissionAware throws ClassCastException here.
        ActivityCompat.requestPermissions((Activity) owner, new String[]{permission}, 100);
    }
}
