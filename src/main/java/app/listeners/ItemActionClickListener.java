/*
 * Any button press on the dialog is forwarded to the owner's callback as an action on the stored
 * notebook; which button was pressed is ignored.
 */
package app.listeners;

import android.content.DialogInterface;

import app.ink.Notebook;

public final class ItemActionClickListener implements DialogInterface.OnClickListener {
    public final DefaultNimbusLocalStorage owner;
    public final Notebook item;

    public ItemActionClickListener(DefaultNimbusLocalStorage owner, Notebook item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.callback.onItemAction(item);
    }
}
