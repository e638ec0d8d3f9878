/*
 * Long-pressing the item that is already selected in the library opens preferences in mode 1 for
 * that notebook's id. Long presses on any other position do nothing.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import app.ink.Notebook;
import com.renreria.bamboopapertab.controller.LibraryController;

public final class LibraryItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final LibraryController controller;

    public LibraryItemLongClickListener(LibraryController libraryController) {
        this.controller = libraryController;
    }

    @Override // android.widget.AdapterView.OnItemLongClickListener
    public final boolean onItemLongClick(AdapterView adapterView, View view, int i7, long j6) {
        LibraryController libraryController = this.controller;
        if (i7 == libraryController.libraryView.getSelectedItemPosition()) {
            libraryController.showPreferences(1, ((Notebook) libraryController.libraryView.getSelectedItem()).id);
        }
        // Returning true for every position marks the long press as consumed, so Android does not
        // also deliver a click for it.
        return true;
    }
}
