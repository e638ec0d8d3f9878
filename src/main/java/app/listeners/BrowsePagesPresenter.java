/*
 * Drives the page-browsing mode of a notebook editor: a thumbnail list bound to the book, a "page
 * N of M" label, and actions to insert, delete, copy and paste pages. The presenter registers
 * observers on the book so that the list selection and the label follow the book's last viewed
 * page and page count. BrowseActions receives the list's item clicks and the buttons' clicks. Each
 * edit changes the book's page list in memory, renumbers the pages, and then hands the changes to
 * DataPersistence. Before files are copied in background tasks, their total size is checked
 * against free space. Copy and paste set busy and show the progress overlay, finishOperation
 * clears both, and isBackBlocked reports busy in between.
 */
package app.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.CreationModeController;
import com.renreria.bamboopapertab.gesture.GestureListeners;
import com.renreria.bamboopapertab.view.BrowsePagesContainer;
import com.renreria.bamboopapertab.view.ExtendedListView;
import com.renreria.bamboopapertab.view.PagingView;

import app.adapter.ObservableListAdapter;
import app.billing.ActionWrapper;
import app.billing.ListenerAdapter;
import app.bitmap.BitmapCache;
import app.torvelia.StyleManager;
import app.clipboard.task.CopyPagesTask;
import app.dialog.DialogUtils;
import app.dialog.MenuItem2;
import app.dialog.MenuItemLoader;
import app.dialog.QuickActionListener;
import app.dialog.QuickActionManager;
import app.dialog.RectRangeAction;
import app.dialog.ShowMode;
import app.ink.Notebook;
import app.ink.Page;
import app.ink.PageObserver;
import app.drawing.StrokeRenderer2.Orientation;
import app.media.ImageUris;
import app.media.ResourceCache;
import app.util.ItemList;
import app.pageanim.BrowsePagesController;
import app.pageanim.ContiguousListChecker;
import app.pageanim.ProgressOverlayController;
import app.storage.DataPersistence;
import app.storage.ImageStore;
import app.storage.PageImageManager;
import app.storage.PathResolver;
import app.style.preview.ThumbnailAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the gesture controller's host callback and as the quick-action menu's dismiss
 * listener. The gesture controller is registered under BasicGestureListener, so basic gestures
 * reach it.
 */
public final class BrowsePagesPresenter extends BaseGestureHandler implements BrowsePagesController.HostCallback, QuickActionListener {
    public final BrowsePagesController gestureHandler;
    public final BrowsePagesContainer browsePagesContainer;
    public final ThumbnailAdapter pagesAdapter;
    public final PageImageManager pagePersistence;
    public final BitmapCache bitmapCacheManager;
    public final ImageStore filePersistence;
    public final PathResolver pathResolver;
    public final QuickActionManager quickActionMenu;
    public final ResourceCache thumbnailCache;
    public final ContiguousListChecker bookListener;
    public final BrowseActions actions;
    public final DataPersistence dataPersistence;
    /**
     * Registered on the book in the constructor. The insert and change callbacks reread the last
     * viewed page and the page count from the book, so a label such as 3 of 7 shows the book after
     * the edit, whatever indices were passed in.
     */
    public PageObserver pageObserver = new PageObserver() {
        @Override
        public final void onAfterInsert(int index, Object item) {
            // A single insert needs nothing beyond the label refresh that onChanged does.
            onChanged();
        }

        @Override
        public final void onAfterInsertAll(int[] changedIndices, Collection changedItems) {
            PagingView pagingView = browsePagesContainer.getPagingView();
            int newPageNumber = controller.book.lastViewedPage.number;
            int numPages = controller.book.pageCount();
            pagingView.pageNumber = newPageNumber;
            pagingView.pageCount = numPages;
            pagingView.updatePageText();
        }

        @Override
        public final void onLastViewedPageChanged(Page oldPage, Page newPage) {
            // Finds the adapter position of the new page, then scrolls to it and marks it
            // activated, so the highlighted thumbnail follows the page. The label then takes its
            // number from newPage rather than rereading the book.
            int index = pagesAdapter.indexOf2(newPage);
            listView.setSelection(index);
            listView.setActivation(index);
            PagingView pagingView = browsePagesContainer.getPagingView();
            int newPageNumber = newPage.number;
            int numPages = controller.book.pageCount();
            pagingView.pageNumber = newPageNumber;
            pagingView.pageCount = numPages;
            pagingView.updatePageText();
        }

        @Override
        public final void onChanged() {
            PagingView pagingView = browsePagesContainer.getPagingView();
            int newPageNumber = controller.book.lastViewedPage.number;
            int numPages = controller.book.pageCount();
            pagingView.pageNumber = newPageNumber;
            pagingView.pageCount = numPages;
            pagingView.updatePageText();
        }
    };
    /**
     * The container's thumbnail list, bound to pagesAdapter in the constructor and used by the
     * observer and by start.
     */
    public ExtendedListView listView;

