/*
 * Dialog button listener that dismisses the dialog. Both switch branches call dismiss, so the
 * result is the same for every buttonType.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
  public final int buttonType;

  public DismissClickListener(int i) {
    this.buttonType = i;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    switch (this.buttonType) {
      case 0:
        dialogInterface.dismiss();
        break;
      default:
        dialogInterface.dismiss();
        break;
    }
  }
}
