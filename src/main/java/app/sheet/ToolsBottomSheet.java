package app.sheet;

import android.content.Context;
import android.view.View;
import android.view.Window;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The tools menu on phones: a bottom sheet that keeps the editor's system UI flags (full screen)
 * and tells its listener when it closes.
 */
public final class ToolsBottomSheet extends BottomSheetDialog {
    public final int visibilityFlags;
    public BottomSheetListener listener;

    public ToolsBottomSheet(Context context, int theme, int visibilityFlags) {
        super(context, theme);
        this.visibilityFlags = visibilityFlags;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        if (window != null) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | visibilityFlags);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onBottomSheetDismissed();
        }
    }
}
