/*
 * Runs several storage changes as one database task: each book in books is written along with its
 * sync state, then the other lists go, in a fixed order, to the owner's delete, image,
 * temporary-file and insert helpers. The lists are kept by reference, so changes the caller makes
 * to them before execute runs are seen here.
 */
package app.storage;

import app.ink.Notebook;

import java.util.ArrayList;
import java.util.List;

public final class BatchUpdateTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final List books;
    public final List booksToSave;
    public final List pagesToSave;
    public final List sectionsToDelete;
    public final List labelsToSave;
    public final List tagsToSave;

    public BatchUpdateTask(BookDatabase owner, BookDatabase.BlockingResult returnMethod,
                    ArrayList books,
                    ArrayList booksToSave,
                    ArrayList pagesToSave,
                    ArrayList sectionsToDelete,
                    ArrayList labelsToSave,
                    ArrayList tagsToSave) {
        // owner.super is needed because DbTask is an inner class of BookDatabase; it binds the
        // task to this owner and hands over the result handler.
        owner.super(returnMethod);
        this.owner = owner;
        this.books = books;
        this.booksToSave = booksToSave;
        this.pagesToSave = pagesToSave;
        this.sectionsToDelete = sectionsToDelete;
        this.labelsToSave = labelsToSave;
        this.tagsToSave = tagsToSave;
    }

    @Override
    public final Object execute() {
        // Each element is cast to Notebook, so a non-Notebook entry throws ClassCastException
        // before any of the deletes below run.
        for (Object obj : books) {
            Notebook notebook = (Notebook) obj;
            owner.writeBook(notebook, 3, true,
                    false);
            owner.writeBookSyncState(notebook, false, false);
        }

        // booksToSave and pagesToSave are passed to the delete helpers as they stand, both with
        // the flags true then false.
        owner.deleteBooks(booksToSave, true, false);
        owner.deletePages(pagesToSave, true, false);
        owner.deleteImages(sectionsToDelete);
        owner.deleteTemporaryFileRecords(tagsToSave);
        owner.insertTemporaryFiles(labelsToSave);

        return null;
    }
}
