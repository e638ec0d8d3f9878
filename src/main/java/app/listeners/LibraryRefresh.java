/*
 * Runnable that rebuilds the library list on the controller. It creates a fresh BookTitleAdapter
 * over the notebooks and gives it the controller's focus listener and title-edit callback. It
 * installs the adapter, restores the selection, attaches click, long-click, selection and
 * change-animation listeners, updates the delete tooltip, and scales the book list.
 */
package app.listeners;

import app.ink.NotebookList;
import app.style.preview.BookTitleAdapter;

import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.LibraryView;

public final class LibraryRefresh implements Runnable {
    public final LibraryController controller;
    public final NotebookList library;
    public final int selectedIndex;

    @Override
    public final void run() {
        LibraryController access = controller;
        NotebookList library = this.library;
        int i = selectedIndex;
        BookTitleAdapter adapter = new BookTitleAdapter(access.getActivityContext(), library.notebooks);
        access.bookTitleAdapter = adapter;
        adapter.focusListener = access.titleFocusListener;
        adapter.callback = access.titleEditCallback;
        access.libraryView.setListAdapter(adapter);
        LibraryView libraryView = access.libraryView;
        // A selectedIndex of -1 means no explicit choice, so the position of the list's selected
        // notebook in the new adapter is used. indexOf yields -1 when that notebook is absent.
        if (i == -1) {
            i = access.bookTitleAdapter.items.indexOf(library.selectedNotebook);
        }
        libraryView.setSelectedBook(i);
        access.libraryView.setOnItemClickListener(new LibraryItemClickListener(access));
        access.libraryView.setOnItemLongClickListener(new LibraryItemLongClickListener(access));
        access.libraryView.setOnItemSelectedListener(new SpinnerSelectionListener(access));
        access.libraryView.setDataChangeAnimationListener(access.listListener);
        access.updateDeleteTooltip(library);
        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE. In landscape the list is
        // scaled uniformly by the controller's landscape factor; otherwise it is reset to 1.
        float landscapeScale = access.getActivityContext().getResources().getConfiguration().orientation == 2 ? access.getLandscapeScale() : 1.0f;
        access.libraryView.getBookList().setScaleX(landscapeScale);
        access.libraryView.getBookList().setScaleY(landscapeScale);
    }

    public LibraryRefresh(final LibraryController controller, final NotebookList notebookList, final int selectedIndex) {
        this.controller = controller;
        this.library = notebookList;
        this.selectedIndex = selectedIndex;
    }

}
