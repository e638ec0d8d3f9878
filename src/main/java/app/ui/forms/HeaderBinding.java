package app.ui.forms;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Holds the title and subtitle of the account screens' header. The root is passed in but not kept.
 */
public final class HeaderBinding {
    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    public HeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView subtitle, @NonNull TextView title) {
        this.subtitle = subtitle;
        this.title = title;
    }
}