    /**
     * Services are looked up by name through the context's getSystemService. The book gets
     * bookListener and pageObserver, and the adapter is added to pagePersistence.loadingRequests.
     * The container is then shown, and the list gets the adapter, an initial selection at the last
     * viewed page, and BrowseActions as its click and selection listener. BrowseActions also
     * handles the overflow, insert, delete and paging views.
     */
    public BrowsePagesPresenter(final CreationModeController creationModeController, final Orientation orientation) {
        super(creationModeController);
        Context context = getContext();
        final Context appContext = getContext().getApplicationContext();
        thumbnailCache = (ResourceCache) appContext.getSystemService("b");
        bookListener = new ContiguousListChecker(creationModeController.book);
        creationModeController.book.registerObserver(bookListener);
        creationModeController.book.registerObserver(pageObserver);
        dataPersistence = (DataPersistence) context.getSystemService("dataPersistenceManager");
        filePersistence = (ImageStore) context.getSystemService("filePersistenceManager");
        pathResolver = (PathResolver) context.getSystemService("pathResolver");
        bitmapCacheManager = (BitmapCache) context.getSystemService("bitmapCacheManager");
        pagePersistence = (PageImageManager) creationModeController.getContext().getSystemService("pagePersistence");
        android.support.v4.media.ResourceParser.cloudService(context);
        final StyleManager styleManager = StyleManager.getInstance(context);
        pagesAdapter = new ThumbnailAdapter(context, creationModeController.book, styleManager, this, bookListener, orientation);
        pagePersistence.loadingRequests.add(pagesAdapter);
        browsePagesContainer = creationModeController.bookEditView.getBrowsePagesContainer();
        ProgressOverlayController progressOverlay = creationModeController.bookEditView.getProgressOverlay();
        gestureHandler = new BrowsePagesController(browsePagesContainer, progressOverlay, orientation);
        gestureHandler.callback = this;
        putListener(GestureListeners.BasicGestureListener.class, gestureHandler);
        creationModeController.getContext();
        // The controller is passed as the fallback click listener, so any view id that
        // BrowseActions does not handle goes to it.
        actions = new BrowseActions(creationModeController);
        quickActionMenu = new QuickActionManager(context);
        quickActionMenu.itemClickListener = actions;
        quickActionMenu.dismissListener = this;
        browsePagesContainer.setVisibility(View.VISIBLE);
        listView = browsePagesContainer.getListView();
        listView.setAdapter(pagesAdapter);
        // The list's move and appear animations read their animators here; thumbnails keep their size.
        listView.selectionAnimator = new animation.easing.VisibilityAnimationManager(new app.preview.BookItemAnimatorFactory(1f, 1f));
        // Sets the initial selection. start later repeats this through the adapter's indexOf2 and
        // also activates the row.
        listView.setSelection(pagesAdapter.items.indexOf(creationModeController.book.lastViewedPage));
        listView.setOnItemClickListener(actions);
        listView.setOnItemSelectedListener(actions);
        listView.setDataChangeAnimationListener(new OverflowStateListener(this));
        browsePagesContainer.getOverflowButton().setOnClickListener(actions);
        browsePagesContainer.findViewById(R.id.browse_pages_action_insert_page).setOnClickListener(actions);
        browsePagesContainer.findViewById(R.id.browse_pages_action_delete).setOnClickListener(actions);
        browsePagesContainer.pagingView.setOnClickListener(actions);
    }

    /**
     * Returns the position of the book's last viewed page in the thumbnail adapter. Insert, paste
     * and delete all measure from this index.
     */
    public static int currentPageIndex(final BrowsePagesPresenter presenter) {
        return presenter.pagesAdapter.indexOf2(presenter.bookListener.items.lastViewedPage);
    }

    @Override
    public final void start() {
        int index = pagesAdapter.indexOf2(bookListener.items.lastViewedPage);
        listView.setSelection(index);
        listView.setActivation(index);
    }

    @Override
    public final void stop() {
        // Closes any open quick-action menus before the gesture controller animates the browse
        // view shut.
        quickActionMenu.dismissAll();
        gestureHandler.animateClose();
    }

