/*
 * Turns storage broadcasts into dialogs: low and insufficient space each show a fixed message, and
 * a page-corruption broadcast lists which of three data parts were reported corrupted, unless
 * corruptionCheckEnabled is false.
 */
package app.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.dialog.DialogUtils;

import com.renreria.bamboopapertab.R;

public final class StorageAlertReceiver extends BroadcastReceiver {
    public static final int DEFAULT_ORIGIN;
    public boolean corruptionCheckEnabled = true;
    public Context context;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.renreria.bamboopapertab.FilePersistence.LOW_STORAGE_SPACE_BROADCAST")) {
            // Dialogs use the context stored at construction, not the one passed to onReceive.
            DialogUtils.showMessage(R.string.alert_low_storage_space, this.context);
        } else if (action.equals("com.renreria.bamboopapertab.FilePersistence.INSUFFICIENT_STORAGE_SPACE_BROADCAST")) {
            DialogUtils.showMessage(R.string.alert_insufficient_storage_space, this.context);
        } else if (!action.equals("com.renreria.bamboopapertab.PagePersistence.PAGE_CORRUPTED") || !this.corruptionCheckEnabled) {
        } else {
            // Missing extras read as false, so a broadcast with no extras reports all three parts
            // as false.
            DialogUtils.showAlertWithOk(this.context, null, "Page data corrupted!\nVector data corrupted : " + intent.getBooleanExtra("vector_data_corrupted", false) + "\nImage corrupted : " + intent.getBooleanExtra("image_corrupted", false) + "\nRaster corrupted : " + intent.getBooleanExtra("raster_image_corrupted", false), null, null);
        }
    }

    public StorageAlertReceiver(Context context) {
        this.context = context;
    }

    static {
        DEFAULT_ORIGIN = 0;
    }

}
