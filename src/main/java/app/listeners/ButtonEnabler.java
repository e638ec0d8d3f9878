/*
 * Keeps a button's enabled state in step with a compound button: checked enables it, unchecked
 * disables it.
 */
package app.listeners;

import android.widget.Button;
import android.widget.CompoundButton;

public final class ButtonEnabler implements CompoundButton.OnCheckedChangeListener {
    public final Button button;

    public ButtonEnabler(final Button button) {
        this.button = button;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        button.setEnabled(isChecked);
    }
}
