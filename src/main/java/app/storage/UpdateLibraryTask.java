/*
 * Works like InsertLibraryTask except that saveLibrary receives 2 instead of 3; the library object
 * itself is returned to the callback.
 */
package app.storage;

import app.ink.NotebookList;
import app.storage.ResultCallback;

public final class UpdateLibraryTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final NotebookList library;

    public UpdateLibraryTask(BookDatabase owner, ResultCallback c, NotebookList library) {
        owner.super(c);
        this.owner = owner;
        this.library = library;
    }

    @Override
    public final Object execute() {
        BookDatabase.saveLibrary(owner, library, 2);
        return library;
    }

}
