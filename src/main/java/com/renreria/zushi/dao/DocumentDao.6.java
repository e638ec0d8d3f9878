package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access object class for Document table
 *
 */
public class DocumentDao {

    private Context context;

    /**
     * Each method reassigns this from InkSpaceDBHelper.getInstance before using it.
     */
    private InkSpaceDBHelper dbHelper;




    /**
     * This method returns the base document for the given server id, merged with the local edits if there are any
     *
     * @param serverId of the document as per server
     * @return DocumentEntity document object from the db
     * @throws CloudError of type internal error or document not found
     */

    public DocumentEntity getDocumentWithServerId(long serverId) throws CloudError {
        // The sync database must open before the query, otherwise INTERNAL_ERROR is thrown.
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbSyncHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // The base copy is read from the sync database and the edits from the main database. Both
        // must open, or INTERNAL_ERROR is thrown.
        String query = "select * from document_base where server_id= " + serverId;
        Cursor cursor = dbSyncHelper.getDB().rawQuery(query, null);
        DocumentEntity documentEntitySync = null;
        // A null or empty cursor means no base row, which throws DOCUMENT_NOT_FOUND before the
        // edit table is read.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentEntitySync = new DocumentEntity(cursor);
        } else {
            dbSyncHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        dbSyncHelper.closeCursor(cursor);

        // The edit lookup needs the main database to open as well. A failure here throws even
        // though the base row was found.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String queryEdit = "select * from document where server_id= " + serverId;
        cursor = dbHelper.getDB().rawQuery(queryEdit, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            DocumentEntity documentEdited = new DocumentEntity(cursor);
            // A local edit wins only when the edited copy's local edit date is strictly later than
            // the base copy's. For example, base 1000 and edited 1500 copies the edited name,
            // preview status, file path, file status and delete status, and sets edit status 1.
            // Equal dates keep the base values and set edit status 0.
            if (documentEdited.getLocalEditDate() > documentEntitySync.getLocalEditDate()) {
                documentEntitySync.setDocumentName(documentEdited.getDocumentName());
                documentEntitySync.setPreviewImageStatus(documentEdited.getPreviewImageStatus());
                documentEntitySync.setFilePath(documentEdited.getFilePath());
                documentEntitySync.setFileUpdatedStatus(documentEdited.getFileUpdatedStatus());
                documentEntitySync.setDeleteStatus(documentEdited.getDeleteStatus());
                // The preview image path is taken from the edited copy only for document type 1.
                // Other types keep the base path even when the edit wins.
                if (documentEntitySync.getDocumentType() == 1) {
                    documentEntitySync.setPreviewImagePath(documentEdited.getPreviewImagePath());
                }
                documentEntitySync.setEditStatus(1);
            } else {
                documentEntitySync.setEditStatus(0);
            }

            // Property and child edit flags are compared on their own dates. They can be 1 even
            // when the main edit date does not win.
            if (documentEdited.getLocalPropertyEditDate() > documentEntitySync.getLocalPropertyEditDate()) {
                documentEntitySync.setDocumentPropertyEditStatus(1);
            } else {
                documentEntitySync.setDocumentPropertyEditStatus(0);
            }

            if (documentEdited.getLocalChildEditDate() > documentEntitySync.getLocalChildEditDate()) {
                documentEntitySync.setDocumentChildEditStatus(1);
            } else {
                documentEntitySync.setDocumentChildEditStatus(0);
            }
            // The conflict flag always comes from the edited copy, whatever the dates are.
            documentEntitySync.setResolveConflict(documentEdited.getResolveConflict());
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
        }

        return documentEntitySync;
    }


    /**
     * This method returns a list of documents that are to be syncked to server.
     * These documents are eligible for syncing i.e only the ones that are either modified i.e notsynced or synced with error
     *
     * @param userId
     * @return the list of documents which are modified
     * @throws CloudError
     */
    public ArrayList<DocumentEntity> getDocumentsToSync(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        final String WHERE_STATEMENT = "user_id = ? AND (sync_status = ? OR sync_status = ?)";
        // Statuses are matched by enum ordinal, so reordering SyncStatus changes which stored rows
        // are picked up.
        String[] whereParams = new String[]{userId, String.valueOf(InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal()), String.valueOf(InkSpaceFileManager.SyncStatus.ERROR.ordinal())};
        ArrayList<DocumentEntity> documentsToBeSynched = new ArrayList<>();
        final SQLiteDatabase database = dbHelper.getDB();
        Cursor cursor = database.query("document", null, WHERE_STATEMENT, whereParams, null, null, null);
        // No matching documents gives an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity document = new DocumentEntity(cursor);
                documentsToBeSynched.add(document);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return documentsToBeSynched;
    }


