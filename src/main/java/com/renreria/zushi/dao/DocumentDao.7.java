package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedInkSpaceDocument;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentDao {

	private InkSpaceDBHelper dbHelper;
	private Context context;

	/**
	 * Copies a conflicted document into a new local row so the local edits survive while the
	 * original row takes the server version. Inserts go through the given helper, so they join any
	 * transaction the caller has open on it. Returns the new local id; any failure other than
	 * CloudError becomes INTERNAL_ERROR.
	 */
	public int manageConflictInsertAsNewRecord(InkSpaceDBHelper dbHelper, int documentId) throws CloudError{
			DocumentEntity entity = getDocument(documentId);
			int newDocumentId = 0;
			try{
				ContentValues documentContentValues = new ContentValues();
				newDocumentId = getDocumentIdToInsert();
				
				documentContentValues.put("local_id",newDocumentId);
				
				documentContentValues.put("server_id",entity.getServerId());
				documentContentValues.put("user_id",entity.getUserId());
				documentContentValues.put("document_type",entity.getDocumentType());
				documentContentValues.put("name",entity.getDocumentName());
				documentContentValues.put("version",entity.getVersion());
				// The copy starts out as locally edited, so the sync treats it as a document it
				// has not uploaded yet.
				documentContentValues.put("edit_status",(short)1);
				documentContentValues.put("preview_image_status",entity.getPreviewImageStatus());
				documentContentValues.put("file_size",(double) entity.getFileSize());
				documentContentValues.put("file_path",entity.getFilePath());
				documentContentValues.put("file_updated_status",entity.getFileUpdatedStatus());
				documentContentValues.put("document_property_edit_status",(short)1);
				// Type 2 documents get no pending child edits. Every other type is flagged as
				// having child edits to sync.
				if(entity.getDocumentType()==2){
					documentContentValues.put("document_child_edit_status",(short)0);
				}else{
					documentContentValues.put("document_child_edit_status",(short)1);	
				}
				
				//Marks this document as the [local copy] made while resolving the conflict
				documentContentValues.put("resolve_conflict",(short)2);
				
				documentContentValues.put("local_edit_date",System.currentTimeMillis());
				documentContentValues.put("local_property_edit_date",System.currentTimeMillis());
				documentContentValues.put("local_child_edit_date",System.currentTimeMillis());
				
				// The preview file is moved to a name tied to the new id, for example
				// "CVSPreview42_l" for id 42, so the original row no longer owns it. If the file
				// is missing, the copy gets no preview path.
				if(entity.getPreviewImagePath()!=null && entity.getPreviewImagePath().length()>0){
					try{
						File file = new File(entity.getPreviewImagePath());
						if(file.exists()){
							File newFile = new File(file.getParent()+File.separatorChar+"CVSPreview"+newDocumentId+"_"+"l");
							file.renameTo(newFile);
							documentContentValues.put("preview_image_path",newFile.getAbsolutePath());
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				// The data file is moved the same way, for example "d42_l". This overwrites the
				// file_path copied from the entity above, and only does so when the file exists.
				if(entity.getFilePath()!=null && entity.getFilePath().length()>0){
					try{
						File file = new File(entity.getFilePath());
						if(file.exists()){
							File newFile = new File(file.getParent()+File.separatorChar+"d"+newDocumentId+"_l");
							file.renameTo(newFile);
							documentContentValues.put("file_path",newFile.getAbsolutePath());
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
	
				// SQLiteDatabase.insert returns the new row id, or -1 on failure. A result of zero
				// or below aborts the copy.
				int status = (int) dbHelper.getDB().insert("document", "", documentContentValues);
				if(status<=0){
					InkLog.e("InkSpace-DocumentDao","Failed to  inserted a document into document table with [local copy] values.");
					throw CloudError.INTERNAL_ERROR;
				}else{
					InkLog.i("InkSpace-DocumentDao","Successfully inserted a document into document table with [local copy] values");
					List<MetaDataEntity> metaList = null;
					// Properties come from the edited table when the original has unsaved property
					// edits, and from the base table otherwise.
					if(entity.getDocumentPropertyEditStatus()==1)
						metaList = getMetaDataList(entity.getLocalId());
					else
						metaList = getMetaDataListBase(entity.getLocalId());
					
					for(MetaDataEntity metaData : metaList){
							ContentValues values = new ContentValues();
							values.put("document_id",newDocumentId);
							values.put("property",metaData.getProperty());
							values.put("value",metaData.getValue());
							
							long metaStatus = dbHelper.getDB().insert("document_property", "", values);
							if (metaStatus < 0) {
								InkLog.i("InkSpace-DocumentDao","Failed to add metadata for [new] document @" + newDocumentId+ " ["+values.toString()+"]");
								throw CloudError.INTERNAL_ERROR;
								}
					}
					
					// This stays -1 when the document has no pages, and type 1 documents then
					// store -1 as page_id.
					int newPageId = -1;
					for(PageEntity pageEntity:PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageList(entity.getLocalId())){
						newPageId = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictInsertAsNewRecord(dbHelper, pageEntity, newDocumentId,false);
					}
					
					//For document type 1, store the id of the last copied page on the [new] document.
					if(entity.getDocumentType() == 1){
						ContentValues cv = new ContentValues();
						cv.put("page_id",newPageId);
						dbHelper.getDB().update("document", cv, "local_id=?", new String[]{String.valueOf(newDocumentId)});
					}
				}
					
				
			}catch(CloudError e){
				throw e;
			}catch(Exception e){
				InkLog.printStackTrace(e);
				throw CloudError.INTERNAL_ERROR;
			}
		return newDocumentId;
	}

	
	/**
	 * Keeps both versions. The local edits move to a new document, and the conflicted id takes the
	 * server version. Both databases are changed in one transaction each. They commit together
	 * only when every step succeeds, but the two commits are separate, not atomic.
	 */
	public void manageConflictWithBothVersion(ConflictedInkSpaceDocument conflictDoc) throws CloudError {
		InkSpaceDBHelper localDbHelper =  InkSpaceDBHelper.getInstance(context);
		if(!localDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		InkSpaceSyncDBHelper syncDbHelper =  InkSpaceSyncDBHelper.getInstance(context);
		if(!syncDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpaceSync - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		int newDocumentId = -1;
		try {
			// Transactions begin sync-then-local and end local-then-sync in the finally block. If
			// anything throws before the setTransactionSuccessful calls, both roll back.
			syncDbHelper.getDB().beginTransactionNonExclusive();
			localDbHelper.getDB().beginTransactionNonExclusive();
			newDocumentId = manageConflictInsertAsNewRecord(localDbHelper, conflictDoc.getId());
			
			NotificationDao.getInstance(context).deletePendingDocumentNotifications(syncDbHelper, conflictDoc.getId());
			
			NotificationData.Document localNotification = new NotificationData.Document();
			localNotification.setDocumentId(newDocumentId);
			localNotification.setDocumentDetailsUpdate((byte) 0);
			localNotification.setAction((byte) 3);
			
			NotificationData.Document serverNotification = new NotificationData.Document();
			// The overload fills serverNotification in place. It must run before the list below is
			// stored.
			manageConflictWithServerVersion(syncDbHelper, conflictDoc, false, serverNotification);
			
			//Store the notifications and broadcast the resulting download sync id.
			ArrayList<NotificationData.Document> documentNotifications = new ArrayList<NotificationData.Document>();
			documentNotifications.add(localNotification);
			documentNotifications.add(serverNotification);
			int syncId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDbHelper, documentNotifications, new ArrayList<>());
			NotificationManager.getInstance().sendDownloadSyncCompletedNotification(syncId);
			
			localDbHelper.getDB().setTransactionSuccessful();
			syncDbHelper.getDB().setTransactionSuccessful();
		} catch(CloudError e){
			throw e;
		}catch(Exception e){
			throw CloudError.INTERNAL_ERROR;
		}finally{
			if(localDbHelper.getDB().inTransaction())
				localDbHelper.getDB().endTransaction();
			if(syncDbHelper.getDB().inTransaction())
				syncDbHelper.getDB().endTransaction();
		}

		// The upload runs after both transactions have ended, so it sees the committed copy. When
		// a version update is required, the copy is queued as SAVE_AS_NEW and the caller still
		// gets VERSION_UPDATE_REQUIRED.
		if(newDocumentId>0){
			if(UploadSyncManager.isVersionUpdateRequired()){
				UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
				data.setDocumentId(newDocumentId);
				data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
				data.setAPIAction(UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW);
				UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(data, false);
				throw CloudError.VERSION_UPDATE_REQUIRED;
			}
			UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentResolveConflict(newDocumentId, false, false, true);
		}
	}
	
	/**
	 * Keeps the local version by setting resolve_conflict to 1 and uploading the document with
	 * force. If no row matches documentId, nothing is queued or uploaded.
	 */
	public void manageConflictWithLocalVersion(int documentId) throws CloudError {
		InkSpaceDBHelper localDbHelper =  InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		if(!localDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		
		ContentValues values = new ContentValues();
		values.put("resolve_conflict", (short)1);
		
		int rowsAffected = localDbHelper.getDB().update("document", values, "local_id = ?", new String[]{String.valueOf(documentId)});
		if(rowsAffected>0){
			if(UploadSyncManager.isVersionUpdateRequired()){
				UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
				data.setDocumentId(documentId);
				data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
				data.setForceUploadRequest(true);
				UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(data, false);
				throw CloudError.VERSION_UPDATE_REQUIRED;
			}
			UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentResolveConflict(documentId, false, true, false);
		}
	}
	
	/**
	 * Takes the server version for the conflicted document. Only the sync database is touched.
	 * Pending notifications are cleared before the new one is added, so stale entries are not
	 * broadcast with it.
	 */
	public void manageConflictWithServerVersion(ConflictedInkSpaceDocument conflictDoc, boolean isServerDWithDelete) throws CloudError {
		InkSpaceSyncDBHelper syncDbHelper =  InkSpaceSyncDBHelper.getInstance(context);
		if(!syncDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpaceSync - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		try {
			syncDbHelper.getDB().beginTransactionNonExclusive();
			
			//Clear pending notifications for the document.
			NotificationDao.getInstance(context).deletePendingDocumentNotifications(syncDbHelper, conflictDoc.getId());
			
			//Add document notification for the merged server changes.
			NotificationData.Document serverNotification = new NotificationData.Document();
			manageConflictWithServerVersion(syncDbHelper, conflictDoc, isServerDWithDelete, serverNotification);
			
			//Store the notification and broadcast the resulting download sync id.
			ArrayList<NotificationData.Document> documentNotifications = new ArrayList<NotificationData.Document>();
			documentNotifications.add(serverNotification);
			int syncId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDbHelper, documentNotifications, new ArrayList<>());
			NotificationManager.getInstance().sendDownloadSyncCompletedNotification(syncId);
			
			syncDbHelper.getDB().setTransactionSuccessful();
		} catch(CloudError e){
			throw e;
		}finally{
			if(syncDbHelper.getDB().inTransaction())
				syncDbHelper.getDB().endTransaction();
		}
	}
	
	
	/**
	 * Only clears flag value 1. Rows marked 2 as a local copy keep their flag.
	 */
	public void resetResolveConflictFlag(int documentId) throws CloudError {
		InkSpaceDBHelper localDbHelper =  InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		if(!localDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		ContentValues values = new ContentValues();
		values.put("resolve_conflict",(short)0);
		int rowsAffected = localDbHelper.getDB().update("document", values, "local_id = ? AND resolve_conflict = ?", new String[]{String.valueOf(documentId),String.valueOf(1)});
		if(rowsAffected>0){
			InkLog.i("InkSpace-DocumentDao","Reset document conflict flag from KEEP_LOCAL to NOT_SET @DOCUMENT["+documentId+"]");
		}
	}

	
	/**
	 * Clears every conflict marker for the document with this server id, then drops its conflict
	 * and local edit references and its pending notifications.
	 */
	public void resolveConflictOnDocument(long serverId, InkSpaceSyncDBHelper inkSpaceSyncDbHelper) throws CloudError {
		try{
			DocumentEntity entity = getDocumentWithServerId(serverId);
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("conflict_status",(short)0);
			//Clear element and page conflict flags
			inkSpaceSyncDbHelper.getDB().update("element_base", contentValues, "document_id = ?",new String[]{String.valueOf(entity.getLocalId())});
			inkSpaceSyncDbHelper.getDB().update("page_base", contentValues, "document_id = ?",new String[]{String.valueOf(entity.getLocalId())});
			
			// The same values object is reused, so document_base gets both conflict_status and
			// document_conflict_status set to 0.
			contentValues.put("document_conflict_status",(short)0);
			inkSpaceSyncDbHelper.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(entity.getLocalId())});
			
			int rowsDeleted = this.deleteConflictedDocumentReferences(inkSpaceSyncDbHelper, entity.getLocalId());
			InkLog.i("InkSpace-DocumentDao","Deleted #"+rowsDeleted+" records from DOCUMENT_CONFLICT table.");
			
			InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			// If the main database fails to open, local edit references are left in place and no
			// error is raised.
			if(dbHelper.initDB()){
				rowsDeleted = this.deleteEditedDocumentReferences(dbHelper, entity.getLocalId());
				InkLog.i("InkSpace-DocumentDao","Deleted #"+rowsDeleted+" records from DOCUMENT edit table.");
			}
			
			//Delete all the pending document based notifications.
			NotificationDao.getInstance(context).deletePendingDocumentNotifications(inkSpaceSyncDbHelper, entity.getLocalId());
			
		}catch(CloudError e){
			throw e;
		}catch(Exception e){
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}
	}

	/**
	 * The document is copied from base to main first, so the update below finds a row in the main
	 * table. Synchronized per instance with savePreviewImage.
	 */
	public synchronized String saveData(byte[] data, int documentId) throws CloudError {
		if(!copyDocumentFromBaseToMain(documentId))
			throw CloudError.INTERNAL_ERROR;
		CacheFile file = Utilities.saveDataToStorageSpace(data, false, documentId, true);
		
		InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
		// A document that is mid-sync stays SYNCING. Any other state, including ERROR, becomes
		// NOT_SYNCED.
		if(syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)
			syncStatus = InkSpaceFileManager.SyncStatus.SYNCING;
		else syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
		
		ContentValues values = new ContentValues();
		values.put("file_path",file.getFilePath());
		values.put("file_size",file.getFileSize());
		values.put("file_updated_status",(short)1);
		values.put("edit_status",(short)1);
		values.put("sync_status",syncStatus.ordinal());
		values.put("local_edit_date", System.currentTimeMillis());
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if(!dbHelper.initDB())
			throw CloudError.INTERNAL_ERROR;
		updateDocument(dbHelper,documentId, values);
		return file.getFilePath();
	}

	
	public synchronized String savePreviewImage(byte[] data,boolean isNew, int documentId) throws Exception{
		if(!copyDocumentFromBaseToMain(documentId))
			throw CloudError.INTERNAL_ERROR;
		CacheFile file = Utilities.savePreviewImage(data, isNew, documentId);
		
		InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
		if(syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)
			syncStatus = InkSpaceFileManager.SyncStatus.SYNCING;
		else syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
		
		ContentValues values = new ContentValues();
		values.put("preview_image_path",file.getFilePath());
		values.put("preview_image_status",1);
		values.put("edit_status",1);
		values.put("sync_status",syncStatus.ordinal());
		values.put("local_edit_date", System.currentTimeMillis());
				
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if(!dbHelper.initDB())
			throw CloudError.INTERNAL_ERROR;
		updateDocument(dbHelper,documentId, values);
		return file.getFilePath();
	}


	
	/**
	 * Moves the document and its pages and elements from SYNCING to ERROR in one transaction. Rows
	 * in any other state are left alone.
	 */
	public void setSynError(int documentId) throws CloudError {
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if(!dbHelper.initDB())
			throw CloudError.INTERNAL_ERROR;
		try{
			dbHelper.getDB().beginTransactionNonExclusive();
			int rows = 0;
			ContentValues values = new ContentValues();
			values.put("sync_status", InkSpaceFileManager.SyncStatus.ERROR.ordinal());
			String strFilter = "local_id = ? AND sync_status = "+InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
			String args [] = new String[]{String.valueOf(documentId)};
			rows = dbHelper.getDB().update("document", values,strFilter, args);
			InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document#"+documentId+" [document_sync_error] = "+rows+" Values : ["+values.toString()+"]");
			
			// One placeholder is bound to documentId, so the same args serve the page and element
			// updates.
			strFilter = "document_id = ? AND sync_status = "+InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
			rows = dbHelper.getDB().update("page", values,strFilter, args);
			InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ page#documentID"+documentId+" [page_sync_error] = "+rows+" Values : ["+values.toString()+"]");
			rows = dbHelper.getDB().update("element", values, strFilter, args);
			InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ element#documentId"+documentId+" [element_sync_error] = "+rows+" Values : ["+values.toString()+"]");
			dbHelper.getDB().setTransactionSuccessful();
		}catch(Exception e){
			if(e instanceof CloudError){
				throw (CloudError) e;
			}
			throw e;
		}finally{
			dbHelper.getDB().endTransaction();
		}
	}

}
