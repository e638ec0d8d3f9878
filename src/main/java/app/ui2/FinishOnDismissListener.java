/*
 * Finishes the store activity whenever the dialog this listener is attached to is dismissed,
 * whether by a button, by cancelling or by a dismiss call.
 */
package app.ui2;

import android.content.DialogInterface;

import com.renreria.bamboopapertab.StoreActivity;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    public final StoreActivity activity;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        StoreActivity this$0 = this.activity;
        String[] tabTypes = StoreActivity.TAB_TYPES;
        this$0.finish();
    }

    public FinishOnDismissListener(StoreActivity activity) {
        this.activity = activity;
    }
}
