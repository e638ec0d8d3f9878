package app.compat;

/**
 * Flags of the permission requests made through the compat layer.
 */
public final class PermissionCompat {
    public static int flags;

    private PermissionCompat() {
    }
}
