/*
 * Writes a library's state back to rows that already exist: each non-deleted book's
 * index_in_library is updated in the book table, then the library row is rewritten from
 * LibraryValues. The library and every listed book must already have non-negative ids, else the
 * task throws.
 */
package app.storage;

import android.content.ContentValues;

import app.ink.Notebook;
import app.ink.NotebookList;
import app.mapping.LibraryValues;

import java.util.ArrayList;

public final class SaveLibraryTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final NotebookList library;

    public SaveLibraryTask(BookDatabase owner, ResultCallback c, NotebookList library) {
        owner.super(c);
        this.owner = owner;
        this.library = library;
    }

    @Override
    public final Object execute() {
        final BookDatabase o = owner;
        final NotebookList l = library;
        // A negative bookId stops the task before any row is touched.
        if (l.bookId < 0L) {
            throw new RuntimeException("Library not persisted yet!");
        }
        final ArrayList books = l.notebooks;
        // A null or empty notebook list skips straight to the library row update.
        if (books != null && !books.isEmpty()) {
            for (Object obj : books) {
                Notebook book = (Notebook) obj;
                // This check is inside the loop, so books listed before an unsaved one have
                // already been updated when it throws.
                if (book.id < 0L) {
                    throw new RuntimeException("Library contains non-persisted books!!!");
                }
                // Deleted books keep their stored index; only live ones are written.
                if (book.deleted) {
                    continue;
                }
                ContentValues values = new ContentValues();
                // A book's library position is written from its indexInLibrary.
                values.put("index_in_library", book.indexInLibrary);
                final String table = "book";
                final long id = book.id;
                o.database.update(table, values, "_id=?",
                        new String[]{Long.toString(id)});
            }
        }
        final String table1 = "library";
        ContentValues values1 = LibraryValues.toContentValues(l);
        final long id1 = l.bookId;
        // Runs after the book loop, so a throw there leaves the library row unchanged.
        o.database.update(table1, values1, "_id=?",
                new String[]{Long.toString(id1)});

        return l;
    }
}
