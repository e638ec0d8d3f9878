/*
 * Dialog that tells its single dismiss handler why it closed. Each dismissal path first stores a
 * ShowMode reason on the DismissCallbackListener and then calls Dialog.dismiss(). The platform's
 * dismiss callback then passes the dialog and that reason to the QuickActionListener. dismiss()
 * records DIALOG, and a touch outside the window records TOUCH. The standard setOnDismissListener
 * is blocked so the reason-carrying listener cannot be replaced.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.Window;

public class DismissAwareDialog extends Dialog {
    public DismissCallbackListener dismissListener;

    public DismissAwareDialog(int theme, Context context) {
        super(context, theme);
    }

    /**
     * A null listener clears the handler; otherwise a fresh wrapper is built, so no earlier reason
     * carries over. super is called because this class's setOnDismissListener throws.
     */
    public final void setOnDialogDismissListener2(QuickActionListener quickActionListener) {
        dismissListener = quickActionListener != null ? new DismissCallbackListener(quickActionListener) : null;
        super.setOnDismissListener(dismissListener);
    }

    @Override
    public final void dismiss() {
        DismissCallbackListener dismissCallbackListener = dismissListener;
        ShowMode showMode = ShowMode.DIALOG;
        if (dismissCallbackListener != null) {
            dismissCallbackListener.reason = showMode;
        }
        super.dismiss();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        ShowMode showMode = ShowMode.TOUCH;
        int x = (int) event.getX();
        int y = (int) event.getY();
        Window window = getWindow();
        if (window == null) {
            return false;
        }
        int height = window.getDecorView().getHeight();
        int width = window.getDecorView().getWidth();
        // 0 and 4 are MotionEvent.ACTION_DOWN and ACTION_OUTSIDE. A down event counts as outside
        // when x is outside [0, width) or y is outside [0, height); for example, with width 400, x
        // = 400 is outside.
        if (event.getAction() == 0 && (x < 0 || x >= width || y < 0 || y >= height)) {
            DismissCallbackListener dismissCallbackListener = dismissListener;
            if (dismissCallbackListener != null) {
                dismissCallbackListener.reason = showMode;
            }
            // super.dismiss() bypasses the override so the TOUCH reason is not overwritten with
            // DIALOG.
            super.dismiss();
            return true;
        } else if (event.getAction() != 4) {
            return false;
        } else {
            DismissCallbackListener dismissCallbackListener2 = dismissListener;
            if (dismissCallbackListener2 != null) {
                dismissCallbackListener2.reason = showMode;
            }
            super.dismiss();
            return true;
        }
    }

    @Override
    public final void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        throw new UnsupportedOperationException("Use setOnDialogDismissListener()!");
    }

    /**
     * reason is written by the dialog just before each dismissal and read in onDismiss.
     */
    public static final class DismissCallbackListener implements DialogInterface.OnDismissListener {
        public ShowMode reason;
        public QuickActionListener handler;

        public DismissCallbackListener(QuickActionListener quickActionListener) {
            handler = quickActionListener;
        }

        @Override
        public final void onDismiss(DialogInterface dialogInterface) {
            handler.onActionSelected(dialogInterface, reason);
        }
    }
}
