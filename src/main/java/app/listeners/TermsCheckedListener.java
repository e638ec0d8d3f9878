package app.listeners;

import android.widget.Button;
import android.widget.CompoundButton;

/**
 * The terms page's next button works only while the terms of use are accepted.
 */
public final class TermsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Button nextButton;

    public TermsCheckedListener(Button nextButton) {
        this.nextButton = nextButton;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        nextButton.setEnabled(isChecked);
    }
}
