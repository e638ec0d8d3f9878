package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.List;

/**
 * Page-level data access: copying pages between the base, conflict and main tables,
 * applying server changes, and checking conflicts.
 */
public class PageDao {
	private static final String TAG = "InkSpace-PageDao";
	
	private  Context context;
	private static PageDao pageDao; 
	private InkSpaceDBHelper dbHelper;
	
	
	private PageDao(Context context) {
		this.context = context;
	}
	
	/**
	 * Only the first context passed is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static PageDao getInstance(Context context) {
		if(pageDao == null) {
			pageDao = new PageDao(context);
		}
		
		return pageDao;
	}	
	
	/**
	 * Returns true when the page row in the main table has a pending edit flag, or a content or
	 * property edit dated after lastSyncDate. A page with no row counts as unedited. For example,
	 * local_edit_date 1500 with lastSyncDate 1000 gives true even when both flags are 0.
	 */
	private boolean isPageHaveLocalEdits(int pageId, long lastSyncDate) throws CloudError {
		InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		
		if(!dbHelper.initDB()) {
			InkLog.d(TAG, "InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		
		SQLiteDatabase db = dbHelper.getDB();
		String[] projection = {
				"edit_status",
				"page_property_edit_status",
				"local_edit_date",
				"local_property_edit_date"
		};

		int existingPageEditStatus = 0;
		int existingPagePropertyEditStatus = 0;
		long existingEditDate = 0;
		long existingPagePropertyEditDate = 0;
		
		String selection = "local_id = ?";
		String[] selectionArgs = { 
				String.valueOf(pageId)
		};
		
		boolean isPageHavingLocalEdits = false;
		Cursor cursor = db.query("page", projection, selection, selectionArgs, null, null, null);
		if(cursor.moveToFirst()) {
			existingPageEditStatus = cursor.getInt(0);
			existingPagePropertyEditStatus = cursor.getInt(1);
			existingEditDate = cursor.getLong(2);
			existingPagePropertyEditDate = cursor.getLong(3);
			
			if(existingPageEditStatus == 1 || existingPagePropertyEditStatus == 1 || 
					existingEditDate > lastSyncDate || existingPagePropertyEditDate > lastSyncDate) {
				isPageHavingLocalEdits = true;
			}
		}
		
		//close API should always be called after using the cursor
		InkSpaceDBHelper.closeCursor(cursor);
		return isPageHavingLocalEdits;
	}
	
	private ParseUploadSyncResponse.UploadResponse updateChildLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync,
			PageEntity pageEntity, int documentLocalId, NotificationData.Page nPage, boolean isBase) throws CloudError {
		ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
		
		//local child edits while the server has element changes for this page, or a base copy: copy the remote page
		if((pageEntity.getPageChildEditStatus() == 1 && pageEntitySync.elementEntitySyncList.size() > 0) || isBase) {
			//if its base, copy remote page
			//for elements decide individually
			if(pageEntity.getPageChildEditStatus() == 1 && pageEntitySync.elementEntitySyncList.size() > 0) {
				uploadResponse.setConflicted(true);
				uploadResponse.setNeedToRetry(false);
			}
			
			// This runs before the element loop, so the page row is replaced before any of its
			// elements are written.
			insertPageFromServerToTable(dbHelper, pageEntitySync, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);
		}
		
		//take every element from server and decide accordingly
		for(ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {
			ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			
			int elementLocalId = -1;
			// Only error 4002 is turned into "absent" (-1). Any other error stops the merge of the
			// whole page, and elements already handled stay written.
			try {
				elementLocalId = elementDao.getElementLocalIdWithServerId(dbHelper, elementEntitySync.serverId);
			}catch(CloudError e) {
				//4002: element not found
				if(e.getErrorCode() != 4002) {
					throw e;
				}else {
					elementLocalId = -1;
				}
			}
			
			NotificationData.Element nElement = new NotificationData.Element();
			nPage.addElement(nElement);
			
			//if element does not exist, copy it, else update it
			if(elementLocalId == -1) {
				if(isBase) {
					//remote changes, get an local element id
					int elementIdToInsert = elementDao.getUniqueElementId(dbHelper, elementEntitySync.serverId);
					//if there is no existing id for this remote element, create a new id
					if(elementIdToInsert == -1) {
						elementIdToInsert = elementDao.getElementIdToInsert();
						ContentValues uniqueIdValues = new ContentValues();
						uniqueIdValues.put("id", elementIdToInsert);
						uniqueIdValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
						uniqueIdValues.put("server_id", elementEntitySync.serverId);
					
						elementDao.insertUniqueElementId(dbHelper, uniqueIdValues);
					}
					
					nElement.setElementId(elementIdToInsert);
					nElement.setAction((byte) 2);
					
					//its from base, insert it into base tables
					elementDao.insertElementFromServerToTable(dbHelper, elementEntitySync, elementIdToInsert, 
							pageEntity.getDocumentId(), pageEntity.getLocalId(), documentLocalId, false);	
				}else {
					elementDao.insertElementFromServer(pageEntity.getDocumentId(), pageEntity.getLocalId(), dbHelper, elementEntitySync, documentLocalId, nElement, true);
				}
			}else {
				// Action codes set in this method: 2 for a server element new to the base tables,
				// 1 for an existing one, 4 for an existing one deleted on the server, 3 for a
				// local element not yet on the server, and 5 for a deleted element with local
				// edits.
				nElement.setElementId(elementLocalId);
				nElement.setAction((byte) 1);
				
				if(isBase) {					
					//mark the element as deleted if it was deleted on the server
					if(elementEntitySync.isDeleted) {
						nElement.setAction((byte) 4);
					}
					//copy the server element into the base tables
					elementDao.insertElementFromServerToTable(dbHelper, elementEntitySync, elementLocalId, pageEntity.getDocumentId(), pageEntity.getLocalId(), documentLocalId, false);
				}else {
					elementDao.updateElementFromServer(dbHelper, elementEntitySync, elementLocalId, nElement);
				}
			}
		}
		
		//identify new/modified elements in this page and add to notification
		if(isBase) {
			ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			List<ElementEntity> elementEntityList = elementDao.getAllElementsList(pageEntity.getDocumentId(), pageEntity.getLocalId());
						
			for(ElementEntity elementEntity : elementEntityList) {
				NotificationData.Element nElement = new NotificationData.Element();
				
				// The server-id test comes first, so an element that is both new and deleted
				// locally gets action 3, not 5.
				if(elementEntity.getEditStatus() == 1 && elementEntity.getServerId() == -1L) {
					//element edited locally and not yet on the server
					nElement.setElementId(elementEntity.getLocalId());
					nElement.setAction((byte) 3);
					
					nPage.addElement(nElement);
				}else if(elementEntity.getEditStatus() == 1 && elementEntity.getDeleteStatus() == 1) {
					//element marked deleted but still having local edits
					nElement.setElementId(elementEntity.getLocalId());
					nElement.setAction((byte) 5);
					
					// addOrUpdateElement is used here because an element that has a server id may
					// already have an entry from the server loop above. Action 3 is added without
					// that check, since an element with no server id cannot have come from the
					// server.
					nPage.addOrUpdateElement(nElement);
				}
			}
		}
		
		return uploadResponse;
	}
	
	/**
	 * Only the base row is touched, matched by server_id. A page with no base row is silently left
	 * alone.
	 */
	private void updatePageLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync) {
		ContentValues pageValues = new ContentValues();
		pageValues.put("page_update_date", pageEntitySync.pageUpdateDate);
		dbHelper.getDB().update("page_base", pageValues, "server_id = ?", new String[] {String.valueOf(pageEntitySync.serverId)});
	}
	
	/**
	 * When the server sends properties, the page's rows in the target table are fully replaced,
	 * and null values are skipped. When it sends none, a conflict copy takes the base properties
	 * and the base rows are left as they are.
	 */
	private void updatePropertyLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync, 
			int pageLocalId, boolean isBase) throws CloudError {
		//replace the existing base or conflict page properties with the server property values
		if(pageEntitySync.properties != null) {
			String tableName = isBase ? "page_property_base" : "page_property_conflict";
			
			// Deleting first keeps keys the server no longer has from lingering next to the new
			// values.
			dbHelper.getDB().delete(tableName, "page_id = ?", new String[] { String.valueOf(pageLocalId) });
			
			// One ContentValues is reused, and page_id stays set while property and value are
			// overwritten on each pass.
			ContentValues propValues = new ContentValues();
			propValues.put("page_id", pageLocalId);
			for(String oKey : pageEntitySync.properties.keySet()) {
				String oValue = pageEntitySync.properties.get(oKey);
				if(oValue == null) {
					continue;
				}
				
				propValues.put("property", oKey);
				propValues.put("value", oValue);
				dbHelper.getDB().insert(tableName, "", propValues);
			}
			
		}else if(!isBase) {
			//no properties from server, copy the base properties into the conflict table
			List<MetaDataEntity> baseMetaDataList = getMetaDataListBase(pageLocalId, dbHelper);
			ContentValues conflictPropValues = new ContentValues();
			conflictPropValues.put("page_id", pageLocalId);
			
			for(MetaDataEntity metaDataEntity : baseMetaDataList) {
				//copy all metadata from base page
				conflictPropValues.put("property", metaDataEntity.getProperty());
				conflictPropValues.put("value", metaDataEntity.getValue());
				
				dbHelper.getDB().insert("page_property_conflict", "", conflictPropValues);
			}
		}
		
		//insert last update date from server into base
		if(isBase) {
			ContentValues propUpdateDate = new ContentValues();
			propUpdateDate.put("page_property_update_date", pageEntitySync.propertyUpdateDate);
			
			dbHelper.getDB().update("page_base", propUpdateDate, "server_id = ?", 
					new String[] {
							String.valueOf(pageEntitySync.serverId)
					});
		}
	}
	
