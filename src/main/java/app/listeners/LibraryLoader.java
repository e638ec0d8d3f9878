/*
 * Callable that loads the library on whichever thread runs it. It returns a Pair: first the loaded
 * result, second the list handed to loadLibraryWithFlagged, so anything that call adds to the list
 * reaches the caller.
 */
package app.listeners;

import android.util.Pair;

import com.renreria.bamboopapertab.controller.LibraryController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class LibraryLoader implements Callable {
    public final LibraryController controller;

    @Override
    public final Object call() {
        LibraryController libraryController = this.controller;
        ArrayList arrayList = new ArrayList();
        return new Pair(libraryController.dataPersistence.loadLibraryWithFlagged(arrayList), arrayList);
    }

    public LibraryLoader(final LibraryController controller) {
        this.controller = controller;
    }

}
