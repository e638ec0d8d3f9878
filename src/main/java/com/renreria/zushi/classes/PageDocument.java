/*
 * Keeps an in-memory cache of one document's pages, keyed by local page id, and keeps it in step
 * with the page table through PageDao. Methods that change data first check service state and
 * pending updates, then run under the shared UploadSyncManager.GLOBAL_EDIT_LOCK. Inside the lock
 * they write through the DAOs, request a document sync when the user's auto upload status is 1,
 * and only then change the cache. Read methods rebuild the cache from database rows: they drop
 * entries with no matching row, refresh existing page objects in place through updatePageValues,
 * and add new ones. The preview flag is written to a Parcel after the superclass fields.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 *
 * <p>
 *     Contains document details
 * </p>
 *
 */
public class PageDocument  extends InkSpaceDocument implements Parcelable
{

    private static final String TAG = "PageDocument";

    /**
     * Mirrors the entity's preview image status, where only the value 1 means required; it is
     * parcelled as an int.
     */
    private boolean isPreviewImageRequired;

    /**
     * Backed by a LinkedHashMap, so iteration follows insertion order, not page order;
     * generateSortedList derives the page order from the indexes.
     */
    public HashMap<Integer, InkSpacePage> inkSpacePageMap = new LinkedHashMap<>();

    /**
     * Copies the cached pages and sorts them ascending by page index, so cached indexes 3, 1 and 2
     * come back in the order 1, 2, 3. Callers get a fresh list, so changing it does not change the
     * map.
     */
    private ArrayList<InkSpacePage> generateSortedList()
    {
        LinkedList<InkSpacePage> list =  new LinkedList<>(inkSpacePageMap.values());

        Collections.sort(list,
                new Comparator<InkSpacePage>()
                {
                    @Override
                    public int compare(final InkSpacePage object1, final InkSpacePage object2)
                    {
                        try
                        {
                            // getIndex can throw CloudError, and the compare method cannot throw a
                            // checked exception, so the error is handled here.
                            return Double.compare(object1.getIndex(),object2.getIndex());
                        }
                        catch (CloudError error)
                        {
                            // Pages whose index can't be read are treated as equal
                            return 0;
                        }
                    }
                }
        );

        // Collections.sort is stable, so pages that compare equal keep the map's insertion order.
        return new ArrayList<>(list);
    }



    /**
     *
     * @param entity contains entry details from database
     */
    public PageDocument(DocumentEntity entity)
    {
        super(entity);

        // Evaluates to true only when the stored status is exactly 1; a status of 0 or 2 gives
        // false.
        isPreviewImageRequired = !(entity.getPreviewImageStatus() != 1);
    }