	/**
	 * Edits always go to the main-table copy, so the page is first copied from base. The property
	 * is upserted, updating an existing row or inserting a new one. The page is then flagged with
	 * a property edit. The transaction commits only if that page update changes at least one row.
	 */
	public void addMetaData(int docId, int pageLocalId, String propertyName, String propertyValue)
			throws CloudError {
		// copy page from base to main table
		if (!copyPageFromBaseToMain(docId, pageLocalId)) {
			throw CloudError.INTERNAL_ERROR;
		}
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (!dbHelper.initDB()) {
			throw CloudError.INTERNAL_ERROR;
		}
		try {
			// A page already SYNCING keeps that status. Any other status becomes NOT_SYNCED so the
			// property change will be uploaded.
			InkSpaceFileManager.SyncStatus iPageSyncStatus = getPageSyncStatus(pageLocalId);
			if (iPageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
				iPageSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
			}
			// add the metadata here
			dbHelper.getDB().beginTransactionNonExclusive();
			ContentValues oValues = new ContentValues();
			oValues.put("page_id", pageLocalId);
			oValues.put("property", propertyName);
			oValues.put("value", propertyValue);
			String where = "page_id = ? AND property = ? ";
			String[] whereArgs = new String[] { String.valueOf(pageLocalId),	propertyName };
			int iRowsAffected = dbHelper.getDB().update("page_property", oValues, where, whereArgs);
			if (iRowsAffected > 0) {
				ContentValues oAffValues = new ContentValues();
				oAffValues.put("sync_status", iPageSyncStatus.ordinal());
				oAffValues.put("page_property_edit_status",	1);
				oAffValues.put("local_property_edit_date", System.currentTimeMillis());
				
				iRowsAffected = updatePageEditStatusWithValues(dbHelper, docId, pageLocalId, oAffValues);
				if (iRowsAffected <= 0) {
					InkLog.i(TAG, "Failed to add metadata for page @" + pageLocalId + " [" + oValues.toString() + "]");
					throw CloudError.INTERNAL_ERROR;
				} else {
					InkLog.i(TAG, "Successfully updated metadata for page @" + pageLocalId + " [" + oValues.toString() + "]");
					dbHelper.getDB().setTransactionSuccessful();
				}
				// Returning inside try still runs the finally block, which ends the transaction,
				// committed here.
				return;
			}
			long metaDataId = dbHelper.getDB().insert("page_property", "", oValues);
			if (metaDataId <= 0) {
				InkLog.i(TAG, "Failed to add metadata for page @" + pageLocalId + " [" + oValues.toString() + "]");
				throw CloudError.INTERNAL_ERROR;
			}
			ContentValues oAffValues = new ContentValues();
			oAffValues.put("sync_status", iPageSyncStatus.ordinal());
			oAffValues.put("page_property_edit_status", 1);
			oAffValues.put("local_property_edit_date",	System.currentTimeMillis());
			iRowsAffected = updatePageEditStatusWithValues(dbHelper, docId,	pageLocalId, oAffValues);
			if (iRowsAffected <= 0) {
				throw CloudError.INTERNAL_ERROR;
			} else {
				InkLog.i(TAG, "Successfully added metadata for page @" + pageLocalId + " [" + oValues.toString() + "]");
				dbHelper.getDB().setTransactionSuccessful();
			}
		} catch (Exception ex) {
			if(ex instanceof CloudError) {
				throw (CloudError) ex;
			}else {
				throw CloudError.INTERNAL_ERROR;
			}
		} finally {
			// end the transaction
			if (dbHelper.getDB().inTransaction()) {
				dbHelper.getDB().endTransaction();
			}
		}
	}
	
