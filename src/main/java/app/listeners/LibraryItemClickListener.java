package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import app.ink.Notebook;
import com.renreria.bamboopapertab.controller.LibraryController;

/**
 * Click listener for the library list.
 */
public final class LibraryItemClickListener implements AdapterView.OnItemClickListener {
    public final LibraryController controller;

    public LibraryItemClickListener(LibraryController libraryController) {
        this.controller = libraryController;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i7, long j6) {
        LibraryController libraryController = this.controller;
        // Only the item currently selected in the library opens on click.
        if (i7 != libraryController.libraryView.getSelectedItemPosition() || i7 == -1) {
            return;
        }
        // The click position indexes bookCollection.notebooks directly, so the adapter order must
        // match that list.
        libraryController.openBookById(((Notebook) libraryController.bookCollection.notebooks.get(i7)).id);
    }
}
