/*
 * One listener class serves three screens and chooses its action by kind. Kind 0 applies the
 * use-both strategy to every conflict and dismisses the conflict dialog. Kind 1 passes the click
 * to the about screen's link opener. Any other kind pops the activity's fragment back stack. The
 * target must have the type that its kind expects, or the cast throws ClassCastException.
 */
package app.conflicts;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.AboutFragment;
import app.ui.ProPackUnlockedFragment;
import app.cloud.nimbus.ConflictStrategy;
import kotlin.jvm.internal.Intrinsics;

public final class SheetActionClickListener implements View.OnClickListener {
    /**
     * Chosen at construction; it also fixes the type that target is cast to in onClick.
     */
    public final int kind;
    public final Object target;

    public SheetActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ConflictDialogBase dialogBase = (ConflictDialogBase) target;
                ConflictResolutionViewModel viewModel = dialogBase.viewModel;
                // An unset viewModel makes the Kotlin intrinsic throw, so the throw null after it
                // is never reached.
                if (viewModel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                    throw null;
                }

                viewModel.cloudService.applyStrategyToAll(ConflictStrategy.USE_BOTH);
                // The strategy is applied before dismissal, and dismissal is skipped when the
                // provider returns no dialog.
                Dialog dialog = dialogBase.dialogProvider.getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case 1:
                ((AboutFragment) target).openLink(view);
                break;
            default:
                // Covers every kind other than 0 and 1.
                ProPackUnlockedFragment fragment = (ProPackUnlockedFragment) target;
                FragmentActivity activity = fragment.getActivity();
                // A fragment that is detached from its activity returns null here, and the click
                // then does nothing.
                if (activity != null) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    if (manager != null) {
                        manager.popBackStack();
                    }
                }
        }

    }
}
