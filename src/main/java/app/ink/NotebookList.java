/*
 * Keeps an ordered, observable list of notebooks and the currently selected one, and rejects a
 * second notebook whose id is already present. Inserting shifts the indexInLibrary of the
 * notebooks at or after the insertion point before adding. Replacing by id carries over the old
 * entry's index and sync id. Observers must be NotebookChangeAdapter instances and are attached to
 * the list's insert and remove listeners.
 */
package app.ink;

import android.database.Observable;

import observable.ObservableArrayList;

import java.util.Iterator;

/**
 * Notebooks kept in order, where each notebook's indexInLibrary holds its position in the list.
 */
public final class NotebookList extends Observable {
    public long bookId;
    public ObservableArrayList<Notebook> notebooks;
    public Notebook selectedNotebook;

    public NotebookList() {
        this(-1);
    }

    public final void insertNotebook(int i, Notebook notebook) {
        // i may equal the size, which appends.
        if (i < 0 || i > this.notebooks.size()) {
            throw new IndexOutOfBoundsException();
        }
        Iterator it = this.notebooks.iterator();
        while (it.hasNext()) {
            // A notebook whose id is already in the list is silently skipped, leaving indices
            // unchanged.
            if (((Notebook) it.next()).id == notebook.id) {
                return;
            }
        }
        // Shifting happens before the add so the new notebook is not shifted itself: indices 0, 1,
        // 2 with an insert at 1 become 0, 2, 3, and the new one takes 1.
        shiftPageIndices(i, true);
        notebook.indexInLibrary = i;
        this.notebooks.add(i, notebook);
    }

    public final void replaceNotebookById(long j, Notebook notebook) {
        // Every entry with id j is replaced, not just the first; when none matches, the list is
        // unchanged.
        for (int i = 0; i < this.notebooks.size(); i++) {
            Notebook notebook2 = (Notebook) this.notebooks.get(i);
            if (notebook2.id == j) {
                notebook.indexInLibrary = notebook2.indexInLibrary;
                // The replacement keeps the old position and sync id, so its own values for these
                // are overwritten.
                notebook.syncId = notebook2.syncId;
                this.notebooks.set(i, notebook);
            }
        }
    }

    /**
     * z true adds one and false subtracts one, for every notebook whose indexInLibrary is at least
     * i.
     */
    public final void shiftPageIndices(int i, boolean z) {
        Iterator it = this.notebooks.iterator();
        while (it.hasNext()) {
            Notebook notebook = (Notebook) it.next();
            if (notebook.indexInLibrary >= i) {
                notebook.indexInLibrary = z ? notebook.indexInLibrary + 1 : notebook.indexInLibrary - 1;
            }
        }
    }

    @Override
    public final void registerObserver(Object obj) {
        NotebookChangeAdapter notebookChangeAdapter = (NotebookChangeAdapter) obj;
        super.registerObserver(notebookChangeAdapter);
        this.notebooks.addInsertListener(notebookChangeAdapter);
        this.notebooks.addRemoveListener(notebookChangeAdapter);
    }

    @Override
    public final void unregisterAll() {
        super.unregisterAll();
        ObservableArrayList observableArrayList = this.notebooks;
        if (observableArrayList.otherListeners != null) {
            observableArrayList.otherListeners.clear();
        }
        if (observableArrayList.insertListeners != null) {
            observableArrayList.insertListeners.clear();
        }
        if (observableArrayList.removeListeners != null) {
            observableArrayList.removeListeners.clear();
        }
    }

    @Override
    public final void unregisterObserver(Object obj) {
        NotebookChangeAdapter notebookChangeAdapter = (NotebookChangeAdapter) obj;
        super.unregisterObserver(notebookChangeAdapter);
        if (this.notebooks.otherListeners != null) {
            this.notebooks.otherListeners.remove(notebookChangeAdapter);
        }
        if (this.notebooks.insertListeners != null) {
            this.notebooks.insertListeners.remove(notebookChangeAdapter);
        }
        if (this.notebooks.removeListeners != null) {
            this.notebooks.removeListeners.remove(notebookChangeAdapter);
        }
    }

    public NotebookList(long j) {
        this.bookId = j;
        this.notebooks = new ObservableArrayList();
        this.selectedNotebook = null;
    }
}
