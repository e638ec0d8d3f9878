/*
 * Turns cancelling the library dialog into a negative-button click. onCancel passes the library
 * view's alertDialog and BUTTON_NEGATIVE to the click listener held by the DialogShowListener it
 * was built with.
 */
package com.renreria.bamboopapertab.view;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

	public final DialogShowListener dialogShowListener;

	public DialogCancelListener(DialogShowListener vDialogShowListener) {
		dialogShowListener = vDialogShowListener;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		DialogShowListener dialogShowListener = this.dialogShowListener;
		dialogShowListener.listener.onClick(dialogShowListener.libraryView.alertDialog, 
				DialogInterface.BUTTON_NEGATIVE);
	}
}
