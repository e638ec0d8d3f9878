/*
 * Click handler for a promo-code submit button. It makes the button unclickable, then passes the
 * typed code, an anchor view and the dialog to the promo-code callback.
 */
package app.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.billing3.PromoCodeHandler;
import app.billing3.StoreManager;

public final class SubmitClickListener implements View.OnClickListener {
    public final TextView submitButton;
    public final StoreManager.PromoCodeCallback callback;
    public final EditText inputField;
    public final View anchor;
    public final Dialog dialog;

    /**
     * The handler is stored under its PromoCodeCallback type, which is all onClick uses.
     */
    public SubmitClickListener(TextView submitButton, PromoCodeHandler callback, EditText inputField, View anchor, AlertDialog dialog) {
        this.submitButton = submitButton;
        this.callback = callback;
        this.inputField = inputField;
        this.anchor = anchor;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Blocks repeat taps before the callback runs; this listener never makes the button
        // clickable again.
        submitButton.setClickable(false);
        callback.onPromoCodeEntered(inputField.getText().toString(), anchor, dialog);
    }
}
