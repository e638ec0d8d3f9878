package com.renreria.zushi.dao;

import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import java.util.ArrayList;

/**
 * Data access for documents kept in two SQLite databases: the edit database through
 * InkSpaceDBHelper (table document) and the sync database through InkSpaceSyncDBHelper (tables
 * document_base, document_conflict and their property tables).
 */
public class DocumentDao {

    /**
     * Reassigned by each method that uses the edit database.
     */
    private InkSpaceDBHelper dbHelper;
    private Context context;

    /**
     * Returns null rather than throwing when the base property table has no row for this document
     * and property. Only the first matching row is used.
     */
    public MetaDataEntity getBaseMetaData(int localId, String propertyName) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        // Every method here calls initDB before its query; a false result is logged and turned
        // into INTERNAL_ERROR.
        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String propertyQuery = "SELECT * FROM document_property_base WHERE document_id = ? AND property = ?";
        String[] selectionArgs = {String.valueOf(localId), propertyName};

        Cursor propertyCursor = syncDBHelper.getDB().rawQuery(propertyQuery,selectionArgs);

        MetaDataEntity metaDataEntity;
        if (propertyCursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(propertyCursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Base Document -No MetaData Found !");
            metaDataEntity = null;
        }
        syncDBHelper.closeCursor(propertyCursor);

        return metaDataEntity;
    }

    /**
     * Looks in the conflict property table first, then falls back to the base property table with
     * the same arguments. Returns null, not an exception, when neither table has the property.
     */
    public MetaDataEntity getConflictedMetaData(int localId, String propertyName) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        MetaDataEntity metaDataEntity;

        String propertyQuery = "SELECT * FROM document_property_conflict WHERE document_id = ? AND property = ?";
        String[] selectionArgs = {String.valueOf(localId), propertyName};
        Cursor propertyCursor = syncDBHelper.getDB().rawQuery(propertyQuery,selectionArgs);

        if (propertyCursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(propertyCursor);
            syncDBHelper.closeCursor(propertyCursor);
            return metaDataEntity;
        }
        InkLog.e("InkSpace-DocumentDao", "Conflicted DOCUMENT -No MetaData Found !");

        propertyQuery = "SELECT * FROM document_property_base WHERE document_id = ? AND property = ?";
        propertyCursor = syncDBHelper.getDB().rawQuery(propertyQuery,selectionArgs);

        if (propertyCursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(propertyCursor);
            syncDBHelper.closeCursor(propertyCursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Base DOCUMENT -No MetaData Found !");
            metaDataEntity = null;
        }
        InkSpaceDBHelper.closeCursor(propertyCursor);

        return metaDataEntity;
    }

