/*
 * Holds typed references to a linear layout form's submit button and three text inputs, each input
 * paired with its surrounding TextInputLayout. The constructor only stores what it is given; the
 * root view argument is accepted but not kept, and no lookups or listeners are set up here.
 */
package app.ui.forms;

import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ButtonInputFormBinding {

    @NonNull
    public final Button submitButton;

    @NonNull
    public final TextInputEditText firstInput;

    @NonNull
    public final TextInputLayout firstInputLayout;

    @NonNull
    public final TextInputEditText secondInput;

    @NonNull
    public final TextInputLayout secondInputLayout;

    @NonNull
    public final TextInputEditText thirdInput;

    @NonNull
    public final TextInputLayout thirdInputLayout;

    /**
     * Arguments are stored as given; pairing each input with its own layout is up to the caller.
     */
    public ButtonInputFormBinding(@NonNull LinearLayout rootView, @NonNull Button submitButton,
            @NonNull TextInputEditText firstInput, @NonNull TextInputLayout firstInputLayout,
            @NonNull TextInputEditText secondInput, @NonNull TextInputLayout secondInputLayout,
            @NonNull TextInputEditText thirdInput, @NonNull TextInputLayout thirdInputLayout) {
        this.submitButton = submitButton;
        this.firstInput = firstInput;
        this.firstInputLayout = firstInputLayout;
        this.secondInput = secondInput;
        this.secondInputLayout = secondInputLayout;
        this.thirdInput = thirdInput;
        this.thirdInputLayout = thirdInputLayout;
    }
}
