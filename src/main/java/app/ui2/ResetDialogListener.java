/*
 * Dialog click handler with four actions chosen by kind, casting target to the type each one
 * needs. The actions reset the survey counter, re-enable library controls, restore the color
 * palette to defaults, or dismiss and forward to a wrapped listener. The pressed button matters
 * only in the forwarding case, which passes it on.
 */
package app.ui2;

import android.content.DialogInterface;

import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.BradaLixController;
import com.renreria.bamboopapertab.controller.ToolsController;
import com.renreria.bamboopapertab.persistence.ObviLorRepository;
import com.renreria.uicomponents.colors.model.ObviLorModel;

import app.obvilor.ColorPickerFragment;
import app.obvilor.ObviLorPresenter;
import settings.PreferenceSettings;
import kotlin.collections.CollectionsKt;

public final class ResetDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ResetDialogListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                PreferenceSettings preferenceSettings2 = ((LibraryActivity) this.target).prefsManager;
                // Stores the configured resource count under new_survey_count_key; apply writes to
                // disk asynchronously.
                int integer = preferenceSettings2.context.getResources().getInteger(R.integer.user_new_survey_dialog_count);
                preferenceSettings2.prefs().edit().putInt("new_survey_count_key", integer).apply();
                dialogInterface.dismiss();
                return;
            case 1:
                BradaLixController bradaLixController = (BradaLixController) this.target;
                bradaLixController.getClass();
                dialogInterface.dismiss();
                // Controls are re-enabled only after the dialog has been dismissed.
                bradaLixController.libraryView.setControlsEnabled(true);
                return;
            case 2:
                ToolsController toolsController = (ToolsController) this.target;
                ObviLorRepository obviLorRepository = toolsController.obviLorRepository;
                // The repository gets a copy of the tool palette, page 0 and selection index -1.
                // An open color picker's model then gets the same reset from its default colors.
                obviLorRepository.setPaletteColors(CollectionsKt.toList(obviLorRepository.getToolPalette()));
                obviLorRepository.setPalettePage(0);
                obviLorRepository.setPaletteSelection(-1);
                ColorPickerFragment colorPickerFragment = toolsController.colorPickerFragment;
                // Without a picker fragment, only the stored palette is reset.
                if (colorPickerFragment != null) {
                    ObviLorPresenter obviLorPresenter = colorPickerFragment.controller;
                    if (obviLorPresenter != null) {
                        ObviLorModel obviLorModel = obviLorPresenter.getModel();
                        obviLorModel.setPaletteColors(CollectionsKt.toMutableList(obviLorModel.getPaletteDefaultColors()));
                        obviLorModel.setPaletteSelectionIndex(-1);
                        obviLorModel.setPalettePage(0);
                        // Disables the picker's button and calls showPalette(false), so the view
                        // matches the reset model.
                        obviLorPresenter.getView().setButtonEnabled(false);
                        obviLorPresenter.showPalette(false);
                        return;
                    }
                    // A picker whose controller was never set throws Kotlin's
                    // UninitializedPropertyAccessException naming controller.
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("controller");
                    throw null;
                }
                return;
            default:
                // Dismisses first, then forwards the same dialog and button id; a null wrapped
                // listener leaves just the dismissal.
                DialogInterface.OnClickListener onClickListener = (DialogInterface.OnClickListener) this.target;
                dialogInterface.dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(dialogInterface, i);
                    return;
                }
                return;
        }
    }
}
