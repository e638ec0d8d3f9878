/*
 * Reads and writes element rows and their property rows across three copies. The edit copy lives
 * in "element" and "element_property" and is reached through InkSpaceDBHelper. The base and
 * conflict copies live in "element_base" and "element_conflict", with their property tables, and
 * are reached through InkSpaceSyncDBHelper. Local changes are copy-on-write:
 * copyElementFromBaseToMain clones a base row, with its page via PageDao, into the edit tables
 * before saveData, addMetaData, deleteMetaData or updateDeleteStatus change it, and each change
 * also flags the parent page as having an edited child. Readers such as getElement, getElements
 * and getAllElementsList merge the base and edit copies, and the edit copy wins. Sync code writes
 * server data into base or conflict, copies edit rows back to base, and resolves conflicts,
 * cascading to page and document once none remain.
 */
package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.widget.SyncStatusCodes;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager.SyncStatus;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedInkSpaceElement;
import com.renreria.zushi.classes.InkSpaceElement.CONTENT_TYPE;
import com.renreria.zushi.classes.InkSpaceElement.PARENT_TYPE;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Data Access Object for the element tables (edit, base and conflict) and their metadata.
 */
public class ElementDao {

    /**
     * Log tag passed to each InkLog call in this class.
     */
    private static final String TAG = "InkSpace-ElementDao";

    /**
     * Context from the first getInstance call, used to look up the database helpers and the other
     * DAOs.
     */
    private Context context;
    /**
     * Shared handle to the edit database. Most methods reassign it from
     * InkSpaceDBHelper.getInstance before use. copyElementFromMainToBaseTable reads it without
     * setting it, and relies on getElementEdited having set it just before.
     */
    private InkSpaceDBHelper dbHelper;
    /**
     * Lazily created single instance handed out by getInstance. Several methods call through it
     * rather than through this.
     */
    private static ElementDao elementDao;

