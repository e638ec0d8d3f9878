package app.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * State of one permission request: the permission, whom to tell on a grant and how to explain a
 * denial.
 */
public final class PermissionHelper {
    public String permission;
    public SyncCallbacks callbacks;
    public boolean showRationale;
    public RationaleFactory rationaleFactory;

    /**
     * Builds the dialog that explains a denied permission.
     */
    public interface RationaleFactory {
        Dialog create(Activity activity, String permission, DialogInterface.OnClickListener listener);
    }
}
