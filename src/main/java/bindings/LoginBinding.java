package bindings;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView;

/**
 * Holds the views of the login screen: the sign-up prompt, the header and the form's container.
 * The root is passed in but not kept.
 */
public final class LoginBinding {
    @NonNull
    public final TextView dontHaveAccountTv;

    @NonNull
    public final RenreriaIdHeaderView headerLayout;

    @NonNull
    public final FragmentContainerView loginFormContainer;

    public LoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextView dontHaveAccountTv,
            @NonNull RenreriaIdHeaderView headerLayout, @NonNull FragmentContainerView loginFormContainer) {
        this.dontHaveAccountTv = dontHaveAccountTv;
        this.headerLayout = headerLayout;
        this.loginFormContainer = loginFormContainer;
    }
}
