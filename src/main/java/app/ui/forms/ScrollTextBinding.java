/*
 * Holds a single text view from a scroll view layout; the root view argument is not stored.
 */
package app.ui.forms;

import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class ScrollTextBinding {
    @NonNull
    public final TextView activationText;

    public ScrollTextBinding(@NonNull ScrollView rootView, @NonNull TextView activationText) {
        this.activationText = activationText;
    }
}