	/**
	 * Both sides deleting the page is not a conflict. A deletion on either side alone always is.
	 * Otherwise each check needs a strictly newer server date plus a local edit flag of 1. Server
	 * date 2000 against local 1500 with edit_status 1 conflicts, but equal dates do not.
	 */
	public ParseUploadSyncResponse.UploadResponse checkPageLevelConflicts(ParseUploadSyncResponse.PageEntitySync pageEntitySync, PageEntity pageEntity, int documentLocalId) throws CloudError {
		ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
		
		//common conflicts
		if(pageEntitySync.isDeleted && pageEntity.getDeleteStatus() == 1) {
			//if both sides deleted page, no conflict
		}else if(pageEntitySync.isDeleted && pageEntity.getDeleteStatus() == 0) {
			//remote changes, page deleted remotely and user using the page
			uploadResponse.setConflicted(true);
		}else if(pageEntity.getDeleteStatus() == 1) {
			//my changes, page deleted and user trying to update locally
			uploadResponse.setConflicted(true);
		}else {
			//page not deleted from both sides, but check for updates
			//remote changes, there are changes remotely and there are local chnages too
			if(pageEntitySync.pageUpdateDate  > pageEntity.getPageUpdateDate() && pageEntity.getEditStatus() == 1) {
				uploadResponse.setConflicted(true);
			}
			
			//remote changes, property changed remotely and user updated local properties too
			if(pageEntitySync.propertyUpdateDate > pageEntity.getPagePropertyUpdateDate()
					&& pageEntity.getPagePropertyEditStatus() == 1) {
				uploadResponse.setConflicted(true);
			}
			
			//if there are elements added for this page in both sides, its a conflict
			if(pageEntity.getPageChildEditStatus() == 1 && pageEntitySync.elementEntitySyncList.size() > 0) {
				uploadResponse.setConflicted(true);
			}
		}
		
		return uploadResponse;
	}
	
