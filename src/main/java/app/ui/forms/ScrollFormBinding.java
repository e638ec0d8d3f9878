/*
 * Holds typed references to a scrolling form's submit button, five labels and three text inputs,
 * each input paired with its TextInputLayout. The constructor stores every argument unchanged and
 * keeps no reference to the root scroll view, so the binding is only a bundle of views for callers
 * to read.
 */
package app.ui.forms;

import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ScrollFormBinding {
    @NonNull
    public final Button submitButton;

    @NonNull
    public final TextInputEditText firstInput;

    @NonNull
    public final TextInputLayout firstInputLayout;

    @NonNull
    public final TextView firstLabel;

    @NonNull
    public final TextView secondLabel;

    @NonNull
    public final TextInputEditText secondInput;

    @NonNull
    public final TextInputLayout secondInputLayout;

    @NonNull
    public final TextView thirdLabel;

    @NonNull
    public final TextView fourthLabel;

    @NonNull
    public final TextView fifthLabel;

    @NonNull
    public final TextInputEditText thirdInput;

    @NonNull
    public final TextInputLayout thirdInputLayout;

    /**
     * Thirteen arguments with labels and input pairs interleaved; since several share a type,
     * swapping two of the same type still compiles but wires the wrong views, so callers must
     * follow this order exactly.
     */
    public ScrollFormBinding(@NonNull ScrollView rootView, @NonNull Button submitButton,
            @NonNull TextInputEditText firstInput, @NonNull TextInputLayout firstInputLayout,
            @NonNull TextView firstLabel, @NonNull TextView secondLabel,
            @NonNull TextInputEditText secondInput, @NonNull TextInputLayout secondInputLayout,
            @NonNull TextView thirdLabel, @NonNull TextView fourthLabel, @NonNull TextView fifthLabel,
            @NonNull TextInputEditText thirdInput, @NonNull TextInputLayout thirdInputLayout) {
        this.submitButton = submitButton;
        this.firstInput = firstInput;
        this.firstInputLayout = firstInputLayout;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.secondInput = secondInput;
        this.secondInputLayout = secondInputLayout;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
        this.thirdInput = thirdInput;
        this.thirdInputLayout = thirdInputLayout;
    }

}
