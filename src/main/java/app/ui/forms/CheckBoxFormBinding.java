/*
 * Holds typed references to a constraint layout form's submit button, three check boxes and two
 * labels, all stored unchanged; the root view argument is not kept.
 */
package app.ui.forms;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class CheckBoxFormBinding {

    @NonNull
    public final Button submitButton;

    @NonNull
    public final CheckBox firstCheckBox;

    @NonNull
    public final CheckBox secondCheckBox;

    @NonNull
    public final TextView firstLabel;

    @NonNull
    public final CheckBox thirdCheckBox;

    @NonNull
    public final TextView secondLabel;

    /**
     * Labels sit between the check boxes in this parameter order, so callers must pass them in
     * exactly this sequence.
     */
    public CheckBoxFormBinding(@NonNull ConstraintLayout rootView, @NonNull Button submitButton,
            @NonNull CheckBox firstCheckBox, @NonNull CheckBox secondCheckBox,
            @NonNull TextView firstLabel, @NonNull CheckBox thirdCheckBox,
            @NonNull TextView secondLabel) {
        this.submitButton = submitButton;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.firstLabel = firstLabel;
        this.thirdCheckBox = thirdCheckBox;
        this.secondLabel = secondLabel;
    }

}
