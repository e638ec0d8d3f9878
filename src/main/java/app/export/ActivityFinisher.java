package app.export;

import com.renreria.bamboopapertab.intent.export.ExportToGalleryActivity;
import com.renreria.bamboopapertab.intent.export.PrintActivity;

import ui.HostActivity;

import qb.Intrinsics;

import functions.RunnableTask;

/**
 * Ends the target activity with a result code chosen by kind. Kind 0 expects an
 * ExportToGalleryActivity and any other value expects a PrintActivity. A mismatched target fails
 * the cast.
 */
public final class ActivityFinisher implements RunnableTask {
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
                int i = ExportToGalleryActivity.r;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The gallery export always finishes with result code 2.
                activity.setResult(2);
                activity.finish();
                return;
            }
            default: {
                PrintActivity printActivity = (PrintActivity) target;
                int i2 = PrintActivity.q;
                Intrinsics.checkNotNullParameter(printActivity, "this$0");
                // -1 is Activity.RESULT_OK.
                printActivity.setResult(-1);
                printActivity.finish();
                return;
            }
        }
    }
}