    /**
     * The menu is rebuilt on each call, so the paste entry is enabled only while
     * thumbnailCache.cache holds copied pages. The SparseIntArray maps each item id to its list
     * position, so the paste item is found by id rather than by its place in the array resource.
     * The menu is anchored to the button's on-screen rectangle, and the button stays selected
     * until onActionSelected clears it.
     */
    public final void showOverflowMenu(final View button) {
        ItemList menu = MenuItemLoader.loadMenuItems(R.array.browse_pages_overflow, getContext());
        List<MenuItem2> menuItems = (List<MenuItem2>) menu.list;
        SparseIntArray menuIds = new SparseIntArray();
        for (int i = 0; i < menuItems.size(); i++) menuIds.put(menuItems.get(i).itemId, i);
        MenuItem2 pasteItem = menuItems.get(menuIds.get(R.id.browse_pages_action_paste));
        pasteItem.enabled = !thumbnailCache.cache.isEmpty();
        Rect rect = new Rect();
        button.getGlobalVisibleRect(rect);
        quickActionMenu.showMenuDialog(101, menu, R.style.QuickActionMenu_BrowsePages, false, new RectRangeAction(rect));
        button.setSelected(true);
    }

    @Override
    public final void onActionSelected(DialogInterface dialog, ShowMode mode) {
        browsePagesContainer.getOverflowButton().setSelected(false);
    }

    /**
     * Back is held while a copy or paste has the progress overlay up.
     */
    @Override
    public final boolean isBackBlocked() {
        return actions.busy;
    }

    /**
     * Receives the list's item clicks and the browse buttons' clicks. busy is set when a copy or
     * paste starts and cleared by finishOperation.
     */
    public final class BrowseActions implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
        public final View.OnClickListener fallbackClickListener;
        public final int maxPages;
        public boolean busy;

        public BrowseActions(View.OnClickListener blah) {
            this.fallbackClickListener = blah;
            // Upper bound on the page count, read once from the maximum_pages integer resource.
            // Insert and paste refuse to add a page when the count is already at or above it.
            this.maxPages = getPresenter().controller.getContext().getResources().getInteger(R.integer.maximum_pages);
        }

        /**
         * Removes the page from the book's rows: with sync set at once, otherwise through the
         * queue, marked deleted when the delete mode says so. Its cached files are dropped.
         */
        public final void persistPage(Page page, boolean sync) {
            if (sync) {
                dataPersistence.deletePagesSync(Collections.singletonList(page));

            } else {
                dataPersistence.markPageForDeletionAsync(page);
            }
            filePersistence.clearPageCache(page);
        }

