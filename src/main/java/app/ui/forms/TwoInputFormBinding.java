/*
 * Holds typed references to a linear layout form's two text inputs with their TextInputLayouts,
 * two labels and a submit button, all stored unchanged.
 */
package app.ui.forms;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class TwoInputFormBinding {
    @NonNull
    public final TextInputEditText firstInput;

    @NonNull
    public final TextInputLayout firstInputLayout;

    @NonNull
    public final TextView firstLabel;

    @NonNull
    public final TextView secondLabel;

    @NonNull
    public final Button submitButton;

    @NonNull
    public final TextInputEditText secondInput;

    @NonNull
    public final TextInputLayout secondInputLayout;

    /**
     * Order is first input pair, two labels, button, then the second pair; no argument is checked
     * for null and the root view is dropped.
     */
    public TwoInputFormBinding(LinearLayout rootView,
            TextInputEditText firstInput, TextInputLayout firstInputLayout,@NonNull TextView firstLabel,
            @NonNull TextView secondLabel, @NonNull Button submitButton,
            @NonNull TextInputEditText secondInput,
            @NonNull TextInputLayout secondInputLayout) {
        this.firstInput = firstInput;
        this.firstInputLayout = firstInputLayout;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.submitButton = submitButton;
        this.secondInput = secondInput;
        this.secondInputLayout = secondInputLayout;
    }

}