    /**
     * Returns the document as the caller should see it, with the edit table (document) merged over
     * the sync table (document_base). With no base row, the edit row is returned alone as a new
     * document. With no edit row, the base row is returned unchanged. With neither,
     * DOCUMENT_NOT_FOUND is thrown. The base lookup runs first because its result decides which
     * branch the edit row takes.
     */
    public DocumentEntity getDocument(int localId) throws CloudError {
        DocumentEntity baseDocumentEntity = null;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // localId is an int, so concatenating it into the SQL text cannot change the statement's
        // structure.
        String baseSql = "select * from document_base where local_id= "	+ localId;
        Cursor baseCursor = syncDBHelper.getDB().rawQuery(baseSql, null);

        if (baseCursor != null && baseCursor.getCount() > 0) {
            baseCursor.moveToFirst();
            baseDocumentEntity = new DocumentEntity(baseCursor);
            syncDBHelper.closeCursor(baseCursor);
        } else {
            syncDBHelper.closeCursor(baseCursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);

        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String sql = "select * from document where local_id= "	+ localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sql, null);

        DocumentEntity documentEntity = null;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentEntity = new DocumentEntity(cursor);

            // A document without a base row has nothing to compare against, so each status flag is
            // 1 whenever its local edit date is set, with -1 meaning never edited.
            if (baseDocumentEntity == null) {
                // this is a new document
                InkSpaceDBHelper.closeCursor(cursor);

                if (documentEntity.getLocalEditDate() != -1) {
                    documentEntity.setEditStatus(1);
                } else {
                    documentEntity.setEditStatus(0);
                }

                if (documentEntity.getLocalPropertyEditDate() != -1) {
                    documentEntity.setDocumentPropertyEditStatus(1);
                } else {
                    documentEntity.setDocumentPropertyEditStatus(0);
                }

                if (documentEntity.getLocalChildEditDate() != -1) {
                    documentEntity.setDocumentChildEditStatus(1);
                } else {
                    documentEntity.setDocumentChildEditStatus(0);
                }

                return documentEntity;
            } else if (documentEntity.getLocalEditDate() > baseDocumentEntity.getLocalEditDate()) {
                baseDocumentEntity.setDocumentName(documentEntity.getDocumentName());
                baseDocumentEntity.setPreviewImageStatus(documentEntity.getPreviewImageStatus());
                baseDocumentEntity.setFilePath(documentEntity.getFilePath());
                baseDocumentEntity.setFileUpdatedStatus(documentEntity.getFileUpdatedStatus());
                baseDocumentEntity.setDeleteStatus(documentEntity.getDeleteStatus());

                baseDocumentEntity.setEditStatus(1);
                // The preview image path is carried over only for document type 1; other types
                // keep the base path.
                if (baseDocumentEntity.getDocumentType() == 1) {
                    baseDocumentEntity.setPreviewImagePath(documentEntity.getPreviewImagePath());
                }
            } else {
                baseDocumentEntity.setEditStatus(0);
            }

            // Property and child edit flags are compared independently of the main edit date. A
            // document can therefore report property or child changes while its own fields remain
            // those of the base.
            if (documentEntity.getLocalPropertyEditDate() > baseDocumentEntity.getLocalPropertyEditDate()) {
                baseDocumentEntity.setDocumentPropertyEditStatus(1);
            } else {
                baseDocumentEntity.setDocumentPropertyEditStatus(0);
            }

            if (documentEntity.getLocalChildEditDate() > baseDocumentEntity.getLocalChildEditDate()) {
                baseDocumentEntity.setDocumentChildEditStatus(1);
            } else {
                baseDocumentEntity.setDocumentChildEditStatus(0);
            }
            // The resolve-conflict value always comes from the edit row, whichever dates won.
            baseDocumentEntity.setResolveConflict(documentEntity.getResolveConflict());
            InkSpaceDBHelper.closeCursor(cursor);
            return baseDocumentEntity;
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
            if (baseDocumentEntity != null) {
                return baseDocumentEntity;
            } else {
                throw CloudError.DOCUMENT_NOT_FOUND;
            }
        }
    }

    /**
     * Reads only the edit table, with no merge from the base table; a missing row throws
     * DOCUMENT_NOT_FOUND.
     */
    public DocumentEntity getDocumentEdited(int localId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String sql = "select * from document where local_id= "	+ localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            DocumentEntity documentEntity = new DocumentEntity(cursor);
            InkSpaceDBHelper.closeCursor(cursor);
            return documentEntity;
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
    }

    /**
     * Uses the helper passed in instead of the shared instance; inside this method the parameter
     * hides the dbHelper field.
     */
    public DocumentEntity getBaseDocument(int localId, InkSpaceSyncDBHelper dbHelper) throws CloudError {
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String baseSql = "select * from document_base where local_id= "	+ localId;
        Cursor baseCursor = dbHelper.getDB().rawQuery(baseSql, null);
        if (baseCursor != null && baseCursor.getCount() > 0) {
            baseCursor.moveToFirst();
            DocumentEntity baseDocumentEntity = new DocumentEntity(baseCursor);
            dbHelper.closeCursor(baseCursor);
            return baseDocumentEntity;
        } else {
            dbHelper.closeCursor(baseCursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
    }

    /**
     * Picks the next local id so that it is free in both the edit table and the base table. It
     * takes the larger AUTOINCREMENT counter of document and document_base and adds one; for
     * example, counters 7 and 9 give 10. A table that has never had an AUTOINCREMENT insert has no
     * SQLITE_SEQUENCE row, so its counter counts as 0. With both tables empty the result is 1.
     */
    public int getDocumentIdToInsert() throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String autoQuery = "select seq from SQLITE_SEQUENCE where name='document'";
        Cursor cursor = dbHelper.getDB().rawQuery(autoQuery,null);
        int editTableId = 0;
        int syncTableId = 0;
        if (cursor.moveToFirst()) {
            editTableId = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        autoQuery = "select seq from SQLITE_SEQUENCE where name='document_base'";
        cursor = syncDBHelper.getDB().rawQuery(autoQuery,null);
        if (cursor.moveToFirst()) {
            syncTableId = cursor.getInt(0);
        }
        syncDBHelper.closeCursor(cursor);

        if (syncTableId < editTableId) {
            return editTableId+1;
        } else {
            return syncTableId+1;
        }
    }

    /**
     * Delegates to the four-argument overload with -1 for both int arguments.
     */
    public ArrayList<DocumentEntity> getDocumentList(String userId, InkSpaceFileManager.SortOrder order) throws CloudError {
        return getDocumentList(userId, -1, -1, order);
    }

    /**
     * Checks the edit table first, then the base table. The stored integer is used as an ordinal
     * of SyncStatus, so it must lie between 0 and the number of constants minus one, or the array
     * lookup throws.
     */
    public InkSpaceFileManager.SyncStatus getDocumentSyncStatus(int localId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String sql = "select sync_status from document where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[cursor.getInt(0)];
            InkSpaceDBHelper.closeCursor(cursor);
            return syncStatus;
        }
        InkSpaceDBHelper.closeCursor(cursor);
        InkLog.w("InkSpace-DocumentDao", "Edit Document Not Found");

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String baseSql = "select sync_status from document_base where local_id = " + localId;
        Cursor baseCursor = syncDBHelper.getDB().rawQuery(baseSql, null);
        if (!baseCursor.moveToFirst()) {
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found");
            syncDBHelper.closeCursor(baseCursor);
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[baseCursor.getInt(0)];
        syncDBHelper.closeCursor(baseCursor);
        return syncStatus;
    }

    /**
     * Reads the name from the base table only, so a document that exists only in the edit table
     * throws DOCUMENT_NOT_FOUND.
     */
    public String getBaseDocumentName(int localId) throws CloudError {
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        Cursor cursor = dbHelper.getDB().rawQuery("SELECT name FROM document_base WHERE local_id = ?",
                new String[]{String.valueOf(localId)});
        String documentName;

        if (cursor != null && cursor.moveToFirst()) {
            documentName = cursor.getString(0);
        } else {
            dbHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        dbHelper.closeCursor(cursor);
        return documentName;
    }

    public int getDeleteDocumentCount() throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        int count = 0;
        // Counts only deletions of documents that already have a server id; rows with server_id 0
        // or below are left out.
        String query = "select count(*) from document where delete_status = 1  and server_id > 0 ";
        Cursor cursor = dbHelper.getDB().rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return count;
    }

    /**
     * Returns this user's rows flagged for deletion regardless of server id. Its size can differ
     * from getDeleteDocumentCount, which spans all users but only rows with a server id. An empty
     * list, not an exception, means none were found.
     */
    public ArrayList<DocumentEntity> getDeletedDocumentList(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String selectionQuery = " where user_id = ?";
        ArrayList<DocumentEntity> docList = new ArrayList<DocumentEntity>();

        String query = "select * from document";
        query += selectionQuery + " and delete_status = 1 ";
        Cursor cursor = dbHelper.getDB().rawQuery(query, new String[]{String.valueOf(userId)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity doc = new DocumentEntity(cursor);
                docList.add(doc);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return docList;
    }

    /**
     * Returns the version from the base table and falls back to the edit table when the base row
     * is missing. Because -1 doubles as the not-found marker, a stored version of -1 also triggers
     * the fallback, and -1 is returned when neither table has the row.
     */
    public int getBaseVersionOfDocument(int id) throws CloudError {
        int documentVersion = -1;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String sql = "select version from document_base where local_id = " + id;
        Cursor cursor = syncDBHelper.getDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            documentVersion = cursor.getInt(0);
        } else {
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        if (documentVersion != -1) {
            return documentVersion;
        }

        // fall back to the edit table
        InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(context);

        if (!editDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        sql = "select version from document where local_id = " + id;
        cursor = editDBHelper.getDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            documentVersion = cursor.getInt(0);
        } else {
            InkLog.d("InkSpace-DocumentDao", "Edit Document Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return documentVersion;
    }

    /**
     * Prefers the conflict row and falls back to the base row; DOCUMENT_NOT_FOUND is thrown only
     * when both are missing. Use getConflictedDocumentOnly when the fallback is unwanted.
     */
    public DocumentEntity getConflictedDocument(int localId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String conflictSql = "select * from document_conflict where local_id= "	+ localId;
        Cursor conflictCursor = syncDBHelper.getDB().rawQuery(conflictSql, null);

        if (conflictCursor != null && conflictCursor.getCount() > 0) {
            conflictCursor.moveToFirst();
            DocumentEntity conflictEntity = new DocumentEntity(conflictCursor);
            syncDBHelper.closeCursor(conflictCursor);
            return conflictEntity;
        } else {
            syncDBHelper.closeCursor(conflictCursor);
            InkLog.e("InkSpace-DocumentDao", "Conflicted Document Not found !!!");
        }

        String baseSql = "select * from document_base where local_id= "	+ localId;
        Cursor baseCursor = syncDBHelper.getDB().rawQuery(baseSql, null);

        if (baseCursor != null && baseCursor.getCount() > 0) {
            baseCursor.moveToFirst();
            DocumentEntity baseDocumentEntity = new DocumentEntity(baseCursor);
            syncDBHelper.closeCursor(baseCursor);
            return baseDocumentEntity;
        } else {
            syncDBHelper.closeCursor(baseCursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
    }

    /**
     * Unlike getConflictedDocument, this never falls back to the base table and throws
     * DOCUMENT_NOT_FOUND when no conflict row exists.
     */
    public DocumentEntity getConflictedDocumentOnly(int localId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String conflictSql = "select * from document_conflict where local_id= "	+ localId;
        Cursor conflictCursor = syncDBHelper.getDB().rawQuery(conflictSql, null);

        if (conflictCursor != null && conflictCursor.getCount() > 0) {
            conflictCursor.moveToFirst();
            DocumentEntity conflictEntity = new DocumentEntity(conflictCursor);
            syncDBHelper.closeCursor(conflictCursor);
            return conflictEntity;
        } else {
            syncDBHelper.closeCursor(conflictCursor);
            InkLog.e("InkSpace-DocumentDao", "Conflicted Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
    }

    /**
     * Prefers the path from the edit table and falls back to the base table. When neither table
     * has the row it throws INTERNAL_ERROR rather than DOCUMENT_NOT_FOUND, so callers cannot tell
     * a missing document from a database failure by the error alone.
     */
    public String getContentPath(int localId) throws CloudError {

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String sql = "select file_path from document where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            String contentPath = cursor.getString(0);
            InkSpaceDBHelper.closeCursor(cursor);
            return contentPath;
        }
        InkLog.e("InkSpace-DocumentDao", "Content path not found in EDIT TABLE !");

        InkSpaceDBHelper.closeCursor(cursor);

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String baseSql = "select file_path from document_base where local_id = "	+ localId;
        Cursor baseCursor = syncDBHelper.getDB().rawQuery(baseSql, null);

        if (baseCursor != null && baseCursor.moveToFirst()) {
            String location = baseCursor.getString(0);
            syncDBHelper.closeCursor(baseCursor);
            return location;
        }

        InkLog.e("InkSpace-DocumentDao", "Content path not found in BASE TABLE !");
        syncDBHelper.closeCursor(baseCursor);

        throw CloudError.INTERNAL_ERROR;
    }
}
