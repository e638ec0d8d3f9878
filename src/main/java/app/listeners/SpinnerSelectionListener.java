/*
 * Mirrors the library spinner's selection into bookCollection.selectedNotebook and enables the
 * library controls only while a notebook is selected. Both callbacks then return focus to the
 * library view.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.renreria.bamboopapertab.controller.LibraryController;

import app.ink.Notebook;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
  public final LibraryController controller;

  public SpinnerSelectionListener(LibraryController libraryController) {
    this.controller = libraryController;
  }

  @Override
  public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    // The item is read back from the library view rather than looked up by position i, and it is
    // cast to Notebook.
    Notebook selectedItem = (Notebook) this.controller.libraryView.getSelectedItem();
    this.controller.bookCollection.selectedNotebook = selectedItem;
    this.controller.libraryView.setControlsEnabled(true);
    this.controller.libraryView.requestFocus();
  }

  @Override
  public final void onNothingSelected(AdapterView<?> adapterView) {
    // Clearing the selection to null is what disables the controls, so no stale notebook stays
    // selected.
    this.controller.bookCollection.selectedNotebook = null;
    this.controller.libraryView.setControlsEnabled(false);
    this.controller.libraryView.requestFocus();
  }
}
