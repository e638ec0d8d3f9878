package app.pageanim;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.BookEditView;
import com.renreria.bamboopapertab.view.CanvasOverlay;

import app.device.ResourceUtils;
import app.preview.ProgressCallback;

/**
 * Controller class for the full-screen progress indicator. Intercepts any touch input so it is not
 * passed through to the book edit view below it.
 */
public final class ProgressOverlayController implements ProgressCallback {

    /**
     * Container view of this controller.
     */
    public final BookEditView bookEditView;

    /**
     * Overlay view used by the view.
     */
    public final CanvasOverlay pageOverlay;

    /**
     * Value of the system dimming level.
     */
    public final float systemDimming;
    /**
     * Value of the maximum custom dimming level.
     */
    public final float maxDimming;

    /**
     * Last-known dimming level.
     */
    public int dimAlpha;
    /**
     * Stored previous dimming level.
     */
    public int previousDimAlpha;

    /**
     * Constructs a {@link ProgressOverlayController} from a given view.
     *
     * @param bookEditView container view of this controller
     */
    public ProgressOverlayController(BookEditView bookEditView) {
        // Assigned first because both dimming resources below are read through its context.
        this.pageOverlay = bookEditView.getPageOverlay();
        this.bookEditView = bookEditView;

        systemDimming = ResourceUtils.readFloatResource(pageOverlay.getContext().getResources(),
                R.fraction.system_level_dimming);
        // A base and pbase of 1 return the fraction unscaled, so 40% reads as 0.4.
        maxDimming = pageOverlay.getContext().getResources().getFraction(
                R.fraction.custom_level_dimming_maximum, 1, 1);
    }

    public void showProgress(boolean show) {
        final View progressIndicator = bookEditView.findViewById(
                R.id.progress_indicator_overlay);

        if (show) {
            // Showing twice does nothing: the overlay is found by its id, and the dimming levels
            // stay untouched.
            if (progressIndicator != null)
                return;

            final LayoutInflater inflater = LayoutInflater.from(pageOverlay.getContext());
            // With a null root the layout's own layout_ attributes are dropped, and addView
            // applies the container's default layout params.
            final View view = inflater.inflate(R.layout.progress_indicator_overlay, null);

            // Intercept all touch events to prevent touch events being dispatched below
            view.setOnTouchListener(new TouchConsumer(0x00));

            // Set the ID for identifying this view later
            view.setId(R.id.progress_indicator_overlay);

            // The fraction becomes a truncated 0-255 alpha; 0.4 gives 102. systemDimming must lie
            // within 0..1 to stay in range.
            final int color = (int) (systemDimming * 255.0F);
            // Saved so hiding restores the level that was active before showing.
            previousDimAlpha = dimAlpha;
            view.setBackgroundColor(Color.argb(color, 0x00, 0x00, 0x00));
            dimAlpha = color;
            // Appended as the last child, so it is drawn above the existing children.
            bookEditView.addView(view);

        } else if (progressIndicator != null) {
            // Swaps the two levels back. Hiding with no overlay present changes nothing.
            final int color = previousDimAlpha;
            previousDimAlpha = dimAlpha;
            progressIndicator.setBackgroundColor(Color.argb(color, 0x00, 0x00, 0x00));
            dimAlpha = color;
            bookEditView.removeView(progressIndicator);
        }
    }

}