    /**
     * Method to create page for current document
     *
     * <p>
     *     Adds page to db for current document and updates page info in document
     * </p>
     *
     * <p>
     *     returns the created page object
     * </p>
     *
     * @see InkSpacePage
     *
     * @return created page object
     *
     * @throws CloudError
     */
    public InkSpacePage createPage() throws CloudError
    {
        // Both checks run before the lock is taken, so a disabled service or a document with
        // pending updates fails at once without waiting for other locked edits.
        Utilities.throwErrorOnServiceDisabled(true);

        Utilities.throwErrorOnPendingUpdates(getId());

        // The lock is a static field of UploadSyncManager, so creation cannot interleave with any
        // other code that synchronizes on the same object.
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK)
        {
            try
            {
                PageEntity current = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).createPage(getId());

                // With auto upload status 1, the document is synced right after the row is
                // created; with any other value the new page is only stored locally.
                if(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1)
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(current.getDocumentId());

                InkSpacePage newPage = new InkSpacePage(current);

                // Caching the new page means later getPage or getPageList calls refresh this same
                // object instead of creating a second one.
                inkSpacePageMap.put(newPage.getId(), newPage );

                return newPage;
            }
            catch (Exception e)
            {
                // CloudErrors pass through unchanged; any other exception is reported as
                // INTERNAL_ERROR.
                if(e instanceof CloudError)
                    throw (CloudError)e;
                else
                    throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     *
     * Delete page based on current page id
     *
     * <p>Once success, also the active page object will be removed</p>
     *
     * <p>returns </p>
     *
     * <p><code>1</code> on success / <code>0</code> on failed</p>
     *
     * @param pageID ownPageID of page object to be deleted
     *
     * @return <code>1</code> on success / <code>0</code> on failed
     *
     * @throws CloudError
     */
    public int deletePage(int pageID) throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        Utilities.throwErrorOnPendingUpdates(getId());

        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK)
        {
            try
            {
                // The row is read before anything is deleted because its server id, sync status,
                // document id and page index drive every branch below.
                PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPage(pageID);

                // A conflicted page is never deleted; the PAGE_CONFLICTED error reaches the caller
                // unchanged through the catch block.
                if(PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflicted(pageID))
                {
                    InkLog.w(TAG, "Failed- Page is in conflicted state !!!!");
                    throw CloudError.PAGE_CONFLICTED;
                }

                // A page with server id -1 that is not in SYNCING state is deleted outright with
                // deletePage, instead of being flagged through updateDeleteStatus as in the last
                // branch.
                if(pageEntity.getServerId() == -1 && pageEntity.getSyncStatus() != InkSpaceFileManager.SyncStatus.SYNCING.ordinal())
                {
                    int ok = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deletePage(pageID);

                    if(ok > 0)
                    {
                        // The remaining pages are re-indexed from the deleted page's index before
                        // the cached object is released and removed.
                        if(inkSpacePageMap.containsKey(pageID))
                        {
                            // Shift the indexes of the remaining pages

                            PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageIndexOnDelete(null, pageEntity.getDocumentId(), pageEntity.getPageIndex());

                            inkSpacePageMap.get(pageID).removeReference();
                            inkSpacePageMap.remove(pageID);
                        }
                    }

                    // The DAO's count is returned as is: greater than 0 on success, 0 when no row
                    // was deleted.
                    return ok;
                }
                else
                {
                    // A page whose resolve-conflict value is 2 and that is not syncing is also
                    // deleted outright, with the same re-indexing and cache removal as the branch
                    // above.
                    if(pageEntity.getResolveConflict() == 2 && pageEntity.getSyncStatus() != InkSpaceFileManager.SyncStatus.SYNCING.ordinal())
                    {
                        int ok = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deletePage(pageID);

                        if(ok > 0)
                        {
                            if(inkSpacePageMap.containsKey(pageID))
                            {
                                // Shift the indexes of the remaining pages

                                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageIndexOnDelete(null, pageEntity.getDocumentId(), pageEntity.getPageIndex());

                                inkSpacePageMap.get(pageID).removeReference();
                                inkSpacePageMap.remove(pageID);
                            }
                        }

                        return ok;
                    }
                    else
                    {
                        // In every other case the row is kept but flagged as deleted for this
                        // document; remaining pages are re-indexed only if the flag changed a row.
                        int ok = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDeleteStatus(pageID, getId());

                        if(ok > 0)
                            PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageIndexOnDelete(null, pageEntity.getDocumentId(), pageEntity.getPageIndex());

                        // The sync request depends only on auto upload status, so it runs even
                        // when the flag update returned 0.
                        if(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1)
                            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(pageEntity.getDocumentId());

                        // The cached page is released only after a successful flag update, so a
                        // failed update leaves the object in the cache.
                        if(ok > 0 && inkSpacePageMap.containsKey(pageID))
                        {
                            inkSpacePageMap.get(pageID).removeReference();
                            inkSpacePageMap.remove(pageID);
                        }

                        return ok;
                    }
                }
            }
            catch (Exception e)
            {
                // Every failure is logged, including PAGE_CONFLICTED, before it is rethrown or
                // turned into INTERNAL_ERROR.
                InkLog.printStackTrace(e);

                if(e instanceof CloudError)
                    throw (CloudError)e;
                else
                    throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     *
     * Method to get the page based on the pass page object ownPageID
     *
     * @param pageID ownPageID of page object
     *
     * @return returns page object assigned to document
     *
     * @throws CloudError
     */
    public InkSpacePage getPage(int pageID) throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        InkSpacePage inkSpacePage;

        try
        {
            // Reads the database on every call, even when the page is already cached, so the
            // result reflects stored values.
            PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPage(pageID);

            inkSpacePage = new InkSpacePage(pageEntity);

            // An existing cached object is refreshed in place and returned instead of the new one,
            // so references held elsewhere see the new values.
            if (inkSpacePageMap.containsKey(pageID))
            {
                inkSpacePageMap.get(pageID).updatePageValues(inkSpacePage);
            }
            else
            {
                inkSpacePageMap.put(pageID, inkSpacePage);
            }
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);

            // Unlike createPage, any failure here, including a CloudError from the DAO, becomes
            // INTERNAL_ERROR.
            throw CloudError.INTERNAL_ERROR;
        }

        return inkSpacePageMap.get(pageID);
    }

