/*
 * Holds one notebook's metadata and its ordered list of pages, and notifies PageObserver instances
 * of page inserts, removals and last-viewed-page changes. Registering an observer adds it to the
 * observable's own set, which setLastViewedPage uses, and also to the pages list's insert and
 * remove listeners; unregistering removes it from all of these. The page count can come from a
 * cached field instead of the list. resetPageStates pushes one sync status down to every page and
 * image.
 */
package app.ink;

import android.database.Observable;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.widget.SyncStatusCodes;

import observable.FlagUtils;
import observable.ObservableArrayList;

import java.util.Iterator;

public final class Notebook extends Observable {
    public static final String TAG = Notebook.class.getSimpleName();
    public int bookId;
    /**
     * When true, pageCount() returns the pageCount field instead of counting the list, so the
     * count can be given without the pages being in the list.
     */
    public transient boolean pageCountCached;
    public long lastModified;
    public boolean deleted;
    public int height;
    public long id;
    public Uri imageUri;
    public long lastViewedPageId;
    public Page lastViewedPage;
    public boolean imageCacheGenerated;
    public long nimbusLastModified;
    public String nimbusId;
    public int pageCount;
    public int indexInLibrary;
    public final ObservableArrayList<Page> pages;
    public float scale;
    public int stateFlags;
    @Deprecated
    public long syncId;
    public int syncStatus;
    public String title;
    public int width;

    public Notebook() {
        this(-1);
    }

    public final void addPage(Page page) {
        this.pages.add(page);
    }

    public final int pageCount() {
        // The constructor leaves pageCountCached false, so by default the list size is returned
        // and the field's -1 is not seen.
        if (this.pageCountCached) {
            return this.pageCount;
        }
        return this.pages.size();
    }

    /**
     * The stored last-modified date (column last_modified_date), compared to tell whether the book
     * was saved again since it was loaded.
     */
    public final long revision() {
        return this.lastModified;
    }

    public final void registerObserver(PageObserver pageObserver) {
        super.registerObserver(pageObserver);
        this.pages.addInsertListener(pageObserver);
        this.pages.addRemoveListener(pageObserver);
    }

    public final void resetPageStates() {
        // Status 3 is applied to the notebook, to each page and its legacy flags, and to each of
        // its images, and each page's legacy dirty mark is cleared, so nothing in the book keeps
        // its earlier status.
        this.syncStatus = 3;
        Iterator it = this.pages.iterator();
        while (it.hasNext()) {
            Page page = (Page) it.next();
            page.syncStatus = 3;
            page.legacyFlags = 3;
            page.legacyDirty = false;
            Iterator it2 = page.images.iterator();
            while (it2.hasNext()) {
                ((ImageItem) it2.next()).syncStatus = 3;
            }
        }
    }

    public final void setStateFlag(boolean z) {
        this.stateFlags = FlagUtils.mergeFlags(this.stateFlags, 16, z);
    }

    public final void setLastViewedPage(Page page) {
        // Calling with the page that is already last viewed only logs a warning, so observers see
        // each change once.
        if (page.equals(this.lastViewedPage)) {
            String str = TAG;
            StringBuilder sb = new StringBuilder("Warning: Probably received setLastViewedPage  call TWICE with the SAME page ");
            sb.append(String.valueOf(page.number));
            sb.append("  ");
            sb.append(page.toString());
            sb.append(". Not dispatching set last view page event!");
            Log.w(str, sb.toString());
            return;
        }
        Page page2 = this.lastViewedPage;
        this.lastViewedPage = page;
        // Observers receive the previous page, which is null on the first call, and the new page;
        // lastViewedPageId is updated only after they all return, so during the callback it still
        // holds the old id.
        for (Object observer : this.mObservers) {
            ((PageObserver) observer).onLastViewedPageChanged(page2, page);
        }
        this.lastViewedPageId = this.lastViewedPage.id;
    }

    @Override
    public final void registerObserver(Object obj) {
        // A non-PageObserver argument fails the cast with ClassCastException before anything is
        // registered.
        registerObserver((PageObserver) obj);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Notebook.class.getSimpleName());
        sb.append("@");
        sb.append(Integer.toHexString(hashCode()));
        sb.append("{title: ");
        sb.append(this.title);
        sb.append(", id: ");
        sb.append(this.id);
        sb.append(", syncId: ");
        sb.append(this.syncId);
        sb.append(", syncStatus: ");
        sb.append(SyncStatusCodes.name(this.syncStatus));
        sb.append("}");
        return sb.toString();
    }

    @Override
    public final void unregisterAll() {
        super.unregisterAll();
        // Clears every listener on the pages list, including ones in otherListeners that
        // registerObserver never adds, not only registered PageObservers.
        ObservableArrayList<Page> observableArrayList = this.pages;
        if (observableArrayList.otherListeners != null) {
            observableArrayList.otherListeners.clear();
        }
        if (observableArrayList.insertListeners != null) {
            observableArrayList.insertListeners.clear();
        }
        if (observableArrayList.removeListeners != null) {
            observableArrayList.removeListeners.clear();
        }
    }

    @Override
    public final void unregisterObserver(Object obj) {
        PageObserver pageObserver = (PageObserver) obj;
        super.unregisterObserver(pageObserver);
        if (this.pages.otherListeners != null) {
            this.pages.otherListeners.remove(pageObserver);
        }
        if (this.pages.insertListeners != null) {
            this.pages.insertListeners.remove(pageObserver);
        }
        if (this.pages.removeListeners != null) {
            this.pages.removeListeners.remove(pageObserver);
        }
    }

    /**
     * -1 marks an id, count or sync id as not yet assigned. A new notebook starts with
     * imageCacheGenerated set and the last-modified time from the wall clock.
     */
    public Notebook(long j) {
        this.id = j;
        this.lastViewedPageId = -1;
        this.pageCount = -1;
        this.pages = new ObservableArrayList<>();
        this.pageCountCached = false;
        this.syncId = -1;
        this.syncStatus = 1;
        this.imageCacheGenerated = true;
        this.nimbusId = null;
        this.nimbusLastModified = 0;
        this.deleted = false;
        this.lastModified = System.currentTimeMillis();
    }
}