    /**
     * Private, so instances are obtained only through getInstance.
     */
    private ElementDao(Context ctx) {
        context = ctx;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards. The
     * context of the first call is kept, and contexts passed later are ignored.
     */
    public static ElementDao getInstance(Context context) {
        if(elementDao == null) {
            elementDao = new ElementDao(context);
        }
        return elementDao;
    }

    /**
     * Registers each base or conflict element of one document page in element_ids, storing its
     * local id, its server id and the current user id, so later server-id lookups reuse that local
     * id. dbVersion and localId are passed on as the document and page ids. db must hold
     * element_base, element_conflict and element_ids.
     */
    public void copyElementIds(int dbVersion, int localId, SQLiteDatabase db) throws CloudError {
        List<ElementEntity> allSyncedElements = getAllSyncedElements(dbVersion, localId, db);
        ContentValues uniqueValues;
        for(ElementEntity element : allSyncedElements) {
            uniqueValues = new ContentValues();
            uniqueValues.put("id", element.getLocalId());
            uniqueValues.put("server_id", element.getServerId());
            // The user id is looked up through UserDao once per element.
            uniqueValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
            insertUniqueElementId(db, uniqueValues);
        }
    }

    /**
     * Collects the base and conflict rows of one document page from the given database, keyed by
     * local id. Unlike getElements, the page fragment is always appended, with no -1 check, and
     * delete_status is not filtered.
     */
    public ArrayList<ElementEntity> getAllSyncedElements(int documentId, int pageId, SQLiteDatabase db) throws CloudError {
        LinkedHashMap<Integer,ElementEntity> elementEntityLinkedHashMap = new LinkedHashMap<Integer,ElementEntity>();
        // Both where fragments are built once and reused for the base query and the conflict
        // query.
        String whereDoc = SyncStatusCodes.concat(" where document_id = " , documentId);
        String wherePage = SyncStatusCodes.concat(" and page_id = " , pageId);

        String statement = "select * from element_base" + whereDoc + wherePage;
        Cursor cursor = db.rawQuery(statement, null);
        // moveToFirst returns false on an empty result, so the do-while body runs only when at
        // least one row exists.
        if (cursor.moveToFirst()) {
            do {
                ElementEntity element = new ElementEntity(cursor);
                elementEntityLinkedHashMap.put(element.getLocalId(), element);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The conflict table is read second, so it can only add ids that base does not have.
        statement = "select * from element_conflict" + whereDoc + wherePage;
        cursor = db.rawQuery(statement, null);
        if (cursor.moveToFirst()) {
            do {
                ElementEntity element = new ElementEntity(cursor);
                // A base row wins over a conflict row with the same local id. Example: base ids 4
                // and 7 with conflict ids 7 and 9 give base 4, base 7, then conflict 9.
                if(!elementEntityLinkedHashMap.containsKey(element.getLocalId())) {
                    elementEntityLinkedHashMap.put(element.getLocalId(), element);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // LinkedHashMap keeps first-insertion order, so the list follows the order in which the
        // rows were read.
        return new ArrayList<ElementEntity>(elementEntityLinkedHashMap.values());
    }

    /**
     * Creates a new element in the edit table, marks its page as having an edited child, and
     * returns the merged view from getElement. The page is copied from base into the edit tables
     * first, so the page update below has a row to change.
     */
    public ElementEntity createElement(int documentId, int pageId, PARENT_TYPE parentType, CONTENT_TYPE contentType) throws CloudError {
        PageDao pageDao = PageDao.getInstance(context);
        // A false result from PageDao aborts before any element row is written.
        if(!pageDao.copyPageFromBaseToMain(documentId, pageId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        // initDB must succeed before getDB is used. This also leaves the shared dbHelper field
        // pointing at the edit database.
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }
        int rowCount;
        try {
            ContentValues contentValues = new ContentValues();
            // The new local id is placed above the highest sequence value of the edit, base and
            // conflict tables; see getElementIdToInsert.
            contentValues.put("local_id", getElementIdToInsert());
            contentValues.put("document_id", documentId);
            contentValues.put("parent_type", parentType.ordinal());
            contentValues.put("content_type", contentType.ordinal());
            // page_id is left out for -1, so that column keeps its table default.
            if(pageId!=-1) {
                contentValues.put("page_id", pageId);
            }
            // A new element starts as edited (edit_status 1), with the creation time as its local
            // edit date.
            contentValues.put("edit_status", 1);
            contentValues.put("local_edit_date", System.currentTimeMillis());

            // A page that is SYNCING keeps that status. Any other status, including SYNCED,
            // becomes NOT_SYNCED for the page update below.
            SyncStatus getSyncStatus = SyncStatus.NOT_SYNCED;
            SyncStatus status = pageDao.getPageSyncStatus(pageId);
            if (status == SyncStatus.SYNCING) {
                getSyncStatus = status;
            }
            // The element insert and the page update share one transaction. Without
            // setTransactionSuccessful, the endTransaction in finally rolls both back.
            dbHelper.getDB().beginTransactionNonExclusive();
            // SQLiteDatabase.insert returns the new row id, or -1 on error. That row id is later
            // passed to getElement as the local id.
            rowCount = (int)dbHelper.getDB().insert("element", "", contentValues);
            if (rowCount <= 0) {
                InkLog.i(TAG, "Failed to create Element");
                throw CloudError.INTERNAL_ERROR;
            }
            // Only this branch commits and returns. With pageId -1 the transaction is never marked
            // successful: the finally block rolls the insert back and control reaches the throw
            // after the try.
            if (pageId != -1) {
                contentValues.clear();
                contentValues.put("sync_status", getSyncStatus.ordinal());
                contentValues.put("page_child_edit_status", 1);
                contentValues.put("local_child_edit_date", System.currentTimeMillis());

                // PageDao sets page_child_edit_status to 1 and the child edit date on the page
                // row. Zero changed rows aborts with INTERNAL_ERROR.
                int affectedRows = pageDao.updatePageEditStatusWithValues(dbHelper, documentId, pageId, contentValues);
                if (affectedRows <= 0) {
                    InkLog.i(TAG, "Failed to create Element");
                    throw CloudError.INTERNAL_ERROR;
                }
                InkLog.i(TAG, "Successfully created an element in document (document_id = " + documentId + ") (page : " + pageId + ")");
                dbHelper.getDB().setTransactionSuccessful();
                // getElement re-reads the element by this id, merging in any base copy.
                return getElement(rowCount);
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            if (e instanceof CloudError) {
                throw (CloudError) e;
            }
            throw CloudError.INTERNAL_ERROR;
        } finally {
            // The inTransaction check means an error thrown before beginTransactionNonExclusive
            // does not end a transaction that never began.
            if(dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
        InkLog.e(TAG, "Failed to initiate database connection");
        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * Duplicates elementEntity as a new edit-table element under a fresh local id, written through
     * the given helper. dbVersion and localId are stored as the document and page ids, and the
     * server id, types, version and file fields are copied. Property rows come from the edit table
     * when the source was edited and from base otherwise, and are re-keyed to the new id. Any
     * insert failure throws INTERNAL_ERROR.
     */
    public void manageConflictInsertAsNewRecord(InkSpaceDBHelper dbHelper, ElementEntity elementEntity, int dbVersion, int localId) throws CloudError {
        // The fresh id is taken before anything is written, so the renamed file and the property
        // rows can both use it.
        int elementIdToInsert = getElementIdToInsert();
        ContentValues contentValues = new ContentValues();
        contentValues.put("local_id", elementIdToInsert);
        contentValues.put("server_id", elementEntity.getServerId());
        contentValues.put("document_id", dbVersion);
        contentValues.put("page_id", localId);
        contentValues.put("parent_type", elementEntity.getParentType().ordinal());
        contentValues.put("content_type", elementEntity.getContentType().ordinal());
        // The copy is always marked edited, so getElementsEdited returns it.
        contentValues.put("edit_status", (short)1);
        contentValues.put("version", elementEntity.getVersion());
        contentValues.put("file_size", elementEntity.getFileSize());
        contentValues.put("file_updated_status", elementEntity.getFileUpdatedStatus());
        contentValues.put("local_edit_date", System.currentTimeMillis());
        // Only a file written locally (file_updated_status 1) is moved. It is renamed in its own
        // directory to "e" followed by the new id and "_l", and its absolute path is stored. If
        // the file is missing or an exception is thrown, data_path stays unset.
        if(elementEntity.getFileUpdatedStatus() == 1) {
            if(elementEntity.getDataPath()!=null && elementEntity.getDataPath().length() > 0) {
                try {
                    File curFile = new File(elementEntity.getDataPath());
                    if(curFile.exists()) {
                        //Rename to local
                        File newFile = new File(curFile.getParent() + File.separatorChar + "e" + elementIdToInsert + "_l");
                        // The boolean from renameTo is not checked; the new path is stored either
                        // way.
                        curFile.renameTo(newFile);
                        contentValues.put("data_path", newFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The insert goes through the dbHelper parameter, which shadows the field.
        int rowId = (int)dbHelper.getDB().insert("element", "", contentValues);
        if (rowId <= 0) {
            InkLog.e(TAG, "Failed to insert an element into element table with [local copy] values.");
            throw CloudError.INTERNAL_ERROR;
        }
        InkLog.i(TAG, "Successfully inserted an element into element table with [local copy] values");
        List<MetaDataEntity> metaDataEntities;
        // The edit table holds the source properties when edit_status is 1; otherwise the base
        // table holds them.
        if(elementEntity.getEditStatus() == 1) {
            metaDataEntities = getMetaDataList(elementEntity.getLocalId());
        } else {
            metaDataEntities = getMetaDataListBase(elementEntity.getLocalId());
        }
        for(MetaDataEntity metaDataEntity : metaDataEntities) {
            contentValues = new ContentValues();
            contentValues.put("element_id", elementIdToInsert);
            contentValues.put("property", metaDataEntity.getProperty());
            contentValues.put("value", metaDataEntity.getValue());
            // insert returns -1 on error, which aborts the copy with INTERNAL_ERROR.
            if (dbHelper.getDB().insert("element_property", "", contentValues)<0) {
                InkLog.i(TAG, "Failed to add metadata for [new] element @"+elementIdToInsert+" [" + contentValues.toString() + "]");
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Returns one above the largest AUTOINCREMENT counter that SQLITE_SEQUENCE keeps for "element"
     * (edit database) and for "element_base" and "element_conflict" (sync database). A table with
     * no sequence row counts as 0, so with all three empty the result is 1. Nothing is reserved:
     * two calls with no insert between them return the same id.
     */
    public int getElementIdToInsert() throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        int seqEdit = 0,seqBase=0,seqConflict=0;
        String qry = "select seq from SQLITE_SEQUENCE where name='element'";
        Cursor cursor = dbHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            seqEdit = cursor.getInt(0);
        }
        dbHelper.closeCursor(cursor);

        // The base and conflict counters are kept in the sync database, so a second helper is
        // opened.
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // Each query yields at most one row, one per table name.
        qry = "select seq from SQLITE_SEQUENCE where name='element_base'";
        cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            seqBase = cursor.getInt(0);
        }
        dbHelper.closeCursor(cursor);

        qry = "select seq from SQLITE_SEQUENCE where name='element_conflict'";
        cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            seqConflict = cursor.getInt(0);
        }
        syncDBHelper.closeCursor(cursor);

        int idToUse;

        // The nested comparisons pick the largest of the three counters. Example: seqEdit 10,
        // seqBase 7, seqConflict 12 takes the first branch and then seqConflict, giving 13. With
        // seqBase 5, seqEdit 5, seqConflict 3, the else branch keeps seqBase, giving 6.
        if(seqBase < seqEdit) {
            if(seqEdit < seqConflict) {
                idToUse = seqConflict + 1;
            } else {
                idToUse = seqEdit + 1;
            }
        } else {
            if(seqBase < seqConflict) {
                idToUse =  seqConflict + 1;
            } else {
                idToUse = seqBase + 1;
            }
        }

        // The returned id still has to be inserted by the caller.
        return idToUse;
    }

    /**
     * Applies values to the edit row with the given local id and returns the number of rows
     * changed, 0 when no such row exists. It is synchronized on the DAO instance and uses the
     * helper it is given without calling initDB.
     */
    public synchronized int updateElement(InkSpaceDBHelper dbHelper, ContentValues values, int localId) throws CloudError {
        int affectedRows = dbHelper.getDB().update("element",values,
                "local_id = ?",new String[]{String.valueOf(localId)});
        InkLog.i(TAG, "No.of rows affected with update query @ element#"+localId + "= " + affectedRows + " Values : ["+values.toString()+"]");
        return affectedRows;
    }

    /**
     * Same as updateElement but on element_base. It opens the given sync helper first and throws
     * INTERNAL_ERROR if that fails.
     */
    public int updateBaseElement(ContentValues values, int localId, InkSpaceSyncDBHelper dbHelper) throws CloudError {
        if(!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        int affectedRows = dbHelper.getDB().update("element_base",values,
                "local_id = ?",new String[]{String.valueOf(localId)});
        InkLog.i(TAG, "No.of rows affected with update query @ base element#"+localId + "= " + affectedRows + " Values : ["+values.toString()+"]");
        return affectedRows;
    }

    /**
     * Updates an edit-table element, then copies its edit_status into the parent page. localId is
     * the page id here and elementId is the element's local id. The returned count comes from
     * PageDao, so callers that treat 0 as failure are checking the page update.
     */
    public int updateElementEditStatusWithValues(InkSpaceDBHelper dbHelper, int dbVersion, int localId, int elementId, ContentValues contentValues) throws Exception {
        // contentValues must carry edit_status. Without it INTERNAL_ERROR is thrown before
        // anything is written.
        if (!contentValues.containsKey("edit_status")) {
            throw CloudError.INTERNAL_ERROR;
        }
        // edit_status is read before the values go to updateElement, so the same flag reaches
        // page_child_edit_status.
        int editStatus = contentValues.getAsInteger("edit_status");
        SyncStatus getSyncStatus = SyncStatus.NOT_SYNCED;
        PageDao pageDao = PageDao.getInstance(context);
        // The page's sync status is kept only when it is SYNCING; otherwise NOT_SYNCED is written.
        SyncStatus status = pageDao.getPageSyncStatus(localId);
        if(status == SyncStatus.SYNCING) {
            getSyncStatus = status;
        }
        // The element row is updated first. Its changed-row count is not part of the result.
        updateElement(dbHelper, contentValues, elementId);

        // A fresh ContentValues keeps element columns out of the page update.
        contentValues = new ContentValues();
        contentValues.put("sync_status", getSyncStatus.ordinal());
        contentValues.put("page_child_edit_status", editStatus);
        contentValues.put("local_child_edit_date", System.currentTimeMillis());
        return pageDao.updatePageEditStatusWithValues(dbHelper, dbVersion, localId, contentValues);
    }

    /**
     * Writes data to a cache file and points the edit copy of the element at it, returning the
     * file path. The element and its page are first copied into the edit tables. The row then gets
     * the path, the size, file_updated_status 1 and edit_status 1, and the page is flagged, all in
     * one transaction.
     */
    public String saveData(byte data[], int elementId, int pageId, int dbVersion) throws Exception {
        // The edit copy must exist before the update, since updateElement changes only existing
        // rows.
        if(!copyElementFromBaseToMain(dbVersion, pageId, elementId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            // The file is written before the transaction begins, so it exists before any row
            // points to it.
            CacheFile cacheFile = Utilities.saveDataToStorageSpace(data, true, (long)elementId, true);

            // The element keeps SYNCING if it has that status; anything else becomes NOT_SYNCED.
            SyncStatus getSyncStatus = getElementSyncStatus(elementId);
            SyncStatus syncStatus = SyncStatus.NOT_SYNCED;
            if (getSyncStatus == SyncStatus.SYNCING) {
                syncStatus = getSyncStatus;
            }
            // Element and page updates share this transaction and commit together.
            dbHelper.getDB().beginTransactionNonExclusive();
            ContentValues contentValues = new ContentValues();
            contentValues.put("data_path", cacheFile.getFilePath());
            contentValues.put("file_size",cacheFile.getFileSize());
            contentValues.put("file_updated_status", (short)1);
            contentValues.put("edit_status", (short)1);
            contentValues.put("sync_status", syncStatus.ordinal());
            contentValues.put("local_edit_date", System.currentTimeMillis());

            updateElementEditStatusWithValues(dbHelper,dbVersion,pageId,elementId,contentValues);
            dbHelper.getDB().setTransactionSuccessful();
            return cacheFile.getFilePath();
        } catch(Exception e) {
            if(e instanceof CloudError) {
                throw e;
            }
            throw e;
        } finally {
            if(dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
    }

    /**
     * Reads the bytes stored at dataPath through Utilities, passing deleteAfter along unchanged.
     */
    public byte[] fetchData(String dataPath, boolean deleteAfter) {
        return Utilities.fetchDataFromStorageSpace(dataPath, deleteAfter);
    }

    /**
     * Returns the data_path of an element, taken from the edit copy if there is one and otherwise
     * from base. The result is null when the row has a NULL path. Throws ELEMENT_NOT_FOUND when
     * neither table has the row, and INTERNAL_ERROR when a database cannot be opened.
     */
    public String getContentPath(int elementId) throws CloudError {

        // first check edit table
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // The lookup is by local_id, so the edit and base copies of one element share the key.
        String qry = SyncStatusCodes.concat("select data_path from element where local_id = " , elementId);
        Cursor cursor = dbHelper.getDB().rawQuery(qry, null);
        // getCount is 0 for an empty result, so a missing edit row falls through to the base
        // lookup.
        if(cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            String datapath = cursor.getString(0);
            dbHelper.closeCursor(cursor);
            return datapath;
        }
        InkLog.e(TAG, "Edit Element Not Found !!!");
        dbHelper.closeCursor(cursor);

        // if could not find it in edit table then search in base table
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        // The base copy is in the sync database, which needs its own initDB check.
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        qry = SyncStatusCodes.concat("select data_path from element_base where local_id = " ,elementId);
        cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            String datapath = cursor.getString(0);
            syncDBHelper.closeCursor(cursor);
            return datapath;
        }
        InkLog.e(TAG, "Base Element Not Found !!!");
        syncDBHelper.closeCursor(cursor);
        // Reached only when both tables lack the row.
        throw CloudError.ELEMENT_NOT_FOUND;
    }

    /**
     * Finds an element by server id in base, then overlays fresher local edits. If the edit row
     * with the same server id has a later local_edit_date, its data path, delete status and file
     * status replace the base values and edit_status becomes 1. Example: base date 1000 and edit
     * date 1500 take the edit values; equal dates keep the base values. An element that exists
     * only in the edit table is not found here.
     */
    public ElementEntity getElementWithServerId(long serverId) throws CloudError {

        // first check base table
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // server_id is concatenated into the SQL as a number.
        String qry = "select  *  from element_base where server_id = " + serverId;
        Cursor cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            ElementEntity possibleReturn = new ElementEntity(cursor);
            syncDBHelper.closeCursor(cursor);

            // search edit table to check if it has updated values from the base element
            dbHelper = InkSpaceDBHelper.getInstance(context);
            if(!dbHelper.initDB()) {
                InkLog.e(TAG, "Failed to initiate database connection.");
                // If the edit database cannot be opened, ELEMENT_NOT_FOUND is thrown rather than
                // returning the base copy.
                throw CloudError.ELEMENT_NOT_FOUND;
            }
            qry = "SELECT * FROM element WHERE server_id = " + serverId;
            cursor = dbHelper.getDB().rawQuery(qry, null);
            if(cursor.moveToFirst()) {
                ElementEntity elementEdited = new ElementEntity(cursor);
                dbHelper.closeCursor(cursor);
                // Only these three fields and the edit flag are overlaid; version, dates and types
                // stay as in base.
                if(elementEdited.getLocalEditDate() > possibleReturn.getLocalEditDate()) {
                    possibleReturn.setDataPath(elementEdited.getDataPath());
                    possibleReturn.setDeleteStatus(elementEdited.getDeleteStatus());
                    possibleReturn.setFileUpdatedStatus(elementEdited.getFileUpdatedStatus());
                    possibleReturn.setEditStatus(1); // element's base has been updated, set the edit status to be 1
                }
            } else {
                dbHelper.closeCursor(cursor);
                InkLog.e(TAG, "Edited Element Not found !!!");
            }
            return possibleReturn;
        }
        syncDBHelper.closeCursor(cursor);
        InkLog.e(TAG, "Base Element Not found !!!");
        throw CloudError.ELEMENT_NOT_FOUND;
    }

    /**
     * Counts the non-deleted rows of the edit table only, for one document and, unless pageId is
     * -1, one page. Base-only elements are not counted. A database that cannot be opened raises a
     * plain Exception.
     */
    public int getElementsCount(int documentId, int pageId) throws Exception {

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw new Exception("Failed to initiate database connection");
        }

        StringBuilder query = new StringBuilder();
        query.append("select count(*) from element");

        String whereDoc = SyncStatusCodes.concat(" where document_id = " , documentId);
        String wherePage = " and page_id = "+pageId;

        query.append(whereDoc);
        // pageId -1 widens the count to every page of the document.
        if(pageId!=-1) {
            query.append(wherePage);
        }

        // Rows flagged as soft-deleted are left out of the count.
        query.append(" and delete_status = 0");

        Cursor cursor = dbHelper.getDB().rawQuery(query.toString(),null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        dbHelper.closeCursor(cursor);
        return count;
    }

    /**
     * Unpaged overload that passes -1 for both offset and limit.
     */
    public ArrayList<ElementEntity> getElements(int documentId, int pageId) throws CloudError {
        return getElements(documentId, pageId, -1, -1);
    }

    /**
     * Lists the non-deleted elements of a document (every page when pageId is -1), merging base
     * rows with edit rows. Both queries are ordered by server_id and use the same limit. An edit
     * row replaces the base row with the same local id and keeps its position; edit-only rows are
     * appended. Example: base ids 3 and 5 with edit ids 5 and 9 give base 3, edit 5, edit 9.
     */
    public ArrayList<ElementEntity> getElements(int documentId, int pageId, int offset, int limit) throws CloudError {
        LinkedHashMap<Integer,ElementEntity> elementEntityLinkedHashMap = new LinkedHashMap<Integer,ElementEntity>();
        String whereDoc = SyncStatusCodes.concat(" where document_id = " , documentId);
        String wherePage = SyncStatusCodes.concat(" and page_id = " , pageId);
        // Both tables are sorted by server_id, so base order decides positions and edit-only rows
        // follow in server_id order.
        String orderBy = " order by server_id" + " ASC ";
        String limitCount = SyncStatusCodes.concat(" limit ", limit);

        // first, search in sync table for elements
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        StringBuilder query = new StringBuilder();
        query.append("select * from element_base");
        query.append(whereDoc);
        if(pageId != -1) {
            query.append(wherePage);
        }
        // Deleted rows are excluded separately in each table, so an element deleted only in the
        // edit table would still come from base. updateDeleteStatus also sets delete_status on the
        // base row, which keeps it out here.
        query.append(" and delete_status = 0");
        query.append(orderBy)
                .append(limitCount);
        // Base rows are read first, so later edit rows can replace them.
        Cursor cursor = syncDBHelper.getDB().rawQuery(query.toString(), null);
        if (cursor.moveToFirst()) {
            do {
                ElementEntity element = new ElementEntity(cursor);
                elementEntityLinkedHashMap.put(element.getLocalId(), element);
            } while (cursor.moveToNext());
        }
        syncDBHelper.closeCursor(cursor);

        // search in edit table for updates
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        query = new StringBuilder();
        query.append("select * from element");
        query.append(whereDoc);
        if(pageId != -1) {
            query.append(wherePage);
        }
        query.append(" and delete_status = 0");
        query.append(orderBy)
                .append(limitCount);
        cursor = dbHelper.getDB().rawQuery(query.toString(), null);
        ElementEntity element;
        if (cursor.moveToFirst()) {
            do {
                element = new ElementEntity(cursor);
                if(elementEntityLinkedHashMap.containsKey(element.getLocalId())) {
                    elementEntityLinkedHashMap.get(element.getLocalId()).getEditStatus();
                }
                // put on an existing key replaces the value but keeps the key's original position
                // in the LinkedHashMap.
                elementEntityLinkedHashMap.put(element.getLocalId(), element);
            } while (cursor.moveToNext());
        }

        dbHelper.closeCursor(cursor);
        return new ArrayList<ElementEntity>(elementEntityLinkedHashMap.values());
    }

    /**
     * Returns the edit-table rows of a document, or of one page, whose edit_status is 1, ordered
     * by local_id. Rows flagged as deleted are included.
     */
    public ArrayList<ElementEntity> getElementsEdited(int documentId, int pageId) throws CloudError {
        LinkedHashMap<Integer,ElementEntity> elementEntityLinkedHashMap = new LinkedHashMap<Integer,ElementEntity>();
        String whereDoc = SyncStatusCodes.concat(" where document_id = " , documentId);
        String wherePage = SyncStatusCodes.concat(" and page_id = " , pageId);

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        StringBuilder query = new StringBuilder();
        query.append("select * from element");
        query.append(whereDoc);
        if(pageId != -1) {
            query.append(wherePage);
        }
        // Only rows with local changes are selected; unchanged copies made by
        // copyElementFromBaseToMain can also be 1 if base had 1.
        query.append(" and edit_status=1")
                .append(" order by local_id ASC ");
        Cursor cursor = dbHelper.getDB().rawQuery(query.toString(), null);
        if (cursor.moveToFirst()) {
            do {
                ElementEntity element = new ElementEntity(cursor);
                elementEntityLinkedHashMap.put(element.getLocalId(), element);
            } while (cursor.moveToNext());
        }
        dbHelper.closeCursor(cursor);
        return new ArrayList<ElementEntity>(elementEntityLinkedHashMap.values());
    }

    /**
     * Unpaged overload of getBaseElementList.
     */
    public ArrayList<ElementEntity> getBaseElementList(int documentId, int pageId) throws Exception {
        return getBaseElementList(documentId, pageId, -1,-1);
    }

    /**
     * Reads the non-deleted base rows of a document, or of one page, in local_id order. offset is
     * a local id, not a row count. A positive offset returns only rows with larger local ids, so
     * paging passes the last id seen. Example: offset 40 keeps only rows whose local_id is above
     * 40.
     */
    public ArrayList<ElementEntity> getBaseElementList(int documentId, int pageId, int offset, int limit) throws Exception {
        ArrayList<ElementEntity> elementEntityList = new ArrayList<>();
        // Zero and negative offsets, including the -1 from the overload, disable the local_id
        // condition.
        boolean sync = (offset>0);
        String whereDoc = SyncStatusCodes.concat(" where document_id = " , documentId);
        String wherePage = SyncStatusCodes.concat(" and page_id = " , pageId);
        // The condition goes after the delete filter, so it narrows the same row set that is
        // ordered and limited.
        String condition = sync ? " and local_id > " + offset : "";
        String order1 = " order by local_id" + " ASC ";

        String limit_count = SyncStatusCodes.concat(" limit ",limit);

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw new Exception("Failed to initiate sync-database connection");
        }
        StringBuilder query = new StringBuilder();
        query.append("select * from element_base");
        query.append(whereDoc);
        if(pageId != -1) {
            query.append(wherePage);
        }
        query.append(" and delete_status = 0").append(condition).append(order1).append(limit_count);
        String myQuery = query.toString();
        Cursor cursor = syncDBHelper.getDB().rawQuery(myQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ElementEntity elementEntity = new ElementEntity(cursor);
                elementEntityList.add(elementEntity);
            } while(cursor.moveToNext());
        }

        syncDBHelper.closeCursor(cursor);
        return elementEntityList;
    }

    /**
     * Unpaged overload of getConflictedElementList.
     */
    public ArrayList<ElementEntity> getConflictedElementList(int documentId, int pageId) throws Exception {
        return getConflictedElementList(documentId, pageId, -1, -1);
    }

    /**
     * Merges the non-deleted base rows of a document, or of one page, with its conflict rows, both
     * in local_id order and paged like getBaseElementList. A conflict row replaces the base row
     * with the same local id. Conflict rows are not filtered by delete_status, so a deleted
     * conflict copy still replaces its base row.
     */
    public ArrayList<ElementEntity> getConflictedElementList(int documentId, int pageId, int offset, int limit) throws Exception {
        LinkedHashMap<Integer, ElementEntity> elementEntityLinkedHashMap = new LinkedHashMap<>();
        boolean sync = (offset>0);
        String whereDoc = SyncStatusCodes.concat(" where document_id = " , documentId);
        String wherePage = SyncStatusCodes.concat(" and page_id = " , pageId);
        String condition;
        if(sync) {
            condition = " and local_id > " + offset;
        } else {
            condition = "";
        }
        String order1 = " order by local_id" + " ASC ";

        String limit_count = SyncStatusCodes.concat(" limit ",limit);

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw new Exception("Failed to initiate sync-database connection");
        }
        StringBuilder query = new StringBuilder();
        query.append("select * from element_base");
        query.append(whereDoc);
        if(pageId != -1) {
            query.append(wherePage);
        }
        query.append(" and delete_status = 0").append(condition).append(order1).append(limit_count);
        String myQuery = query.toString();
        Cursor cursor = syncDBHelper.getDB().rawQuery(myQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ElementEntity elementEntity = new ElementEntity(cursor);
                elementEntityLinkedHashMap.put(elementEntity.getLocalId(), elementEntity);
            } while(cursor.moveToNext());
        }

        syncDBHelper.closeCursor(cursor);
        query = new StringBuilder();
        query.append("select * from element_conflict");
        query.append(whereDoc);
        if(pageId != -1) {
            query.append(wherePage);
        }
        // The conflict query gets the same paging condition, order and limit as the base query.
        query.append(condition).append(order1).append(limit_count);
        myQuery = query.toString();
        cursor = syncDBHelper.getDB().rawQuery(myQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ElementEntity elementEntity = new ElementEntity(cursor);
                elementEntityLinkedHashMap.put(elementEntity.getLocalId(), elementEntity);
            } while(cursor.moveToNext());
        }

        syncDBHelper.closeCursor(cursor);
        return new ArrayList<ElementEntity>(elementEntityLinkedHashMap.values());
    }

    /**
     * Opens the sync database from the application context and returns only the conflict rows of a
     * document (every page when pageId is -1).
     */
    public ArrayList<ElementEntity> getConflictedElementListOnly(int documentId, int pageId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if(!syncDBHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        return getConflictedElementListOnly(syncDBHelper, documentId, pageId);
    }

    /**
     * Conflict rows only, unordered and unpaged. Any exception while querying becomes
     * INTERNAL_ERROR.
     */
    public ArrayList<ElementEntity> getConflictedElementListOnly(InkSpaceSyncDBHelper syncDBHelper, int documentId, int pageId) throws CloudError {
        try {
            ArrayList<ElementEntity> elementEntityList = new ArrayList<>();
            String whereDoc = " where document_id = " + documentId;
            String wherePage = " and page_id = " + pageId;
            StringBuilder query = new StringBuilder();
            query.append("select * from element_conflict");
            query.append(whereDoc);
            if(pageId != -1) {
                query.append(wherePage);
            }
            // The helper must already be open; this overload does not call initDB.
            Cursor cursor = syncDBHelper.getDB().rawQuery(query.toString(), null);
            if (cursor.moveToFirst()) {
                do {
                    elementEntityList.add(new ElementEntity(cursor));
                } while(cursor.moveToNext());
            }
            syncDBHelper.closeCursor(cursor);
            return elementEntityList;
        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns one property of a base element, or null when it has no such property.
     */
    public MetaDataEntity getBaseMetadata(int elementId, String name) throws CloudError {
        MetaDataEntity metaDataEntity = null;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String sql = "SELECT * FROM element_property_base WHERE element_id = ? AND property = ?";
        String arg1 =  String.valueOf(elementId);
        String arg2 =  name;
        SQLiteDatabase db = syncDBHelper.getDB();
        // Both values are bound as arguments rather than concatenated, so any property name can be
        // passed.
        Cursor cursor = db.rawQuery(sql, new String[]{ arg1, arg2});
        if (cursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(cursor);
            syncDBHelper.closeCursor(cursor);
        } else {
            InkLog.e(TAG, "Base Element - No MetaData Found !!!");
        }
        syncDBHelper.closeCursor(cursor);
        return metaDataEntity;
    }

    /**
     * Returns one property of a conflict element from element_property_conflict. Unlike the base
     * and edit lookups, a missing property throws ELEMENT_NOT_FOUND instead of returning null.
     */
    public MetaDataEntity getConflictedMetadata(int elementId, String name) throws CloudError {
        MetaDataEntity metaDataEntity = null;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String sql = "SELECT * FROM element_property_conflict WHERE element_id = ? AND property = ?";
        String arg1 =  String.valueOf(elementId);
        String arg2 =  name;
        SQLiteDatabase db = syncDBHelper.getDB();
        Cursor cursor = db.rawQuery(sql, new String[]{ arg1, arg2});
        if (cursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(cursor);
            syncDBHelper.closeCursor(cursor);
            return metaDataEntity;
        }
        InkLog.e(TAG, "Conflicted Element - No MetaData Found !!!");
        syncDBHelper.closeCursor(cursor);

        sql = "SELECT * FROM element_property_conflict WHERE element_id = ? AND property = ?";
        arg1 =  String.valueOf(elementId);
        arg2 =  name;
        db = syncDBHelper.getDB();
        cursor = db.rawQuery(sql, new String[]{ arg1, arg2});
        if (cursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(cursor);
            syncDBHelper.closeCursor(cursor);
            return metaDataEntity;
        }
        InkLog.e(TAG, "Conflicted Element - No MetaData Found !!!");

        syncDBHelper.closeCursor(cursor);
        throw CloudError.ELEMENT_NOT_FOUND;
    }

    /**
     * Returns one property from the edit table, or null when it is absent. Base properties are not
     * consulted.
     */
    public MetaDataEntity getMetadata(int elementId, String name) throws CloudError {
        MetaDataEntity metaDataEntity = null;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String sql = "SELECT * FROM element_property WHERE element_id = ? AND property = ?";
        String arg1 =  String.valueOf(elementId);
        String arg2 =  name;
        SQLiteDatabase db = dbHelper.getDB();
        Cursor cursor = db.rawQuery(sql, new String[]{ arg1, arg2});
        if (cursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(cursor);
            dbHelper.closeCursor(cursor);
        } else {
            InkLog.e(TAG, "Edit Element - No MetaData Found !!!");
            dbHelper.closeCursor(cursor);
        }
        return metaDataEntity;
    }

    /**
     * Sets a property on the edit copy of an element, creating that copy from base first. An
     * existing property row is updated; otherwise a new row is inserted. In both cases the element
     * is marked edited with the current time and the page's child edit status is set, inside one
     * transaction. Any failure, a CloudError included, becomes INTERNAL_ERROR and is rolled back.
     */
    public void addMetaData(int dbVersion, int pageId, int elementId, String name, String value) throws CloudError {
        if(!copyElementFromBaseToMain(dbVersion,pageId,elementId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            // The sync status is read before the transaction: SYNCING is kept and anything else
            // becomes NOT_SYNCED.
            SyncStatus getSyncStatus = getElementSyncStatus(elementId);
            SyncStatus status = SyncStatus.NOT_SYNCED;
            if (getSyncStatus == SyncStatus.SYNCING) {
                status = getSyncStatus;
            }
            int affectedRows;
            dbHelper.getDB().beginTransactionNonExclusive();
            ContentValues contentValues = new ContentValues();
            contentValues.put("element_id", elementId);
            contentValues.put("property", name);
            contentValues.put("value", value);

            // A property is unique per element and name here, so this update touches the existing
            // row if there is one.
            String where = "element_id = ? AND property = ? ";
            String[] args = new String[2];
            args[0] = String.valueOf(elementId);
            args[1] = name;
            // update returns 0 when no row matches the element and the name, which leads to the
            // insert path below.
            affectedRows = dbHelper.getDB().update("element_property", contentValues, where, args);
            if(affectedRows > 0) {
                ContentValues statusValues = new ContentValues();
                statusValues.put("sync_status", status.ordinal());
                statusValues.put("edit_status", 1);
                statusValues.put("local_edit_date", System.currentTimeMillis());

                // These values carry edit_status 1, which updateElementEditStatusWithValues
                // requires and copies to the page.
                affectedRows = updateElementEditStatusWithValues(dbHelper, dbVersion, pageId, elementId, statusValues);
                if(affectedRows <= 0) {
                    InkLog.i(TAG, "Failed to add metadata for element @" + elementId + " [" + contentValues.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
                InkLog.i(TAG, "Successfully updated metadata for element @" +  elementId + " [" + contentValues.toString() +"]");
                dbHelper.getDB().setTransactionSuccessful();
                return;
            }
            // Insert path, reached only when the update changed no row.
            long rowId = dbHelper.getDB().insert("element_property", "", contentValues);
            if(rowId <= 0) {
                InkLog.i(TAG, "Failed to add metadata for element @" + elementId + " [" + contentValues.toString() + "]");
                throw CloudError.INTERNAL_ERROR;
            }
            ContentValues statusValues = new ContentValues();
            statusValues.put("sync_status", status.ordinal());
            statusValues.put("edit_status", 1);
            statusValues.put("local_edit_date", System.currentTimeMillis());

            affectedRows = updateElementEditStatusWithValues(dbHelper, dbVersion, pageId, elementId, statusValues);
            if (affectedRows <= 0) {
                InkLog.i(TAG, "Failed to add metadata for element @" + elementId + " [" + contentValues.toString() + "]");
                throw CloudError.INTERNAL_ERROR;
            }
            InkLog.i(TAG, "Successfully added metadata for element @" + elementId + " [" + contentValues.toString() + "]");
            dbHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        } finally {
            if(dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
    }

    /**
     * Removes one property from the edit copy of an element, creating that copy from base first,
     * and marks the element and its page as edited in one transaction. Deleting a property that
     * does not exist counts as failure and throws INTERNAL_ERROR, as does any other error.
     */
    public void deleteMetaData(int dbVersion, int pageId, int elementId, String name) throws CloudError {
        if(!copyElementFromBaseToMain(dbVersion,pageId,elementId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        int affectedRows;
        try {
            SyncStatus getSyncStatus = getElementSyncStatus(elementId);
            SyncStatus status = SyncStatus.NOT_SYNCED;
            if (getSyncStatus == SyncStatus.SYNCING) {
                status = getSyncStatus;
            }

            dbHelper.getDB().beginTransactionNonExclusive();
            String where = "element_id = ? AND property = ? ";
            String[] args = new String[2];
            args[0] = String.valueOf(elementId);
            args[1] = name;

            // Zero deleted rows aborts before the element or page is touched.
            affectedRows = dbHelper.getDB().delete("element_property", where, args);
            if (affectedRows <= 0) {
                InkLog.i(TAG, "Failed to delete metadata from element (element_id = " + elementId + ") name : " + name);
                throw CloudError.INTERNAL_ERROR;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("sync_status", status.ordinal());
            contentValues.put("edit_status", 1);
            contentValues.put("local_edit_date", System.currentTimeMillis());

            affectedRows = updateElementEditStatusWithValues(dbHelper, dbVersion, pageId, elementId, contentValues);
            if (affectedRows <= 0) {
                InkLog.i(TAG, "Failed to delete metadata from element (element_id = " + elementId + ") name : " + name);
                throw CloudError.INTERNAL_ERROR;
            }
            InkLog.i(TAG, "Successfully deleted metadata from element (element_id = " + elementId + ") name : " + name);
            dbHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        } finally {
            if(dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
    }

    /**
     * Lists every property of an element from the edit table only. An element with no edit copy
     * yields an empty list.
     */
    public List<MetaDataEntity> getMetaDataList(int elementId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String sql = "SELECT * FROM element_property WHERE element_id = ?";
        String arg =  String.valueOf(elementId);
        SQLiteDatabase db = dbHelper.getDB();
        // element_id is bound as a string argument.
        Cursor cursor = db.rawQuery(sql,new String[]{arg});
        List<MetaDataEntity> metaDataEntityList = new ArrayList<MetaDataEntity>();
        if (cursor.moveToFirst()) {
            do {
                metaDataEntityList.add(new MetaDataEntity(cursor));
            } while (cursor.moveToNext());
        }
        dbHelper.closeCursor(cursor);
        return metaDataEntityList;
    }

    /**
     * Lists the properties from the edit table and falls back to the base table only when the edit
     * table has none for this element. An edit copy whose properties were all deleted therefore
     * shows the base properties again.
     */
    public List<MetaDataEntity> getAllMetaDataList(int elementId) throws CloudError {
        List<MetaDataEntity> metaDataEntityList = new ArrayList<MetaDataEntity>();

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String sql = "SELECT * FROM element_property WHERE element_id = ?";
        String arg =  String.valueOf(elementId);
        SQLiteDatabase db = dbHelper.getDB();
        Cursor cursor = db.rawQuery(sql,new String[]{arg});
        if (cursor.moveToFirst()) {
            do {
                metaDataEntityList.add(new MetaDataEntity(cursor));
            } while (cursor.moveToNext());
        }
        dbHelper.closeCursor(cursor);

        // A non-empty edit result is returned without opening the sync database.
        if(metaDataEntityList.size() > 0) {
            return metaDataEntityList;
        }

        InkSpaceSyncDBHelper dbHelper1 = InkSpaceSyncDBHelper.getInstance(context);
        if(!dbHelper1.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        sql = "SELECT * FROM element_property_base WHERE element_id = ?";
        arg =  String.valueOf(elementId);
        db = dbHelper1.getDB();
        cursor = db.rawQuery(sql,new String[]{arg});
        if (cursor.moveToFirst()) {
            do {
                metaDataEntityList.add(new MetaDataEntity(cursor));
            } while (cursor.moveToNext());
        }
        dbHelper1.closeCursor(cursor);
        return metaDataEntityList;
    }

    /**
     * Returns the conflict copy of an element, or its base copy when there is no conflict row.
     * Throws ELEMENT_NOT_FOUND when neither exists.
     */
    public ElementEntity getConflictedElement(int localId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String qry = SyncStatusCodes.concat("select  *  from element_conflict where local_id = " ,localId);
        Cursor cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            ElementEntity element = new ElementEntity(cursor);
            syncDBHelper.closeCursor(cursor);
            return element;
        }
        InkLog.e(TAG, "Conflict Element Not found !!!");

        // The base lookup runs only after the conflict table had no row.
        qry = "select  *  from element_base where local_id = " + localId;
        cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor==null || cursor.getCount()<=0) {
            InkLog.e(TAG, "Base Element Not found !!!");
            syncDBHelper.closeCursor(cursor);
            throw CloudError.ELEMENT_NOT_FOUND;
        }
        cursor.moveToFirst();
        ElementEntity element = new ElementEntity(cursor);
        syncDBHelper.closeCursor(cursor);
        return element;
    }

    /**
     * Conflict copy only; a missing row throws ELEMENT_NOT_FOUND.
     */
    public ElementEntity getConflictedElementOnly(int localId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String qry = SyncStatusCodes.concat("select  *  from element_conflict where local_id = " ,localId);
        Cursor cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor==null || cursor.getCount()<=0) {
            InkLog.e(TAG, "Conflict Element Not found !!!");
            syncDBHelper.closeCursor(cursor);
            throw CloudError.ELEMENT_NOT_FOUND;
        }
        cursor.moveToFirst();
        ElementEntity element = new ElementEntity(cursor);
        syncDBHelper.closeCursor(cursor);
        return element;
    }

    /**
     * Reads a base element through the given helper, opening it first. copyElementFromBaseToMain,
     * moveElementFromBaseToConflictTable and manageConflictWithServerVersion catch its not-found
     * error to treat a missing element as a normal case.
     */
    public ElementEntity getBaseElement(int localId, InkSpaceSyncDBHelper syncDBHelper) throws CloudError {
        if (!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String qry = SyncStatusCodes.concat("select  *  from element_base where local_id = " ,localId);
        Cursor cursor = syncDBHelper.getDB().rawQuery(qry, null);
        // Null and empty cursors both lead to ELEMENT_NOT_FOUND.
        if (cursor == null || cursor.getCount() <= 0) {
            syncDBHelper.closeCursor(cursor);
            InkLog.e(TAG, "Element Not found !!!");
            throw CloudError.ELEMENT_NOT_FOUND;
        }
        cursor.moveToFirst();
        ElementEntity element = new ElementEntity(cursor);
        InkSpaceDBHelper.closeCursor(cursor);
        return element;
    }

    /**
     * Removes a base element completely: its file when data_path is set, then its property rows,
     * then the row itself. Returns the number of element rows deleted, 0 when none matched; the
     * property delete runs even then. A caller that needs the file kept sets data_path to null
     * first, as moveElementFromBaseToConflictTable does.
     */
    public int deleteBaseElementReferences(InkSpaceSyncDBHelper syncDBHelper, int localId) throws CloudError {

        // First delete related files
        Cursor cursor = syncDBHelper.getDB().query("element_base",
                new String[]{"data_path"}, "local_id = ?",
                new String[]{String.valueOf(localId)}, null, null, null);
        // A NULL data_path leaves the list empty, so no file is deleted.
        if(cursor.moveToFirst()) {
            ArrayList<String> filesExistsAt = new ArrayList<>();
            if(!cursor.isNull(0)) {
                filesExistsAt.add(cursor.getString(0));
            }
            CacheFile.deleteFiles(filesExistsAt);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        // Secondly: delete its metadata
        syncDBHelper.getDB().delete("element_property_base",
                "element_id = ?", new String[]{String.valueOf(localId)});

        // Lastly: delete the element
        int deletedRowCount = syncDBHelper.getDB().delete("element_base",
                "local_id = ?" , new String[]{String.valueOf(localId)});
        if(deletedRowCount > 0) {
            InkLog.i(TAG, "No.of rows deleted @ ELEMENT_BASE " + String.format("local_id=%s", localId)
                    + " is #"+deletedRowCount);
            return deletedRowCount;
        }
        InkLog.i(TAG, "Failed to delete @ element_base#"+localId);
        return 0;
    }

    /**
     * Opens the sync database and deletes a base element with deleteBaseElementReferences, turning
     * a zero count into ELEMENT_NOT_FOUND.
     */
    public int deleteElementBase(int localId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.d(TAG , "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        int deletedRowCount = deleteBaseElementReferences(syncDBHelper, localId);
        InkLog.i(TAG, "No.of rows deleted @ BASE ELEMENT " + String.format("local_id = %s", localId)
                + " is #" + deletedRowCount);
        if(deletedRowCount <= 0) {
            InkLog.d(TAG, "InkSpace - Base Element not found");
            throw CloudError.ELEMENT_NOT_FOUND;
        }
        return deletedRowCount;
    }

    /**
     * Drops the edit copy of an element only when edit_status is 0: the base row's edit_status is
     * reset to 0, then the edit properties and the row are deleted. Returns the rows deleted, 0
     * when there was no edit copy or it is edited.
     */
    public int deleteEditedElementReferences(InkSpaceDBHelper dbHelper, int localId) throws CloudError {

        ElementEntity editEntity;
        try {
            // A CloudError with code 4002 from getElementEdited is treated as having no edit copy;
            // other errors propagate.
            editEntity = getElementEdited(localId);
        } catch (CloudError e) {
            if(e.getErrorCode() == 4002) {
                editEntity = null;
            } else {
                throw e;
            }
        }
        if(editEntity!=null) {
            // The file is deleted only when file_updated_status and edit_status are 0. A file
            // written locally stays on disk.
            if(editEntity.getFileUpdatedStatus() == 0 && editEntity.getEditStatus() == 0) {
                Cursor cursor = dbHelper.getDB().query("element",
                        new String[]{"data_path"},
                        "local_id = ?",
                        new String[]{String.valueOf(localId)}, null, null, null);
                if(cursor.moveToFirst()) {
                    ArrayList<String> filesExistsAt = new ArrayList<>();
                    if(!cursor.isNull(0)) {
                        String delPath = cursor.getString(0);
                        filesExistsAt.add(delPath);
                    }
                    CacheFile.deleteFiles(filesExistsAt);
                }
                dbHelper.closeCursor(cursor);
            }
        }

        int deletedRowCount = 0;
        if(editEntity!=null) {
            // A copy with edit_status 1 keeps its row and its properties.
            if(editEntity.getEditStatus() == 0) {
                // First: reset the edit status of the base element
                InkSpaceSyncDBHelper dbHelper1 = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                ContentValues values = new ContentValues();
                values.put("edit_status",(short)0);
                dbHelper1.getDB().update("element_base", values, "local_id = ?", new String[]{String.valueOf(localId)});

                // Secondly: delete its metadata
                dbHelper.getDB().delete("element_property",
                        "element_id = ?", new String[]{String.valueOf(localId)});

                // Lastly: delete the element
                deletedRowCount = dbHelper.getDB().delete("element",
                        "local_id = ?", new String[]{String.valueOf(localId)});
            }
        }

        if(deletedRowCount > 0) {
            InkLog.i(TAG, "No.of rows deleted @ ELEMENT " + String.format("local_id=%s", localId)
                    + " is #"+deletedRowCount);
            return deletedRowCount;
        }
        InkLog.i(TAG, "Failed to delete @ element#"+localId);
        return 0;
    }

    /**
     * Deletes the edit copy whatever its state: its file when data_path is set, the base row's
     * edit_status reset to 0, then its properties and the row. Returns the rows deleted, 0 if
     * there was none; the base reset and the property delete run even then.
     * copyElementFromMainToBaseTable nulls data_path before calling deleteElement, so a file that
     * base refers to survives.
     */
    public int deleteEditedElementReferencesForceFully(InkSpaceDBHelper dbHelper, int localId) throws CloudError {
        // First delete related files
        Cursor cursor = dbHelper.getDB().query("element",
                new String[]{"data_path"}, "local_id = ?",
                new String[]{String.valueOf(localId)}, null, null, null);
        if(cursor.moveToFirst()) {
            ArrayList<String> filesExistsAt = new ArrayList<>();
            if(!cursor.isNull(0)) {
                filesExistsAt.add(cursor.getString(0));
            }
            CacheFile.deleteFiles(filesExistsAt);
        }
        dbHelper.closeCursor(cursor);

        // Secondly: reset the edit status of the base element
        InkSpaceSyncDBHelper dbHelper1 = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        ContentValues values = new ContentValues();
        values.put("edit_status",(short)0);
        dbHelper1.getDB().update("element_base", values, "local_id = ?", new String[]{String.valueOf(localId)});

        // Lastly: delete its metadata and the element
        dbHelper.getDB().delete("element_property",
                "element_id = ?", new String[]{String.valueOf(localId)});
        int deletedRowCount = dbHelper.getDB().delete("element",
                "local_id = ?", new String[]{String.valueOf(localId)});
        if(deletedRowCount > 0) {
            InkLog.i(TAG, "No.of rows deleted @ ELEMENT " + String.format("local_id=%s", localId)
                    + " is #"+deletedRowCount);
            return deletedRowCount;
        }
        InkLog.i(TAG, "Failed to delete @ element#"+localId);
        return 0;
    }

    /**
     * Opens the edit database and removes the element with the forceful delete, throwing
     * ELEMENT_NOT_FOUND when no row was deleted. Synchronized on the DAO instance, like
     * updateElement.
     */
    public synchronized int deleteElement(int localId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.d(TAG , "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        // The base row is reset and edit properties are deleted before this count is checked.
        int deletedRowCount = deleteEditedElementReferencesForceFully(dbHelper, localId);
        InkLog.i(TAG, "No.of rows deleted @ ELEMENT " + String.format("local_id = %s", localId)
                + " is #" + deletedRowCount);
        if(deletedRowCount <= 0) {
            InkLog.d(TAG, "InkSpace - Element not found");
            throw CloudError.ELEMENT_NOT_FOUND;
        }
        return deletedRowCount;
    }

    /**
     * The same three steps as deleteBaseElementReferences, applied to the conflict tables: file,
     * then properties, then row. Returns 0 when no row matched.
     */
    public int deleteConflictedElementReferences(InkSpaceSyncDBHelper syncDBHelper, int localId) throws CloudError {
        // First delete related files
        Cursor cursor = syncDBHelper.getDB().query("element_conflict",
                new String[]{"data_path"}, "local_id = ?",
                new String[]{String.valueOf(localId)}, null, null, null);
        if(cursor.moveToFirst()) {
            ArrayList<String> filesExistsAt = new ArrayList<>();
            if(!cursor.isNull(0)) {
                filesExistsAt.add(cursor.getString(0));
            }
            CacheFile.deleteFiles(filesExistsAt);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        // Secondly: delete its metadata
        syncDBHelper.getDB().delete("element_property_conflict",
                "element_id = ?", new String[]{String.valueOf(localId)});

        // Lastly: delete the element
        int deletedRowCount = syncDBHelper.getDB().delete("element_conflict",
                "local_id = ?" , new String[]{String.valueOf(localId)});
        if(deletedRowCount > 0) {
            InkLog.i(TAG, "No.of rows deleted @ ELEMENT_CONFLICT " + String.format("local_id=%s", localId)
                    + " is #"+deletedRowCount);
            return deletedRowCount;
        }
        InkLog.i(TAG, "Failed to delete @ element_conflict#"+localId);
        return 0;
    }

    /**
     * Ensures an edit copy of the element exists before a local change. The page is copied first;
     * then, if the edit table has no row with local id objectId, the base row with all its columns
     * and its base properties is copied into the edit tables, and the base row's edit_status is
     * set to 1. localId is the page id. Returns true when the copy already existed or was made,
     * and also when base has no such element.
     */
    public synchronized boolean copyElementFromBaseToMain(int dbVersion, int localId, int objectId) throws CloudError {
        PageDao pageDao = PageDao.getInstance(context);
        if(!pageDao.copyPageFromBaseToMain(dbVersion,localId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        boolean isPresent = false;
        Cursor cursor = dbHelper.getDB().query("element",
                new String[]{"COUNT (*)"},"local_id = ?",
                new String[]{String.valueOf(objectId)}, null, null, null);
        try {
            if(cursor.moveToFirst()) {
                // COUNT(*) always yields one row, so isPresent reflects whether the count is
                // nonzero.
                isPresent = !(cursor.getInt(0)==0);
            }
            InkLog.i(TAG,"Is Element Present In Edit Table : "+isPresent);
            if(!isPresent) {
                InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
                if (!syncDBHelper.initDB()) {
                    InkLog.e(TAG, "Failed to initiate database connection.");
                    throw CloudError.INTERNAL_ERROR;
                }
                ElementEntity baseEntity;
                try {
                    baseEntity = getBaseElement(objectId, syncDBHelper);
                } catch (CloudError e) {
                    // A base error with code 4002 returns true without writing anything; the
                    // finally below still closes the count cursor.
                    if(e.getErrorCode() == 4002) {
                        // no element
                        return true;
                    } else {
                        throw e;
                    }
                }
                try {
                    // The row insert, the property copies and the base flag are tried together;
                    // only the edit database writes are in this transaction.
                    dbHelper.getDB().beginTransactionNonExclusive();
                    ContentValues contentValues = new ContentValues();
                    // The local id is copied unchanged, so an element's edit and base rows share
                    // the local_id that the merging readers key on.
                    contentValues.put("local_id", baseEntity.getLocalId());
                    contentValues.put("server_id", baseEntity.getServerId());
                    contentValues.put("document_id", baseEntity.getDocumentId());
                    contentValues.put("page_id", baseEntity.getPageId());
                    contentValues.put("parent_type", baseEntity.getParentType().ordinal());
                    contentValues.put("version", baseEntity.getVersion());
                    contentValues.put("content_type", baseEntity.getContentType().ordinal());
                    contentValues.put("data_path", baseEntity.getDataPath());
                    contentValues.put("edit_status", baseEntity.getEditStatus());
                    contentValues.put("delete_status", baseEntity.getDeleteStatus());
                    contentValues.put("sync_status", baseEntity.getSyncStatus());
                    contentValues.put("conflict_status", baseEntity.getConflictStatus());
                    contentValues.put("upload_status", baseEntity.getUploadStatus());
                    contentValues.put("last_sync_date", baseEntity.getLastSyncDate());
                    contentValues.put("created_date", baseEntity.getCreatedDate());
                    contentValues.put("last_modified_date", baseEntity.getLastModifiedDate());
                    contentValues.put("file_size", baseEntity.getFileSize());
                    contentValues.put("file_updated_status", baseEntity.getFileUpdatedStatus());
                    contentValues.put("local_edit_date", baseEntity.getLocalEditDate());

                    // A failed insert returns -1, which throws INTERNAL_ERROR and rolls back.
                    int rowId = (int) dbHelper.getDB().insert("element", "", contentValues);
                    if (rowId <= 0) {
                        InkLog.i(TAG, "Failed to copy a element from base table to main table");
                        throw CloudError.INTERNAL_ERROR;
                    }
                    InkLog.i(TAG, "Successfully copied a element from base table to main table elementID#"
                            + baseEntity.getLocalId() +  " : pageID#" + baseEntity.getPageId() + " : documentID#"
                            + baseEntity.getDocumentId() + ")");
                    // Properties are re-keyed by objectId, the id of the copied element.
                    List<MetaDataEntity> metaDataList = getMetaDataListBase(objectId, syncDBHelper);
                    for(MetaDataEntity metaDataEntity : metaDataList) {
                        ContentValues values = new ContentValues();
                        values.put("element_id", objectId);
                        values.put("property", metaDataEntity.getProperty());
                        values.put("value", metaDataEntity.getValue());
                        long id = dbHelper.getDB().insert("element_property", "", values);
                        if (id < 0) {
                            InkLog.i(TAG, "Failed to copy metadata for element @" + objectId + " [" + values.toString() + "]");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("edit_status", 1);
                    // This write goes through syncDBHelper, while the transaction was begun on
                    // dbHelper's database.
                    int i = updateBaseElement(values, objectId,syncDBHelper);
                    // Returning here skips setTransactionSuccessful, so the finally block rolls
                    // back the inserted edit row and its properties.
                    if(i!=1) {
                        return false;
                    }
                    dbHelper.getDB().setTransactionSuccessful();
                } catch (CloudError e) {
                    throw e;
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    throw CloudError.INTERNAL_ERROR;
                } finally {
                    if(dbHelper.getDB().inTransaction()) {
                        dbHelper.getDB().endTransaction();
                    }
                }
            }
            return true;
        } catch (CloudError e) {
            throw e;
        } finally {
            // The count cursor is closed on every exit, the early returns included.
            dbHelper.closeCursor(cursor);
        }
    }

    /**
     * Promotes the conflict copy of an element into base and removes the conflict copy.
     * getConflictedElement falls back to the base row when no conflict row exists. If the copy is
     * marked deleted, both the conflict and the base references are removed. Otherwise base is
     * upserted from the conflict values with a new local_edit_date, and the base properties are
     * replaced by the conflict properties.
     */
    public void copyElementFromConflictToBaseTable(InkSpaceSyncDBHelper dbHelper, int conflictId) throws CloudError {
        ElementEntity conflictEntity = getConflictedElement(dbHelper, conflictId);
        // The deleted case returns early, with no base upsert or property copy.
        if(conflictEntity.getDeleteStatus() == 1) {
            // since deleted, delete all its related tables
            InkLog.i(TAG, "Deleted #" + deleteConflictedElementReferences(dbHelper,conflictEntity.getLocalId()) + " records from ELEMENT_CONFLICTED table.");
            InkLog.i(TAG, "Deleted #" + deleteBaseElementReferences(dbHelper,conflictEntity.getLocalId()) + " records from ELEMENT_BASE table.");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("local_id", conflictEntity.getLocalId());
        values.put("server_id", conflictEntity.getServerId());
        values.put("document_id", conflictEntity.getDocumentId());
        values.put("page_id",conflictEntity.getPageId());
        values.put("parent_type",conflictEntity.getParentType().ordinal());
        values.put("version",conflictEntity.getVersion());
        values.put("content_type",conflictEntity.getContentType().ordinal());
        values.put("data_path",conflictEntity.getDataPath());
        values.put("edit_status",conflictEntity.getEditStatus());
        values.put("delete_status",conflictEntity.getDeleteStatus());
        values.put("sync_status",conflictEntity.getSyncStatus());
        values.put("conflict_status",conflictEntity.getConflictStatus());
        values.put("upload_status",conflictEntity.getUploadStatus());
        values.put("last_sync_date",conflictEntity.getLastSyncDate());
        values.put("created_date",conflictEntity.getCreatedDate());
        values.put("last_modified_date",conflictEntity.getLastModifiedDate());
        values.put("file_size",conflictEntity.getFileSize());
        values.put("file_updated_status",conflictEntity.getFileUpdatedStatus());
        values.put("local_edit_date",System.currentTimeMillis());

        String whereClause = "local_id = ? ";
        String[] whereValues = new String[1];
        whereValues[0] = String.valueOf(conflictEntity.getLocalId());
        int affectedRows = dbHelper.getDB().update("element_base",values,whereClause,whereValues);

        if (affectedRows == 1) {
            InkLog.i(TAG, "Successfully updated a base element with values from a conflict table (doc#"
                    + conflictEntity.getDocumentId() + " : page#" + conflictEntity.getLocalId() + ")");
        } else {
            // Update first; when it does not change exactly one row, the values are inserted as a
            // new base row.
            int rowId = (int)dbHelper.getDB().insert("element_base", "", values);
            if (rowId <= 0) {
                InkLog.e(TAG, "Failed to  inserted a element into base table from conflict table.");
                throw CloudError.INTERNAL_ERROR;
            }
            InkLog.i(TAG, "Successfully inserted a base element with values from a conflict table (doc#"
                    + conflictEntity.getDocumentId() + " : page#" + conflictEntity.getLocalId() + ")");
        }

        List<MetaDataEntity> metaDataEntityListConflict = getMetaDataListConflicted(dbHelper, conflictEntity.getLocalId());
        String table = "element_property_base";
        String where = "element_id =? ";
        String[] args = new String[1];
        args[0] = String.valueOf(conflictEntity.getLocalId());
        // Conflict properties are read above because deleteConflictedElementReferences removes
        // them at the end. Old base properties are cleared here, so only the conflict set remains.
        int count = dbHelper.getDB().delete(table, where, args);
        InkLog.i(TAG, "Successfully deleted metadata from element page (element_id = " + conflictEntity.getLocalId()
                + ")" + " deleted Count : " + count);
        for (MetaDataEntity metaDataEntity : metaDataEntityListConflict) {
            ContentValues values1 = new ContentValues();
            values1.put("element_id", conflictEntity.getLocalId());
            values1.put("property", metaDataEntity.getProperty());
            values1.put("value", metaDataEntity.getValue());
            long id = dbHelper.getDB().insert("element_property_base", "", values1);
            if (id < 0) {
                InkLog.i(TAG, "Failed to add metadata for base element @" + conflictEntity.getLocalId()
                        + " [" + values1.toString() + "]");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        // Runs last, after base holds the promoted values and properties.
        deleteConflictedElementReferences(dbHelper, conflictEntity.getLocalId());
    }

    /**
     * Writes the edit copy of element.localId into base, using server data from element. Base
     * edit_status becomes 0 only when the edit copy is unedited and SYNCED, and local_edit_date is
     * copied only when edit_status is not 1. When element carries properties, they replace the
     * base properties. A fully synced edit copy is then deleted, and the server id is registered
     * in element_ids if it is missing. CloudErrors pass through; other exceptions become
     * INTERNAL_ERROR.
     */
    public void copyElementFromMainToBaseTable(ParseUploadSyncResponse.ElementEntitySync element, InkSpaceSyncDBHelper dbInterface)
            throws CloudError {

        try {
            // Throws ELEMENT_NOT_FOUND when there is no edit copy. It also sets the dbHelper field
            // that updateElement uses further down.
            ElementEntity localElement = getElementEdited(element.localId);

            ContentValues values = new ContentValues();
            values.put("local_id", localElement.getLocalId());
            values.put("server_id", localElement.getServerId());
            values.put("document_id", localElement.getDocumentId());
            values.put("page_id", localElement.getPageId());
            values.put("parent_type", localElement.getParentType().ordinal());
            values.put("version", localElement.getVersion());
            values.put("content_type", localElement.getContentType().ordinal());
            values.put("data_path", localElement.getDataPath());

            // An edit copy with pending changes, or one not yet SYNCED, leaves the base row
            // flagged as edited.
            if (localElement.getEditStatus() == 0
                    && localElement.getSyncStatus() == SyncStatus.SYNCED.ordinal()) {
                values.put("edit_status", (short) 0);
            } else {
                values.put("edit_status", (short) 1);
            }
            values.put("delete_status", localElement.getDeleteStatus());
            values.put("sync_status", localElement.getSyncStatus());
            values.put("conflict_status", localElement.getConflictStatus());
            values.put("upload_status", localElement.getUploadStatus());
            values.put("last_sync_date", localElement.getLastSyncDate());
            values.put("created_date", localElement.getCreatedDate());
            values.put("last_modified_date", localElement.getLastModifiedDate());
            values.put("file_size", localElement.getFileSize());
            values.put("file_updated_status", localElement.getFileUpdatedStatus());

            // For an edited copy, local_edit_date is left out, so an update keeps the base value.
            if (localElement.getEditStatus() != 1) {
                values.put("local_edit_date", localElement.getLocalEditDate());
            }

            String whereClause = "local_id = ? ";
            String[] whereValues = new String[1];
            whereValues[0] = String.valueOf(element.localId);
            // Update then insert, as in copyElementFromConflictToBaseTable.
            int affectedRows = dbInterface.getDB().update("element_base", values, whereClause, whereValues);

            if (affectedRows == 1) {
                InkLog.i(TAG, "Successfully updated a base element with values from a main table, pageID#"
                        + localElement.getLocalId() + " : of document#" + localElement.getDocumentId() + ")");
            } else {
                int rowId = (int) dbInterface.getDB().insert("element_base", "", values);
                if (rowId <= 0) {
                    InkLog.e(TAG, "Failed to inserted a element into base table from main table.");
                    throw CloudError.INTERNAL_ERROR;
                }
                InkLog.i(TAG, "Successfully inserted a element into base table from main table with values, elementID#"
                        + localElement.getLocalId() + " : pageID#" + localElement.getPageId() + " : documentID#"
                        + localElement.getDocumentId() + ")");
            }

            if (element.properties != null) {
                if (element.properties.size() >= 0) {

                    String table = "element_property_base";
                    String where = "element_id =? ";
                    String[] args = new String[1];
                    args[0] = String.valueOf(element.localId);
                    // Existing base properties are removed before the server's are written, so
                    // base holds exactly the server's set.
                    int count = dbInterface.getDB().delete(table, where, args);
                    InkLog.i(TAG, "Successfully deleted metadata from element (element_id = " + element.localId + ")"
                            + " deleted Count : " + count);
                    for (String name : element.properties.keySet()) {
                        ContentValues values1 = new ContentValues();
                        values1.put("element_id", element.localId);
                        values1.put("property", name);
                        values1.put("value", element.properties.get(name));
                        long id = dbInterface.getDB().insert("element_property_base", "", values1);
                        if (id < 0) {
                            InkLog.i(TAG, "Failed to add metadata for element @" + element.localId + " [" + values1.toString() + "]");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                }
            }

            if (localElement.getEditStatus() == 0 && localElement.getSyncStatus() == 2) {
                ContentValues pathValues = new ContentValues();
                pathValues.putNull("data_path");
                updateElement(dbHelper, pathValues, localElement.getLocalId());
                // Before the edit copy is deleted, its data_path is set to null when edit_status
                // is 0 and sync_status is 2, so deleteEditedElementReferencesForceFully does not
                // delete the file that the base row now points to.
                elementDao.deleteElement(localElement.getLocalId());
            }

            // Only a server id without an element_ids entry gets a new row, so repeated calls do
            // not add duplicates.
            if(elementDao.getUniqueElementId(dbInterface,element.serverId)==-1) {
                values = new ContentValues();
                values.put("id", localElement.getLocalId());
                values.put("server_id", element.serverId);
                values.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
                elementDao.insertUniqueElementId(dbInterface,values);
            }
        } catch(CloudError e) {
            throw e;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Stores a server element in the base tables (isBase) or the conflict tables and records it in
     * elementNotify. Deleted server elements are skipped. A server id already in element_ids keeps
     * its local id. On a successful write the notification gets the local id and action 2, and for
     * base the server properties are inserted, skipping null values.
     */
    public void insertElementFromServer(int dbVersion, int pageId, InkSpaceSyncDBHelper syncDBHelper,
                                        ParseUploadSyncResponse.ElementEntitySync entity, int type,
                                        NotificationData.Element elementNotify, boolean isBase) throws CloudError {
        if(entity.isDeleted) {
            return;
        }
        // An unknown server id gets a new id from getElementIdToInsert, which is registered in
        // element_ids before the element row is written.
        int localElementId = getUniqueElementId(syncDBHelper, entity.serverId);
        if(localElementId == -1) {
            localElementId = getElementIdToInsert();
            ContentValues values = new ContentValues();
            values.put("id", localElementId);
            values.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
            values.put("server_id", entity.serverId);
            insertUniqueElementId(syncDBHelper, values);
        }
        // For the conflict table, properties are handled inside insertElementFromServerToTable.
        if(insertElementFromServerToTable(syncDBHelper, entity, localElementId, dbVersion, pageId, type, isBase)) {
            elementNotify.setElementId(localElementId);
            elementNotify.setAction((byte) 2);
            if(isBase && entity.properties != null) {
                ContentValues values = new ContentValues();
                values.put("element_id", localElementId);
                for (String name : entity.properties.keySet()) {
                    String value = entity.properties.get(name);
                    // One ContentValues is reused: element_id stays while property and value are
                    // overwritten on each pass, and null values are skipped.
                    if (value == null) continue;
                    values.put("property", name);
                    values.put("value", value);
                    syncDBHelper.getDB().insert(isBase ? "element_property_base" : "element_property_conflict", "", values);
                }
            }
        }
    }

    /**
     * Ensures the page exists through PageDao, then upserts the element row with local id objectId
     * into element_base or element_conflict. With a null entity only the ids and parent_type are
     * written. For the conflict table the conflict properties are replaced too: by the server's
     * when given, otherwise by a copy of the base properties. Returns true when the insert gave a
     * positive row id or the update changed a row.
     */
    public boolean insertElementFromServerToTable(InkSpaceSyncDBHelper syncDBHelper,
                                                  ParseUploadSyncResponse.ElementEntitySync entity,
                                                  int objectId, int dbVersion, int pageId,
                                                  int type, boolean isBase) throws CloudError {
        int rowId;
        PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // The page is written to the same kind of table (base or conflict) as the element.
        pageDao.insertPageFromServerToTable(syncDBHelper,null,dbVersion,pageId,isBase);
        ContentValues updateColumns = new ContentValues();
        updateColumns.put("local_id", objectId);
        updateColumns.put("document_id", dbVersion);
        updateColumns.put("page_id", pageId);
        updateColumns.put("parent_type",type);
        // Server fields are written only when an entity is given.
        if(entity!=null) {
            updateColumns.put("server_id", entity.serverId);
            int constentType;
            // Server type codes map to content types: 1 is ink, 2 image, 3 text, and any other
            // value generic. The enum ordinal is what gets stored.
            if(entity.type == 1) {
                constentType = CONTENT_TYPE.INK_CONTENT.ordinal();
            } else if(entity.type == 2) {
                constentType = CONTENT_TYPE.IMAGE_CONTENT.ordinal();
            } else if(entity.type == 3) {
                constentType = CONTENT_TYPE.TEXT_CONTENT.ordinal();
            } else {
                constentType = CONTENT_TYPE.GENERIC_CONTENT.ordinal();
            }
            updateColumns.put("content_type",constentType);
            updateColumns.put("version",entity.version);
            updateColumns.put("last_modified_date",entity.updateDate);
            updateColumns.put("created_date",entity.createDate);
            // Rows written from the server are marked SYNCED, and the server's content URL is
            // stored as data_path.
            updateColumns.put("sync_status", SyncStatus.SYNCED.ordinal());
            updateColumns.put("data_path",entity.contentUrl);
            updateColumns.put("file_size",entity.contentFileSize);
            int delStatus = 0;
            if(entity.isDeleted) {
                delStatus = 1;
            }
            updateColumns.put("delete_status", delStatus);
        }

        // The same isBase choice picks the table for the presence check, the update and the
        // insert.
        String table = isBase?"element_base":"element_conflict";
        String where = "local_id = ?";
        String[] args = new String[1];
        args[0] = String.valueOf(objectId);
        boolean isPresent = false;
        Cursor cursor = syncDBHelper.getDB().query(table,new String[] {"COUNT(*)"},where,args,null,null,null);
        if(cursor.moveToFirst()) {
            isPresent = cursor.getInt(0) > 0;
        }
        InkSpaceDBHelper.closeCursor(cursor);

        // A COUNT(*) check chooses between update and insert instead of relying on an insert
        // conflict.
        if(isPresent) {
            rowId = syncDBHelper.getDB().update(isBase?"element_base":"element_conflict", updateColumns,
                    "local_id = ?", new String[]{String.valueOf(objectId)});
        } else {
            rowId = (int) syncDBHelper.getDB().insert(isBase?"element_base":"element_conflict", "", updateColumns);
        }
        // For Object Meta Data
        if(!isBase && entity!= null) {

            // Existing conflict properties are deleted first, so the server's set replaces them
            // completely.
            if(entity.properties != null) {
                String deletionStatement = "element_id = ?";
                syncDBHelper.getDB().delete("element_property_conflict", deletionStatement, new String[]{String.valueOf(objectId)});
                ContentValues values = new ContentValues();
                values.put("element_id", objectId);
                for (String name : entity.properties.keySet()) {
                    String value = entity.properties.get(name);
                    if (value == null) continue;
                    values.put("property", name);
                    values.put("value", value);
                    syncDBHelper.getDB().insert("element_property_conflict", "", values);
                }
            } else {
                // no properties from the server: copy the base metadata into the conflict table
                List<MetaDataEntity> baseMetaList = getMetaDataListBase(objectId, syncDBHelper);
                ContentValues metaContentValue = new ContentValues();
                metaContentValue.put("element_id",objectId);
                for(MetaDataEntity entity1 : baseMetaList) {
                    metaContentValue.put("property",entity1.getProperty());
                    metaContentValue.put("value",entity1.getValue());
                    syncDBHelper.getDB().insert("element_property_conflict","",metaContentValue);
                }
            }
        }
        // On the update path rowId holds the number of changed rows, so 0 also means failure.
        if(rowId <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Applies a server change to an existing base element found by server id. The notification
     * gets the local id and action 1. If the server marks the element deleted, its base references
     * are removed and the action becomes 4. Otherwise the version and dates are updated, data_path
     * and file_size only when the content URL is non-empty, and properties are replaced when the
     * server sends them. Any exception becomes INTERNAL_ERROR.
     */
    public void updateElementFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.ElementEntitySync entity,
                                        int localElementId, NotificationData.Element elementNotify) throws CloudError {
        elementNotify.setElementId(localElementId);
        elementNotify.setAction((byte) 1);
        // The deleted case returns before any update, leaving action 4.
        if (entity.isDeleted) {
            deleteBaseElementReferences(dbHelper, localElementId);
            elementNotify.setAction((byte) 4);
            return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("version",entity.version);
            contentValues.put("last_modified_date",entity.updateDate);
            contentValues.put("created_date",entity.createDate);

            // An empty content URL keeps the current path and size.
            if(entity.contentUrl.length() > 0) {
                contentValues.put("data_path", entity.contentUrl);
                contentValues.put("file_size", entity.contentFileSize);
            }

            dbHelper.getDB().update("element_base", contentValues, "server_id = ?",
                    new String[]{String.valueOf(entity.serverId)});
            // The update is keyed by server_id and the property rows by localElementId, so both
            // must refer to the same element.
            if(entity.properties!= null) {

                // remove old data
                String deletionStatement = "element_id = ?";
                dbHelper.getDB().delete("element_property_base", deletionStatement, new String[]{String.valueOf(localElementId)});
                ContentValues values = new ContentValues();
                values.put("element_id", localElementId);
                for (String name : entity.properties.keySet()) {
                    String value = entity.properties.get(name);
                    if (value == null) continue;
                    values.put("property", name);
                    values.put("value", value);
                    dbHelper.getDB().insert("element_property_base", "", values);
                }
            }

        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Soft-deletes an element. The edit copy is made from base if needed and gets delete_status 1
     * and edit_status 1, the page's child edit status is set, and the base row also gets
     * delete_status 1 so the listing methods drop it. Element and page keep SYNCING; any other
     * status becomes NOT_SYNCED. Returns the edit rows changed.
     */
    public int updateDeleteStatus(int elementId, int pageId, int dbVersion) throws CloudError {
        if(!copyElementFromBaseToMain(dbVersion, pageId, elementId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        int affectedRows;
        try {
            // Element and page statuses are read before the transaction begins.
            SyncStatus elementSyncStatus = getElementSyncStatus(elementId);
            if (elementSyncStatus != SyncStatus.SYNCING) {
                elementSyncStatus = SyncStatus.NOT_SYNCED;
            }
            PageDao pageDao = PageDao.getInstance(context);
            SyncStatus pageSyncStatus = pageDao.getPageSyncStatus(pageId);
            if (pageSyncStatus != SyncStatus.SYNCING) {
                pageSyncStatus = SyncStatus.NOT_SYNCED;
            }
            // The element update and the page update commit together.
            dbHelper.getDB().beginTransactionNonExclusive();
            ContentValues contentValues = new ContentValues();
            contentValues.put("delete_status", 1);
            contentValues.put("edit_status", 1);
            contentValues.put("sync_status", elementSyncStatus.ordinal());
            contentValues.put("local_edit_date", System.currentTimeMillis());
            // Zero changed rows aborts with INTERNAL_ERROR and rolls back.
            affectedRows = updateElement(dbHelper, contentValues, elementId);
            if (affectedRows <= 0) {
                InkLog.e(TAG, "Failed to delete page.");
                throw CloudError.INTERNAL_ERROR;
            }
            ContentValues pageValues = new ContentValues();
            pageValues.put("sync_status", pageSyncStatus.ordinal());
            pageValues.put("page_child_edit_status", 1);
            pageValues.put("local_child_edit_date", System.currentTimeMillis());
            // The page flag marks the page as having an edited child.
            if (pageDao.updatePageEditStatusWithValues(dbHelper, dbVersion, pageId, pageValues) <= 0) {
                InkLog.e(TAG, "Failed to delete element.");
                throw CloudError.INTERNAL_ERROR;
            }
            // The base flag is written only if the sync database opens; a failure to open is not
            // an error here.
            InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (syncDBHelper.initDB()) {
                ContentValues baseValues = new ContentValues();
                baseValues.put("delete_status", 1);
                InkLog.i(TAG, "Delete Element - No of rows affected @ page-base #" + syncDBHelper.getDB()
                        .update("element_base", baseValues, "local_id = ?", new String[]{String.valueOf(elementId)}));
            }
            dbHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            if (e instanceof CloudError) {
                throw (CloudError) e;
            }
            throw CloudError.INTERNAL_ERROR;
        } finally {
            if(dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
        return affectedRows;
    }

    /**
     * Like getConflictedElement(int), but on the given helper: the conflict row first, then the
     * base row, otherwise ELEMENT_NOT_FOUND.
     */
    public ElementEntity getConflictedElement(InkSpaceSyncDBHelper syncDBHelper, int localId) throws CloudError {
        ElementEntity elementEntity = null;
        Cursor cursor;

        // This first query reads the whole conflict table only to log its row count.
        cursor = syncDBHelper.getDB().query("element_conflict",null,null,null,null,null,null);
        if(cursor.moveToFirst()) {
            InkLog.e(TAG, "No of conflicted elements : " + cursor.getCount());
        }
        syncDBHelper.closeCursor(cursor);

        cursor = syncDBHelper.getDB().query("element_conflict",
                null,"local_id = ?",
                new String[]{String.valueOf(localId)}, null, null, null);
        if(cursor.moveToFirst()) {
            elementEntity = new ElementEntity(cursor);
            syncDBHelper.closeCursor(cursor);
            return elementEntity;
        }
        InkLog.e(TAG, "Conflict Element Not found !!!");
        cursor = syncDBHelper.getDB().query("element_base",
                null,"local_id = ?",
                new String[]{String.valueOf(localId)}, null, null, null);
        if(cursor.moveToFirst()) {
            elementEntity = new ElementEntity(cursor);
            syncDBHelper.closeCursor(cursor);
            return elementEntity;
        }
        InkLog.e(TAG, "# "+localId+"Base Element Not found !!!");
        syncDBHelper.closeCursor(cursor);
        throw CloudError.ELEMENT_NOT_FOUND;
    }

    /**
     * Resolves a conflict using the copy held in the conflict table. If that copy is marked
     * deleted, the conflict is resolved, the base references are removed and the notification
     * action is 4. Otherwise base is upserted from the conflict copy, base properties are replaced
     * by conflict ones, and resolveConflictOnElement then removes the conflict copy and the edit
     * copy.
     */
    public void manageConflictWithServerVersion(InkSpaceSyncDBHelper syncDBHelper, ConflictedInkSpaceElement conflictedElement,
                                                NotificationData.Element elementNotify) throws CloudError {
        ElementEntity conflictEntity = getConflictedElement(syncDBHelper, conflictedElement.getId());
        // resolveConflictOnElement runs before the base delete, while the base row still exists
        // for its conflict_status update.
        if(conflictEntity.getDeleteStatus() == 1) {
            resolveConflictOnElement(syncDBHelper, conflictEntity);
            InkLog.i(TAG, "Deleted #" + deleteBaseElementReferences(syncDBHelper,conflictEntity.getLocalId()) + " records from ELEMENT_BASE table.");
            elementNotify.setElementId(conflictEntity.getLocalId());
            elementNotify.setAction((byte) 4);
            return;
        }
        elementNotify.setElementId(conflictEntity.getLocalId());
        try {
            // Action 2 when the base row is marked deleted, or is missing (code 4002); action 1
            // when a live base row exists. Other error codes propagate.
            if(getBaseElement(conflictEntity.getLocalId(), syncDBHelper).getDeleteStatus() == 1) {
                elementNotify.setAction((byte) 2);
            } else {
                elementNotify.setAction((byte) 1);
            }
        } catch (CloudError e) {
            if(e.getErrorCode() != 4002) {
                throw e;
            }
            elementNotify.setAction((byte) 2);
        }
        ContentValues values = new ContentValues();
        values.put("local_id", conflictEntity.getLocalId());
        values.put("server_id", conflictEntity.getServerId());
        values.put("document_id", conflictEntity.getDocumentId());
        values.put("page_id",conflictEntity.getPageId());
        values.put("parent_type",conflictEntity.getParentType().ordinal());
        values.put("version",conflictEntity.getVersion());
        values.put("content_type",conflictEntity.getContentType().ordinal());
        values.put("data_path",conflictEntity.getDataPath());
        values.put("edit_status",conflictEntity.getEditStatus());
        values.put("delete_status",conflictEntity.getDeleteStatus());
        values.put("sync_status",conflictEntity.getSyncStatus());
        values.put("conflict_status",conflictEntity.getConflictStatus());
        values.put("upload_status",conflictEntity.getUploadStatus());
        values.put("last_sync_date",conflictEntity.getLastSyncDate());
        values.put("created_date",conflictEntity.getCreatedDate());
        values.put("last_modified_date",conflictEntity.getLastModifiedDate());
        values.put("file_size",conflictEntity.getFileSize());
        values.put("file_updated_status",conflictEntity.getFileUpdatedStatus());
        values.put("local_edit_date",System.currentTimeMillis());

        String whereClause = "local_id = ? ";
        String[] whereValues = new String[1];
        whereValues[0] = String.valueOf(conflictEntity.getLocalId());
        // Update first; when it does not change exactly one row, the conflict values are inserted
        // as a new base row.
        int affectedRows = syncDBHelper.getDB().update("element_base",values,whereClause,whereValues);

        if (affectedRows == 1) {
            InkLog.i(TAG, "Successfully updated a base element with values from a conflict table (doc#"
                    + conflictEntity.getDocumentId() + " : page#" + conflictEntity.getLocalId() + ")");
        } else {
            int rowId = (int)syncDBHelper.getDB().insert("element_base", "", values);
            if (rowId <= 0) {
                InkLog.e(TAG, "Failed to  inserted a element into base table from conflict table.");
                throw CloudError.INTERNAL_ERROR;
            }
            InkLog.i(TAG, "Successfully inserted a base element with values from a conflict table (doc#"
                    + conflictEntity.getDocumentId() + " : page#" + conflictEntity.getLocalId() + ")");
        }

        List<MetaDataEntity> metaDataEntityListConflict = getMetaDataListConflicted(syncDBHelper, conflictEntity.getLocalId());
        String table = "element_property_base";
        String where = "element_id =? ";
        String[] args = new String[1];
        args[0] = String.valueOf(conflictEntity.getLocalId());
        // Old base properties are cleared, so only the conflict set is copied over.
        int count = syncDBHelper.getDB().delete(table, where, args);
        InkLog.i(TAG, "Successfully deleted metadata from element page (element_id = " + conflictEntity.getLocalId()
                + ")" + " deleted Count : " + count);
        for (MetaDataEntity metaDataEntity : metaDataEntityListConflict) {
            ContentValues values1 = new ContentValues();
            values1.put("element_id", conflictEntity.getLocalId());
            values1.put("property", metaDataEntity.getProperty());
            values1.put("value", metaDataEntity.getValue());
            long id = syncDBHelper.getDB().insert("element_property_base", "", values1);
            if (id < 0) {
                InkLog.i(TAG, "Failed to add metadata for base element @" + conflictEntity.getLocalId()
                        + " [" + values1.toString() + "]");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        // Called last, because it deletes the conflict copy whose values and properties were
        // copied above.
        resolveConflictOnElement(syncDBHelper, conflictEntity);
    }

    /**
     * Call it only after base holds the values it should keep, since it deletes both the conflict
     * copy and the edit copy of the element.
     */
    public void resolveConflictOnElement(InkSpaceSyncDBHelper syncDBHelper, ElementEntity elementEntity) throws CloudError {
        // clear the conflict flag of the base element and drop its conflict copy
        ContentValues values = new ContentValues();
        values.put("conflict_status", 0);
        syncDBHelper.getDB().update("element_base", values, "local_id = ?",
                new String[]{String.valueOf(elementEntity.getLocalId())});
        InkLog.i(TAG, "Deleted #" + deleteConflictedElementReferences(syncDBHelper, elementEntity.getLocalId())
                + " records from ELEMENT_CONFLICT table.");

        // once the page has no more conflicted elements, resolve the page
        Cursor cursor = syncDBHelper.getDB().query("element_conflict",
                new String[]{"COUNT(*)"}, "page_id = ?",
                new String[]{String.valueOf(elementEntity.getPageId())}, null, null, null);
        // COUNT(*) gives one row, so the cascade runs exactly when the page has no conflict
        // elements left.
        if(cursor.moveToFirst() && cursor.getInt(0) == 0) {
            // values still holds only conflict_status 0, so page_base is cleared the same way as
            // element_base.
            syncDBHelper.getDB().update("page_base", values, "local_id = ?",
                    new String[]{String.valueOf(elementEntity.getPageId())});
            InkLog.i(TAG, "Deleted #" + PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                    .deleteConflictedPageReferences(syncDBHelper, elementEntity.getPageId())
                    + " records from PAGE_CONFLICT edit table.");

            // once the document has no more conflicted pages, resolve the document
            syncDBHelper.closeCursor(cursor);
            cursor = syncDBHelper.getDB().query("page_conflict",
                    new String[]{"COUNT(*)"}, "document_id = ?",
                    new String[]{String.valueOf(elementEntity.getDocumentId())}, null, null, null);
            // The document step runs only when no conflict page remains for it.
            if(cursor.moveToFirst() && cursor.getInt(0) == 0) {
                syncDBHelper.closeCursor(cursor);
                cursor = syncDBHelper.getDB().query("document_base",
                        new String[]{"COUNT(*)"}, "local_id = ? AND document_conflict_status = 1",
                        new String[]{String.valueOf(elementEntity.getDocumentId())}, null, null, null);
                // It also requires that document_base has no row for this document with
                // document_conflict_status 1.
                if(cursor.moveToFirst() && cursor.getInt(0) == 0) {
                    DocumentEntity conflictedDocument = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                            .getConflictedDocument(elementEntity.getDocumentId());
                    // values is reused, so this document_base update also writes conflict_status 0
                    // along with the version, dates and document_conflict_status taken from the
                    // conflicted document.
                    values.put("version", conflictedDocument.getVersion());
                    values.put("last_sync_date", conflictedDocument.getLastSyncDate());
                    values.put("last_modified_date", conflictedDocument.getModifiedDate());
                    values.put("document_update_date", conflictedDocument.getDocumentUpdateDate());
                    values.put("document_property_update_date", conflictedDocument.getDocumentPropertyUpdateDate());
                    values.put("document_conflict_status", (short) 0);
                    syncDBHelper.getDB().update("document_base", values, "local_id = ?",
                            new String[]{String.valueOf(elementEntity.getDocumentId())});
                    InkLog.i(TAG, "Deleted #" + DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                            .deleteConflictedDocumentReferences(syncDBHelper, elementEntity.getDocumentId())
                            + " records from DOCUMENT_CONFLICT edit table.");
                }
            }
        }
        syncDBHelper.closeCursor(cursor);
        // The edit copy is removed whatever its edit state, using the forceful delete, and only
        // when the edit database opens.
        InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if(editDBHelper.initDB()) {
            InkLog.i(TAG, "Deleted #" + deleteEditedElementReferencesForceFully(editDBHelper, elementEntity.getLocalId())
                    + " records from ELEMENT edit table.");
        }
    }

    /**
     * Moves a base element and its properties into the conflict tables, after copying its page
     * there, then deletes the base row; its file stays for the conflict row. A missing base
     * element is ignored without error.
     * Other CloudErrors pass through, and any other exception becomes INTERNAL_ERROR.
     */
    public void moveElementFromBaseToConflictTable(InkSpaceSyncDBHelper syncDBHelper, int localId) throws CloudError {

        try {
            ElementEntity baseElement = getBaseElement(localId, syncDBHelper);
            PageDao pageDao = PageDao.getInstance(context);
            // The page is copied to the conflict table before its element.
            if (!pageDao.copyPageFromBaseToConflictTable(syncDBHelper, baseElement.getPageId())) {
                throw CloudError.INTERNAL_ERROR;
            }
            ContentValues values = new ContentValues();
            values.put("local_id", baseElement.getLocalId());
            values.put("server_id", baseElement.getServerId());
            values.put("data_path", baseElement.getDataPath());
            values.put("document_id", baseElement.getDocumentId());
            values.put("page_id", baseElement.getPageId());
            values.put("edit_status", baseElement.getEditStatus());
            values.put("delete_status", baseElement.getDeleteStatus());
            values.put("sync_status", baseElement.getSyncStatus());
            values.put("conflict_status", baseElement.getConflictStatus());
            values.put("upload_status", baseElement.getUploadStatus());
            values.put("last_sync_date", baseElement.getLastSyncDate());
            values.put("created_date", baseElement.getCreatedDate());
            values.put("last_modified_date", baseElement.getLastModifiedDate());
            values.put("parent_type", baseElement.getParentType().ordinal());
            values.put("content_type", baseElement.getContentType().ordinal());
            values.put("version", baseElement.getVersion());
            values.put("file_size", baseElement.getFileSize());
            values.put("file_updated_status", baseElement.getFileUpdatedStatus());

            // This choice overrides the edit_status put earlier, since ContentValues keeps the
            // last value for each key: only an unedited, SYNCED base row stays at 0.
            if (baseElement.getEditStatus() == 0
                    && baseElement.getSyncStatus() == SyncStatus.SYNCED.ordinal()) {
                values.put("edit_status", (short)0);
            } else {
                values.put("edit_status", (short) 1);
            }
            values.put("local_edit_date",baseElement.getLocalEditDate());

            int rowId = (int) syncDBHelper.getDB().insert("element_conflict", "", values);
            if (rowId <= 0) {
                InkLog.e(TAG, "Failed to inserted a element into base table from main table.");
                throw CloudError.INTERNAL_ERROR;
            }
            InkLog.i(TAG, "Successfully inserted a element into base table from main table with values, elementID#"
                    + baseElement.getLocalId() +  " : pageID#" + baseElement.getPageId() + " : documentID#"
                    + baseElement.getDocumentId() + ")");
            // Properties are copied under the same localId as the moved row.
            List<MetaDataEntity> metaDataEntityList = getMetaDataListBase(localId,syncDBHelper);
            if(metaDataEntityList!=null) {
                if (metaDataEntityList.size() >= 0) {
                    for (MetaDataEntity metaDataEntity : metaDataEntityList) {
                        ContentValues values1 = new ContentValues();
                        values1.put("element_id", localId);
                        values1.put("property", metaDataEntity.getProperty());
                        values1.put("value", metaDataEntity.getValue());
                        long id = syncDBHelper.getDB().insert("element_property_conflict", "", values1);
                        if (id < 0) {
                            InkLog.i(TAG, "Failed to add metadata for element @" + localId + " [" + values1.toString() + "]");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                }
            }
            ContentValues pathValues = new ContentValues();
            pathValues.putNull("data_path");
            syncDBHelper.getDB().update("element_base", pathValues, "local_id = ?", new String[]{String.valueOf(localId)});
            elementDao.deleteBaseElementReferences(syncDBHelper, localId);
        } catch(CloudError e) {
            if(e.getErrorCode() != 4002) {
                throw e;
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Empties both base element tables, properties first, and returns the number of element rows
     * deleted; a null where clause deletes every row.
     */
    public int clearBaseElements(InkSpaceSyncDBHelper dbHelper) {
        dbHelper.getDB().delete("element_property_base",null,null);
        return dbHelper.getDB().delete("element_base",null,null);
    }

    /**
     * Empties both conflict element tables in the same way and returns the number of element rows
     * deleted.
     */
    public int clearConflictElements(InkSpaceSyncDBHelper dbHelper) {
        dbHelper.getDB().delete("element_property_conflict",null,null);
        return dbHelper.getDB().delete("element_conflict",null,null);
    }

    /**
     * Empties both edit element tables in the same way and returns the number of element rows
     * deleted.
     */
    public int clearEditedElements(InkSpaceDBHelper dbHelper) {
        dbHelper.getDB().delete("element_property",null,null);
        return dbHelper.getDB().delete("element",null,null);
    }

    /**
     * Returns the merged view of an element by local id: the base row, overlaid with fresher edit
     * values as in getElementWithServerId. Throws ELEMENT_NOT_FOUND if neither table has the
     * element, or if the edit database cannot be opened.
     */
    public ElementEntity getElement(int localId) throws CloudError {
        ElementEntity elementEntity = null;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String qry = SyncStatusCodes.concat("select  *  from element_base where local_id = " , localId);
        Cursor cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            elementEntity = new ElementEntity(cursor);
            syncDBHelper.closeCursor(cursor);
        } else {
            syncDBHelper.closeCursor(cursor);
            InkLog.e(TAG, "Base Element Not found !!!");
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.ELEMENT_NOT_FOUND;
        }
        qry = SyncStatusCodes.concat("SELECT * FROM element WHERE local_id = " ,localId);
        cursor = dbHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            ElementEntity elementEdited = new ElementEntity(cursor);
            dbHelper.closeCursor(cursor);
            // An element that exists only in the edit table is returned as it is, with edit_status
            // set to 1 unless its local_edit_date is -1.
            if(elementEntity == null) {
                if(elementEdited.getLocalEditDate() != -1) {
                    elementEdited.setEditStatus(1);
                }
                return elementEdited;
            }
            // Example: base local_edit_date 200 and edit 300 take the edit path, delete status and
            // file status; an edit date of 200 or less keeps the base values.
            if(elementEdited.getLocalEditDate() > elementEntity.getLocalEditDate()) {
                elementEntity.setDataPath(elementEdited.getDataPath());
                elementEntity.setDeleteStatus(elementEdited.getDeleteStatus());
                elementEntity.setFileUpdatedStatus(elementEdited.getFileUpdatedStatus());
                elementEntity.setEditStatus(1); // element's base has been updated, set the edit status to be 1
            }
        } else {
            dbHelper.closeCursor(cursor);
            InkLog.e(TAG, "Edited Element Not found !!!");
            // A missing edit row is fine when base had the element; only both missing throws.
            if(elementEntity==null) {
                throw CloudError.ELEMENT_NOT_FOUND;
            }
        }
        return elementEntity;
    }

    /**
     * Reads only the edit copy. A missing row and an edit database that cannot be opened both
     * throw ELEMENT_NOT_FOUND, which several callers catch by its code.
     */
    public ElementEntity getElementEdited(int localId) throws CloudError {
        ElementEntity element = null;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.ELEMENT_NOT_FOUND;
        }
        String sql = "SELECT * FROM element WHERE local_id = ?";
        String arg =  String.valueOf(localId);
        SQLiteDatabase db = dbHelper.getDB();
        Cursor cursor = db.rawQuery(sql,new String[] {arg});
        if(cursor.moveToFirst())
        {
            element = new ElementEntity(cursor);
        } else {
            dbHelper.closeCursor(cursor);
            InkLog.e(TAG, "Element Not found !!!");
            throw CloudError.ELEMENT_NOT_FOUND;
        }
        dbHelper.closeCursor(cursor);
        return element;
    }

    /**
     * Maps a server id to a local id, searching the edit table, then base, then conflict; returns
     * -1 when none has it. If the edit database cannot be opened, that table is skipped without
     * error.
     */
    public int getElementLocalIdWithServerId(InkSpaceSyncDBHelper syncDBHelper, long serverId) throws CloudError {

        // First check edit table
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(dbHelper.initDB()) {
            Cursor cursor = dbHelper.getDB().query("element",
                    new String[]{"local_id"}, "server_id = ? ",
                    new String[]{String.valueOf(serverId)}, null, null, null);
            // A row whose local_id is NULL counts as not found, and the search moves on to the
            // next table.
            if (cursor.moveToFirst()) {
                if(!cursor.isNull(0)) {
                    int id = cursor.getInt(0);
                    dbHelper.closeCursor(cursor);
                    return id;
                }
            }
            dbHelper.closeCursor(cursor);
        }

        // The base and conflict lookups use the helper passed in, which the caller must have
        // opened.
        Cursor cursor = syncDBHelper.getDB().query("element_base",
                new String[]{"local_id"}, "server_id = ? ",
                new String[]{String.valueOf(serverId)}, null, null, null);
        if (cursor.moveToFirst()) {
            if(!cursor.isNull(0)) {
                int id = cursor.getInt(0);
                InkSpaceDBHelper.closeCursor(cursor);
                return id;
            }
        }

        InkSpaceDBHelper.closeCursor(cursor);
        cursor = syncDBHelper.getDB().query("element_conflict",
                new String[]{"local_id"}, "server_id = ? ",
                new String[]{String.valueOf(serverId)}, null, null, null);
        if (cursor.moveToFirst()) {
            if(!cursor.isNull(0)) {
                int id = cursor.getInt(0);
                InkSpaceDBHelper.closeCursor(cursor);
                return id;
            }
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return -1;
    }

    /**
     * Returns the base row's version, falling back to the edit row's, or -1 when neither exists.
     */
    public int getBaseVersionOfElement(int localId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.d(TAG , "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        int version = -1;
        String qry = SyncStatusCodes.concat("select version from element_base where local_id = " ,localId);
        Cursor cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            version = cursor.getInt(0);
        } else {
            InkLog.d(TAG, "Base Element Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        // A stored base version of -1 is treated like a missing base row.
        if(version!=-1) {
            return version;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.d(TAG , "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        qry = SyncStatusCodes.concat("select version from element where local_id = " ,localId);
        cursor = dbHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            version = cursor.getInt(0);
        } else {
            InkLog.d(TAG, "Edit Element Not Found !!!");
        }
        dbHelper.closeCursor(cursor);
        return version;
    }

    /**
     * Returns the base row's last_modified_date, or -1 when there is no base row. The edit table
     * is not consulted.
     */
    public long getLastSyncDateOfElement(int localId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.d(TAG , "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        long lastSyncDate;
        String qry = SyncStatusCodes.concat("select last_modified_date from element_base where local_id = " ,localId);
        Cursor cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            lastSyncDate = cursor.getLong(0);
        } else {
            InkLog.d(TAG, "Base Element Not Found !!!");
            lastSyncDate = -1L;
        }
        syncDBHelper.closeCursor(cursor);
        return lastSyncDate;
    }

    /**
     * Checks the edit row first, then base, and throws ELEMENT_NOT_FOUND if neither table has the
     * element.
     */
    public SyncStatus getElementSyncStatus(int localId) throws CloudError {

        String qry;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.d(TAG , "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        qry = SyncStatusCodes.concat("select sync_status from element where local_id = " ,localId);
        Cursor cursor = dbHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            // The stored integer becomes a SyncStatus by ordinal, so a value outside the enum's
            // range throws ArrayIndexOutOfBoundsException.
            SyncStatus status = SyncStatus.values()[cursor.getInt(0)];
            dbHelper.closeCursor(cursor);
            return status;
        }
        dbHelper.closeCursor(cursor);
        InkLog.d(TAG, "Edit Element Not Found !!!");

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.d(TAG , "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        qry = SyncStatusCodes.concat("select sync_status from element_base where local_id = " ,localId);
        cursor = syncDBHelper.getDB().rawQuery(qry, null);
        if(cursor.moveToFirst()) {
            SyncStatus status = SyncStatus.values()[cursor.getInt(0)];
            syncDBHelper.closeCursor(cursor);
            return status;
        }
        syncDBHelper.closeCursor(cursor);
        InkLog.d(TAG, "Base Element Not Found !!!");
        throw CloudError.ELEMENT_NOT_FOUND;
    }

    /**
     * Writes to the helper's database through the SQLiteDatabase overload.
     */
    public void insertUniqueElementId(InkSpaceSyncDBHelper dbHelper, ContentValues values) throws CloudError {
        insertUniqueElementId(dbHelper.getDB(),values);
    }

    /**
     * Adds a row to element_ids. insert returns -1 on error, and any non-positive id throws
     * INTERNAL_ERROR.
     */
    public void insertUniqueElementId(SQLiteDatabase db, ContentValues values) throws CloudError {
        long id = db.insert("element_ids","",values);
        if(id <= 0) {
            InkLog.e(TAG, "Failed to insert element id to Table.ELEMENT_IDS");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns the local id registered for a server id in element_ids, or -1 when there is none.
     * The helper is not opened here, so callers must have opened it.
     */
    public int getUniqueElementId(InkSpaceSyncDBHelper dbHelper, long serverId) throws CloudError {
        String qry = "select id from element_ids where server_id = " + serverId;
        Cursor cursor = dbHelper.getDB().rawQuery(qry, null);
        int id=-1;
        if(cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
            dbHelper.closeCursor(cursor);
            return id;
        }
        dbHelper.closeCursor(cursor);
        return id;
    }

    /**
     * Opens the sync database from the application context, then delegates.
     */
    public List<MetaDataEntity> getMetaDataListBase(int localId) throws CloudError {
        InkSpaceSyncDBHelper dbHelper1 = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!dbHelper1.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListBase(localId, dbHelper1);
    }

    /**
     * Returns the base properties of one element, or an empty list when it has none.
     */
    public List<MetaDataEntity> getMetaDataListBase(int localId, InkSpaceSyncDBHelper dbHelper1) throws CloudError {
        if(!dbHelper1.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String sql = "SELECT * FROM element_property_base WHERE element_id = ?";
        String arg =  String.valueOf(localId);
        SQLiteDatabase db = dbHelper1.getDB();
        Cursor cursor = db.rawQuery(sql,new String[]{arg});
        List<MetaDataEntity> metaDataEntityList = new ArrayList<MetaDataEntity>();
        if (cursor.moveToFirst()) {
            do {
                metaDataEntityList.add(new MetaDataEntity(cursor));
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return metaDataEntityList;
    }

    /**
     * Opens the sync database from the application context, then delegates.
     */
    public List<MetaDataEntity> getMetaDataListConflicted(int localId) throws CloudError {
        InkSpaceSyncDBHelper dbHelper1 = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!dbHelper1.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListConflicted(dbHelper1,localId);
    }

    /**
     * Returns the conflict properties of one element, or an empty list. The helper is not opened
     * here; callers pass one that is already open.
     */
    public List<MetaDataEntity> getMetaDataListConflicted(InkSpaceSyncDBHelper dbHelper1, int localId) throws CloudError {
        String sql = "SELECT * FROM element_property_conflict WHERE element_id = ?";
        String arg =  String.valueOf(localId);
        SQLiteDatabase db = dbHelper1.getDB();
        Cursor cursor = db.rawQuery(sql,new String[]{arg});
        List<MetaDataEntity> metaDataEntityList = new ArrayList<MetaDataEntity>();
        if (cursor.moveToFirst()) {
            do {
                metaDataEntityList.add(new MetaDataEntity(cursor));
            } while (cursor.moveToNext());
        }
        dbHelper1.closeCursor(cursor);
        return metaDataEntityList;
    }

    /**
     * Merges all base and edit rows of a document, or of one page when pageId is not -1. Edit rows
     * replace base rows with the same local id. Unlike getElements there is no delete_status
     * filter, no ordering and no limit.
     */
    public ArrayList<ElementEntity> getAllElementsList(int dbVersion, int pageId) throws CloudError {
        LinkedHashMap<Integer,ElementEntity> elementEntityLinkedHashMap = new LinkedHashMap<Integer,ElementEntity>();
        String whereDoc = SyncStatusCodes.concat(" where document_id = " , dbVersion);
        String wherePage = SyncStatusCodes.concat(" and page_id = " , pageId);

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if(!syncDBHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select * from element_base");
        sb.append(whereDoc);
        if(pageId != -1) {
            sb.append(wherePage);
        }
        String statement = sb.toString();
        Cursor cursor = syncDBHelper.getDB().rawQuery(statement, null);
        if (cursor.moveToFirst()) {
            do {
                ElementEntity element = new ElementEntity(cursor);
                elementEntityLinkedHashMap.put(element.getLocalId(), element);
            } while (cursor.moveToNext());
        }
        syncDBHelper.closeCursor(cursor);

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        sb = new StringBuilder();
        sb.append("select * from element");
        sb.append(whereDoc);
        if(pageId!=-1) {
            sb.append(wherePage);
        }

        Cursor editCursor = dbHelper.getDB().rawQuery(sb.toString(),null);
        if (editCursor.moveToFirst()) {
            do {
                ElementEntity element = new ElementEntity(editCursor);
                // Replacing keeps the base position; edit-only rows are appended after all base
                // rows.
                elementEntityLinkedHashMap.put(element.getLocalId(), element);
            } while (editCursor.moveToNext());
        }
        dbHelper.closeCursor(editCursor);
        return new ArrayList<ElementEntity>(elementEntityLinkedHashMap.values());
    }
}
