/*
 * Handles the keep-both button on a conflict row: it disables the owning view holder's actions,
 * then invokes the callback with the conflict item bound at construction.
 */
package app.conflicts;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class OnKeepBothClickListener implements View.OnClickListener {
    public final ConflictViewHolder owner;

    public final Function1 onKeepBothClicked;

    public final BookConflictItem item;

    public OnKeepBothClickListener(ConflictViewHolder owner, Function1 onKeepBothClicked, BookConflictItem item) {
        this.owner = owner;
        this.onKeepBothClicked = onKeepBothClicked;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Actions are disabled before the callback runs, and nothing here re-enables them, so they
        // stay disabled even if the callback throws.
        owner.setActionsEnabled(false);
        onKeepBothClicked.invoke(item);
    }
}