        /**
         * Asks for confirmation in a fullscreen dialog. Only the positive button carries work;
         * cancel just closes the dialog.
         */
        public final void confirmDeletePage() {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int pageIndex = currentPageIndex(BrowsePagesPresenter.this);
                    // With a single page at index 0, removing it would leave no page. Instead, a
                    // new page numbered 1 is created, and PageCreateCallback swaps it into slot 0
                    // once persistence returns it.
                    boolean lastPageProtection = controller.book.pages.size() == 1 && pageIndex == 0;
                    if (lastPageProtection) {
                        // The only page is replaced by a fresh one instead of being removed
                        Page page = new Page(getPresenter().controller.book);
                        page.number = 1;
                        page.syncStatus = 3;
                        getPresenter().dataPersistence.createPage(page, new PageCreateCallback(BrowseActions.this, pageIndex));
                        return;
                    }
                    BrowseActions.this.getPresenter().bookListener.check();
                    Notebook notebook = getPresenter().controller.book;
                    notebook.syncStatus = 1;
                    // Computed before the removal, and true only when the deleted page is the last
                    // one. Example with 5 pages: deleting index 4 then selects the new index 3.
                    // Deleting index 2 selects the page that moved into index 2, which was
                    // formerly index 3.
                    boolean scrollToNextPage = notebook.pages.size() + -1 == BrowsePagesPresenter.currentPageIndex(BrowseActions.this.getPresenter());
                    Page page2 = (Page) notebook.pages.get(pageIndex);
                    page2.syncStatus = 4;
                    notebook.pages.remove(page2);
                    // With sync false the page goes through markPageForDeletionAsync, while its
                    // cached files are still cleared right away.
                    BrowseActions.this.persistPage(page2, false);
                    // Each page after the gap has its number lowered by one, so numbering stays
                    // contiguous. With pages 1 to 5 and the third removed, the old 4 and 5 become
                    // 3 and 4.
                    for (int i2 = pageIndex; i2 < notebook.pages.size(); i2++) {
                        Page page3 = (Page) notebook.pages.get(i2);
                        page3.number--;
                    }
                    notebook.setLastViewedPage(scrollToNextPage ? (Page) notebook.pages.get(pageIndex - 1) : (Page) notebook.pages.get(pageIndex));
                    // The book row is written, the page states are reset, and then the book state
                    // is saved. bookListener.check runs again after the edit, as it did before it.
                    BrowseActions.this.getPresenter().dataPersistence.updateBook(notebook);
                    notebook.resetPageStates();
                    BrowseActions.this.getPresenter().dataPersistence.saveBookState(notebook, null);
                    BrowseActions.this.getPresenter().bookListener.check();
                }
            };

            AlertDialog.Builder build = DialogUtils.newBuilder(getPresenter().getContext());
            build.setMessage(R.string.browse_pages_confirm_delete_page);
            build.setPositiveButton(R.string.browse_pages_alert_dialog_delete, onClickListener);
            build.setNegativeButton(R.string.alert_dialog_cancel, null);
            AlertDialog dialog = build.create();
            DialogUtils.showFullscreen((Activity) getPresenter().getContext(), dialog);
        }

        @Override
        public void onClick(View view) {
            // Dispatches by view id. The copy and paste ids belong to the overflow menu's items;
            // the delete, insert and overflow ids belong to buttons wired in the constructor.
            switch (view.getId()) {
                case R.id.browse_pages_action_delete:
                    confirmDeletePage();
                    return;
                case R.id.browse_pages_action_paste:
                    pastePages();
                    return;
                case R.id.browse_pages_action_insert_page:
                    insertPage();
                    return;
                case R.id.browse_pages_action_overflow:
                    showOverflowMenu(view);
                    return;
                case R.id.browse_pages_action_copy:
                    copyPage();
                    return;
                default:
                    // Any other id goes to the fallback listener, when one was given.
                    if (this.fallbackClickListener != null)
                        this.fallbackClickListener.onClick(view);
            }
        }

        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
            // Makes the tapped thumbnail's page the book's last viewed page and saves the book
            // state. The tapped row is marked activated at once, without waiting for the save.
            Page item = (Page) ((ObservableListAdapter) parent.getAdapter()).getItem(position);
            item.notebook.setLastViewedPage(item);
            dataPersistence.saveBookState(controller.book, new ActionWrapper(this, 3));
            view.setActivated(true);
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {

        }

        /**
         * The alert has one OK button with no listener, so pressing it only dismisses the alert.
         */
        public final AlertDialog buildMaxPagesAlert() {
            AlertDialog.Builder builder = DialogUtils.newBuilder(getPresenter().getContext());
            String title = browsePagesContainer.getContext().getString(R.string.creation_mode_max_pages_alert_title);
            String description = browsePagesContainer.getContext().getString(R.string.creation_mode_max_pages_alert_text);
            String ok = browsePagesContainer.getContext().getString(R.string.alert_dialog_ok);

            builder.setTitle(title);
            builder.setMessage(description);
            builder.setPositiveButton(ok, null);
            return builder.create();
        }

        /**
         * Adds a blank page right after the current one. Example: when viewing index 2 (page
         * number 3), the new page goes to index 3 with number 4, and insertPageAt renumbers the
         * pages behind it. The book row is updated before the page row is created through
         * createPage.
         */
        public final void insertPage() {
            if (controller.book.pageCount() >= this.maxPages) {
                DialogUtils.showFullscreen((Activity) getPresenter().getContext(), buildMaxPagesAlert());
                return;
            }
            final int currentPageIndex = BrowsePagesPresenter.currentPageIndex(BrowsePagesPresenter.this) + 1;
            final Page page1 = new Page(getPresenter().controller.book);
            page1.number = currentPageIndex + 1;
            insertPageAt(currentPageIndex, page1);
            dataPersistence.updateBook(controller.book);
            controller.book.resetPageStates();
            dataPersistence.createPage(page1, new ListenerAdapter(this, 1));
        }

        /**
         * Inserts at a list index and increments the number of every later page, keeping the
         * numbers contiguous. It repeats the maxPages check and returns without adding anything
         * when the book is already full. bookListener.check runs before and after the edit.
         */
        public final void insertPageAt(int currentPageIndex, Page page1) {
            bookListener.check();
            if (controller.book.pages.size() >= maxPages) {
                return;
            }

            controller.book.syncStatus = 1;
            controller.book.pages.add(currentPageIndex, page1);
            for (int i = currentPageIndex + 1; i < controller.book.pages.size(); i++) {
                ((Page) controller.book.pages.get(i)).number++;
            }
            bookListener.check();
        }

        /**
         * Ends a copy or paste. It clears busy, so back is no longer blocked, and hides the
         * progress overlay.
         */
        public final void finishOperation() {
            busy = false;
            controller.bookEditView.getProgressOverlay().showProgress(false);
        }

        /**
         * Copies the last viewed page into the clipboard cache. Pending strokes are rendered
         * first. A page whose lastChangedTime differs from lastViewedTime still has unsaved
         * changes, so the copy then waits on a PendingPagesCallback in loadingRequests instead of
         * reading its files now.
         */
        public final void copyPage() {
            ArrayList<Page> copiedSelection = new ArrayList<>();
            copiedSelection.add(bookListener.items.lastViewedPage);
            busy = true;
            controller.bookEditView.getProgressOverlay().showProgress(true);
            // The strokes drawn on the page since its last save are queued for saving, as on a page turn
            controller.pageNavigator.renderPage(bookListener.items.lastViewedPage, false);
            boolean unsaved = false;
            for (Page item : copiedSelection) {
                if (item.lastChangedTime != item.lastViewedTime) {
                    unsaved = true;
                    break;
                }
            }
            if (!unsaved) {
                checkStorageThenPaste(copiedSelection);
            } else {
                // Copy once the pending page changes have been written
                pagePersistence.loadingRequests.add(new PendingPagesCallback(this, copiedSelection));
            }
        }

        /**
         * Pastes the cached pages after the current one. The bytes needed are summed over each
         * cached entry's files; the thumbnail counts only when the preview exists and is a
         * different URI. If hasFreeSpace refuses, nothing starts and busy stays false. Otherwise
         * ItemsLoadTask is started with the index after the current page.
         */
        public final void pastePages() {
            if (controller.book.pageCount() >= this.maxPages) {
                DialogUtils.showFullscreen((Activity) getPresenter().getContext(), buildMaxPagesAlert());
                return;
            }
            int pageIndex = currentPageIndex(BrowsePagesPresenter.this) + 1;
            ImageStore filePersistenceManager = filePersistence;
            ResourceCache cache = thumbnailCache;
            long totalLength = 0;
            for (Page page : cache.cache.keySet()) {
                ImageUris uris = (ImageUris) cache.cache.get(page);
                totalLength += pathResolver.toFile(uris.uri).length() + pathResolver.toFile(uris.previewUri).length();
                Uri previewUri = uris.previewUri;
                if (previewUri != null && !previewUri.equals(uris.thumbnailUri)) {
                    totalLength += pathResolver.toFile(uris.thumbnailUri).length();
                }

                totalLength += pathResolver.toFile(uris.fullUri).length();
            }
            if (filePersistenceManager.hasFreeSpace(totalLength)) {
                busy = true;
                controller.bookEditView.getProgressOverlay().showProgress(true);
                new ItemsLoadTask(this, pathResolver, thumbnailCache, dataPersistence, controller.book, pageIndex).execute(new Integer[]{Integer.valueOf(pageIndex)});
            }
        }

        /**
         * Performs the copy step. It sums the sizes of each page's vector, raster and thumbnail
         * files, plus the snapshot when it is a different URI from the raster. If storage has
         * room, it runs CopyPagesTask. Without room, finishOperation runs at once, so the overlay
         * does not stay up.
         */
        public final void checkStorageThenPaste(List<Page> pagesToCopy) {
            ImageStore filePersistenceManager = filePersistence;
            PathResolver pathHelper = pathResolver;
            Iterator<Page> it = pagesToCopy.iterator();
            long capacityNeeded = 0;
            while (it.hasNext()) {
                Page page = it.next();
                capacityNeeded += pathHelper.toFile(page.vectorGraphicsUri).length() + pathHelper.toFile(page.rasterGraphicsUri).length();
                Uri lowResURI = page.rasterGraphicsUri;
                if (lowResURI != null && !lowResURI.equals(page.snapshotUri)) {
                    capacityNeeded += pathHelper.toFile(page.snapshotUri).length();
                }

                capacityNeeded += pathHelper.toFile(page.thumbUri).length();
            }
            if (filePersistenceManager.hasFreeSpace(capacityNeeded)) {
                new CopyPagesTask(pathHelper) {

                    @Override
                    public void onPostExecute(ArrayList<ImageUris> obj) {
                        List<ImageUris> list = (List<ImageUris>) obj;
                        for (int i = 0; i < list.size(); i++) {
                            ImageUris imageUris = list.get(i);
                            thumbnailCache.cache.put(imageUris.source, imageUris);
                        }
                        finishOperation();
                    }
                }.execute(pagesToCopy.toArray(new Page[pagesToCopy.size()]));
                return;
            }
            finishOperation();
        }

        public BrowsePagesPresenter getPresenter() {
            return BrowsePagesPresenter.this;
        }
    }
}
