package bindings;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView;

/**
 * Holds the view of the login screen that its fragment reads: the sign-up prompt. The root, the
 * header and the form's container are passed in but not kept.
 */
public final class LoginBinding {
    @NonNull
    public final TextView dontHaveAccountTv;

    public LoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextView dontHaveAccountTv,
            @NonNull RenreriaIdHeaderView headerLayout, @NonNull FragmentContainerView loginFormContainer) {
        this.dontHaveAccountTv = dontHaveAccountTv;
    }
}