	/**
	 * The document is copied first so the page has a parent in the main table. The page is copied
	 * only when it is absent there, so existing local edits are never overwritten.
	 */
	public synchronized boolean copyPageFromBaseToMain(int documentLocalId, int pageLocalId) throws CloudError {
		//copy document from base to main table
		if(!DocumentDao.getInstance(context).copyDocumentFromBaseToMain(documentLocalId)) {
			throw CloudError.INTERNAL_ERROR;
		}
		
		dbHelper = InkSpaceDBHelper.getInstance(context);
		
		if(!dbHelper.initDB()) {
			InkLog.e(TAG, "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		
		Cursor cursor = dbHelper.getDB().query("page", new String[] { "COUNT (*)" }, 
				"local_id = ?", new String[] {
						String.valueOf(pageLocalId)
				}, null, null, null);
		
		boolean isPageExist = false;
		try {
			if(cursor.moveToFirst() && cursor.getInt(0) != 0) {
				isPageExist = true;
			}
			
			InkLog.i(TAG, "Is Page Present In Edit Table : " + isPageExist);
			if(!isPageExist) {
				InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(context);
				
				if(!syncDbHelper.initDB()) {
					InkLog.e(TAG, "Failed to initiate sync-database connection.");
					throw CloudError.INTERNAL_ERROR;
				}
				
				PageEntity basePageObject;
				
				try {
					basePageObject = getBasePage(pageLocalId, syncDbHelper);
				}catch(CloudError e) {
					//if there is no page (4001) return succesfully
					//other errors including internal error, throw forward
					if(e.getErrorCode() != 4001) {
						throw e;
					}else {
						return true;
					}
					
				}
								
				try {
					dbHelper.getDB().beginTransactionNonExclusive();
					
					ContentValues pageValues = new ContentValues();
					
					pageValues.put("local_id", basePageObject.getLocalId());
					pageValues.put("server_id", basePageObject.getServerId());
					pageValues.put("document_id", basePageObject.getDocumentId());
					pageValues.put("page_index", basePageObject.getPageIndex());
					pageValues.put("version", basePageObject.getVersion());
					pageValues.put("preview_image_path", basePageObject.getPreviewImagePath());
					pageValues.put("edit_status", basePageObject.getEditStatus());
					pageValues.put("delete_status", basePageObject.getDeleteStatus());
					pageValues.put("sync_status", basePageObject.getSyncStatus());
					pageValues.put("conflict_status", basePageObject.getConflictStatus());
					pageValues.put("upload_status", basePageObject.getUploadStatus());
					pageValues.put("last_sync_date", basePageObject.getLastSyncDate());
					pageValues.put("created_date", basePageObject.getCreatedDate());
					pageValues.put("last_modified_date", basePageObject.getLastModifiedDate());
					pageValues.put("page_property_edit_status", basePageObject.getPagePropertyEditStatus());
					pageValues.put("page_child_edit_status", basePageObject.getPageChildEditStatus());
					pageValues.put("page_update_date", basePageObject.getPageUpdateDate());
					pageValues.put("page_property_update_date", basePageObject.getPagePropertyUpdateDate());
					pageValues.put("resolve_conflict", basePageObject.getResolveConflict());
					pageValues.put("local_edit_date", basePageObject.getLocalEditDate());
					pageValues.put("local_property_edit_date", basePageObject.getLocalPropertyEditDate());
					pageValues.put("local_child_edit_date", basePageObject.getLocalChildEditDate());
					
					int id = (int) dbHelper.getDB().insert("page", "", pageValues);
					
					if(id <= 0) {
						InkLog.i(TAG, "Failed to copy a page from base table to main table");
						throw CloudError.INTERNAL_ERROR;
					}
					
					InkLog.i(TAG, "Successfully copied a page from base table to main table with values, pageID#" + 
								basePageObject.getLocalId() + " : " + "document#" + basePageObject.getDocumentId() + ")");
					
					List<MetaDataEntity> baseMetaDataList = getMetaDataListBase(pageLocalId, syncDbHelper);
					
					ContentValues metaDataValues = new ContentValues();
					for(MetaDataEntity metaDataEntity : baseMetaDataList) {
						//copy all metadata from base page
						metaDataValues.put("page_id", pageLocalId);
						metaDataValues.put("property", metaDataEntity.getProperty());
						metaDataValues.put("value", metaDataEntity.getValue());
						
						long metaDataId = dbHelper.getDB().insert("page_property", "", metaDataValues);
						
						if(metaDataId < 0) {
							InkLog.i(TAG, "Failed to copy metadata for page @" + pageLocalId + " [" + metaDataValues.toString() + "]");
							throw CloudError.INTERNAL_ERROR;
						}
						
					}
					
					//mark the page as edited in base table
					ContentValues basePageValues = new ContentValues();
					basePageValues.put("edit_status", 1);
					
					int result = updateBasePage(basePageValues, pageLocalId, syncDbHelper);
					
					// Returning here skips setTransactionSuccessful, so the finally block ends the
					// transaction and the page and metadata inserts made above are rolled back.
					// The caller gets false, not an exception.
					if(result != 1) {
						return false;
					}
					
					dbHelper.getDB().setTransactionSuccessful();
				}catch(CloudError e) {
					throw e;
				}catch(Exception e) {
					InkLog.printStackTrace(e);
					throw CloudError.INTERNAL_ERROR;
				}finally {
					if(dbHelper.getDB().inTransaction()) {
						dbHelper.getDB().endTransaction();
					}
				}
			}
		}catch(CloudError e) {
			throw e;
		}finally {
			InkSpaceDBHelper.closeCursor(cursor);
		}
		
		return true;
	}
	
	//copy from base to conflict table without overwriting the old page
	public boolean copyPageFromBaseToConflictTable(InkSpaceSyncDBHelper syncDbHelper, int pageLocalId) throws CloudError {
		try {
			boolean isPageExist = false;
			Cursor cursor = syncDbHelper.getDB().query("page_conflict", new String[] { "COUNT (*)" },
						"local_id = ?", new String[] { String.valueOf(pageLocalId) }, null, null, null);
			
			if(cursor.moveToFirst() && cursor.getInt(0) != 0) {
				isPageExist = true;
			}
			
			InkSpaceDBHelper.closeCursor(cursor);
			
			InkLog.i(TAG,  "Is Document Present In Conflict Table : " + isPageExist);
			
			if(!isPageExist) {
				PageEntity basePage = getBasePage(pageLocalId, syncDbHelper);
				
				//copy the page's document too
				boolean documentCopied = DocumentDao.getInstance(context).copyDocumentFromBaseToConflict(syncDbHelper, basePage.getDocumentId());
				if(!documentCopied) {
					throw CloudError.INTERNAL_ERROR;
				}
				
				ContentValues pageValues = new ContentValues();
				pageValues.put("local_id", basePage.getLocalId());
				pageValues.put("server_id", basePage.getServerId());
				pageValues.put("document_id", basePage.getDocumentId());
				pageValues.put("page_index", basePage.getPageIndex());
				pageValues.put("version", basePage.getVersion());
				pageValues.put("preview_image_path", basePage.getPreviewImagePath());
				
				//if there are no local edits on base, its not edited
				if(basePage.getEditStatus() == 0
						&& basePage.getPagePropertyEditStatus() == 0
						&& basePage.getPageChildEditStatus() == 0 
						&& basePage.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {
					pageValues.put("edit_status", (short) 0);
				}else {
					pageValues.put("edit_status", (short) 1);
				}
				
				pageValues.put("delete_status", basePage.getDeleteStatus());
				pageValues.put("sync_status", basePage.getSyncStatus());
				pageValues.put("conflict_status", basePage.getConflictStatus());
				pageValues.put("upload_status", basePage.getUploadStatus());
				pageValues.put("last_sync_date", basePage.getLastSyncDate());
				pageValues.put("created_date", basePage.getCreatedDate());
				pageValues.put("last_modified_date", basePage.getLastModifiedDate());
				pageValues.put("page_property_edit_status", basePage.getPagePropertyEditStatus());
				pageValues.put("page_child_edit_status", basePage.getPageChildEditStatus());
				pageValues.put("page_update_date", basePage.getPageUpdateDate());
				pageValues.put("page_property_update_date", basePage.getPagePropertyUpdateDate());
				pageValues.put("local_edit_date", basePage.getLocalEditDate());
				pageValues.put("local_property_edit_date", basePage.getLocalPropertyEditDate());
				pageValues.put("local_child_edit_date", basePage.getLocalChildEditDate());
				
				int id = (int) syncDbHelper.getDB().insert("page_conflict", "", pageValues);
				
				if(id <= 0) {
					InkLog.e(TAG, "Failed to insert page into base table from main table");
					throw CloudError.INTERNAL_ERROR;
				}
				
				InkLog.i(TAG, "Successfully inserted a page into base table from main table with values, pageID#" + 
								basePage.getLocalId() + " : " + "document#" +
								basePage.getDocumentId() + ")");
				
				List<MetaDataEntity> baseMetaDataList = getMetaDataListBase(pageLocalId, syncDbHelper);
				
				if(baseMetaDataList != null && baseMetaDataList.size() >= 0) {
					for(MetaDataEntity metaDataEntity : baseMetaDataList) {
						ContentValues metaDataValues = new ContentValues();
						
						//copy all metadata from base page
						metaDataValues.put("page_id", pageLocalId);
						metaDataValues.put("property", metaDataEntity.getProperty());
						metaDataValues.put("value", metaDataEntity.getValue());
						
						long metaDataId = syncDbHelper.getDB().insert("page_property_conflict", "", metaDataValues);
						
						if(metaDataId < 0) {
							InkLog.i(TAG, "Failed to add metadata for element @" + pageLocalId + " [" + metaDataValues.toString() + "]");
							throw CloudError.INTERNAL_ERROR;
						}	
					}
				}
				
				return true;
				
			}
			
			return true;
		}catch(CloudError e) {
			throw e;
		}catch(Exception e) {
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}
		
	}
	
	/**
	 * Elements are removed first, then properties, then pages. The count returned covers page rows
	 * only.
	 */
	public int clearBasePages(InkSpaceSyncDBHelper syncDbHelper) throws CloudError {
		//delete elements
		ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		elementDao.clearBaseElements(syncDbHelper);
		
		//delete metadata
		syncDbHelper.getDB().delete("page_property_base", null, null);
		
		//delete the page
		return syncDbHelper.getDB().delete("page_base", null, null);
	}
	
	/**
	 * The count returned covers page_conflict rows only.
	 */
	public int clearConflictPages(InkSpaceSyncDBHelper syncDbHelper) throws CloudError {
		//delete elements
		ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		elementDao.clearConflictElements(syncDbHelper);
		
		//delete metadata
		syncDbHelper.getDB().delete("page_property_conflict", null, null);
		
		//delete the page
		return syncDbHelper.getDB().delete("page_conflict", null, null);
	}
	
	/**
	 * The count returned covers rows deleted from page only.
	 */
	public int clearEditPages(InkSpaceDBHelper dbHelper) throws CloudError {
		//delete elements
		ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		elementDao.clearEditedElements(dbHelper);
		
		//delete metadata
		dbHelper.getDB().delete("page_property", null, null);
		
		//delete the page
		return dbHelper.getDB().delete("page", null, null);
	}
}
