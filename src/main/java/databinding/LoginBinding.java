package databinding;

import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

/**
 * Holds the views of the login activity's layout that it reads: the root and the close button. The
 * logo and the navigation host are passed in but not kept.
 */
public final class LoginBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final ImageView renreriaIdCloseIv;

    public LoginBinding(@NonNull ConstraintLayout root, @NonNull ImageView renreriaIdCloseIv,
            @NonNull ImageView renreriaIdLogoImage, @NonNull FragmentContainerView renreriaIdNavHostFragment) {
        this.root = root;
        this.renreriaIdCloseIv = renreriaIdCloseIv;
    }
}
