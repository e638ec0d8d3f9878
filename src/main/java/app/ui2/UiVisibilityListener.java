/*
 * Reapplies the immersive full-screen flags to the root view on every system UI visibility change,
 * so bars that reappear are hidden again.
 */
package app.ui2;

import android.view.View;

import com.renreria.bamboopapertab.CreationModeActivity;

public final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final CreationModeActivity activity;
    public final View rootView;

    public UiVisibilityListener(CreationModeActivity creationModeActivity, View view) {
        this.activity = creationModeActivity;
        this.rootView = view;
    }

    @Override
    public final void onSystemUiVisibilityChange(int i) {
        CreationModeActivity creationModeActivity = this.activity;
        View view = this.rootView;
        int i2 = CreationModeActivity.DEFAULT_MODE;
        creationModeActivity.getClass();
        // The same 5894 flag set the focus listener uses: immersive sticky, full screen, hidden
        // navigation and stable layout.
        view.setSystemUiVisibility(5894);
    }
}
