/*
 * An Action that ends one of two export activities with a fixed result code. Kind 0 treats the
 * target as an ExportToGalleryActivity; any other kind treats it as a PrintActivity.
 */
package app.export;

import com.renreria.bamboopapertab.intent.export.ExportToGalleryActivity;
import com.renreria.bamboopapertab.intent.export.PrintActivity;

import app.host.HostActivity;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.functions.Action;

public final class ActivityFinisher implements Action {
    /**
     * Chooses the branch in run; if the target is not of the matching activity type, the cast
     * throws ClassCastException.
     */
    public final int kind;
    public final HostActivity target;

    public ActivityFinisher(HostActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ExportToGalleryActivity activity = (ExportToGalleryActivity) target;
                int i = ExportToGalleryActivity.RESULT_NONE;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // setResult comes before finish so the result reaches the calling activity.
                activity.setResult(2);
                activity.finish();
                return;
            }
            default: {
                PrintActivity printActivity = (PrintActivity) target;
                int i2 = PrintActivity.RESULT_NONE;
                Intrinsics.checkNotNullParameter(printActivity, "this$0");
                // -1 is Activity.RESULT_OK.
                printActivity.setResult(-1);
                printActivity.finish();
                return;
            }
        }
    }
}
