package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedGenericElement;
import com.renreria.zushi.classes.ConflictedImageElement;
import com.renreria.zushi.classes.ConflictedInkElement;
import com.renreria.zushi.classes.ConflictedInkSpaceElement;
import com.renreria.zushi.classes.ConflictedInkSpacePage;
import com.renreria.zushi.classes.ConflictedTextElement;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads pages from the sync database (page_base and page_conflict) and the local page table, and
 * folds server conflict versions back into the base tables.
 */
public class PageDao {

    private Context context;

    private InkSpaceDBHelper dbHelper;

    /**
     * Pages with localPageId <= 0 start from the beginning; otherwise only pages with a larger
     * local_id are returned, still ordered by page_index. A negative numOfItems gives SQLite no
     * row limit, and 0 gives an empty list. Throws INTERNAL_ERROR if the sync database can't be
     * opened.
     */
    public ArrayList<PageEntity> getBasePageList(int documentId, int localPageId, int numOfItems) throws CloudError {
        ArrayList<PageEntity> pageList = new ArrayList<>();
        Cursor cursor = null;
        boolean isLastIdSet = localPageId > 0;
        String whereString = " where document_id = " + documentId;
        String selectAfterString = " and delete_status = 0";
        String selectLast = isLastIdSet ? " and local_id > " + localPageId : "";
        String orderBy = " order by page_index ASC ";
        String limits = " limit " + numOfItems;

        InkSpaceSyncDBHelper ssdh = InkSpaceSyncDBHelper.getInstance(context);

        if (!ssdh.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        cursor = ssdh.getDB().rawQuery("select * from page_base" + whereString + selectAfterString + selectLast + orderBy + limits, null);
        if (cursor.moveToFirst()) {
            do {
                PageEntity pageInfo = new PageEntity(cursor);
                pageList.add(pageInfo);
            } while (cursor.moveToNext());
        }
        ssdh.closeCursor(cursor);
        return pageList;
    }

    public ArrayList<PageEntity> getConflictedPageList(int documentId, int localPageId, int numOfItems) throws CloudError {
        LinkedHashMap<Integer, PageEntity> pageList = new LinkedHashMap<>();
        Cursor cursor = null;
        boolean isLastIdSet = localPageId > 0;
        String whereString = " where document_id = " + documentId;
        String selectAfterString = " and delete_status = 0";
        String selectLast = isLastIdSet ? " and local_id > " + localPageId : "";
        String orderBy = " order by page_index ASC ";
        String limits = " limit " + numOfItems;

        InkSpaceSyncDBHelper ssdh = InkSpaceSyncDBHelper.getInstance(context);
        if (!ssdh.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        cursor = ssdh.getDB().rawQuery("select * from page_base" + whereString + selectAfterString + selectLast + orderBy + limits, null);
        if (cursor.moveToFirst()) {
            do {
                PageEntity pageInfo = new PageEntity(cursor);
                pageList.put(pageInfo.getLocalId(), pageInfo);
            } while (cursor.moveToNext());
        }
        ssdh.closeCursor(cursor);

        // conflicted versions replace the base versions of the same page
        cursor = ssdh.getDB().rawQuery("select * from page_conflict" + whereString + selectLast + orderBy + limits, null);
        if (cursor.moveToFirst()) {
            do {
                PageEntity pageInfo = new PageEntity(cursor);
                pageList.put(pageInfo.getLocalId(), pageInfo);
            } while (cursor.moveToNext());
        }
        ssdh.closeCursor(cursor);
        return new ArrayList<PageEntity>(pageList.values());
    }

    public ArrayList<PageEntity> getPageList(int documentId, int localPageId, int numOfItems) throws CloudError {
        LinkedHashMap<Integer, PageEntity> pageList = new LinkedHashMap<>();
        Cursor cursor = null;
        boolean isLastIdSet = localPageId > 0;
        String whereString = " where document_id = " + documentId;
        String selectAfterString = " and delete_status = 0";
        String selectLast = isLastIdSet ? " and local_id > " + localPageId : "";
        String orderBy = " order by page_index ASC ";
        String limits = " limit " + numOfItems;

        InkSpaceSyncDBHelper ssdh = InkSpaceSyncDBHelper.getInstance(context);
        if (!ssdh.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        cursor = ssdh.getDB().rawQuery("select * from page_base" + whereString + selectAfterString + selectLast + orderBy + limits, null);
        if (cursor.moveToFirst()) {
            do {
                PageEntity pageInfo = new PageEntity(cursor);
                if (pageList.containsKey(pageInfo.getLocalId())) {
                    // an entry already in the list is kept
                    PageEntity page = pageList.get(pageInfo.getLocalId());
                    if (page.getEditStatus() != 1 && page.getPagePropertyEditStatus() != 1) {
                        page.getPageChildEditStatus();
                    }
                } else {
                    pageList.put(pageInfo.getLocalId(), pageInfo);
                }
            } while (cursor.moveToNext());
        }
        ssdh.closeCursor(cursor);

        // The local page table lives in a separate database from the sync tables.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // Merge rule: a page in both tables keeps its base entry and position. Preview path and
        // delete status come from the local row only when its local_edit_date is newer. Each
        // edit-status flag becomes 1 or 0 by comparing the matching local date, and
        // resolve_conflict is always copied. Pages only in the local table are appended after all
        // base pages.
        cursor = dbHelper.getDB().rawQuery("select * from page" + whereString + selectAfterString + selectLast + orderBy + limits, null);
        if (cursor.moveToFirst()) {
            do {
                PageEntity pageInfo = new PageEntity(cursor);
                if (pageList.containsKey(pageInfo.getLocalId())) {
                    PageEntity p = pageList.get(pageInfo.getLocalId());
                    if (pageInfo.getLocalEditDate() > p.getLocalEditDate()) {
                        p.setPreviewImagePath(pageInfo.getPreviewImagePath());
                        p.setDeleteStatus(pageInfo.getDeleteStatus());
                        p.setEditStatus(1);
                    } else {
                        p.setEditStatus(0);
                    }
                    if (pageInfo.getLocalPropertyEditDate() > p.getLocalPropertyEditDate()) {
                        p.setPagePropertyEditStatus(1);
                    } else {
                        p.setPagePropertyEditStatus(0);
                    }
                    if (pageInfo.getLocalChildEditDate() > p.getLocalChildEditDate()) {
                        p.setPageChildEditStatus(1);
                    } else {
                        p.setPageChildEditStatus(0);
                    }
                    p.setResolveConflict(pageInfo.getResolveConflict());
                } else {
                    pageList.put(pageInfo.getLocalId(), pageInfo);
                }
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return new ArrayList<PageEntity>(pageList.values());
    }

    public void insertUniquePageId(SQLiteDatabase db, ContentValues values) throws CloudError {
        long rowId;

        // insert returns -1 on failure; 0 is rejected too, so only positive row ids count as
        // success.
        rowId = db.insert("page_ids", "", values);
        if (rowId <= 0) {
            InkLog.e("InkSpace-PageDao", "Failed to insert page id to Table.PAGE_IDS");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Does not open the database, so ssdh must already be initialised. Rows come ordered by
     * server_id, and any exception surfaces as INTERNAL_ERROR.
     */
    public ArrayList<PageEntity> getConflictedPagesOnly(int documentId, InkSpaceSyncDBHelper ssdh) throws CloudError {
        ArrayList<PageEntity> pageList = null;
        pageList = new ArrayList<PageEntity>();
        try {
            Cursor cursor = ssdh.getDB().query("page_conflict", null, "document_id = ?",
                    new String[] {String.valueOf(documentId)}, null, null, "server_id");
            if (cursor.moveToFirst()) {
                do {
                    pageList.add(new PageEntity(cursor));
                } while (cursor.moveToNext());
            }
            ssdh.closeCursor(cursor);
        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        }

        return pageList;
    }

    /**
     * Opens the sync database if needed and returns an empty list when the page has no properties.
     */
    public List<MetaDataEntity> getMetaDataListBase(int pageId, InkSpaceSyncDBHelper ssdh) throws CloudError {
        if (!ssdh.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String selectQuery = "SELECT * FROM page_property_base WHERE page_id = ?";
        String[] whereArgs = new String[] {
                String.valueOf(pageId)
        };

        Cursor cursor = ssdh.getDB().rawQuery(selectQuery, whereArgs);

        List<MetaDataEntity> metaList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                MetaDataEntity md = new MetaDataEntity(cursor);
                metaList.add(md);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return metaList;
    }

    /**
     * Unlike the base variant, this does not call initDB, so the caller must have opened the sync
     * database.
     */
    public List<MetaDataEntity> getMetaDataListConflicted(InkSpaceSyncDBHelper ssdh, int pageId) throws CloudError {
        String selectQuery = "SELECT * FROM page_property_conflict WHERE page_id = ?";
        String[] whereArgs = new String[] {
                String.valueOf(pageId)
        };

        Cursor cursor = ssdh.getDB().rawQuery(selectQuery, whereArgs);

        List<MetaDataEntity> metaList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                MetaDataEntity md = new MetaDataEntity(cursor);
                metaList.add(md);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return metaList;
    }

    /**
     * Lookup order: the conflict version wins, and the base version is the fallback. The caller
     * must have opened the sync database.
     */
    public PageEntity getConflictedPage(InkSpaceSyncDBHelper ssdh, int localId) throws CloudError {

        // This query only logs the total conflict row count and does not affect the result.
        Cursor cursor = ssdh.getDB().query("page_conflict", null, null, null,
                null, null, null);

        if (cursor.moveToFirst()) {
            InkLog.e("InkSpace-PageDao", "No of conflicted pages : " + cursor.getCount());
        }
        InkSpaceDBHelper.closeCursor(cursor);

        // Check if conflicted version exists
        cursor = ssdh.getDB().query("page_conflict", null,
                "local_id = ?",
                new String[] {String.valueOf(localId)}, null, null, null);
        if (cursor.moveToFirst()) {
            PageEntity page = new PageEntity(cursor);
            InkSpaceDBHelper.closeCursor(cursor);
            return page;
        } else {
            InkLog.e("InkSpace-PageDao", "Conflict Page Not found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        // Check base version if no conflicted page exists
        cursor = ssdh.getDB().query("page_base", null,
                "local_id = ?",
                new String[] {String.valueOf(localId)}, null, null, null);
        if (cursor.moveToFirst()) {
            PageEntity page = new PageEntity(cursor);
            InkSpaceDBHelper.closeCursor(cursor);
            return page;
        }

        // Page not found
        InkSpaceDBHelper.closeCursor(cursor);
        InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
        throw CloudError.PAGE_NOT_FOUND;
    }

    /**
     * Copies the server (conflict) version of a page into the base tables, replays its element
     * conflicts, and fills pageNotification. Throws PAGE_NOT_FOUND when the page is in neither
     * page_conflict nor page_base.
     */
    public boolean manageConflictWithServerVersion(InkSpaceSyncDBHelper ssdh, ConflictedInkSpacePage conflictedPage, boolean conflictResolved, NotificationData.Page pageNotification) throws CloudError {

        PageEntity page = getConflictedPage(ssdh, conflictedPage.getId());

        // Page is deleted from server
        if (page.getDeleteStatus() == 1) {
            if (conflictResolved) {
                // The two branches return opposite senses. resolveConflictOnPageSync returns true
                // when conflicts remain, so on the false path the value handed back means "still
                // conflicted".
                conflictResolved = resolveConflictOnPage(ssdh, page);
            } else {
                conflictResolved = resolveConflictOnPageSync(ssdh, page);
            }
            pageNotification.setPageId(page.getLocalId());
            pageNotification.setPageDetailsUpdate((byte) 0);
            pageNotification.setPageDetailsConflict((byte) 0);
            pageNotification.setAction((byte) 4);
            int objectsDeleted = deleteBasePageReferences(ssdh, page.getLocalId());

            updatePageIndexOnDelete(ssdh, page.getDocumentId(), page.getPageIndex());
            InkLog.i("InkSpace-PageDao", "Deleted #" + objectsDeleted + " records from PAGE_BASE table.");

            return conflictResolved;
        }

        // Page is modified on server, set notification action accordingly.
        pageNotification.setPageId(page.getLocalId());
        try {
            // update check first with local base page is the same as conflict page
            PageEntity localPage = getBasePage(page.getLocalId(), ssdh);
            // The detail-update flag is set when the server's page or property update date is
            // newer than the base row's, or when the page has local edits.
            if (page.getPageUpdateDate() > localPage.getPageUpdateDate() ||
                    page.getPagePropertyUpdateDate() > localPage.getPagePropertyUpdateDate() ||
                        isPageHaveLocalEdits(localPage.getLocalId(), localPage.getLocalEditDate())) {
                pageNotification.setPageDetailsUpdate((byte) 1);
            } else {
                pageNotification.setPageDetailsUpdate((byte) 0);
            }
            if (localPage.getDeleteStatus() == 1) {
                pageNotification.setAction((byte) 2);
                pageNotification.setPageDetailsUpdate((byte) 0);
            } else {
                pageNotification.setAction((byte) 1);
            }
        } catch (CloudError cloudError) {
            // Error 4001 from the base lookup is handled like a locally deleted base page: action
            // 2 with no detail update. Any other error propagates.
            if (cloudError.getErrorCode() == 4001) {
                pageNotification.setAction((byte) 2);
                pageNotification.setPageDetailsUpdate((byte) 0);
            } else {
                throw cloudError;
            }
        }
        // copy Page from conflict table to Base table
        ContentValues cv = new ContentValues();
        cv.put("local_id", page.getLocalId());
        cv.put("server_id", page.getServerId());
        cv.put("document_id", page.getDocumentId());

        // A resolved conflict gets a freshly generated index for the server version; otherwise the
        // conflict row's index is copied as is.
        if (conflictResolved) {
            cv.put("page_index", generatePageIndexForServerVersion(ssdh, page.getDocumentId(), page.getPageIndex()));
        } else {
            cv.put("page_index", page.getPageIndex());
        }
        cv.put("version", page.getVersion());
        cv.put("preview_image_path", page.getPreviewImagePath());
        cv.put("edit_status", (short) 0);
        cv.put("delete_status", page.getDeleteStatus());
        cv.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
        cv.put("conflict_status", (short) 0);
        cv.put("upload_status", (short) 0);
        cv.put("last_sync_date", page.getLastSyncDate());
        cv.put("created_date", page.getCreatedDate());
        cv.put("last_modified_date", page.getLastModifiedDate());
        cv.put("page_property_edit_status", (short) 0);
        cv.put("page_child_edit_status", (short) 0);
        cv.put("page_update_date", page.getPageUpdateDate());
        cv.put("page_property_update_date", page.getPagePropertyUpdateDate());
        cv.put("resolve_conflict", page.getResolveConflict());
        cv.put("local_edit_date", System.currentTimeMillis());
        cv.put("local_property_edit_date", System.currentTimeMillis());
        cv.put("local_child_edit_date", System.currentTimeMillis());

        String whereClause = "local_id = ? ";
        String[] whereArgs = new String[] {
                String.valueOf(page.getLocalId())
        };
        // Update first and insert only when no base row has this local_id, so a page that exists
        // only as a conflict row still ends up in page_base. All three local edit dates are set to
        // now.
        int rows = ssdh.getDB().update("page_base", cv, whereClause, whereArgs);
        if (rows == 1) {
            InkLog.i("InkSpace-PageDao", "Successfully updated a base page with values from a conflict table (doc#" + page.getDocumentId() + " : page#" + page.getLocalId() + ")");
        } else {
            int ret = (int) ssdh.getDB().insert("page_base", "", cv);
            if (ret <= 0) {
                InkLog.e("InkSpace-PageDao", "Failed to  inserted a page into base table from conflict table.");
                throw CloudError.INTERNAL_ERROR;
            }
            InkLog.i("InkSpace-PageDao", "Successfully updated a base page with values from a conflict table (doc#" + page.getDocumentId() + " : page#" + page.getLocalId() + ")");
        }

        // Conflict metadata is read before the base rows are deleted. The base properties are then
        // replaced wholesale, so an empty conflict list leaves the page with no properties.
        List<MetaDataEntity> pageMetadataConflict = getMetaDataListConflicted(ssdh, page.getLocalId());
        rows = ssdh.getDB().delete("page_property_base", "page_id =? ", new String[] {String.valueOf(page.getLocalId())});
        InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from base page (page_id = " + page.getLocalId() + ") deleted Count : " + rows);
        for (MetaDataEntity pmc : pageMetadataConflict) {
            ContentValues valuesBase = new ContentValues();
            valuesBase.put("page_id", page.getLocalId());
            valuesBase.put("property", pmc.getProperty());
            valuesBase.put("value", pmc.getValue());
            long ret = ssdh.getDB().insert("page_property_base", "", valuesBase);
            if (ret < 0) {
                InkLog.i("InkSpace-PageDao", "Failed to add metadata for base page @" + page.getLocalId() + " [" + valuesBase.toString() + "]");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        List<ElementEntity> conflictedElements = elementDao.getConflictedElementListOnly(ssdh, page.getDocumentId(), page.getLocalId());
        for (ElementEntity element : conflictedElements) {
            ConflictedInkSpaceElement cie = null;
            switch (element.getContentType()) {
                case INK_CONTENT:
                    cie = new ConflictedInkElement(element);
                    break;
                case IMAGE_CONTENT:
                    cie = new ConflictedImageElement(element);
                    break;
                case TEXT_CONTENT:
                    cie = new ConflictedTextElement(element);
                    break;
                case GENERIC_CONTENT:
                    cie = new ConflictedGenericElement(element);
                    break;
                default:
                    break;
            }
            NotificationData.Element elementNotification = new NotificationData.Element();
            ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                    .manageConflictWithServerVersion(ssdh, cie, elementNotification);
            if (pageNotification.getAction() != 3) {
                pageNotification.addElement(elementNotification);
            }
        }

        // need to manage conflicted page local notification here as well
        prepareLocalEditedNotificationData(pageNotification, page.getDocumentId(), page.getLocalId());

        if (conflictResolved) {
            conflictResolved = resolveConflictOnPage(ssdh, page);
        } else {
            conflictResolved = resolveConflictOnPageSync(ssdh, page);
        }

        // elements of the page that are marked deleted but known to the server are marked not deleted again
        ContentValues valuesDel = new ContentValues();
        valuesDel.put("delete_status", (short) 0);
        valuesDel.put("edit_status", (short) 0);
        valuesDel.put("local_edit_date", System.currentTimeMillis());
        ssdh.getDB().update("element_base",
                valuesDel,
                "page_id = ? AND delete_status = 1 AND server_id != -1",
                new String[]{String.valueOf(page.getLocalId())});
        return conflictResolved;
    }

    /**
     * Returns true while conflicts remain, not when they are resolved. It clears conflict_status
     * on the page and its elements and deletes the page's conflict rows before counting, so this
     * page never counts as still conflicted. When no conflicted page, document conflict or
     * page_conflict row is left, the document's base row takes the conflict document's values.
     */
    public boolean resolveConflictOnPageSync(InkSpaceSyncDBHelper ssdh, PageEntity page) throws CloudError {
        ContentValues cv = new ContentValues();
        boolean conflictsRemaining = false;

        // setting conflict status of the page and its elements to "0" i.e no conflict status.
        cv.put("conflict_status", 0);
        String whereClause = "page_id = ?";
        String[] whereArgs = new String[] {
                String.valueOf(page.getLocalId())
        };
        // The same whereArgs (the page's local id) serve page_base by local_id and element_base by
        // page_id.
        ssdh.getDB().update("page_base", cv, "local_id = ?", whereArgs);
        ssdh.getDB().update("element_base", cv, whereClause, whereArgs);
        int objectsDeleted = deleteConflictedPageReferences(ssdh, page.getLocalId());
        InkLog.i("InkSpace-PageDao", "Deleted #" + objectsDeleted + " records from PAGE_CONFLICT table.");

        // Check if all conflicts of document are resolved...
        boolean resolvedAllPages = false;
        int pageCountResolved = 0;
        Cursor cursor = ssdh.getDB().query("page_base",
                new String[]{"COUNT(*)"},
                "document_id = ? AND conflict_status = 1",
                new String[]{String.valueOf(page.getDocumentId())},
                null, null, null);
        // COUNT(*) always yields one row, so these checks only guard against an empty cursor,
        // which would leave resolvedAllPages false.
        if (cursor.moveToFirst()) {
            pageCountResolved = cursor.getInt(0);
            InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + pageCountResolved);
        }
        if (cursor.moveToFirst()) {
            resolvedAllPages = pageCountResolved == 0 ? true : false;
        }
        InkSpaceDBHelper.closeCursor(cursor);
        if (resolvedAllPages) {
            // fetch document conflict status
            cursor = ssdh.getDB().query("document_base",
                    new String[]{"COUNT(*)"},
                    "local_id = ? AND document_conflict_status = 1",
                    new String[]{String.valueOf(page.getDocumentId())},
                    null, null, null);
            int documentConflictCount = 0;
            if (cursor.moveToFirst()) {
                documentConflictCount = cursor.getInt(0);
                InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (documentConflictCount == 0) + "] #" + pageCountResolved);
            }

            boolean resolvedDocument = false;
            if (cursor.moveToFirst()) {
                resolvedDocument = documentConflictCount == 0 ? true : false;
            }
            InkSpaceDBHelper.closeCursor(cursor);
            if (resolvedDocument) {
                // check if any new pages have been added...
                cursor = ssdh.getDB().query("page_conflict",
                        new String[]{"COUNT(*)"},
                        "document_id = ?",
                        new String[]{String.valueOf(page.getDocumentId())},
                        null, null, null);
                int pageConflictCount = 0;
                if (cursor.moveToFirst()) {
                    pageConflictCount = cursor.getInt(0);
                }
                InkSpaceDBHelper.closeCursor(cursor);
                // Conflict rows still present for the document mean pages were added on the
                // server, so the whole document is copied from the conflict tables instead.
                if (pageConflictCount > 0) {
                    DocumentDao.getInstance(context).copyDocumentFromConflictToBaseTable(ssdh, page.getDocumentId());
                } else {
                    DocumentEntity documentEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());
                    // cv still holds conflict_status = 0 from above
                    cv.put("version", documentEntity.getVersion());
                    cv.put("last_sync_date", documentEntity.getLastSyncDate());
                    cv.put("last_modified_date", documentEntity.getModifiedDate());
                    cv.put("document_update_date", documentEntity.getDocumentUpdateDate());
                    cv.put("document_property_update_date", documentEntity.getDocumentPropertyUpdateDate());
                    cv.put("document_conflict_status", (short) 0);
                    whereClause = "local_id = ?";
                    whereArgs = new String[]{String.valueOf(page.getDocumentId())};
                    ssdh.getDB().update("document_base", cv, whereClause, whereArgs);
                    objectsDeleted = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(ssdh, page.getDocumentId());
                    InkLog.i("InkSpace-PageDao", "Deleted #" + objectsDeleted + " records from DOCUMENT_CONFLICT edit table.");
                }
            } else {
                conflictsRemaining = true;
            }
        } else {
            conflictsRemaining = true;
        }
        // Runs whether or not conflicts remain; the flag tells it whether every page of the
        // document is resolved.
        deleteEditTableValuesOfPage(ssdh, page, resolvedAllPages);

        return conflictsRemaining;
    }
}