    /**
     *
     * Method to get all pages specific to current document
     *
     * <p>
     *    return all the page objects sorted by page index
     * </p>
     *
     * @see InkSpacePage
     *
     * @return returns all the page objects based on order listed
     *
     * @throws CloudError
     */
    public ArrayList<InkSpacePage> getPageList() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        ArrayList<PageEntity> entityList;

        try
        {
            entityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageList(getId());

            // Collects the cache keys that have no matching row in the fetched list. For example,
            // with cache {4, 7} and rows {7, 9}, key 4 stays in the list and key 7 is taken out.
            ArrayList<Integer> set = new ArrayList<>();

            for(Integer key : inkSpacePageMap.keySet())
            {
                set.add(key);

                for (PageEntity listEntity : entityList)
                {
                    if (listEntity.getLocalId() == key)
                    {
                        // key is an Integer, so this calls remove(Object) and removes by value,
                        // not by position.
                        set.remove(key);
                    }
                }
            }

            // Stale keys are removed only after the keySet loop ends, because removing from the
            // map while iterating its keySet would throw ConcurrentModificationException.
            for(Integer key : set)
            {
                inkSpacePageMap.remove(key);
            }


            // Continuing the example, page 7 is refreshed in place and page 9 is added, so the
            // cache ends as {7, 9}.
            for (PageEntity listEntity : entityList)
            {
                if (inkSpacePageMap.containsKey(listEntity.getLocalId()))
                {
                    inkSpacePageMap.get(listEntity.getLocalId()).updatePageValues(new InkSpacePage(listEntity));
                }
                else
                {
                    inkSpacePageMap.put(listEntity.getLocalId(), new InkSpacePage(listEntity));
                }
            }

            // The result is sorted by page index, whatever order the DAO returned the rows in.
            return generateSortedList();
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);

            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Request a range of page objects for a document
     *
     * @param startIndex startIndex index of list of pages
     * @param endIndex number of pages to be fetched from db
     * @return gets list of page objects sorted by page index
     * @throws CloudError
     */
    public ArrayList<InkSpacePage> getPageList(int startIndex, int endIndex) throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        ArrayList<PageEntity> entityList;

        try
        {
            // The range bounds are passed to the DAO unchanged; the Javadoc describes the second
            // argument as a page count.
            entityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageList(getId(), startIndex, endIndex);

            // Uses the same prune-and-merge as the full list, but against only the fetched range,
            // so cached pages outside the range are dropped from the map.
            ArrayList<Integer> set = new ArrayList<>();

            for(Integer key : inkSpacePageMap.keySet())
            {
                set.add(key);

                for (PageEntity listEntity : entityList)
                {
                    if (listEntity.getLocalId() == key)
                    {
                        set.remove(key);
                    }
                }
            }

            for(Integer key : set)
            {
                inkSpacePageMap.remove(key);
            }


            for (PageEntity listEntity : entityList)
            {
                if (inkSpacePageMap.containsKey(listEntity.getLocalId()))
                {
                    inkSpacePageMap.get(listEntity.getLocalId()).updatePageValues(new InkSpacePage(listEntity));
                }
                else
                {
                    inkSpacePageMap.put(listEntity.getLocalId(), new InkSpacePage(listEntity));
                }
            }

            return generateSortedList();
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);

            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     *
     * Method to get if preview image required in future or not
     *
     * @return if preview image required in future or not
     *
     * @throws CloudError
     */
    public boolean isPreviewImageRequired() throws CloudError
    {
        // Returns the cached flag without reading the database; the flag changes through
        // setPreviewImageRequired, updateDocumentValues or unparcelling.
        Utilities.throwErrorOnServiceDisabled(true);

        return isPreviewImageRequired;
    }

    @Override
    public void removeReference()
    {
        // Releases the superclass state, then every cached page, then empties the map; a later
        // read repopulates it from the database.
        super.removeReference();

        for(InkSpacePage page : inkSpacePageMap.values())
        {
            page.removeReference();
        }

        inkSpacePageMap.clear();
    }

