package app.storage;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.billing.ActionWrapper;
import app.billing.PurchaseHandler;
import app.billing.TaskCallback;
import app.torvelia.TorveLia;
import app.ink.ImageItem;
import app.ink.NimbusBook;
import app.ink.NimbusPage;
import app.ink.Notebook;
import app.ink.NotebookList;
import app.ink.Page;
import app.listeners.BookSelectionListener;

/**
 * Storage operations for notebooks, pages, their images and the library.
 */
public interface DataPersistence {

    /**
     * Selected through setDeleteMode. PageMarkDeletedTask passes whether the mode is
     * MARK_AS_DELETED to the database as a flag.
     */
    enum DeleteMode {
        DELETE,
        MARK_AS_DELETED
    }

    Page findPageByName(String name);

    void addPageTask(long bookId, TorveLia torveLia, int position, BookSelectionListener bookSelectionListener);

    boolean deleteLibraryRecord(NotebookList notebookList);

    boolean deletePagesAsync(List<Page> pages);

    boolean deleteTemporaryFiles(List<Uri> uris);

    ArrayList getAllBooks();

    Notebook getBook(long id);

    /**
     * withPages controls whether the book's pages are loaded with it.
     */
    Notebook getBookById(long id, boolean withPages);

    Notebook getBookByNimbusId(String nimbusId);

    NotebookList getCurrentBook();

    HashMap getTagMap();

    long getLocalIdByRequestId(String requestId);

    NotebookList getPendingBook();

    /**
     * withImages controls whether the page's image items are loaded with it.
     */
    Page getPage(long id, boolean withImages);

    String getPageName(long id);

    NimbusPage getPageNimbusInfo(long id);

    NimbusBook getNimbusBook(long id);

    boolean hasBook(Notebook notebook);

    /**
     * includePages extends the change check to the book's pages.
     */
    boolean hasBookChanges(Notebook notebook, boolean includePages);

    boolean hasPage(Page page);

    void copyBook(Notebook notebook);

    void updateLibraryTask(NotebookList library);

    boolean isEmpty();

    void removeBook(Notebook notebook);

    boolean saveBook(Notebook book);

    void savePage(Page page, ResultCallback<Page> resultCallback);

    boolean updateNimbusId(String nimbusId, long localId);

    void updatePage(Page page);

    boolean updatePageImages(List<ImageItem> images);

    boolean updatePageSyncInfo(NimbusPage nimbusPage);

    boolean updatePages(List pages);

    void updatePagesWithCallback(List pages, ActionWrapper wrapper);

    void updateBookAsync(Notebook notebook, TaskCallback taskCallback);

    void updateBookRecord(Notebook notebook);

    boolean updateNimbusBook(NimbusBook nimbusBook, boolean updateSync);

    void updateBookSync(Notebook notebook, PurchaseHandler purchaseHandler);

    void updateLibraryWithCallback(NotebookList library, TaskCallback callback);

    void updateLibraryBooks(NotebookList library, ActionWrapper wrapper);

    NotebookList loadLibraryWithTrash(ArrayList<Notebook> books);

    void deleteBookAsync(Notebook notebook, ResultCallback<Notebook> resultCallback);

    void copyBookAsync(Notebook notebook, PageSaveCallback pageSaveCallback);

    boolean updateLibrary(NotebookList library);

    void savePage(Page page);

    void setDeleteMode(DeleteMode deleteMode);

    /**
     * addToPending also places the book in the pending state.
     */
    boolean saveBookWithPages(Notebook book, boolean addToPending);

    boolean updatePageLists(ArrayList first, ArrayList second, ArrayList third, ArrayList fourth, ArrayList fifth, ArrayList sixth);

    boolean removePages(ArrayList pages);

    /**
     * allowOffline is passed through to the load.
     */
    NotebookList loadLibrary(boolean allowOffline);

    void removeLibrary(NotebookList library);

    boolean removePage(Page page);
}
