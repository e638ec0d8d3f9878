/*
 * Handles the keep-server button on a conflict row: it disables the owning view holder's actions,
 * then invokes the callback with the conflict item bound at construction.
 */
package app.conflicts;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class OnKeepServerClickListener implements View.OnClickListener {
    public final ConflictViewHolder owner;

    public final Function1 onKeepServerClicked;

    public final BookConflictItem item;

    public OnKeepServerClickListener(ConflictViewHolder owner, Function1 onKeepServerClicked, BookConflictItem item) {
        this.owner = owner;
        this.onKeepServerClicked = onKeepServerClicked;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Actions are disabled before the callback runs, and nothing here re-enables them, so they
        // stay disabled even if the callback throws.
        owner.setActionsEnabled(false);
        onKeepServerClicked.invoke(item);
    }
}