    /**
     *
     * Method to set if preview image required in future or not
     *
     * <p>
     *     If current {@link PageDocument#isPreviewImageRequired} same as param passed, then no action will be performed
     * </p>
     *
     * To enable preview status for document
     *
     * pass <code>true</code>
     *
     * To disable preview status for document
     *
     * pass <code>false</code>
     *
     * @param previewImageRequired preview status to be updated
     *
     * @throws CloudError
     */
    public void setPreviewImageRequired(boolean previewImageRequired) throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        Utilities.throwErrorOnPendingUpdates(getId());

        int ok;

        // This first check, made without the lock, avoids waiting for other edits when nothing
        // would change.
        if(isPreviewImageRequired == previewImageRequired)
        {
            InkLog.w(TAG, "Preview image status is already "+previewImageRequired);
            return;
        }
        else
        {
            synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK)
            {
                try
                {
                    // Checked again inside the lock because another thread may have changed the
                    // flag while this one was waiting.
                    if(isPreviewImageRequired == previewImageRequired)
                    {
                        InkLog.w(TAG, "Preview image status is already "+previewImageRequired);
                        return;
                    }

                    // Stored as 1 or 0, matching how the constructor reads the status back.
                    ok = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePreviewImageStatus(getId(), previewImageRequired ? 1 : 0);

                    if(ok > 0)
                    {
                        // The field changes only when the row was updated, so a failed update
                        // leaves it unchanged and no sync is requested.
                        this.isPreviewImageRequired = previewImageRequired;

                        if(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1)
                            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(getId());
                    }
                }
                catch (Exception e)
                {
                    InkLog.printStackTrace(e);

                    // Any failure, including a CloudError from the DAO or sync call, is reported
                    // as INTERNAL_ERROR.
                    throw CloudError.INTERNAL_ERROR;
                }
            }
        }
    }

    /**
     *
     * <p>
     *     Refresh the document value - value is refreshed from requested document passed
     * </p>
     */
    @Override
    public void updateDocumentValues(InkSpaceDocument inkSpaceDocument)
    {
        super.updateDocumentValues(inkSpaceDocument);

        // The cast requires the argument to be a PageDocument; any other InkSpaceDocument subtype
        // throws ClassCastException.
        isPreviewImageRequired = ((PageDocument)inkSpaceDocument).isPreviewImageRequired;

        // An empty cache means no pages are loaded, so the database read is skipped.
        if(inkSpacePageMap.size() == 0)
            return;

        try
        {
            // Uses the same prune-and-merge as getPageList against all of this document's pages.
            ArrayList<PageEntity> entityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageList(getId());

            ArrayList<Integer> set = new ArrayList<>();

            for(Integer key : inkSpacePageMap.keySet())
            {
                set.add(key);

                for (PageEntity listEntity : entityList)
                {
                    if (listEntity.getLocalId() == key)
                    {
                        set.remove(key);
                    }
                }
            }

            for(Integer key : set)
            {
                inkSpacePageMap.remove(key);
            }

            for (PageEntity listEntity : entityList)
            {
                if (inkSpacePageMap.containsKey(listEntity.getLocalId()))
                {
                    inkSpacePageMap.get(listEntity.getLocalId()).updatePageValues(new InkSpacePage(listEntity));
                }
                else
                {
                    inkSpacePageMap.put(listEntity.getLocalId(), new InkSpacePage(listEntity));
                }
            }
        }
        catch (Exception e)
        {
            // Errors are only logged; the method does not throw, and the cache keeps whatever
            // state it reached.
            InkLog.printStackTrace(e);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        super.writeToParcel(parcel, i);

        // Written after the superclass fields; the private Parcel constructor reads it back in the
        // same position.
        parcel.writeInt(isPreviewImageRequired ? 1 : 0);
    }

    /**
     * Lets Android rebuild a PageDocument from a Parcel through the private constructor.
     */
    public static final Creator<PageDocument> CREATOR = new Creator<PageDocument>()
    {
        @Override
        public PageDocument createFromParcel(Parcel parcel)
        {
            return new PageDocument(parcel);
        }

        @Override
        public PageDocument[] newArray(int i)
        {
            return new PageDocument[i];
        }
    };

    private PageDocument(Parcel in)
    {
        super(in);

        // Only the value 1 restores true, matching the 1 or 0 written by writeToParcel.
        isPreviewImageRequired = in.readInt() == 1;
    }
}
