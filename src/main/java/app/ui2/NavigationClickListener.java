/*
 * Click dispatcher alongside ActionClickListener: the stored kind picks a behaviour and the target
 * is cast to the type that branch needs. Kinds 0 and 1 open the promo-code dialog from a store
 * screen, and kind 2 resolves every conflict with the server copy and closes the conflict dialog.
 * Kind 3 pops the back stack, kind 4 opens the terms of use, kind 5 closes a dialog, and other
 * kinds select the clicked grid cell.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.conflicts.ConflictDialogBase;
import app.conflicts.ConflictResolutionViewModel;
import app.ui.AboutFragment;
import app.ui.SparkInfoFragment;

import com.renreria.bamboopapertab.EulaActivity;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.view.AdaptableGrid;

import kotlin.jvm.internal.Intrinsics;

public final class NavigationClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                StoreActivity storeActivity = (StoreActivity) this.target;
                // The promo-code button opens the promo-code dialog over this activity.
                storeActivity.storeViewModel.showPromoCodeDialog(storeActivity);
                return;
            case 1:
                StoreListActivity listActivity = (StoreListActivity) this.target;
                // Same as kind 0, but from the store list screen, which holds its own
                // storeViewModel.
                listActivity.storeViewModel.showPromoCodeDialog(listActivity);
                return;
            case 2:
                ConflictDialogBase this$0 = (ConflictDialogBase) this.target;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                ConflictResolutionViewModel viewModel = this$0.viewModel;
                // The view model must be set before this click; otherwise an exception is thrown
                // and no strategy is applied.
                if (viewModel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                    throw null;
                }
                viewModel.cloudService.applyStrategyToAll(app.cloud.nimbus.ConflictStrategy.USE_SERVER);
                Dialog dialog = this$0.dialogProvider.getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;
            case 3:
                SparkInfoFragment this$02 = (SparkInfoFragment) this.target;
                FragmentManager manager = this$02.getActivity().getSupportFragmentManager();
                // Pops the back stack of the hosting activity.
                manager.popBackStack();
                return;
            case 4:
                AboutFragment this$03 = (AboutFragment) this.target;
                this$03.getClass();
                Intent intent = new Intent(this$03.getContext(), EulaActivity.class);
                // The terms use the extra key "eula_fragment_terms", which differs from the
                // privacy-policy key used by ActionClickListener kind 4.
                intent.putExtra("eula_fragment_terms", EulaFragment.EulaType.TERMS_OF_USE);
                this$03.startActivity(intent);
                return;
            case 5:
                Dialog shownDialog = (Dialog) this.target;
                // Dismissing only while the dialog is showing makes a repeated click on an already
                // closed dialog do nothing.
                if (shownDialog.isShowing()) {
                    shownDialog.dismiss();
                }
                return;
            default:
                AdaptableGrid adaptableGrid = (AdaptableGrid) this.target;
                // Same lookup as in ActionClickListener: the clicked view's index among direct
                // children is selected, and an unmatched view selects nothing.
                for (int i = 0; i < adaptableGrid.getChildCount(); i++) {
                    if (view == adaptableGrid.getChildAt(i)) {
                        adaptableGrid.selectItemAt(i);
                        return;
                    }
                }
                return;
        }
    }

    public NavigationClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
