package databinding;

import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

/**
 * Holds the views of the login activity's layout: close button, logo and navigation host.
 */
public final class LoginBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final ImageView renreriaIdCloseIv;

    @NonNull
    public final ImageView renreriaIdLogoImage;

    @NonNull
    public final FragmentContainerView renreriaIdNavHostFragment;

    public LoginBinding(@NonNull ConstraintLayout root, @NonNull ImageView renreriaIdCloseIv,
            @NonNull ImageView renreriaIdLogoImage, @NonNull FragmentContainerView renreriaIdNavHostFragment) {
        this.root = root;
        this.renreriaIdCloseIv = renreriaIdCloseIv;
        this.renreriaIdLogoImage = renreriaIdLogoImage;
        this.renreriaIdNavHostFragment = renreriaIdNavHostFragment;
    }
}
