/*
 * Reapplies immersive full-screen system UI flags to the root view whenever the watched view gains
 * focus; losing focus changes nothing.
 */
package app.ui2;

import android.view.View;

import com.renreria.bamboopapertab.CreationModeActivity;

public final class FocusUiListener implements View.OnFocusChangeListener {
    public final CreationModeActivity activity;
    public final View rootView;

    public FocusUiListener(CreationModeActivity creationModeActivity, View view) {
        this.activity = creationModeActivity;
        this.rootView = view;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        if (z) {
            CreationModeActivity creationModeActivity = this.activity;
            View view2 = this.rootView;
            int i = CreationModeActivity.DEFAULT_MODE;
            creationModeActivity.getClass();
            // 5894 is 0x1706: IMMERSIVE_STICKY, LAYOUT_FULLSCREEN, LAYOUT_HIDE_NAVIGATION,
            // LAYOUT_STABLE, FULLSCREEN and HIDE_NAVIGATION.
            view2.setSystemUiVisibility(5894);
        }
    }
}
