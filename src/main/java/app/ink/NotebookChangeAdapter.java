/*
 * Listens for notebook inserts on a list and takes no action on them;
 * NotebookList.registerObserver requires observers of this type and adds them as insert and remove
 * listeners.
 */
package app.ink;

import java.util.Collection;

import observable.ListChangeListener;

public final class NotebookChangeAdapter implements ListChangeListener {
    @Override
    public final void onAfterInsertAll(int[] iArr, Collection collection) {
    }

    @Override
    public final void onBeforeInsertAll(int[] iArr, Collection collection) {
    }

    @Override
    public final void onAfterInsert(int i, Object obj) {
        Notebook notebook = (Notebook) obj;
    }

    @Override
    public final void onBeforeInsert(int i, Object obj) {
        Notebook notebook = (Notebook) obj;
    }
}
