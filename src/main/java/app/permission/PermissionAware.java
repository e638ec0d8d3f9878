package app.permission;

/**
 * An activity that asks for runtime permissions and takes their results.
 */
public interface PermissionAware {
}