    /**
     * This method return the number of edited or modified pages of the given documents
     *
     * @param documentLocalId document id of the document
     * @return type int total number of modified pages of the given document
     * @throws CloudError
     */
    public int getEditedChildCount(int documentLocalId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        final String[] COLUMNS = {"COUNT(*)"};
        // A page counts as edited when any one of its three edit flags is nonzero.
        final String WHERE_STATEMENT = "document_id = ? AND (edit_status != 0 OR page_child_edit_status != 0 OR page_property_edit_status != 0)";

        String[] whereParams = new String[]{String.valueOf(documentLocalId)};

        int count = 0;
        final SQLiteDatabase database = dbHelper.getDB();
        Cursor cursor = database.query("page", COLUMNS, WHERE_STATEMENT, whereParams, null, null, null);
        // COUNT(*) always yields one row, so a document with no edited pages gives 0.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return count;
    }


    /**
     * This method will returns the name of the edited document
     *
     * @param documentId document id of the document whose name is to fetch
     * @return String name of the document
     * @throws CloudError
     */
    public String getEditedDocumentName(int documentId) throws CloudError {
        InkSpaceDBHelper helper = InkSpaceDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate " +
                    "database");
            throw CloudError.INTERNAL_ERROR;
        }

        String query = "SELECT name FROM document WHERE local_id = ?";
        String[] queryParams = new String[]{String.valueOf(documentId)};
        String documentName = null;

        Cursor cursor = helper.getDB().rawQuery(query, queryParams);
        // Only the first matching row is read. A missing row throws DOCUMENT_NOT_FOUND.
        if (cursor != null && cursor.moveToFirst()) {
            documentName = cursor.getString(0);
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return documentName;
    }


    /**
     * This method return the file of the document
     *
     * @param docLocalId id of the document
     * @return String documentFilePath
     * @throws CloudError
     */
    public String getFilePath(int docLocalId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate " +
                    "database");
            throw CloudError.INTERNAL_ERROR;
        }
        String filePath = null;
        String rawQuery = "select file_path from document where local_id = " + docLocalId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        // A missing row is reported as INTERNAL_ERROR here, not DOCUMENT_NOT_FOUND.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            filePath = cursor.getString(0);
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "InkSpace - A database error occured");
            throw CloudError.INTERNAL_ERROR;
        }

        return filePath;
    }


    /**
     * This method will return the last sync date of the document
     *
     * @param documentId ID of the document
     * @return long last sync date of the document as per server, -1 if the base document is not found
     * @throws CloudError
     */

    public long getLastSyncDateOfDocument(int documentId) throws CloudError {
        InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate " +
                    "database");
            throw CloudError.INTERNAL_ERROR;
        }

        final String query = "select last_modified_date from document_base where local_id = " + documentId;
        Cursor cursor = helper.getDB().rawQuery(query, null);
        long lastModifiedDate = -1;
        // -1 means no base row was found. Otherwise this is the stored last modified date.
        if (cursor.moveToFirst()) {
            lastModifiedDate = cursor.getLong(0);
        } else {
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
        }
        helper.closeCursor(cursor);

        return lastModifiedDate;
    }


    /**
     * This method returns a meta data entity of the document based on its id and property
     *
     * @param id       document id for which the metadata is to be fetched
     * @param property name of the property
     * @return MetaDataEntity for the respective document and property, null if none is found
     * @throws CloudError
     */
    public MetaDataEntity getMetaData(int id, String property) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        final String GET_RAW_QUERY = "SELECT * FROM document_property WHERE document_id = ? AND property = ?";
        String[] selectionArgs = {String.valueOf(id), property};

        final SQLiteDatabase database = dbHelper.getDB();
        Cursor cursor = database.rawQuery(GET_RAW_QUERY, selectionArgs);

        MetaDataEntity entity;
        // Only the first matching row is returned, and no match returns null instead of throwing.
        if (cursor.moveToFirst()) {
            entity = new MetaDataEntity(cursor);
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            entity = null;
            InkLog.e("InkSpace-DocumentDao", "Edit Document -No MetaData Found !");
            InkSpaceDBHelper.closeCursor(cursor);
        }
        return entity;
    }


    /**
     * This method returns a metadata list of the edited document based on the document id
     *
     * @param id document id for which the metadata is to be fetched
     * @return List<MetaDataEntity> all the metadata of the respective document
     * @throws CloudError
     */
    public List<MetaDataEntity> getMetaDataList(int id) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        final String QUERY = "SELECT * FROM document_property WHERE document_id = ?";
        String[] selectionArgs = {String.valueOf(id)};

        final SQLiteDatabase database = dbHelper.getDB();
        Cursor cursor = database.rawQuery(QUERY, selectionArgs);

        List<MetaDataEntity> entityList = new ArrayList<>();
        // An empty result gives an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                MetaDataEntity entity = new MetaDataEntity(cursor);
                entityList.add(entity);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return entityList;
    }

    /**
     * This method return a list of metadata entities at the base level without any edits
     * @param documentId is local id of the document
     * @return allt the metadata of the respective document
     * @throws CloudError
     */
    public List<MetaDataEntity> getMetaDataListBase(int documentId) throws CloudError {
        // The sync helper uses the CloudInkSpace context, not the context field. INTERNAL_ERROR is
        // thrown if it cannot open.
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if(!dbSyncHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListBase(documentId, dbSyncHelper);
    }



    /**
     * This method returns a list of conflicting metadata
     *
     * @param documentId indicates the id of the document
     * @return all the metadata that are conflicting
     * @throws CloudError
     */
    public List<MetaDataEntity> getMetaDataListConflicted(int documentId) throws CloudError {
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if(!dbSyncHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListConflicted(dbSyncHelper, documentId);
    }


    /**
     * This method returns the number of documents of the user that are not in the synced state
     *
     * @param userId is the unique id of the logged in user
     * @return type int number of the user's documents that are not synced
     * @throws CloudError
     */
    public int getOverallSyncStatus(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String whereClause = " where user_id= ?";

        // In SQL, a NULL sync_status makes "!= 2" false, so such rows are not counted.
        String syncedDocumentQuery = "select count(*) from document" + whereClause + " and sync_status != 2";
        Cursor cursor = dbHelper.getDB().rawQuery(syncedDocumentQuery, new String[]{String.valueOf(userId)});

        int overallSyncStatus = 0;
        if (cursor.moveToFirst()) {
            overallSyncStatus = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return overallSyncStatus;
    }


    /**
     * This method will return a flag indicating the document conflicts resolution status
     *
     * @param documentId Local Id of a document
     * @return document conflict resolution flag
     * @throws CloudError
     */
    public int getResolveConflictFlag(int documentId) throws CloudError {
        InkSpaceDBHelper helper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate " +
                    "database");
            throw CloudError.INTERNAL_ERROR;
        }

        final String[] COLUMNS = {"resolve_conflict"};
        final String WHERE_STATEMENT = "local_id = ?";
        String[] whereParams = new String[]{String.valueOf(documentId)};
        // 0 is returned when the document row does not exist.
        int resolveConflict = 0;

        final SQLiteDatabase database = helper.getDB();
        Cursor cursor = database.query("document", COLUMNS, WHERE_STATEMENT, whereParams, null, null, null);
        if (cursor.moveToFirst()) {
            resolveConflict = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return resolveConflict;

    }


    /**
     * This method returns the serverId for the given local id of a document
     *
     * @param documentLocalId
     * @return type int serverId for the given local id if the document exists in the database else return 0
     * @throws CloudError
     */
    public int getServerId(int documentLocalId) throws CloudError {
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbSyncHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        // The server id is read as an int here, although getDocumentWithServerId takes a long.
        String query = "select server_id from document_base where local_id = " + documentLocalId;
        Cursor cursor = dbSyncHelper.getDB().rawQuery(query, null);
        int serverId;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            serverId = cursor.getInt(0);
            dbSyncHelper.closeCursor(cursor);
        } else {
            dbSyncHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Document not synced !!!");
            // 0 doubles as "no base row", so a document that was never synced reads as server id
            // 0.
            return 0;
        }
        return serverId;
    }


    /**
     * Returns the document id of the document if it exists, else -1
     *
     * @param db       database sync handler of application
     * @param serverId is the id as per server of the document
     * @return type int document id from the database
     * @throws CloudError
     */
    public int getUniqueDocumentId(InkSpaceSyncDBHelper db, long serverId) throws CloudError {
        // Returns -1 when the server id has no local mapping. The caller then allocates a new id.
        String query = "select id from document_ids where server_id = " + serverId;
        int checkId = -1;
        Cursor q = db.getDB().rawQuery(query, null);
        if (q != null && q.getCount() > 0) {
            q.moveToFirst();
            checkId = q.getInt(0);
            db.closeCursor(q);
        } else {
            checkId = -1;
        }
        return checkId;
    }


    /**
     * This method inserts the documents from the server to the database
     *
     * @param db           database sync handler of application
     * @param document     document as received from the server
     * @param notification Notification object that collects the inserted document and its pages
     * @throws CloudError
     */
    public void insertDocumentFromServer(InkSpaceSyncDBHelper db, ParseUploadSyncResponse.DocumentEntitySync document, NotificationData.Document notification) throws CloudError {
        // Deleted server documents are skipped entirely: no id mapping, base row, properties or
        // pages are written.
        if (document.isDeleted) {
            return;
        }
        try {
            // Reusing the mapped id keeps a server document on the same local id across repeated
            // downloads. A new id is allocated and mapped only when no mapping exists.
            int documentId = getUniqueDocumentId(db, document.serverId);
            if (documentId == -1) {
                documentId = getDocumentIdToInsert();
                ContentValues values = new ContentValues();
                values.put("id", documentId);
                values.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
                values.put("server_id", document.serverId);

                insertUniqueDocumentId(db, values);
            }
            // Properties, pages and the notification are written only when this returns true.
            // Otherwise the call ends with no further writes.
            boolean updateBaseDocument = insertDocumentFromServerToTable(db, document, documentId, true);
            // Type 2 marks a smart document, which is passed to every page insert as 1, and any
            // other type as 0.
            boolean isSmartDocument = document.type == 2 ? true : false;
            if (updateBaseDocument) {
                notification.setDocumentId(documentId);
                // Action code 2 is set only after the base row was written.
                notification.setAction((byte) 2);
                ParseDownloadSyncResponse.documentAdded(documentId);
                if (document.properties != null) {
                    // One ContentValues is reused for every property. Each put overwrites property
                    // and value, while document_id stays the same.
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("document_id", documentId);
                    for (String key : document.properties.keySet()) {
                        String value = document.properties.get(key);
                        // Properties with a null value are skipped rather than stored.
                        if (value == null) {
                            continue;
                        }
                        insertValues.put("property", key);
                        insertValues.put("value", value);
                        db.getDB().insert("document_property_base", "", insertValues);
                    }
                }
                // Each page gets its own notification entry, added before its insert, so the
                // notification collects it as the page is written.
                for (ParseUploadSyncResponse.PageEntitySync page : document.pageEntitySyncList) {
                    NotificationData.Page p = new NotificationData.Page();
                    notification.addPage(p);
                    PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    pageDao.insertPageFromServer(documentId, db, page, isSmartDocument ? 1 : 0, true, p);

                }
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }


    /**
     * This method inserts the documents from the server to local database
     *
     * @param db
     * @param documentSync
     * @param documentId
     * @param addToChangeLog
     * @throws CloudError
     */
    public boolean insertDocumentFromServerToTable(InkSpaceSyncDBHelper db, ParseUploadSyncResponse.DocumentEntitySync documentSync, int documentId, boolean addToChangeLog) throws CloudError {
        // The last argument is always false on this path.
        return insertDocumentFromServerToTable(db, documentSync, documentId, addToChangeLog, false);
    }


    /**
     * This method insert the document into local database
     *
     * @param db database sync handler of application
     * @param values content values object
     * @throws CloudError
     */
    public void insertUniqueDocumentId(InkSpaceSyncDBHelper db, ContentValues values) throws CloudError {
        insertUniqueDocumentId(db.getDB(), values);
    }


    /**
     * This method fetches the document of the given document id and returns whether its children have been edited
     *
     * @param id is the document id to check
     * @return boolean value whether the children of the document are edited or not
     */
    public boolean isDocumentChildEdited(int id) throws CloudError {
        DocumentEntity document = getDocumentEdited(id);
        // True only when the flag is exactly 1.
        return document.getDocumentChildEditStatus() == 1;
    }



    /**
     * This method takes the localId of the document and checks whether its conflict resolution is in progress
     *
     * @param documentId local id of a document
     * @return boolean conflict resolution status of a document
     * @throws CloudError
     */
    public boolean isDocumentConflictResolvingInProgress(int documentId) throws CloudError {
        InkSpaceDBHelper helper = InkSpaceDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        final String[] COLUMNS = {"resolve_conflict"};
        final String WHERE_STATEMENT = "local_id = ?";

        String[] whereParams = new String[]{String.valueOf(documentId)};
        boolean documentConflictResolvingInProgress = false;

        final SQLiteDatabase database = helper.getDB();
        Cursor cursor = database.query("document", COLUMNS, WHERE_STATEMENT, whereParams, null, null, null);
        if (cursor.moveToFirst()) {
            // Any nonzero resolve_conflict value means resolving is in progress. A missing
            // document returns false.
            documentConflictResolvingInProgress = cursor.getInt(0) != 0;
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return documentConflictResolvingInProgress;
    }


    /**
     * This method checks and returns the document conflict status
     *
     * @param documentId Local Id of document
     * @return true if the document is  conflicting else returns false
     * @throws CloudError
     */
    public boolean isDocumentConflicted(int documentId) throws CloudError {
        InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        final String query = "select conflict_status from document_base where local_id = " + documentId;
        Cursor cursor = helper.getDB().rawQuery(query, null);
        boolean conflict = false;
        if (cursor.moveToFirst()) {
            // Only a stored value of exactly 1 counts as a conflict. A missing base row is logged
            // and returns false.
            if (cursor.getInt(0) == 1) {
                conflict = true;
            } else {
                conflict = false;
            }
        } else {
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
        }
        helper.closeCursor(cursor);

        return conflict;
    }


    /**
     * This method takes the document id  and fetches the edited document from the database by passing the document id to it and return whether the document is edited or not
     *
     * @param id
     * @return boolean value whether the document is edited or not
     */

    public boolean isDocumentLevelEdited(int id) throws CloudError {
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        boolean documentEdited = false;
        DocumentEntity documentEdit = getDocumentEdited(id);
        DocumentEntity documentSync = getBaseDocument(id, dbSyncHelper);

        // Checks run in order: name, then preview status, then any non-empty preview path on the
        // edited copy. The base name must be non-null because equals is called on it.
        if (!documentSync.getDocumentName().equals(documentEdit.getDocumentName())) {
            documentEdited = true;
        } else if (documentSync.getPreviewImageStatus() != (documentEdit.getPreviewImageStatus())) {
            documentEdited = true;
        } else {
            if (documentEdit.getPreviewImagePath() != null && documentEdit.getPreviewImagePath().length() > 0) {
                documentEdited = true;
            }
        }

        return documentEdited;
    }

    /**
     * This method take the id of the document and check whether the document properties are edited by fetching the edited document from the database
     *
     * @param id
     * @return boolean edited value whether the document properties are edited or not
     */

    public boolean isDocumentPropertyEdited(int id) throws CloudError {
        DocumentEntity document = getDocumentEdited(id);
        // True only when the flag is exactly 1.
        return document.getDocumentPropertyEditStatus() == 1;
    }


    /**
     * This method takes a document id and checks whether the conflict resolving of any of its pages is in progress
     *
     * @param documentId of the edited document as per local
     * @return type boolean true if the conflict resolving is in-progress else false
     * @throws CloudError
     */
    public boolean isPageConflictResolvingInProgress(int documentId) throws CloudError {

        InkSpaceDBHelper helper = InkSpaceDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        final String QUERY_COLUMNS[] = {"COUNT(*)"};
        final String WHERE_STATEMENT = "document_id = ? AND sync_status = ? AND resolve_conflict != ?";
        // Only pages that are still SYNCING with a nonzero resolve_conflict count.
        String[] whereParams = {String.valueOf(documentId), String.valueOf(InkSpaceFileManager.SyncStatus.SYNCING.ordinal()), String.valueOf(0)};

        boolean isPageConflictResolvingInProgress = false;
        final SQLiteDatabase database = helper.getDB();
        Cursor cursor = database.query("page", QUERY_COLUMNS, WHERE_STATEMENT, whereParams, null, null, null);
        if (cursor.moveToFirst()) {
            isPageConflictResolvingInProgress = cursor.getInt(0) != 0;
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return isPageConflictResolvingInProgress;
    }


}
