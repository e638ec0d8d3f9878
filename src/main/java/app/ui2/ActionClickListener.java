/*
 * Packs several click behaviours into one View.OnClickListener. The constructor stores a kind
 * number and a target object, and onClick switches on the kind, casts the target to the type that
 * branch expects and calls into it. Kinds 0 and 1 close store screens. Kind 2 resolves every book
 * conflict with the local copy and closes the conflict dialog. Kinds 3 and 4 open a learn-more
 * link or the privacy policy, kind 5 shows a pending-purchase message, and any other kind selects
 * the clicked cell in a grid.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.conflicts.ConflictDialogBase;
import app.conflicts.ConflictResolutionViewModel;
import app.device.SurveyLauncher;
import app.dialog.DialogUtils;
import app.ui.AboutFragment;
import app.ui.SparkInfoFragment;
import app.ui.StorePagerFragment.StorePagerAdapter;

import com.renreria.bamboopapertab.EulaActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.view.AdaptableGrid;

import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; the target passed with it must be of the type that branch
     * casts to, or the cast throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                StoreActivity storeActivity = (StoreActivity) this.target;
                String[] tabTypes = StoreActivity.TAB_TYPES;
                storeActivity.finish();
                return;
            case 1:
                StoreListActivity listActivity = (StoreListActivity) this.target;
                listActivity.finish();
                return;
            case 2:
                ConflictDialogBase this$0 = (ConflictDialogBase) this.target;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // A viewModel that was never set throws below instead of letting the click pass
                // with no effect.
                ConflictResolutionViewModel viewModel = this$0.viewModel;
                if (viewModel != null) {
                    viewModel.cloudService.applyStrategyToAll(app.cloud.nimbus.ConflictStrategy.USE_LOCAL);
                    Dialog dialog2 = this$0.dialogProvider.getDialog();
                    if (dialog2 != null) {
                        dialog2.dismiss();
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                    throw null;
                }
                return;
            case 3:
                SparkInfoFragment this$02 = (SparkInfoFragment) this.target;
                Uri parse = Uri.parse(this$02.getString(R.string.bamboo_spark_learn_more_link));
                SurveyLauncher.launch(this$02.getActivity(), parse);
                return;
            case 4:
                AboutFragment this$03 = (AboutFragment) this.target;
                this$03.getClass();
                Intent intent = new Intent(this$03.getContext(), EulaActivity.class);
                // EulaActivity receives the document type under this extra key; kind 4 of
                // NavigationClickListener uses a different key for the terms of use.
                intent.putExtra("eula_fragment_privacy_policy", EulaFragment.EulaType.PRIVACY_POLICY);
                this$03.startActivity(intent);
                return;
            case 5:
                StorePagerAdapter this$04 = (StorePagerAdapter) this.target;
                DialogUtils.showMessage(R.string.store_pending_purchase_alert, this$04.context);
                return;
            default:
                AdaptableGrid adaptableGrid = (AdaptableGrid) this.target;
                // Only direct children are matched, by identity: a click on the view at child
                // index 2 calls selectItemAt(2), and a click on a view that is not a child selects
                // nothing.
                for (int i = 0; i < adaptableGrid.getChildCount(); i++) {
                    if (view == adaptableGrid.getChildAt(i)) {
                        adaptableGrid.selectItemAt(i);
                        return;
                    }
                }
                return;
        }
    }

    public ActionClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
