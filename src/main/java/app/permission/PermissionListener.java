/*
 * Supplies the rationale dialog for PermissionHelper. PermissionRequest sets messageRes before
 * handing this factory over, and create builds an AlertDialog that shows that text.
 */
package app.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the dialog that explains a denied permission and offers the app's settings.
 */
public final class PermissionListener implements PermissionHelper.RationaleFactory {
    public int messageRes;

    @Override
    public Dialog create(Activity activity, String permission, DialogInterface.OnClickListener listener) {
        // Both buttons report to the same listener, which tells them apart by its which argument.
        return new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
    }
}
