/*
 * Inserts a notebook at a given position in the library collection, saves the whole collection in
 * the background, and refreshes the delete tooltip from it. The insert runs first so that both
 * later steps see the new notebook.
 */
package app.listeners;

import com.renreria.bamboopapertab.controller.LibraryController;

import app.ink.Notebook;

public final class LibraryItemUpdateTask implements Runnable {
  public final LibraryController controller;
  public final int position;
  public final Notebook item;

  public LibraryItemUpdateTask(LibraryController libraryController, int i, Notebook notebook) {
    this.controller = libraryController;
    this.position = i;
    this.item = notebook;
  }

  @Override
  public final void run() {
    this.controller.bookCollection.insertNotebook(this.position, this.item);
    this.controller.dataPersistence.saveLibraryInBackground(this.controller.bookCollection);
    this.controller.updateDeleteTooltip(this.controller.bookCollection);
  }
}
