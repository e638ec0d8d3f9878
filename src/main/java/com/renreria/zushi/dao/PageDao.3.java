package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads and writes pages across two databases. The edit database (InkSpaceDBHelper) holds the
 * page, page_property and element tables. The sync database (InkSpaceSyncDBHelper) holds
 * page_base, page_conflict, page_property_base and page_property_conflict. Where both have a row
 * for the same local_id, readers here let the edit row win.
 */
public class PageDao {

    private Context context;

    private InkSpaceDBHelper dbHelper;

    /**
     * Removes every local edit of one page, in this order: its elements, its preview file, the
     * base edit_status, its properties, and finally its page row. The steps span two databases and
     * run outside any transaction, so a failure part way leaves the earlier steps done. The
     * caller's helper must already be initialised. Returns the number of page rows deleted, which
     * is 0 when the page had no edit row.
     */
    public int deleteEditedPageReferencesForceFully(InkSpaceDBHelper inkSpaceDBHelper,int pageid) throws CloudError {
        SQLiteDatabase db = inkSpaceDBHelper.getDB();
        //get elements in page
        Cursor cursor = db.query("element",new String[]{"local_id"},"page_id = ?",new String[]{String.valueOf(pageid)},null,null,null);
        if (cursor.moveToFirst()) {
            do {
               // A null local_id is passed on as 0.
               int elementId = cursor.isNull(0) ? 0 : cursor.getInt(0);
               //delete elements in page
                ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteEditedElementReferencesForceFully(inkSpaceDBHelper, elementId);

            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);

        cursor = db.query("page",new String[]{"preview_image_path"},"local_id = ?",new String[]{String.valueOf(pageid)},null,null,null);
        if(cursor.moveToFirst()){
            ArrayList<String> files = new ArrayList<String>();
            // A null path adds nothing, and deleteFiles still gets called with the empty list.
            if (!cursor.isNull(0)) {
                files.add(cursor.getString(0));
            }
            CacheFile.deleteFiles(files);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        InkSpaceSyncDBHelper dbSyncHelper= InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        ContentValues contentValues = new ContentValues();
        // Written to page_base in the sync database, not to the edit database used above.
        contentValues.put("edit_status", Short.valueOf((short) 0));
        dbSyncHelper.getDB().update("page_base", contentValues, "local_id = ?", new String[]{String.valueOf(pageid)});

        db.delete("page_property","page_id = ?",new String[]{String.valueOf(pageid)});

        int row_count = db.delete("page","local_id = ?",new String[]{String.valueOf(pageid)});
        if(row_count>0){
            InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE " + String.format("local_id=%s", pageid) + " is #" + row_count);
        }else{
            InkLog.i("InkSpace-PageDao", "Failed to delete @ page#"+pageid);
        }
        return row_count;
    }

    /**
     * The page must first be copied from base into the edit table; if that copy fails, nothing is
     * deleted.
     */
    public void deleteMetaData(int documentId, int pageId, String property) throws CloudError {
        if (!copyPageFromBaseToMain(documentId, pageId)) {
            throw CloudError.INTERNAL_ERROR;
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            try {
                InkSpaceFileManager.SyncStatus status = getPageSyncStatus(pageId);
                // A page that is mid-sync keeps SYNCING; any other state becomes NOT_SYNCED
                // because its metadata now differs.
                if (status != InkSpaceFileManager.SyncStatus.SYNCING) {
                    status = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                }

                dbHelper.getDB().beginTransactionNonExclusive();
                int rowsAffected = dbHelper.getDB().delete("page_property", "page_id = ? AND property = ? ",
                        new String[]{String.valueOf(pageId), property});
                if (rowsAffected > 0) {
                    ContentValues values = new ContentValues();
                    values.put("sync_status", status.ordinal());
                    values.put("page_property_edit_status", 1);
                    values.put("local_property_edit_date", System.currentTimeMillis());

                    // The transaction is committed only when both the property delete and the page
                    // update touch at least one row.
                    rowsAffected = updatePageEditStatusWithValues(dbHelper, documentId, pageId, values);
                    if (rowsAffected > 0) {
                        InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from page (page_id = " + pageId + ") name : " + property);
                        dbHelper.getDB().setTransactionSuccessful();
                        return;
                    }
                } else {
                    InkLog.i("InkSpace-PageDao", "Failed to delete metadata from page (page_id = " + pageId + ") name : " + property);
                }
            } catch (Exception e) {
                // A CloudError keeps its identity; any other exception is reported as
                // INTERNAL_ERROR.
                if (e instanceof CloudError) {
                    throw (CloudError) e;
                }
                throw CloudError.INTERNAL_ERROR;
            } finally {
                // Ending without setTransactionSuccessful rolls back the property delete.
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        }
        // Every path that does not return above also reaches here, including a missing property or
        // a page row that was not updated. The caller then gets INTERNAL_ERROR.
        InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * Synchronized so that two forced deletes of pages cannot interleave on this instance.
     */
    public synchronized int deletePage(int pageid) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB())
        {
            InkLog.i("InkSpace-PageDao","Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }
        int row_count=  deleteEditedPageReferencesForceFully(dbHelper,pageid);
        InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE " + String.format("local_id=%s", pageid) + " is #" + row_count);

        // By this point the elements, preview file, properties and base edit_status have already
        // been changed. Throwing does not undo them.
        if(row_count<=0) {
            InkLog.i("InkSpace-PageDao", "Failed to delete edit page");
            throw CloudError.PAGE_NOT_FOUND;
        }
        return row_count;
    }

    public int deletePageBase(int pageid) throws CloudError {
        int row_count;
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!dbSyncHelper.initDB())
        {
            InkLog.i("InkSpace-PageDao","Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }

        row_count = deleteBasePageReferences(dbSyncHelper, pageid);
        InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE_BASE" + String.format("local_id=%s", pageid) + " is #" + row_count);

        if(row_count<=0){
            InkLog.i("InkSpace-PageDao", "Failed to delete base page");
            throw CloudError.PAGE_NOT_FOUND;
        }
        return row_count;
    }

    /**
     * Chooses the index a server page gets locally. A missing index, or one beyond the current
     * maximum, becomes maximum + 1. For example, with a base maximum of 4 and a temporary maximum
     * of 6, the new index is 7. A known index is kept and written to the base table and then the
     * edit table. Either way it is recorded with ParseDownloadSyncResponse so that later calls in
     * the same pass count it.
     */
    public int generatePageIndexForServerVersion(InkSpaceSyncDBHelper dbSyncHelper,int documentId, Integer pageIndex) throws CloudError {

        if (dbSyncHelper == null) {
            dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!dbSyncHelper.initDB()) {
                InkLog.i("InkSpace-PageDao", "Failed to init InkSpaceSyncDBHelper instance. PageDao#generatePageIndexForServerVersion(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }


        int maxIndex = getMaxPageIndexFromBase(dbSyncHelper, documentId);
        // The null check must come first, because comparing a null Integer would throw on
        // unboxing.
        if (pageIndex == null || pageIndex > maxIndex) {
            pageIndex = ++maxIndex;
            //Update page index to edit table
            updatePageIndexOnEditTable(documentId, pageIndex, true);
            ParseDownloadSyncResponse.putIndex(pageIndex);
        } else {
            //If we have page index, first update page index to base table
            updatePageIndexOnBaseTable(dbSyncHelper, documentId, pageIndex, true);
            //Then update to main table
            updatePageIndexOnEditTable(documentId, pageIndex, true);
            //Put new index to temp
            ParseDownloadSyncResponse.putIndex(pageIndex);
        }
        return pageIndex;
    }

    /**
     * Returns the edit-table properties when there are any. Only when the edit table has none for
     * this page are the base properties returned instead; the two sets are never merged.
     */
    public List<MetaDataEntity> getAllMetaDataList(int pageId) throws CloudError {
        List<MetaDataEntity> dataList = new ArrayList<>();
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            String[] selectionArgs = {String.valueOf(pageId)};
            Cursor metaDataCursor = dbHelper.getDB().rawQuery("SELECT * FROM page_property WHERE page_id = ?",
                    selectionArgs);
            if (metaDataCursor.moveToFirst()) {
                do {
                    dataList.add(new MetaDataEntity(metaDataCursor));
                } while (metaDataCursor.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(metaDataCursor);
            if (dataList.size() > 0) {
                return dataList;
            }

            InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (dbSyncHelper.initDB()) {
                String[] basePropertySelArgs = {String.valueOf(pageId)};
                Cursor basePropertyCursor = dbSyncHelper.getDB().rawQuery("SELECT * FROM page_property_base WHERE page_id = ?",
                        basePropertySelArgs);
                if (basePropertyCursor.moveToFirst()) {
                    do {
                        dataList.add(new MetaDataEntity(basePropertyCursor));
                    } while (basePropertyCursor.moveToNext());
                }
                dbSyncHelper.closeCursor(basePropertyCursor);
            } else {
                InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
                throw CloudError.INTERNAL_ERROR;
            }
        } else {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        return dataList;
    }

    /**
     * Base pages are loaded first and edit pages second, so an edited page replaces its base
     * entry. LinkedHashMap keeps a replaced key in its first position, so edited pages stay in
     * base order and edit-only pages come last.
     */
    public ArrayList<PageEntity> getAllPageList(int documentId) throws CloudError {
        LinkedHashMap<Integer, PageEntity> pageMap = new LinkedHashMap<>();
        String selectedDocid = " where document_id = "+documentId;

        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (dbSyncHelper.initDB()) {
            Cursor basePageCursor = dbSyncHelper.getDB().rawQuery("select * from page_base" + selectedDocid, null);
            if (basePageCursor.moveToFirst()) {
                do {
                    PageEntity page = new PageEntity(basePageCursor);
                    pageMap.put(page.getLocalId(), page);
                } while (basePageCursor.moveToNext());
            }
            dbSyncHelper.closeCursor(basePageCursor);
        } else {
            InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            Cursor basePageCursor = dbHelper.getDB().rawQuery("select * from page" + selectedDocid, null);
            if (basePageCursor.moveToFirst()) {
                do {
                    PageEntity page = new PageEntity(basePageCursor);
                    pageMap.put(page.getLocalId(), page);
                } while (basePageCursor.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(basePageCursor);
        } else {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }


        return new ArrayList<>(pageMap.values());
    }

    /**
     * The caller's database must hold both page_base and page_conflict. Here the base row wins: a
     * conflict row is used only when no base row shares its local_id.
     */
    public ArrayList<PageEntity> getAllSyncedPages(int documentId, SQLiteDatabase db) throws CloudError {
        LinkedHashMap<Integer, PageEntity> pageMap = new LinkedHashMap<>();
        String selectedDocid = " where document_id = "+documentId;

        Cursor basePageCursor = db.rawQuery("select * from page_base" + selectedDocid, null);
        if (basePageCursor.moveToFirst()) {
            do {
                PageEntity page = new PageEntity(basePageCursor);
                pageMap.put(page.getLocalId(), page);
            } while (basePageCursor.moveToNext());
        }
        basePageCursor.close();

        Cursor conflictCursor = db.rawQuery("select * from page_conflict" + selectedDocid, null);
        if (conflictCursor.moveToFirst()) {
            do {
                PageEntity page = new PageEntity(conflictCursor);
                if (!pageMap.containsKey(page.getLocalId()))
                    pageMap.put(page.getLocalId(), page);
            } while (conflictCursor.moveToNext());
        }
        conflictCursor.close();

        return new ArrayList<>(pageMap.values());
    }

    /**
     * Returns null when the base table has no such property.
     */
    public MetaDataEntity getBaseMetadata(int pageId, String property) throws CloudError {
        MetaDataEntity metaDataEntity = null;
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (dbSyncHelper.initDB()) {
            String[] selectionArgs = {String.valueOf(pageId), property};
            Cursor cursor = dbSyncHelper.getDB().rawQuery("SELECT * FROM page_property_base WHERE page_id = ? AND property = ?",
                    selectionArgs);
            if (cursor.moveToFirst()) {
                metaDataEntity = new MetaDataEntity(cursor);
            }
            dbSyncHelper.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        return metaDataEntity;
    }

    /**
     * Uses the first matching base row and throws PAGE_NOT_FOUND when there is none.
     */
    public PageEntity getBasePage(int pageId, InkSpaceSyncDBHelper dbSyncHelper) throws CloudError {
        SQLiteDatabase db;
        Cursor cursor;
        if (dbSyncHelper.initDB()) {
            PageEntity page = null;
            db = dbSyncHelper.getDB();
            String query = "select  *  from page_base where local_id = " + pageId;
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                page = new PageEntity(cursor);
            } else {
                dbSyncHelper.closeCursor(cursor);
                InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
                throw CloudError.PAGE_NOT_FOUND;
            }
            InkSpaceDBHelper.closeCursor(cursor);

            return page;
        }

        InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
        throw CloudError.INTERNAL_ERROR;
    }

    public ArrayList<PageEntity> getBasePageList(int documentId) throws CloudError {
        return getBasePageList(documentId, -1, -1);
    }

    /**
     * The base version is preferred and the edit table is the fallback. Returns -1 when neither
     * table has the page. A stored version of -1 in base is treated the same as a missing row.
     */
    public int getBaseVersionOfPage(int pageId) throws CloudError {
        InkSpaceSyncDBHelper dbSyncHelp = InkSpaceSyncDBHelper.getInstance(context);
        int version = -1;
        if (!dbSyncHelp.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String query = "select version from page_base where local_id = " + pageId;
        Cursor cursor = dbSyncHelp.getDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            version = cursor.getInt(0);
        } else {
            InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        if (version != -1)
            return version;

        InkSpaceDBHelper dbHelp = InkSpaceDBHelper.getInstance(context);
        if (!dbHelp.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        query = "select version from page where local_id = " + pageId;
        cursor = dbHelp.getDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            version = cursor.getInt(0);
        } else {
            InkLog.d("InkSpace-PageDao", "Edit Page Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return version;
    }

    /**
     * The conflict table takes precedence over base. Unlike getBaseMetadata, a property found in
     * neither table raises INTERNAL_ERROR instead of returning null.
     */
    public MetaDataEntity getConflictedMetadata(int pageId, String property) throws CloudError
    {
        MetaDataEntity metaDataEntity = null;
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (dbSyncHelper.initDB()) {
            // Get metadata info from conflict table
            String[] selectionArgs = {String.valueOf(pageId), property};
            Cursor conflictMetaDataCursor = dbSyncHelper.getDB().rawQuery("SELECT * FROM page_property_conflict WHERE page_id = ? AND property = ?",
                    selectionArgs);
            if (conflictMetaDataCursor.moveToFirst()) {
                metaDataEntity = new MetaDataEntity(conflictMetaDataCursor);
                InkSpaceDBHelper.closeCursor(conflictMetaDataCursor);
                return metaDataEntity;
            } else {
                InkLog.d("InkSpace-PageDao", "Conflicted Page - No MetaData Found !!!");
            }
            // Get metadata info from base table
            selectionArgs = new String[] {String.valueOf(pageId), property};
            Cursor baseMetaDataCursor = dbSyncHelper.getDB().rawQuery("SELECT * FROM page_property_base WHERE page_id = ? AND property = ?",
                    selectionArgs);
            if (baseMetaDataCursor.moveToFirst()) {
                metaDataEntity = new MetaDataEntity(baseMetaDataCursor);
            } else {
                dbSyncHelper.closeCursor(baseMetaDataCursor);
                InkLog.d("InkSpace-PageDao", "Base Page - No MetaData Found !!!");
                throw CloudError.INTERNAL_ERROR;
            }
            InkSpaceDBHelper.closeCursor(baseMetaDataCursor);
        } else {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        return metaDataEntity;
    }

    /**
     * Prefers the conflict row and falls back to the base row. Throws PAGE_NOT_FOUND only when
     * neither exists.
     */
    public PageEntity getConflictedPage(int pageId) throws CloudError {
        InkSpaceSyncDBHelper dbHelp = InkSpaceSyncDBHelper.getInstance(context);
        if (dbHelp.initDB()) {
            PageEntity page = null;
            Cursor cursor = dbHelp.getDB().query("page_conflict", null, "local_id = ?", new String[]{String.valueOf(pageId)}, null, null, null);
            if (cursor.moveToFirst()) {
                page = new PageEntity(cursor);
                dbHelp.closeCursor(cursor);
                return page;
            } else {
                InkLog.e("InkSpace-PageDao", "Conflict Page Not found !!!");
            }

            cursor = dbHelp.getDB().query("page_base", null, "local_id = ?", new String[]{String.valueOf(pageId)}, null, null, null);
            if (cursor.moveToFirst()) {
                page = new PageEntity(cursor);
            } else {
                dbHelp.closeCursor(cursor);
                InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
                throw CloudError.PAGE_NOT_FOUND;
            }
            dbHelp.closeCursor(cursor);

            return page;
        }
        InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
        throw CloudError.INTERNAL_ERROR;
    }

    public ArrayList<PageEntity> getConflictedPageList(int documentId) throws CloudError {
        return getConflictedPageList(documentId, -1, -1);
    }

    /**
     * Does not call initDB, so the caller's helper must be ready. Returns null when the page has
     * no conflict row, with no fallback to base.
     */
    public PageEntity getConflictedPageOnly(InkSpaceSyncDBHelper dbSyncHelp, int pageId) throws CloudError {
        PageEntity page = null;
        Cursor cursor = dbSyncHelp.getDB().query("page_conflict", null, "local_id = ?", new String[] { String.valueOf(pageId) }, null, null, null);
        if (cursor.moveToFirst()) {
            page = new PageEntity(cursor);
            dbSyncHelp.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-PageDao", "Conflict Page Not found !!!");
        }
        return page;

    }

    public ArrayList<PageEntity> getConflictedPagesOnly(int documentId) throws CloudError {
        InkSpaceSyncDBHelper dbHelp = InkSpaceSyncDBHelper.getInstance(context);
        if (dbHelp.initDB()) {
            return getConflictedPagesOnly(documentId, dbHelp);
        }
        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * Counts the page's elements whose edit_status is not 0. A failed connection raises a plain
     * Exception, not a CloudError.
     */
    public int getEditedChildCount(int pageId) throws Exception {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            int count = 0;
            String[] columns = {"COUNT(*)"};
            String[] selectionArgs = {String.valueOf(pageId)};
            String selection = "page_id = ? AND edit_status != 0 ";
            Cursor cursor = dbHelper.getDB().query("element", columns, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            InkSpaceDBHelper.closeCursor(cursor);
            return count;
        }
        InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
        throw new Exception("Failed to initiate database connection");
    }

    /**
     * Reads the page's last_modified_date from page_base, or returns -1 when there is no base row.
     */
    public long getLastSyncDateOfPage(int pageId) throws CloudError {
        InkSpaceSyncDBHelper dbSyncHelp = InkSpaceSyncDBHelper.getInstance(context);
        long row_count = -1;
        if (!dbSyncHelp.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String query = "select last_modified_date from page_base where local_id = " + pageId;
        Cursor cursor = dbSyncHelp.getDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            row_count = cursor.getLong(0);
        } else {
            InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
        }
        dbSyncHelp.closeCursor(cursor);

        return row_count;
    }

    /**
     * The highest index among the document's base pages, ignoring rows whose delete_status is 1.
     * IFNULL turns a document with no such pages into 0.
     */
    public int getMaxPageIndexFromBase(InkSpaceSyncDBHelper dbSyncHelper, int documentId) throws CloudError {
        if (dbSyncHelper == null) {
            dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!dbSyncHelper.initDB()) {
                InkLog.i("InkSpace-PageDao", "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        int index = 0;
        String query = "SELECT " +
                " IFNULL(MAX(page_index), 0)" +
                " AS page_index" +
                " FROM page_base" +
                " WHERE document_id = ? AND delete_status != 1";
        String[] selectionArgs = {String.valueOf(documentId)};
        Cursor cursor = dbSyncHelper.getDB().rawQuery(query, selectionArgs);
        if (cursor.moveToFirst()) {
            if (!cursor.isNull(0)) {
                index = cursor.getInt(0);
            }
        }
        dbSyncHelper.closeCursor(cursor);

        int tempMax = ParseDownloadSyncResponse.maxTemporaryIndex();
        // Indexes handed out earlier in this pass may not be stored yet, so the larger of the two
        // is used. For example, a stored maximum of 3 and a temporary one of 5 give 5.
        if (index <= tempMax) {
            // Take the index from temp
            index = tempMax;
        }
        return index;
    }

    /**
     * The same query against the edit table, without the temporary indexes. A failed connection
     * returns 0 instead of throwing, so it cannot be told apart from an empty document.
     */
    public int getMaxPageIndexFromEdit(int documentId) throws CloudError {
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        int index = 0;
        if (dbHelper.initDB()) {
            String query = "SELECT " +
                    " IFNULL(MAX(page_index), 0)" +
                    " AS page_index" +
                    " FROM page" +
                    " WHERE document_id = ? AND delete_status != 1";
            String[] selectionArgs = {String.valueOf(documentId)};
            Cursor cursor = dbHelper.getDB().rawQuery(query, selectionArgs);
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    index = cursor.getInt(0);
                }
            }
            InkSpaceDBHelper.closeCursor(cursor);
        }
        return index;
    }

    /**
     * Reads only from the edit table, with no base fallback. Returns an empty list when the page
     * has no edited properties.
     */
    public List<MetaDataEntity> getMetaDataList(int pageId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            String[] selectionArgs = {String.valueOf(pageId)};
            Cursor cursor = dbHelper.getDB().rawQuery("SELECT * FROM page_property WHERE page_id = ?",
                    selectionArgs);
            List<MetaDataEntity> dataList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    dataList.add(new MetaDataEntity(cursor));
                } while (cursor.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(cursor);
            return dataList;
        } else {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

}
