package app.permission;

/**
 * Told when the requested permission is granted.
 */
public interface SyncCallbacks {
    void onPermissionGranted();
}
