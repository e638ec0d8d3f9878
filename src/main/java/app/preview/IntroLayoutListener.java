/*
 * Starts the introduction screen's slide-in animations on the first global layout in which the
 * preview image, text layout and button row can all be found. The listener then unregisters itself
 * from the pager's view tree observer. The image slides in at once, and the text and buttons slide
 * in after a configured delay.
 */
package app.preview;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.IntroductionView;

public final class IntroLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final IntroductionView introductionView;

    public IntroLayoutListener(IntroductionView introductionView) {
        this.introductionView = introductionView;
    }

    @Override
    public void onGlobalLayout() {
        ImageView imageView = (ImageView) introductionView.findViewById(R.id.preview_image);
        View textLayout = introductionView.findViewById(R.id.text_layout);
        View introScreenButtons = introductionView.findViewById(R.id.fte_screen_buttons);
        // If any of the three views is missing, the listener stays registered and tries again on
        // the next layout pass.
        if (imageView == null || textLayout == null || introScreenButtons == null) {
            return;
        }
        // Removal uses the pager's observer, so the listener must have been registered there.
        // Removing it before animating stops later layout passes from restarting the animations.
        introductionView.pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        imageView.startAnimation(AnimationUtils.loadAnimation(introductionView.getContext(),
                R.anim.fte_slide_in_from_right));

        // The text and buttons share a single delayed Animation instance, offset by the
        // fte_anim_start_offset integer resource, so they move as one after the image has started.
        Animation slideAnimation = AnimationUtils.loadAnimation(introductionView.getContext(),
                R.anim.fte_slide_in_from_right);
        slideAnimation.setStartOffset(introductionView.getContext().getResources()
                .getInteger(R.integer.fte_anim_start_offset));
        textLayout.startAnimation(slideAnimation);
        introScreenButtons.startAnimation(slideAnimation);

        // Both views are made visible only here, once their slide animation is attached.
        textLayout.setVisibility(View.VISIBLE);
        introScreenButtons.setVisibility(View.VISIBLE);
    }
}
