package app.dialog;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline of an anchored dialog's content: its own bounds, inside the arrow drawn around it.
 */
public final class AnchorOutlineProvider extends ViewOutlineProvider {
    public final AnchoredDialog dialog;

    public AnchorOutlineProvider(AnchoredDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRect(0, 0, view.getWidth(), view.getHeight());
    }
}
