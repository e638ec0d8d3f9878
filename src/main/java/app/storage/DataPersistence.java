/*
 * Declares the storage operations for the library, books, pages, images and temporary files. Many
 * operations come in several forms: a blocking call that returns success, an asynchronous one with
 * a callback or wrapper, and a background one with no result. DeleteMode, chosen through
 * setDeleteMode, decides whether deleted rows are removed or only flagged. The default methods add
 * no logic of their own. Each forwards to another member, so an implementation only has to supply
 * the abstract operations.
 */
package app.storage;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.billing.ActionWrapper;
import app.billing.PurchaseHandler;
import app.torvelia.TorveLia;
import app.ink.ImageItem;
import app.ink.NimbusBook;
import app.ink.NimbusPage;
import app.ink.Notebook;
import app.ink.NotebookList;
import app.ink.Page;
import app.listeners.BookSelectionListener;

public interface DataPersistence {

    /**
     * PageMarkDeletedTask passes MARK_AS_DELETED on to the database as the mark-only flag when it
     * deletes a single page.
     */
    enum DeleteMode {
        DELETE,
        MARK_AS_DELETED
    }

    Page findPage(String key);

    void resetBookPages(long bookId, TorveLia torveLia, int pageCount, BookSelectionListener listener);

    void saveLibraryInBackground(NotebookList library);

    HashMap<String, Long> getTagMap();

    void savePendingSync(Notebook book);

    boolean updateLibrarySync(NotebookList library);

    boolean updatePageSync(NimbusPage nimbusPage);

    NotebookList loadLibraryWithFlagged(ArrayList<Notebook> flaggedBooks);

    NotebookList loadSortedBooks(boolean withoutPages);

    boolean updateEntriesSync(List list);

    boolean deleteTemporaryFiles(List<Uri> list);

    boolean updateBookWithPages(Notebook notebook, boolean logicDelete);

    boolean saveBookSync(Notebook notebook);

    boolean storeLibrarySync(NotebookList library);

    boolean updatePageLists(ArrayList list1, ArrayList list2, ArrayList list3, ArrayList list4, ArrayList list5, ArrayList list6);

    void updateBookRecord(Notebook notebook);

    Notebook getBookWithPages(long bookId);

    void saveLibraryAsync(NotebookList library, ResultCallback callback);

    NotebookList getPendingBook();

    boolean storePageSync(Page page);

    boolean updateItemsSync(ArrayList list);

    Page getPage(long pageId, boolean withoutPages);

    void updatePage(Page page);

    boolean updateBookSync(NimbusBook nimbusBook, boolean statusOnly);

    void markPageForDeletionAsync(Page page);

    boolean performCleanupSync();

    /**
     * Deletes the library with its books; true once done.
     */
    boolean needsReset(NotebookList library);

    void updatePageAsync(Page page, ResultCallback<Page> callback);

    Notebook getBookById(long bookId, boolean withoutPages);

    NimbusBook getNimbusBook(long bookId);

    long getLocalIdByRequestId(String requestId);

    NotebookList getCurrentBook();

    boolean updateNimbusId(String nimbusId, long bookId);

    void updateBookRecordAsync(Notebook notebook, PurchaseHandler callback);

    String getRequestIdByLocalId(long localId);

    void saveBookInBackground(Notebook notebook);

    NimbusPage getPageSync(long pageId);

    boolean updateBookRecordSync(Notebook notebook);

    boolean deletePagesSync(List<Page> pages);

    void setDeleteMode(DeleteMode mode);

    void deleteBookAsync(Notebook notebook, ResultCallback callback);

    // Names other callers use for the operations above.

    default void removeBook(Notebook notebook) {
        // No callback is passed, so nothing reports back to this caller when the delete finishes.
        deleteBookAsync(notebook, null);
    }

    default void updateBook(Notebook notebook) {
        // Saves in the background, so the caller gets no result and cannot tell when the write is
        // done.
        saveBookInBackground(notebook);
    }

    default void saveBookState(Notebook notebook, ActionWrapper actionWrapper) {
        // Runs the asynchronous book-and-pages update and hands the wrapper through as it is.
        updateBookWithPagesAsync(notebook, actionWrapper);
    }

    default boolean updatePageInfo(NimbusPage nimbusPage) {
        // Blocking call that returns the result of updatePageSync directly.
        return updatePageSync(nimbusPage);
    }

    default NimbusPage loadPageInfo(long pageId) {
        return getPageSync(pageId);
    }

    default void createPage(Page page, ResultCallback callback) {
        // Creating a page goes through the same asynchronous update as editing one, with the
        // callback passed through.
        updatePageAsync(page, callback);
    }

    default void updatePages(List<Page> pages) {
        // Updates each page on its own through updatePage, in list order. An empty list does
        // nothing.
        for (Page page : pages) {
            updatePage(page);
        }
    }

    void saveBookAsync(Notebook notebook, ResultCallback<Notebook> callback);

    void updateBookWithPagesAsync(Notebook notebook, ActionWrapper actionWrapper);

    boolean saveBookStateSync(Notebook notebook, boolean flag);

    void savePendingSyncAsync(Notebook book, PageSaveCallback callback);

    boolean updatePageAndWait(Page page);

    void writeLibraryInBackground(NotebookList library);

    void storeLibraryAsync(NotebookList library, ActionWrapper actionWrapper);

    /**
     * Asynchronous form that pairs with clearPagesSync and reports through the callback.
     */
    void clearPagesList(List list, ResultCallback callback);

    boolean clearPagesSync(List<ImageItem> list);

    Notebook getBookByNimbusId(String nimbusId);

    /**
     * Removes the books (and, unless keepPages, their pages); markOnly keeps them as deleted.
     */
    void deleteBooks(List<Notebook> books, boolean keepPages, boolean markOnly);

    /**
     * Records files made for a sync that is not committed yet.
     */
    void insertTemporaryFiles(List<Uri> list);

    ArrayList<Uri> getAllBooks();
}
