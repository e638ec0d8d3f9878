package app.mapping;

import android.content.ContentValues;

import app.ink.Notebook;
import app.ink.NotebookList;

/**
 * Row values of the "library" table for a notebook list: the selected book, or NULL when there is
 * none or it has not been stored yet.
 */
public final class LibraryValues {

    private LibraryValues() {
    }

    public static ContentValues toContentValues(NotebookList library) {
        ContentValues values = new ContentValues();
        Notebook selected = library.selectedNotebook;
        if (selected != null && selected.id >= 0L) {
            values.put("last_selected_book_id", selected.id);
        } else {
            values.putNull("last_selected_book_id");
        }
        return values;
    }
}
