/*
 * Saves a library through BookDatabase.saveLibrary with the value 3, where UpdateLibraryTask
 * passes 2, and returns the same library object.
 */
package app.storage;

import app.ink.NotebookList;

public final class InsertLibraryTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final NotebookList library;

    public InsertLibraryTask(BookDatabase owner, ResultCallback c, NotebookList library) {
        owner.super(c);
        this.owner = owner;
        this.library = library;
    }

    @Override
    public final Object execute() {
        BookDatabase.saveLibrary(owner, library, 3);
        return library;
    }

}
