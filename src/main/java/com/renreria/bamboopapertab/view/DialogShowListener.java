/*
 * Each time the library dialog is shown, it installs a DialogCancelListener on the library view's
 * alertDialog, so a later cancel reaches the stored click listener as a negative-button click.
 */
package com.renreria.bamboopapertab.view;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {

	public final LibraryView libraryView;

	public final DialogInterface.OnClickListener listener;

	public DialogShowListener(LibraryView vLibraryView, DialogInterface.OnClickListener vListener) {
		libraryView = vLibraryView;
		listener = vListener;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		libraryView.alertDialog.setOnCancelListener(new DialogCancelListener(this));
	}
}
