/*
 * Keeps each page in up to three places: an editable copy in the edit database, and a server copy
 * plus an optional conflict copy in the sync database, each with its own property rows and with
 * elements handled through ElementDao. Before a local change, copyPageFromBaseToMain pulls the
 * page from page_base into page, and the change then sets edit flags on the page and its document.
 * Server responses are written into page_base or page_conflict by the update and insert paths,
 * which also fill NotificationData objects. Readers merge base and edit rows by comparing local
 * edit dates. Conflict resolution copies the chosen version back into page_base, clears
 * page_conflict and the edit rows, and checks again whether the whole document is still in
 * conflict.
 */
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
import com.renreria.zushi.helpers.CacheFile;
import java.util.ArrayList;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import java.util.LinkedHashMap;
import java.util.Set;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.classes.ConflictedInkSpacePage;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.NotificationManager;
import java.io.File;
import com.renreria.zushi.helpers.Utilities;
import com.renreria.zushi.classes.ConflictedGenericElement;
import com.renreria.zushi.classes.ConflictedImageElement;
import com.renreria.zushi.classes.ConflictedInkElement;
import com.renreria.zushi.classes.ConflictedInkSpaceElement;
import com.renreria.zushi.classes.ConflictedTextElement;

/**
 * Page-level data access: copying pages between the base, conflict and main tables,
 * applying server changes, and checking conflicts.
 *
 * Reads and writes pages across two databases. The edit database (InkSpaceDBHelper) holds the
 * page, page_property and element tables. The sync database (InkSpaceSyncDBHelper) holds
 * page_base, page_conflict, page_property_base and page_property_conflict. Where both have a row
 * for the same local_id, readers here let the edit row win.
 *
 * Data access for pages kept in two databases: the edit database through InkSpaceDBHelper (tables
 * page and page_property) and the sync database through InkSpaceSyncDBHelper (page_base,
 * page_conflict, page_ids and their property tables). The dbHelper field is fetched again at the
 * start of each method that uses it.
 *
 * Data layer for page table of InkSpace database
 *
 * This class acts like a DAO class for Page Entity In SQL DB
 *
 * Reads pages from the sync database (page_base and page_conflict) and the local page table, and
 * folds server conflict versions back into the base tables.
 */
public class PageDao {
	private static final String TAG = "InkSpace-PageDao";
	
	/* The context of this class*/
	private  Context context;
	/**
	 * Shared instance filled on the first getInstance call; every later call returns it, whatever
	 * context is passed, and some methods also reach it directly through this static field.
	 */
	private static PageDao pageDao; 
	/* InkSpaceDBHelper to access database*/
	private InkSpaceDBHelper dbHelper;
	
	
	/**
	 * Private, so instances come only through getInstance; the context is kept for the helper and
	 * DAO lookups made later.
	 */
	private PageDao(Context context) {
		this.context = context;
	}
	
	/**
	 * Creates the instance on first use; the context of that first caller is the one every caller
	 * shares afterwards.
	 */
	public static PageDao getInstance(Context context) {
		if(pageDao == null) {
			pageDao = new PageDao(context);
		}
		
		return pageDao;
	}	
	
	/**
	 * Decides from the page row in the edit table alone. The result is true when the page or its
	 * properties carry edit status 1, or when either local edit date is later than lastSyncDate.
	 * For example, with lastSyncDate 1000, both flags 0 and local_edit_date 1500, the result is
	 * true. When the page has no edit row the zero defaults stay and the result is false.
	 * INTERNAL_ERROR is thrown if the edit database cannot be opened.
	 */
	private boolean isPageHaveLocalEdits(int pageId, long lastSyncDate) throws CloudError {
		InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		
		if(!dbHelper.initDB()) {
			InkLog.d(TAG, "InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		
		SQLiteDatabase db = dbHelper.getDB();
		// Column order fixes the indexes read below: 0 is the page edit flag, 1 the property edit
		// flag, 2 the page edit date and 3 the property edit date.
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
		// At most one row is expected for a local id; only the first row is read.
		Cursor cursor = db.query("page", projection, selection, selectionArgs, null, null, null);
		if(cursor.moveToFirst()) {
			existingPageEditStatus = cursor.getInt(0);
			existingPagePropertyEditStatus = cursor.getInt(1);
			existingEditDate = cursor.getLong(2);
			existingPagePropertyEditDate = cursor.getLong(3);
			
			// Child edit status and local_child_edit_date are not part of this test, so
			// element-only changes do not count here.
			if(existingPageEditStatus == 1 || existingPagePropertyEditStatus == 1 || 
					existingEditDate > lastSyncDate || existingPagePropertyEditDate > lastSyncDate) {
				isPageHavingLocalEdits = true;
			}
		}
		
		//close API should always be called after using the cursor
		InkSpaceDBHelper.closeCursor(cursor);
		return isPageHavingLocalEdits;
	}
	
	/**
	 * Applies the server's element list for one page. When the page has local child edits and the
	 * server sent elements, or when running in base mode, it first writes the server page row into
	 * page_conflict. Each server element is then matched to a local id and inserted, copied or
	 * updated, with one notification element added per server element. In base mode it finally
	 * adds notifications for elements created or deleted locally. The response is conflicted only
	 * in the child-edit-plus-server-elements case; otherwise its defaults are untouched.
	 */
	private ParseUploadSyncResponse.UploadResponse updateChildLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync,
			PageEntity pageEntity, int documentLocalId, NotificationData.Page nPage, boolean isBase) throws CloudError {
		ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
		
		//local child edits while the server has element changes for this page, or a base copy: copy the remote page
		if((pageEntity.getPageChildEditStatus() == 1 && pageEntitySync.elementEntitySyncList.size() > 0) || isBase) {
			//if its base, copy remote page
			//for elements decide individually
			if(pageEntity.getPageChildEditStatus() == 1 && pageEntitySync.elementEntitySyncList.size() > 0) {
				// Both flags are set together on this path only, so a non-conflicted response
				// keeps its default retry value.
				uploadResponse.setConflicted(true);
				uploadResponse.setNeedToRetry(false);
			}
			
			// The final false makes insertPageFromServerToTable write into page_conflict, and that
			// call also replaces the page_property_conflict rows with the server properties, so
			// the conflict copy is complete before any element is touched.
			insertPageFromServerToTable(dbHelper, pageEntitySync, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);
		}
		
		//take every element from server and decide accordingly
		for(ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {
			// ElementDao is a shared instance, so fetching it inside the loop only repeats the
			// lookup.
			ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			
			int elementLocalId = -1;
			// A lookup error with code 4002 is treated as an element the device does not know yet
			// and becomes -1; any other error stops the whole page update and propagates to the
			// caller.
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
			
			// The notification element is added to the page before its fields are set, so the
			// values set below land on the object nPage already holds.
			NotificationData.Element nElement = new NotificationData.Element();
			nPage.addElement(nElement);
			
			//if element does not exist, copy it, else update it
			if(elementLocalId == -1) {
				// In base mode the local id comes from the element id map for this server id, so
				// an element seen before keeps its local id; a fresh id is allocated and recorded
				// only when no mapping exists.
				if(isBase) {
					//remote changes, get an local element id
					int elementIdToInsert = elementDao.getUniqueElementId(dbHelper, elementEntitySync.serverId);
					//if there is no existing id for this remote element, create a new id
					if(elementIdToInsert == -1) {
						// The new id, the current user and the server id are stored together, so a
						// later response for the same server element resolves to this id.
						elementIdToInsert = elementDao.getElementIdToInsert();
						ContentValues uniqueIdValues = new ContentValues();
						uniqueIdValues.put("id", elementIdToInsert);
						uniqueIdValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
						uniqueIdValues.put("server_id", elementEntitySync.serverId);
					
						elementDao.insertUniqueElementId(dbHelper, uniqueIdValues);
					}
					
					// Action 2 reports the element as newly arrived from the server.
					nElement.setElementId(elementIdToInsert);
					nElement.setAction((byte) 2);
					
					//its from base, insert it into base tables
					elementDao.insertElementFromServerToTable(dbHelper, elementEntitySync, elementIdToInsert, 
							pageEntity.getDocumentId(), pageEntity.getLocalId(), documentLocalId, false);	
				}else {
					// Outside base mode, ElementDao.insertElementFromServer receives nElement and
					// fills it itself, which is why no id or action is set here.
					elementDao.insertElementFromServer(pageEntity.getDocumentId(), pageEntity.getLocalId(), dbHelper, elementEntitySync, documentLocalId, nElement, true);
				}
			}else {
				// Action 1 reports an update to an element the device already has; in base mode it
				// becomes 4 below when the server reports the element deleted.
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
					// Outside base mode the existing local element is updated in place, and
					// ElementDao completes the notification.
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
				
				// A server id of -1 marks an element created on this device and never uploaded; it
				// is reported with action 3 and appended as a new notification entry.
				if(elementEntity.getEditStatus() == 1 && elementEntity.getServerId() == -1L) {
					//element edited locally and not yet on the server
					nElement.setElementId(elementEntity.getLocalId());
					nElement.setAction((byte) 3);
					
					nPage.addElement(nElement);
				}else if(elementEntity.getEditStatus() == 1 && elementEntity.getDeleteStatus() == 1) {
					//element marked deleted but still having local edits
					nElement.setElementId(elementEntity.getLocalId());
					// Unlike the branch above, this one goes through addOrUpdateElement, because
					// an element that has a server id can already have an entry from the server
					// loop.
					nElement.setAction((byte) 5);
					
					nPage.addOrUpdateElement(nElement);
				}
			}
		}
		
		// Example: with page child edit status 1 and three server elements, the response is
		// conflicted and not retried; with child edit status 0 it keeps its defaults even though
		// all three elements were applied.
		return uploadResponse;
	}
	
	/**
	 * Only page_update_date is written here, matched by server id. Version and last_modified_date
	 * are written by the callers after the child changes, and a page_base row with no matching
	 * server id is left as it is.
	 */
	private void updatePageLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync) {
		ContentValues pageValues = new ContentValues();
		pageValues.put("page_update_date", pageEntitySync.pageUpdateDate);
		dbHelper.getDB().update("page_base", pageValues, "server_id = ?", new String[] {String.valueOf(pageEntitySync.serverId)});
	}
	
	/**
	 * Brings the page's property rows in line with the server. When the server sent properties,
	 * the target table (base or conflict) is emptied for the page and refilled. When it sent none,
	 * a conflict copy starts from the base properties. In base mode the property update date is
	 * also stored on the page_base row.
	 */
	private void updatePropertyLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync, 
			int pageLocalId, boolean isBase) throws CloudError {
		//replace the existing base or conflict page properties with the server property values
		if(pageEntitySync.properties != null) {
			// isBase picks the property table: page_property_base when true,
			// page_property_conflict when false.
			String tableName = isBase ? "page_property_base" : "page_property_conflict";
			
			// Rows are deleted first so that properties the server no longer has disappear; the
			// loop below only inserts.
			dbHelper.getDB().delete(tableName, "page_id = ?", new String[] { String.valueOf(pageLocalId) });
			
			// One ContentValues is reused for every insert: page_id stays fixed while property and
			// value are overwritten on each pass.
			ContentValues propValues = new ContentValues();
			propValues.put("page_id", pageLocalId);
			for(String oKey : pageEntitySync.properties.keySet()) {
				String oValue = pageEntitySync.properties.get(oKey);
				// A null value is skipped, so after the delete above that property is simply
				// absent. For example, server properties {title: "A", color: null} leave a single
				// row, for title.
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
			// Nothing is removed from page_property_conflict first; the base rows are inserted
			// alongside any rows the page already has there.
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
			// Matched by server id, like updatePageLevelChangesFromServer; it runs whether or not
			// the server sent properties, so the property date advances in both cases.
			ContentValues propUpdateDate = new ContentValues();
			propUpdateDate.put("page_property_update_date", pageEntitySync.propertyUpdateDate);
			
			dbHelper.getDB().update("page_base", propUpdateDate, "server_id = ?", 
					new String[] {
							String.valueOf(pageEntitySync.serverId)
					});
		}
	}
	
	/**
	 * Sets one page property in the edit tables. The page is first pulled into the edit table.
	 * Then, inside one edit-database transaction, the property row is updated or inserted and the
	 * page and its document are flagged as having property edits. Any failure rolls the
	 * transaction back and surfaces as a CloudError.
	 */
	public void addMetaData(int docId, int pageLocalId, String propertyName, String propertyValue)
			throws CloudError {
		// copy page from base to main table
		if (!copyPageFromBaseToMain(docId, pageLocalId)) {
			throw CloudError.INTERNAL_ERROR;
		}
		// copyPageFromBaseToMain above runs its own transaction and completes before this one
		// opens, so the page row and its base properties already exist in the edit tables when
		// they are changed here.
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (!dbHelper.initDB()) {
			throw CloudError.INTERNAL_ERROR;
		}
		try {
			// Read before the transaction opens; SYNCING is kept, and any other status, SYNCED
			// included, becomes NOT_SYNCED.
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
			// The update comes first and doubles as the existence test: a positive row count means
			// the property was already there, so no insert follows.
			String where = "page_id = ? AND property = ? ";
			String[] whereArgs = new String[] { String.valueOf(pageLocalId),	propertyName };
			int iRowsAffected = dbHelper.getDB().update("page_property", oValues, where, whereArgs);
			if (iRowsAffected > 0) {
				ContentValues oAffValues = new ContentValues();
				oAffValues.put("sync_status", iPageSyncStatus.ordinal());
				oAffValues.put("page_property_edit_status",	1);
				oAffValues.put("local_property_edit_date", System.currentTimeMillis());
				
				// Also marks the document as having child edits, using the
				// page_property_edit_status value 1 because no edit_status key is present.
				iRowsAffected = updatePageEditStatusWithValues(dbHelper, docId, pageLocalId, oAffValues);
				if (iRowsAffected <= 0) {
					InkLog.i(TAG, "Failed to add metadata for page @" + pageLocalId + " [" + oValues.toString() + "]");
					throw CloudError.INTERNAL_ERROR;
				} else {
					InkLog.i(TAG, "Successfully updated metadata for page @" + pageLocalId + " [" + oValues.toString() + "]");
					// Commits only when both the property row and the page and document flags were
					// written; the return below still passes through the finally block that ends
					// the transaction.
					dbHelper.getDB().setTransactionSuccessful();
				}
				return;
			}
			// insert returns -1 on failure; a row id of 0 is treated as failure as well.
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
			// CloudErrors pass through unchanged; any other exception, such as a database error,
			// becomes INTERNAL_ERROR.
			if(ex instanceof CloudError) {
				throw (CloudError) ex;
			}else {
				throw CloudError.INTERNAL_ERROR;
			}
		} finally {
			// end the transaction
			if (dbHelper.getDB().inTransaction()) {
				// Ending a transaction that was never marked successful rolls back its writes; the
				// inTransaction check covers failures that happen before
				// beginTransactionNonExclusive.
				dbHelper.getDB().endTransaction();
			}
		}
	}
	
	/**
	 * Compares a server page with the local page without touching the database, and returns a
	 * response whose conflicted flag is the only field it sets. Deletion is checked first. Only
	 * when neither side deleted the page are the page, property and child levels compared, and any
	 * one of them is enough for a conflict.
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
				// A conflict needs both a newer server date and a local edit flag: server
				// pageUpdateDate 200 against local 150 with edit_status 1 conflicts; the same
				// dates with edit_status 0 do not.
				uploadResponse.setConflicted(true);
			}
			
			//remote changes, property changed remotely and user updated local properties too
			if(pageEntitySync.propertyUpdateDate > pageEntity.getPagePropertyUpdateDate()
					&& pageEntity.getPagePropertyEditStatus() == 1) {
				// The same rule for properties, using the property update dates and
				// page_property_edit_status.
				uploadResponse.setConflicted(true);
			}
			
			//if there are elements added for this page in both sides, its a conflict
			if(pageEntity.getPageChildEditStatus() == 1 && pageEntitySync.elementEntitySyncList.size() > 0) {
				// Child edits are compared without dates: any server element at all, against a
				// local child edit flag of 1, counts as a conflict.
				uploadResponse.setConflicted(true);
			}
		}
		
		// needToRetry is not touched here, so it keeps the response default.
		return uploadResponse;
	}
	
	/**
	 * Makes sure the page has a row in the edit table before a local change. The document is
	 * copied first. If the page is already in the edit table nothing else happens, and if it has
	 * no base row either, the call succeeds without copying. Otherwise the base row and its
	 * properties are inserted into the edit tables inside an edit-database transaction, and the
	 * base row is flagged edit_status 1 in the sync database. The method is synchronized on the
	 * shared instance, so concurrent calls through it cannot both find the page missing and insert
	 * it twice.
	 */
	public synchronized boolean copyPageFromBaseToMain(int documentLocalId, int pageLocalId) throws CloudError {
		//copy document from base to main table
		if(!DocumentDao.getInstance(context).copyDocumentFromBaseToMain(documentLocalId)) {
			throw CloudError.INTERNAL_ERROR;
		}
		
		// Assigns the shared dbHelper field; savePreviewImage relies on this assignment after
		// calling this method.
		dbHelper = InkSpaceDBHelper.getInstance(context);
		
		if(!dbHelper.initDB()) {
			InkLog.e(TAG, "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		
		// COUNT(*) returns exactly one row, so the value read, not moveToFirst, tells whether the
		// page exists.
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
					// getBasePage throws for a missing row, so the not-found case is caught below
					// instead of checking for a null result.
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
					// The transaction covers only the edit-database writes; the page_base flag
					// further down is written through the sync database helper.
					dbHelper.getDB().beginTransactionNonExclusive();
					
					ContentValues pageValues = new ContentValues();
					
					// Every column is copied unchanged, edit flags and local edit dates included.
					// Because the local edit dates start out equal, getPage reports no edits for
					// the page until one of them moves forward.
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
					
					// Read through the sync helper; each base property becomes a page_property row
					// under the same page id.
					List<MetaDataEntity> baseMetaDataList = getMetaDataListBase(pageLocalId, syncDbHelper);
					
					// page_id, property and value are all set on every pass, so reusing one
					// ContentValues carries nothing over between rows.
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
					// The flag records that an edit copy now exists; deleteEditedPageReferences
					// and deleteEditedPageReferencesForceFully set it back to 0 when the edit copy
					// is removed.
					basePageValues.put("edit_status", 1);
					
					int result = updateBasePage(basePageValues, pageLocalId, syncDbHelper);
					
					// Anything other than exactly one updated base row returns false before
					// setTransactionSuccessful, so the finally block rolls back the page and
					// property inserts; the callers in this class then raise INTERNAL_ERROR.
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
		
		// Also reached when the page was already in the edit table.
		return true;
	}
	
	//copy from base to conflict table without overwriting the old page
	public boolean copyPageFromBaseToConflictTable(InkSpaceSyncDBHelper syncDbHelper, int pageLocalId) throws CloudError {
		// Copies a base page, its document and its properties into the conflict tables, unless the
		// page already has a conflict row; in that case the existing conflict copy is kept as it
		// is. A page with no base row ends in the not-found error from getBasePage. Elements are
		// not copied here.
		try {
			boolean isPageExist = false;
			// The cursor is closed right after the count is read, before any other query runs.
			Cursor cursor = syncDbHelper.getDB().query("page_conflict", new String[] { "COUNT (*)" },
						"local_id = ?", new String[] { String.valueOf(pageLocalId) }, null, null, null);
			
			if(cursor.moveToFirst() && cursor.getInt(0) != 0) {
				isPageExist = true;
			}
			
			InkSpaceDBHelper.closeCursor(cursor);
			
			InkLog.i(TAG,  "Is Document Present In Conflict Table : " + isPageExist);
			
			if(!isPageExist) {
				// Can throw; the catch below passes CloudErrors through unchanged.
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
					// The conflict copy gets edit_status 0 only when the base row has no page,
					// property or child edits and is SYNCED. For example, a base row with only
					// page_child_edit_status 1 gets edit_status 1. The other flags are copied
					// unchanged.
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
				
				// Only an insert is done, never an update, because the existence check above found
				// no conflict row for the page.
				int id = (int) syncDbHelper.getDB().insert("page_conflict", "", pageValues);
				
				if(id <= 0) {
					InkLog.e(TAG, "Failed to insert page into base table from main table");
					throw CloudError.INTERNAL_ERROR;
				}
				
				InkLog.i(TAG, "Successfully inserted a page into base table from main table with values, pageID#" + 
								basePage.getLocalId() + " : " + "document#" +
								basePage.getDocumentId() + ")");
				
				List<MetaDataEntity> baseMetaDataList = getMetaDataListBase(pageLocalId, syncDbHelper);
				
				// getMetaDataListBase returns a list even when it is empty, so the loop does
				// nothing for a page without properties.
				if(baseMetaDataList != null && baseMetaDataList.size() >= 0) {
					for(MetaDataEntity metaDataEntity : baseMetaDataList) {
						ContentValues metaDataValues = new ContentValues();
						
						//copy all metadata from base page
						metaDataValues.put("page_id", pageLocalId);
						metaDataValues.put("property", metaDataEntity.getProperty());
						metaDataValues.put("value", metaDataEntity.getValue());
						
						long metaDataId = syncDbHelper.getDB().insert("page_property_conflict", "", metaDataValues);
						
						// insert returns -1 on failure; that aborts the copy with INTERNAL_ERROR.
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
	 * Empties all base page data in the sync database: elements through ElementDao first, then
	 * properties, then page rows. Returns the number of page_base rows deleted.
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
	 * Same as clearBasePages, for the conflict tables; returns the number of page_conflict rows
	 * deleted.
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
	 * Same clearing for the edit database's element, page_property and page tables; returns the
	 * number of page rows deleted.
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
	
	/**
	 * Folds a page's conflict version back into page_base. getConflictedPage falls back to the
	 * base row, so a page with no conflict row has its base row rewritten from itself. A deleted
	 * version removes the page from both sync tables and shifts later pages down. Otherwise the
	 * base row is overwritten with cleared flags, properties and elements are taken from the
	 * conflict tables, and the conflict rows are removed.
	 */
	public void copyPageFromConflictToBaseTable( InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int pageId ) throws CloudError {
		
		PageEntity pageEntityConflict = getConflictedPage( inkSpaceSyncDBHelper, pageId );
		
		if( pageEntityConflict.getDeleteStatus() == 1 ) {
			// Each delete call also removes the elements, property rows and preview file of its
			// copy; the logged numbers count only the page rows removed.
			InkLog.i("InkSpace-PageDao", "Deleted #" + deleteConflictedPageReferences( inkSpaceSyncDBHelper, pageEntityConflict.getLocalId() ) + " records from PAGE_CONFLICTED table.");
			InkLog.i("InkSpace-PageDao", "Deleted #" + deleteBasePageReferences( inkSpaceSyncDBHelper, pageEntityConflict.getLocalId() ) + " records from PAGE_BASE table.");
			// Pages after the deleted one move back by one, in both page_base and page. For a
			// deleted page at index 3, pages at 4 and above drop to 3 and up.
			updatePageIndexOnDelete( inkSpaceSyncDBHelper, pageEntityConflict.getDocumentId(), pageEntityConflict.getPageIndex() );
			return;
		}
		
		//copy page from conflict to base page table.
		ContentValues contentValues = new ContentValues();
		contentValues.put( "local_id", pageEntityConflict.getLocalId() );
		contentValues.put( "server_id", pageEntityConflict.getServerId() );
		contentValues.put("document_id",  pageEntityConflict.getDocumentId());
		// generatePageIndexForServerVersion can shift other pages up by one in both databases and
		// records the chosen index, so this call has effects beyond the value it returns.
		contentValues.put("page_index", generatePageIndexForServerVersion( inkSpaceSyncDBHelper, pageEntityConflict.getDocumentId(), pageEntityConflict.getPageIndex()));
		contentValues.put( "version", pageEntityConflict.getVersion() );
		contentValues.put( "preview_image_path", pageEntityConflict.getPreviewImagePath() );
		// Flags, sync, conflict and upload statuses are reset so the base row reads as a clean,
		// synced server copy; dates and resolve_conflict come from the conflict row.
		contentValues.put( "edit_status", (short) 0 );
		contentValues.put( "delete_status", pageEntityConflict.getDeleteStatus() );
		contentValues.put( "sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal() );
		contentValues.put( "conflict_status", (short) 0 );
		contentValues.put( "upload_status", (short) 0 );
		contentValues.put( "last_sync_date", pageEntityConflict.getLastSyncDate() );
		contentValues.put( "created_date", pageEntityConflict.getCreatedDate() );
		contentValues.put( "last_modified_date", pageEntityConflict.getLastModifiedDate() );
		contentValues.put("page_property_edit_status", (short) 0);
		contentValues.put("page_child_edit_status", (short) 0);
		contentValues.put("page_update_date", pageEntityConflict.getPageUpdateDate());
		contentValues.put("page_property_update_date", pageEntityConflict.getPagePropertyUpdateDate() );
		contentValues.put("resolve_conflict",  pageEntityConflict.getResolveConflict());
		contentValues.put("local_edit_date", pageEntityConflict.getLocalEditDate());
		contentValues.put("local_property_edit_date", pageEntityConflict.getLocalPropertyEditDate());
		contentValues.put("local_child_edit_date", pageEntityConflict.getLocalChildEditDate() );
		
		String[] pageIdArray = { String.valueOf( pageEntityConflict.getLocalId() ) };
		// An update that matches exactly one row counts as success. Otherwise, including when
		// there is no base row, an insert is tried, and if that fails INTERNAL_ERROR is raised.
		int rowsAffected = inkSpaceSyncDBHelper.getDB().update("page_base", contentValues, "local_id = ? ",pageIdArray);
		if( rowsAffected == 1 ){
			InkLog.i("InkSpace-PageDao", "Successfully updated a base page with values from a conflict table (doc#" + pageEntityConflict.getDocumentId() + " : page#" + pageEntityConflict.getLocalId() + ")");
		}else{
			long success = inkSpaceSyncDBHelper.getDB().insert("page_base", "", contentValues );
			if( (int) success <= 0 ){
				InkLog.e("InkSpace-PageDao", "Failed to  inserted a page into base table from conflict table."); 
				throw CloudError.INTERNAL_ERROR;
			}else{
				InkLog.i("InkSpace-PageDao", "Successfully updated a base page with values from a conflict table (doc#" + pageEntityConflict.getDocumentId() + " : page#" + pageEntityConflict.getLocalId() + ")");
			}
		}
			 
		// delete all metadata for base page
		List<MetaDataEntity> metaDataList = getMetaDataListConflicted( inkSpaceSyncDBHelper, pageEntityConflict.getLocalId() );
					 
		// The conflict properties read just above fully replace the base property rows deleted
		// here.
		long deletedCount = inkSpaceSyncDBHelper.getDB().delete("page_property_base", "page_id =? ", new String[] { String.valueOf( pageEntityConflict.getLocalId() ) } );
		InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from base page (page_id = " + pageEntityConflict.getLocalId() + ") deleted Count : " + deletedCount ); 
		
		//copy metadata from conflict table to base table.
		for( MetaDataEntity metaDataEntity : metaDataList ){
				ContentValues metaContentValues = new ContentValues();
				metaContentValues.put( "page_id",  pageEntityConflict.getLocalId() );
				metaContentValues.put( "property", metaDataEntity.getProperty() );
				metaContentValues.put( "value", metaDataEntity.getValue() );
				long insertedCount = inkSpaceSyncDBHelper.getDB().insert( "page_property_base", "", metaContentValues );
				// insert returns -1 on failure; any non-negative row id moves on to the next
				// property.
				if( insertedCount >= 0 ){ 
						continue;
				}else{
					InkLog.i("InkSpace-PageDao", "Failed to add metadata for base page @" + pageEntityConflict.getLocalId() + " [" + metaContentValues.toString() +"]");
					throw CloudError.INTERNAL_ERROR;
				}
		}   
				
		//copy elements list.
		List<ElementEntity> elementList = ElementDao.getInstance( CloudInkSpace.getCloudInkSpaceContext() ).getConflictedElementListOnly( inkSpaceSyncDBHelper, pageEntityConflict.getDocumentId(), pageEntityConflict.getLocalId() );
		// Each element returned by getConflictedElementListOnly is copied back by ElementDao, one
		// element id at a time.
		for( ElementEntity elementEntity: elementList  ){
			ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyElementFromConflictToBaseTable( inkSpaceSyncDBHelper, elementEntity.getLocalId() );
		}
		
		// Removes the page's conflict row, its property rows and its elements once their contents
		// are in the base tables.
		deleteConflictedPageReferences( inkSpaceSyncDBHelper, pageEntityConflict.getLocalId() );
		
		return;
	}
	
	
	/**
	 * Moves the state of a just-uploaded page from the edit table into page_base. Page columns
	 * come from the edit row; properties come from the upload response when it has them; the
	 * non-deleted elements in the response are copied by ElementDao. The edit row is deleted when
	 * it no longer carries any edit, and a page_ids mapping is added for the server id if none
	 * exists. Any failure surfaces as a CloudError.
	 */
	public void copyPageFromMainToBaseTable( ParseUploadSyncResponse.PageEntitySync pageEntitySync, InkSpaceSyncDBHelper inkSpaceSyncDBHelper ) throws CloudError {
		
		PageEntity pageEntityMain = null;
		
		try{
			// Throws the not-found error if the page has no edit row; it is caught below and
			// rethrown unchanged.
			pageEntityMain = getPageEdited( pageEntitySync.localId );
			
			ContentValues contentValues = new ContentValues();
			
			contentValues.put( "local_id", pageEntityMain.getLocalId() );
			contentValues.put( "server_id", pageEntityMain.getServerId() );
			contentValues.put("document_id",  pageEntityMain.getDocumentId() );
			contentValues.put("page_index", pageEntityMain.getPageIndex() );
			contentValues.put( "version", pageEntityMain.getVersion() );
			contentValues.put( "preview_image_path", pageEntityMain.getPreviewImagePath() );
			// Same rule as the conflict copies: edit_status is 0 only when no page, property or
			// child edit is pending and the page is SYNCED.
			if( pageEntityMain.getEditStatus() == 0 && pageEntityMain.getPagePropertyEditStatus() == 0 && pageEntityMain.getPageChildEditStatus() == 0 && 
					pageEntityMain.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal() ){
				contentValues.put( "edit_status", (short) 0 );
			}else{ // 1 or 2 or else
				contentValues.put( "edit_status", (short) 1 );
			}
			contentValues.put( "delete_status", pageEntityMain.getDeleteStatus() );
			contentValues.put( "sync_status", pageEntityMain.getSyncStatus() );
			contentValues.put( "conflict_status", pageEntityMain.getConflictStatus() );
			contentValues.put( "upload_status", pageEntityMain.getUploadStatus() );
			contentValues.put( "last_sync_date", pageEntityMain.getLastSyncDate() );
			contentValues.put( "created_date", pageEntityMain.getCreatedDate() );
			contentValues.put( "last_modified_date", pageEntityMain.getLastModifiedDate() );
			contentValues.put( "page_property_edit_status", pageEntityMain.getPagePropertyEditStatus() );
			contentValues.put( "page_child_edit_status", pageEntityMain.getPageChildEditStatus() );
			contentValues.put("page_update_date", pageEntityMain.getPageUpdateDate());
			contentValues.put( "page_property_update_date", pageEntityMain.getPagePropertyUpdateDate() );
			// A local edit date is copied only when the matching flag is not 1. For a page still
			// being edited the base row therefore keeps its older date, and getPage sees the edit
			// row as newer. Example: edit_status 1 with local_edit_date 900 leaves a base date of
			// 700 in place, and getPage reports edit_status 1.
			if( pageEntityMain.getEditStatus() != 1 ){
				contentValues.put("local_edit_date", pageEntityMain.getLocalEditDate() );
			}
			if( pageEntityMain.getPagePropertyEditStatus() != 1 ){
				contentValues.put( "local_property_edit_date", pageEntityMain.getLocalPropertyEditDate() );
			}
			if( pageEntityMain.getPageChildEditStatus() != 1 ){
				contentValues.put( "local_child_edit_date", pageEntityMain.getLocalChildEditDate() );
			}
			
			String[] pageIdArray = { String.valueOf( pageEntitySync.localId ) };
			// Update by local id first; if that does not match exactly one row, an insert is tried
			// instead.
			int rowsAffected = inkSpaceSyncDBHelper.getDB().update("page_base", contentValues, "local_id = ? ",pageIdArray);
			if( rowsAffected == 1 ){
				InkLog.i("InkSpace-PageDao", "Successfully updated a base page with values from a main table, pageID#" + pageEntityMain.getLocalId() + " : of document#" + pageEntityMain.getDocumentId() + ")");
			}else{
				long success = inkSpaceSyncDBHelper.getDB().insert("page_base", "", contentValues );
				if( (int) success <= 0 ){
					InkLog.e("InkSpace-PageDao", "Failed to insert page into base table from main table");
					throw CloudError.INTERNAL_ERROR;
				}else {
					InkLog.i("InkSpace-PageDao", "Successfully inserted a page into base table from main table with values, pageID#" + pageEntityMain.getLocalId() + " : document#" + pageEntityMain.getDocumentId() + ")");
				}
			}
			 
			// delete all metadata for base page, if there are properties, else do not do anything.
			if( pageEntitySync.properties != null && pageEntitySync.properties.size() >= 0 ) {
				long deletedCount = inkSpaceSyncDBHelper.getDB().delete("page_property_base", "page_id =? ", new String[] { String.valueOf( pageEntitySync.localId ) } );
				InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from base page (page_id = " + pageEntitySync.localId + ") deleted Count : " + deletedCount ); 
							
				//copy metadata from main table to base table.
				for( String metadataProperty : pageEntitySync.properties.keySet() ){
						ContentValues metaContentValues = new ContentValues();
						metaContentValues.put( "page_id", pageEntitySync.localId );
						metaContentValues.put( "property", metadataProperty );
						// Null values are put as they are here, whereas
						// updatePropertyLevelChangesFromServer skips them.
						metaContentValues.put( "value", pageEntitySync.properties.get(metadataProperty) );
						long insertedCount = inkSpaceSyncDBHelper.getDB().insert( "page_property_base", "", metaContentValues );
						if( insertedCount >= 0 ){ 
								continue;
						}else{
							InkLog.i("InkSpace-PageDao", "Failed to add metadata for base page @" + pageEntitySync.localId + " [" + metaContentValues.toString() +"]");
							throw CloudError.INTERNAL_ERROR;
						}
				}    
			}			
					
			//copy elements.
			for( ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList ){
				// Elements reported as deleted are skipped, so this call neither creates nor
				// refreshes their base rows.
				if( elementEntitySync.isDeleted ){
					continue;
				}
				ElementDao.getInstance( context ).copyElementFromMainToBaseTable( elementEntitySync, inkSpaceSyncDBHelper );
			}
			
			//Delete if nothing is edited for page.
			if( pageEntityMain.getEditStatus() == 0 && pageEntityMain.getPagePropertyEditStatus() == 0 && pageEntityMain.getPageChildEditStatus() == 0 &&
					pageEntityMain.getSyncStatus() == 2 ){
				// deletePage removes the edit row, its properties, its elements and its preview
				// file without checking flags, and resets edit_status in page_base; it throws the
				// not-found error if no row was deleted. The condition requires all three flags at
				// 0 and sync_status equal to 2.
				deletePage( pageEntityMain.getLocalId() );
			}
			
			// Goes through the static instance, the same object getInstance returns. The mapping
			// ties the server id to the page's local id so that later server responses for this
			// page resolve to it.
			if( pageDao.getUniquePageId( inkSpaceSyncDBHelper, pageEntitySync.serverId ) == -1 ){
				ContentValues values = new ContentValues();
				values.put( "id" , pageEntityMain.getLocalId());
				values.put( "server_id", pageEntitySync.serverId );
				values.put( "user_id",  UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId() );
				pageDao.insertUniquePageId( inkSpaceSyncDBHelper, values );
			}
			
		}catch(CloudError ce){
			throw ce;
		}catch( Exception e ){
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}
	}
	
	

	 
	/**
	 * For each page returned by getAllSyncedPages(userId, db), which selects page_base and
	 * page_conflict rows whose document_id equals the first argument, records a local id to server
	 * id mapping in page_ids and has ElementDao do the same for the page's elements. user_id comes
	 * from UserDao, not from the parameter. insertUniquePageId throws when an insert fails, which
	 * stops the loop.
	 */
	public void copyPageIds( int userId, SQLiteDatabase inkSpaceSQLiteDB ) throws CloudError {
		List<PageEntity> pageList = getAllSyncedPages( userId, inkSpaceSQLiteDB );
		for( PageEntity pageEntity: pageList ){
			
			ContentValues values = new ContentValues();
			values.put( "id" , pageEntity.getLocalId() );
			values.put( "server_id" , pageEntity.getServerId()) ;
			values.put( "user_id",  UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId() );
			insertUniquePageId( inkSpaceSQLiteDB, values);
			 
			ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyElementIds( userId, pageEntity.getLocalId(), inkSpaceSQLiteDB );
		}
 	 
	}
	
	
	/**
	 * Creates an empty page at the end of a document. The document is pulled into the edit tables
	 * first. The page row (new local id, index after the highest existing one, edit_status 1) and
	 * the document's child-edit flags are then written in one edit-database transaction, and the
	 * new row is read back and returned.
	 */
	public PageEntity createPage( int documentId ) throws CloudError {
		int success = 0;
		int pageId;
		DocumentDao documentDao = DocumentDao.getInstance( context );
		if( documentDao.copyDocumentFromBaseToMain( documentId ) == false ){
			throw CloudError.INTERNAL_ERROR;
		}
		try{
			dbHelper = InkSpaceDBHelper.getInstance( context );
			if( dbHelper.initDB() == false )  	throw CloudError.INTERNAL_ERROR;
			ContentValues values = new ContentValues();
			// getPageIdToInsert and getNewPageIndexToInsert read both databases, and both run
			// before the transaction begins. Example: a base maximum index of 4 and an edit
			// maximum of 6 give page_index 7.
			values.put("local_id",  getPageIdToInsert() );
			values.put("document_id",  documentId );
			values.put("page_index", getNewPageIndexToInsert( null, documentId) );
			values.put("edit_status",  1 );
			values.put( "local_edit_date", System.currentTimeMillis() );
			dbHelper.getDB().beginTransactionNonExclusive();
			// The row id returned by insert is used as the page id for the read-back below.
			success = (int) dbHelper.getDB().insert("page", "", values );
			if( success > 0 ){
				pageId = success;
			}else{
				 InkLog.i("InkSpace-PageDao","Failed to create Page" );
				 throw CloudError.INTERNAL_ERROR;
			}
			// The same rule as for pages, applied to the document: SYNCING is kept, and anything
			// else becomes NOT_SYNCED.
			InkSpaceFileManager.SyncStatus syncStatus = documentDao.getDocumentSyncStatus( documentId );
			if( syncStatus != InkSpaceFileManager.SyncStatus.SYNCING ){
				syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
			}
			ContentValues values2 = new ContentValues();
			values2.put("sync_status", syncStatus.ordinal() );
			// document_child_edit_status 1 and a fresh local_child_edit_date record that the
			// document gained a page.
			values2.put("document_child_edit_status", 1);
			values2.put( "local_child_edit_date", System.currentTimeMillis() );
			if( documentDao.updateDocumentEditStatusWithValues( dbHelper, documentId, values2 ) > 0 ){
				InkLog.i("InkSpace-PageDao","Successfully created a page in document (document_id = " + documentId + ")"); 
			}else{
				InkLog.i("InkSpace-PageDao","Failed to create Page"); 
				throw CloudError.INTERNAL_ERROR;
			}
			dbHelper.getDB().setTransactionSuccessful();
			// The return value is computed before the finally block ends the transaction, which is
			// when the marked transaction is committed.
			return getPageEdited( pageId );
		} catch (Exception e) {
			InkLog.printStackTrace(e);
			if ( e instanceof CloudError ) {
				throw (CloudError) e;
			}
			throw CloudError.INTERNAL_ERROR;
		} finally {
			if( dbHelper.getDB().inTransaction() ) {
				dbHelper.getDB().endTransaction();
			}
		}
	}
 
	
	//Deleting document child = page.
	public int deleteEditedPageReferences( InkSpaceDBHelper inkSpaceDBHelper, int pageId ) throws CloudError {
		// Removes a page's edit copy, but only as far as its flags allow. Elements are always
		// deleted through ElementDao. The preview file is deleted only when edit_status is 0. The
		// page row and its properties are removed, and the base edit flag reset, only when all
		// three edit flags are 0, so a page with pending edits keeps its row. The result is the
		// number of page rows deleted, or the count from the last element deletion when the page
		// row stays.
		int noOfRowsAffected = 0;
		PageEntity pageEntity = null;
		try{
			pageEntity = getPageEdited( pageId );
		}catch( CloudError ce ){
			// A missing edit row is tolerated: the page is then null and only the element cleanup
			// below runs.
			if( ce.getErrorCode() == 4001 ) {
				pageEntity = null;
			}else{
				throw ce;
			}
		}
		
		//Delete all elements under this page.
		Cursor elementCur = inkSpaceDBHelper.getDB().query("element", new String[] {"local_id" }, "page_id = ?",
				new String[] { String.valueOf( pageId ) }, null, null, null);
		if (elementCur.moveToFirst()) {
			do {
				int localId;
				// A null local id is passed on as 0.
				if(elementCur.isNull(0)){
					localId = 0;
				}else{
					localId = elementCur.getInt(0);
				}
				// Each call overwrites the count, so only the last element's result survives
				// unless the page row is deleted later.
				noOfRowsAffected = ElementDao.getInstance( CloudInkSpace.getCloudInkSpaceContext() ).deleteEditedElementReferences( inkSpaceDBHelper, localId );
			} while (elementCur.moveToNext());
		}
		InkSpaceDBHelper.closeCursor( elementCur );
		
		//DELETING THUMBNAILS
		if( pageEntity != null && pageEntity.getEditStatus() == 0 ){
			Cursor pageCur = inkSpaceDBHelper.getDB().query("page", new String[] {"preview_image_path" }, "local_id = ?",
					new String[] { String.valueOf( pageId ) }, null, null, null);
			if (pageCur.moveToFirst()) {
				ArrayList<String> thumbnailPathList = new ArrayList<String>();
				if( !pageCur.isNull( 0 ) ){
					thumbnailPathList.add( pageCur.getString(0) );
				}
 				// The list holds at most one path; a null column leaves it empty.
 				CacheFile.deleteFiles( thumbnailPathList );
			}
			InkSpaceDBHelper.closeCursor( pageCur );
		}
		
		//REVERT THE CHANGES TO BASE TABLE.
		if( pageEntity != null && pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 && pageEntity.getPageChildEditStatus() == 0 ){
			// The base flag is reset before the edit rows are removed; none of these writes run
			// inside a transaction here.
			InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance( CloudInkSpace.getCloudInkSpaceContext() );
			ContentValues contentValues = new ContentValues();
			contentValues.put( "edit_status", (short) 0 );
			
			inkSpaceSyncDBHelper.getDB().update( "page_base", contentValues, "local_id = ?", new String[]{  String.valueOf( pageId ) });
			inkSpaceDBHelper.getDB().delete( "page_property", "page_id = ?", new String[]{  String.valueOf( pageId ) });
			noOfRowsAffected = inkSpaceDBHelper.getDB().delete("page", "local_id = ?", new String[]{  String.valueOf( pageId ) });
			
		} 		
		
		// A zero count is logged and returned, not thrown; callers decide whether it is an error.
		if( noOfRowsAffected > 0 ) {
			InkLog.i("InkSpace-PageDao","No.of rows deleted @ PAGE " + String.format("local_id=%s", pageId ) + " is #"+ noOfRowsAffected );
			return noOfRowsAffected;
		}else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page#" + pageId  );
			return 0;
		}
	}
	
	/**
	 * Removes a page from the base tables, together with its base elements (through ElementDao),
	 * its preview file and its property rows. Returns the number of page_base rows deleted, or 0
	 * when the page had no base row; a missing row is not an error here.
	 */
	public int deleteBasePageReferences( InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int pageId ) throws CloudError {
		//first delete all elements under this page.
		Cursor elementCur = inkSpaceSyncDBHelper.getDB().query("element_base", new String[] {"local_id" }, "page_id = ?",
				new String[] { String.valueOf( pageId ) }, null, null, null);
		if (elementCur.moveToFirst()) {
			do {
				int localId;
				if(elementCur.isNull(0)){
					localId = 0;
				}else{
					localId = elementCur.getInt(0);
				}
				ElementDao.getInstance( CloudInkSpace.getCloudInkSpaceContext() ).deleteBaseElementReferences( inkSpaceSyncDBHelper, localId );
			}while (elementCur.moveToNext());
		}
		InkSpaceDBHelper.closeCursor( elementCur );

		Cursor pageCur = inkSpaceSyncDBHelper.getDB().query("page_base", new String[] {"preview_image_path" }, "local_id = ?",
				new String[] { String.valueOf( pageId ) }, null, null, null);
		if (pageCur.moveToFirst()) {
			ArrayList<String> thumbnailPathList = new ArrayList<String>();
			if( !pageCur.isNull( 0 ) ){
				thumbnailPathList.add( pageCur.getString( 0 ) );
			}
			// The preview file is deleted while the row still exists, since the path is known only
			// from that row.
			CacheFile.deleteFiles( thumbnailPathList );
		}
		
		InkSpaceDBHelper.closeCursor( pageCur );
		// Properties are deleted by page_id before the page row, and their count is not reported.
		inkSpaceSyncDBHelper.getDB().delete("page_property_base", "page_id = ?", new String[]{ String.valueOf( pageId )} );		
		
		int deletedRows = inkSpaceSyncDBHelper.getDB().delete("page_base", "local_id = ?", new String[]{  String.valueOf( pageId )} );		
		if( deletedRows > 0 ) {
			InkLog.i("InkSpace-PageDao","No.of rows deleted @ PAGE_BASE " + String.format("local_id=%s", pageId ) + " is #"+ deletedRows );
			return deletedRows;
		}else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page_base#" + pageId  );
			return 0;
		}
			 
	}
	
	/**
	 * Conflict-table counterpart of deleteBasePageReferences: the conflict elements, the preview
	 * file named by the conflict row, the page_property_conflict rows and the page_conflict row
	 * are removed, and the page row count is returned.
	 */
	public int deleteConflictedPageReferences( InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int pageId ) throws CloudError {
		//first delete all elements under this page.
		Cursor elementCur = inkSpaceSyncDBHelper.getDB().query("element_conflict", new String[] {"local_id" }, "page_id = ?",
				new String[] { String.valueOf( pageId ) }, null, null, null);
		if (elementCur.moveToFirst()) {
			do {
				int localId;
				if(elementCur.isNull(0)){
					localId = 0;
				}else{
					localId = elementCur.getInt(0);
				}
				ElementDao.getInstance( CloudInkSpace.getCloudInkSpaceContext() ).deleteConflictedElementReferences( inkSpaceSyncDBHelper, localId );
			}while (elementCur.moveToNext());
		}
		InkSpaceDBHelper.closeCursor( elementCur );

		Cursor pageCur = inkSpaceSyncDBHelper.getDB().query("page_conflict", new String[] {"preview_image_path" }, "local_id = ?",
				new String[] { String.valueOf( pageId ) }, null, null, null);
		if (pageCur.moveToFirst()) {
			ArrayList<String> thumbnailPathList = new ArrayList<String>();
			if( !pageCur.isNull( 0 ) ){
				thumbnailPathList.add( pageCur.getString( 0 ) );
			}
			CacheFile.deleteFiles( thumbnailPathList );
		}
		InkSpaceDBHelper.closeCursor( pageCur );
				
		inkSpaceSyncDBHelper.getDB().delete("page_property_conflict", "page_id = ?", new String[]{  String.valueOf( pageId ) });		
		
		int deletedRows = inkSpaceSyncDBHelper.getDB().delete("page_conflict", "local_id = ?", new String[]{  String.valueOf( pageId ) });		
		if( deletedRows > 0 ) {
			InkLog.i("InkSpace-PageDao","No.of rows deleted @ PAGE_CONFLICT " + String.format("local_id=%s", pageId ) + " is #"+ deletedRows );
			return deletedRows;
		}else{ 
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page_conflict#" + pageId  );
			return 0;
		}
			 
	}
	
	/**
	 * Shortcut that always uses the forced edit-table deletion, so edit flags do not protect the
	 * page row.
	 */
	public void deleteEditTableValuesOfPage( InkSpaceSyncDBHelper inkSpaceSyncDBHelper, PageEntity pageEntity, boolean includeThumbnail ) throws CloudError {
		deleteEditTableValuesOfPage( inkSpaceSyncDBHelper, pageEntity, includeThumbnail, true );
	}

    /**
     * Unconditional removal of a page's edit copy: every element through ElementDao's forced
     * deletion, the preview file, the page_property rows and the page row, plus resetting
     * edit_status in page_base. Unlike deleteEditedPageReferences, no edit flag is checked.
     * Returns the page rows deleted, or 0 if there was no edit row.
     */
    public int deleteEditedPageReferencesForceFully(InkSpaceDBHelper inkSpaceDBHelper,int pageid) throws CloudError {
        SQLiteDatabase db = inkSpaceDBHelper.getDB();
        //get elements in page
        Cursor cursor = db.query("element",new String[]{"local_id"},"page_id = ?",new String[]{String.valueOf(pageid)},null,null,null);
        if (cursor.moveToFirst()) {
            do {
               int elementId = cursor.isNull(0) ? 0 : cursor.getInt(0);
               //delete elements in page
                ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteEditedElementReferencesForceFully(inkSpaceDBHelper, elementId);

            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);

        cursor = db.query("page",new String[]{"preview_image_path"},"local_id = ?",new String[]{String.valueOf(pageid)},null,null,null);
        if(cursor.moveToFirst()){
            ArrayList<String> files = new ArrayList<String>();
            if (!cursor.isNull(0)) {
                files.add(cursor.getString(0));
            }
            CacheFile.deleteFiles(files);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        // When the page has no base row, this update matches nothing.
        InkSpaceSyncDBHelper dbSyncHelper= InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        ContentValues contentValues = new ContentValues();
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
     * Removes one property from a page's edit copy and marks the page and its document as having
     * property edits, inside an edit-database transaction. Only the successful path returns. If
     * the property row did not exist, or the flags could not be written, control falls through to
     * the INTERNAL_ERROR at the end.
     */
    public void deleteMetaData(int documentId, int pageId, String property) throws CloudError {
        if (!copyPageFromBaseToMain(documentId, pageId)) {
            throw CloudError.INTERNAL_ERROR;
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            try {
                // Read before the transaction opens.
                InkSpaceFileManager.SyncStatus status = getPageSyncStatus(pageId);
                if (status != InkSpaceFileManager.SyncStatus.SYNCING) {
                    status = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                }

                dbHelper.getDB().beginTransactionNonExclusive();
                // Property names must match exactly; no row for the name leaves rowsAffected at 0.
                int rowsAffected = dbHelper.getDB().delete("page_property", "page_id = ? AND property = ? ",
                        new String[]{String.valueOf(pageId), property});
                if (rowsAffected > 0) {
                    ContentValues values = new ContentValues();
                    values.put("sync_status", status.ordinal());
                    values.put("page_property_edit_status", 1);
                    values.put("local_property_edit_date", System.currentTimeMillis());

                    // The page and its document are updated only after a row was removed.
                    rowsAffected = updatePageEditStatusWithValues(dbHelper, documentId, pageId, values);
                    if (rowsAffected > 0) {
                        InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from page (page_id = " + pageId + ") name : " + property);
                        dbHelper.getDB().setTransactionSuccessful();
                        return;
                    }
                } else {
                    // The missing-property case is logged here and then ends in the INTERNAL_ERROR
                    // thrown after the try block.
                    InkLog.i("InkSpace-PageDao", "Failed to delete metadata from page (page_id = " + pageId + ") name : " + property);
                }
            } catch (Exception e) {
                if (e instanceof CloudError) {
                    throw (CloudError) e;
                }
                throw CloudError.INTERNAL_ERROR;
            } finally {
                // Without setTransactionSuccessful, the delete is rolled back here.
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        }
        // Reached when the database cannot be opened, and by every path that did not return above.
        InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * Forced removal of the edit copy that turns an empty result into PAGE_NOT_FOUND. It is
     * synchronized like copyPageFromBaseToMain, so through the shared instance it does not
     * interleave with a copy into the edit table.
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

        if(row_count<=0) {
            InkLog.i("InkSpace-PageDao", "Failed to delete edit page");
            throw CloudError.PAGE_NOT_FOUND;
        }
        return row_count;
    }

    /**
     * Removes the base copy with deleteBasePageReferences and reports PAGE_NOT_FOUND when no
     * page_base row was deleted.
     */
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
     * Chooses the page index for a server page about to enter page_base, and makes room for it.
     * The ceiling is the highest non-deleted base index, raised to the temporary index that
     * ParseDownloadSyncResponse keeps. A missing or too-large index becomes ceiling + 1, and only
     * edit pages at or above it move up. An index within range keeps its value, and pages at or
     * above it move up by one in both databases. The chosen index is recorded with
     * ParseDownloadSyncResponse.putIndex.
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
        // Example: with ceiling 5 and server index 3, the result is 3, after base and edit pages
        // at 3, 4 and 5 become 4, 5 and 6. A server index of 9, or null, gives 6.
        if (pageIndex == null || pageIndex > maxIndex) {
            pageIndex = ++maxIndex;
            //Update page index to edit table
            updatePageIndexOnEditTable(documentId, pageIndex, true);
            // Recorded so that getMaxPageIndexFromBase, which reads
            // ParseDownloadSyncResponse.maxTemporaryIndex, can take this index into account for
            // the next page.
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
     * Returns the edit-table properties when the page has any; only when that list is empty does
     * it fall back to page_property_base, and the two sources are never mixed. A page whose edit
     * properties were all removed therefore shows its base properties.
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
            // The early return keeps base rows out whenever the edit table holds at least one
            // property for the page.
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
     * Lists every page of a document, deleted ones included: base rows first, then edit rows, each
     * replacing a base entry with the same local id. LinkedHashMap keeps each id at the position
     * of its first insertion, so replaced pages stay in base order and edit-only pages follow. The
     * document id is concatenated into the SQL text as an int.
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
     * Reads the document's pages from page_base and page_conflict in the given database, base rows
     * first. Unlike getConflictedPageList, a base row wins here: a conflict row is added only for
     * a local id the base table does not have. Deleted rows are included.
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
     * Returns the base property row for one page and property name, or null when there is none.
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
     * Reads one page_base row. It throws PAGE_NOT_FOUND when no row exists and INTERNAL_ERROR when
     * the database cannot be opened. Several callers catch the not-found case to treat a missing
     * page as a normal outcome.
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

    /**
     * Passing -1 for both the last id and the count turns paging off: the last-id filter is
     * dropped because -1 is not positive, and SQLite treats LIMIT -1 as no limit.
     */
    public ArrayList<PageEntity> getBasePageList(int documentId) throws CloudError {
        return getBasePageList(documentId, -1, -1);
    }

    /**
     * Looks up the version in page_base first and falls back to the edit table only when no base
     * row is found; -1 means neither table has the page. A stored version of -1 in the base row
     * also triggers the fallback.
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
     * Looks for the property in page_property_conflict first and then in page_property_base.
     * Unlike getBaseMetadata, absence from both tables raises INTERNAL_ERROR instead of returning
     * null.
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
                InkSpaceDBHelper.closeCursor(conflictMetaDataCursor);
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
     * Returns the conflict version of the page when one exists, otherwise its base version, and
     * PAGE_NOT_FOUND when neither exists. The edit table is not consulted.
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

            dbHelp.closeCursor(cursor);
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
     * Conflict table only; returns null rather than throwing when the page has no conflict row.
     * The helper is used without initDB, so it must already be open.
     */
    public PageEntity getConflictedPageOnly(InkSpaceSyncDBHelper dbSyncHelp, int pageId) throws CloudError {
        PageEntity page = null;
        Cursor cursor = dbSyncHelp.getDB().query("page_conflict", null, "local_id = ?", new String[] { String.valueOf(pageId) }, null, null, null);
        if (cursor.moveToFirst()) {
            page = new PageEntity(cursor);
            dbSyncHelp.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-PageDao", "Conflict Page Not found !!!");
            dbSyncHelp.closeCursor(cursor);
        }
        return page;

    }

    /**
     * Opens the sync database and delegates; a database that cannot be opened is reported as
     * INTERNAL_ERROR.
     */
    public ArrayList<PageEntity> getConflictedPagesOnly(int documentId) throws CloudError {
        InkSpaceSyncDBHelper dbHelp = InkSpaceSyncDBHelper.getInstance(context);
        if (dbHelp.initDB()) {
            return getConflictedPagesOnly(documentId, dbHelp);
        }
        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * Counts the page's element rows in the edit database whose edit_status is non-zero. A failed
     * database open raises a plain Exception rather than a CloudError.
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
     * Returns last_modified_date from the page_base row, or -1 when the page has no base row.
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
     * Returns the largest page_index among the document's non-deleted base pages, or 0 when there
     * are none, raised to ParseDownloadSyncResponse.maxTemporaryIndex when that is at least as
     * large. Example: a base maximum of 4 and a temporary maximum of 6 give 6. A null helper is
     * replaced by the shared one, opened here.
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
        // IFNULL turns the NULL that MAX returns for no rows into 0, so the cursor holds one
        // non-null value.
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
        if (index <= tempMax) {
            // Take the index from temp
            index = tempMax;
        }
        return index;
    }

    /**
     * Edit-table counterpart, without the temporary index; returns 0 both when there are no pages
     * and when the edit database cannot be opened.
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
     * Returns the page's property rows from the edit table only, or an empty list when it has
     * none.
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

  /**
   * Returns the base property list of a page.
   *
   * @param pageId,
   *            unique ID of the page.
   * @return the property list of a page.
   * @throws CloudError internal error.
   */
  public List<MetaDataEntity> getMetaDataListBase(int pageId) throws CloudError {

    // Opens the sync database through the application context and delegates; the two-argument
    // overload calls initDB again.
    InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
    if (!helper.initDB()) {
      throw CloudError.INTERNAL_ERROR;
    }

    return getMetaDataListBase(pageId, helper);

  }
  /**
   * returns the conflicted property list of a page.
   *
   * @param pageId,
   *            unique ID of the page.
   * @return the meta data list.
   * @throws CloudError if an internal error occurs.
   */
  public List<MetaDataEntity> getMetaDataListConflicted(int pageId) throws CloudError {

    // Opens the sync database and delegates to the overload that reads page_property_conflict.
    InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
    if (!helper.initDB()) {
      throw CloudError.INTERNAL_ERROR;
    }

    return getMetaDataListConflicted(helper, pageId);

  }

  /**
   * Returns the meta data entity for the given page and property identifier.
   * Returns null if the identifier was not found.
   *
   * @param pageId,
   *            unique ID of the page.
   * @param propertyName,
   *            the property name to retrieve.
   * @return the found entity or null if not exists.
   * @throws CloudError internal error.
   */
  public MetaDataEntity getMetadata(int pageId, String propertyName) throws CloudError {

    // Edit table only; the base property is not consulted when the page has no edit copy.
    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String[] args = {String.valueOf(pageId), propertyName};
    String selectQuery = "SELECT * FROM page_property WHERE page_id = ? AND property = ?";

    Cursor cursor = dbHelper.getDB().rawQuery(selectQuery, args);

    MetaDataEntity metaDataEntity = null;

    if (cursor.moveToFirst()) {
      metaDataEntity = new MetaDataEntity(cursor);
      InkSpaceDBHelper.closeCursor(cursor);
    }

    InkSpaceDBHelper.closeCursor(cursor);

    return metaDataEntity;
  }

  /**
   * This methods checks for the maximum page index of the base table and the new to inserted page/version from the edit
   * table.
   * Increase the result and returns for insert.
   *
   * @param helper     database instance, will be generated if it is null.
   * @param documentId unique id of the document.
   * @return the max page index and the page index of the new page/version.
   * @throws CloudError internal error.
   */
  public int getNewPageIndexToInsert(InkSpaceSyncDBHelper helper, int documentId) throws CloudError {
    // The index for a new page is one past the larger of the base ceiling (temporary indexes
    // included) and the edit ceiling. Example: base 3, temporary 5 and edit 4 give 6. Nothing is
    // shifted here, unlike in generatePageIndexForServerVersion.
    if (helper == null) {
      helper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
      if (!helper.initDB()) {
        InkLog.i("InkSpace-PageDao",
            "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
        throw CloudError.INTERNAL_ERROR;
      }
    }

    int max = Math.max(getMaxPageIndexFromBase(helper, documentId), getMaxPageIndexFromEdit(documentId));
    return max + 1;
  }

  /**
   * retrieves a page with the given page unique ID.
   *
   * @param localId the unique id.
   * @return The page entity.
   * @throws CloudError internal error or the page was not found.
   */
  public PageEntity getPage(int localId) throws CloudError {

    // Merges a page's base and edit copies. The base row supplies the page. When an edit row
    // exists, its three local edit dates are compared with the base ones to set the edit flags,
    // and for a newer page edit the preview path and delete status are taken from the edit row. A
    // page found only in the edit table gets each flag set when the matching date is not -1.
    // PAGE_NOT_FOUND is raised only when neither table has the page.
    PageEntity basePage = null;

    InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
    if (!syncDBHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select  *  from page_base where local_id = " + localId;
    Cursor cur = syncDBHelper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      basePage = new PageEntity(cur);
      syncDBHelper.closeCursor(cur);
    } else {
      syncDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
    }

    dbHelper = InkSpaceDBHelper.getInstance(context);
    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    selectQuery = "select  *  from page where local_id = " + localId;
    cur = dbHelper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      PageEntity encapsulateEdit = new PageEntity(cur);
      InkSpaceDBHelper.closeCursor(cur);

      if (basePage != null) {

        // Example: a base local_edit_date of 100 and an edit one of 250 give edit_status 1 and the
        // edit preview. Equal dates, as right after copyPageFromBaseToMain, give edit_status 0 and
        // keep the base preview and delete status.
        if (encapsulateEdit.getLocalEditDate() > basePage.getLocalEditDate()) {
          basePage.setPreviewImagePath(encapsulateEdit.getPreviewImagePath());
          basePage.setDeleteStatus(encapsulateEdit.getDeleteStatus());
          basePage.setEditStatus(1);
        } else {
          basePage.setEditStatus(0);
        }

        if (encapsulateEdit.getLocalPropertyEditDate() > basePage.getLocalPropertyEditDate()) {
          basePage.setPagePropertyEditStatus(1);
        } else {
          basePage.setPagePropertyEditStatus(0);
        }
        if (encapsulateEdit.getLocalChildEditDate() > basePage.getLocalChildEditDate()) {
          basePage.setPageChildEditStatus(1);
        } else {
          basePage.setPageChildEditStatus(0);
        }

        // resolve_conflict is taken from the edit row; every other base column, page_index
        // included, stays as stored in page_base.
        basePage.setResolveConflict(encapsulateEdit.getResolveConflict());

        return basePage;
      } else {
        // Any date other than -1 sets the flag; the edit row's own flag columns are overwritten
        // either way.
        if (encapsulateEdit.getLocalEditDate() != -1) {
          // it is a new page
          encapsulateEdit.setEditStatus(1);
        } else {
          encapsulateEdit.setEditStatus(0);
        }

        if (encapsulateEdit.getLocalPropertyEditDate() != -1) {
          // it is a new page
          encapsulateEdit.setPagePropertyEditStatus(1);
        } else {
          encapsulateEdit.setPagePropertyEditStatus(0);
        }

        if (encapsulateEdit.getLocalChildEditDate() != -1) {
          // it is a new page
          encapsulateEdit.setPageChildEditStatus(1);
        } else {
          encapsulateEdit.setPageChildEditStatus(0);
        }

        return encapsulateEdit;
      }
    } else {
      InkSpaceDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Edit Page Not found !!!");

      if (basePage == null) {
        throw CloudError.PAGE_NOT_FOUND;
      }

      // Without an edit row, the base row is returned with its stored flags.
      return basePage;
    }

  }

  /**
   * get the number of pages of the document.
   *
   * @param documentId the unique id of the document.
   * @return the page number.
   * @throws CloudError internal error.
   */
  public int getPageCount(int documentId) throws CloudError {

    // Counts the document's non-deleted pages in the edit table only. COUNT(*) yields one row, so
    // the error branch is reached only for a null cursor.
    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select count(*) from page where document_id = " + documentId + " and delete_status = 0";

    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);

    if ((cur == null) || (!(cur.getCount() > 0))) {
      InkSpaceDBHelper.closeCursor(cur);
      InkLog.d("InkSpace-PageDao", "InkSpace - A database error occured");
      throw CloudError.INTERNAL_ERROR;
    }

    cur.moveToFirst();
    int pageCount = cur.getInt(0);
    InkSpaceDBHelper.closeCursor(cur);

    return pageCount;

  }

  /**
   * get the page entity from private database.
   *
   * @param localId the page unique id.
   * @return the page entity.
   * @throws CloudError if an internal error occured or the page not exists.
   */
  public PageEntity getPageEdited(int localId) throws CloudError {

    // Returns the page's edit-table row, or PAGE_NOT_FOUND when it is absent; several callers
    // catch that error to treat the page as having no edit copy.
    PageEntity page = null;
    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select  *  from page where local_id = " + localId;
    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      page = new PageEntity(cur);
      InkSpaceDBHelper.closeCursor(cur);
    } else {
      InkSpaceDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Edit Page Not found !!!");
      throw CloudError.PAGE_NOT_FOUND;
    }

    return page;

  }

  /**
   * returns the correct id to use for inserting a new page depending on the
   * latest items in the table. Note: pages of collaborative and non-collaborative
   * documents could be mixed inside the table !
   *
   * @return the ID to use.
   * @throws CloudError internal error.
   */
  public int getPageIdToInsert() throws CloudError {

    // Picks a local id above every id SQLite has handed out for page, page_base and page_conflict,
    // read from their SQLITE_SEQUENCE rows; a table without a sequence row counts as 0. The nested
    // comparisons return the largest of the three plus one. Example: page 10, page_base 7 and
    // page_conflict 12 give 13; page 10, page_base 15 and page_conflict 12 give 16. page_ids is
    // not consulted.
    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select seq from SQLITE_SEQUENCE where name='page'";
    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);

    int maxCountNonCollabDoc = 0;
    if (cur.moveToFirst()) {
      maxCountNonCollabDoc = cur.getInt(0);
    }
    InkSpaceDBHelper.closeCursor(cur);

    InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
    if (!syncDBHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuerySyncBase = "select seq from SQLITE_SEQUENCE where name='page_base'";
    cur = syncDBHelper.getDB().rawQuery(selectQuerySyncBase, null);

    int maxCountCollabDocBase = 0;
    if (cur.moveToFirst()) {
      maxCountCollabDocBase = cur.getInt(0);
    }
    InkSpaceDBHelper.closeCursor(cur);

    String selectQuerySyncEdit = "select seq from SQLITE_SEQUENCE where name='page_conflict'";
    cur = syncDBHelper.getDB().rawQuery(selectQuerySyncEdit, null);
    int maxCountCollabDocEdit = 0;
    if (cur.moveToFirst()) {
      maxCountCollabDocEdit = cur.getInt(0);
    }
    syncDBHelper.closeCursor(cur);

    if (maxCountCollabDocBase < maxCountNonCollabDoc) {
      if (maxCountNonCollabDoc < maxCountCollabDocEdit) {
        return maxCountCollabDocEdit + 1;
      } else {
        return maxCountNonCollabDoc + 1;
      }
    } else {
      if (maxCountCollabDocBase < maxCountCollabDocEdit) {
        return maxCountCollabDocEdit + 1;
      } else {
        return maxCountCollabDocBase + 1;
      }
    }

  }

  public ArrayList<PageEntity> getPageList(int documentId) throws CloudError {
    return getPageList(documentId, -1, -1);
  }

  /**
   * Returns the synchronization status for the given page local-ID.
   *
   * @param pageLocalId,
   *            unique ID of the page.
   * @return the status, of the sync status.
   * @throws CloudError  internal error.
   * @throws Exception   if an internal error occurs.
   */
  public InkSpaceFileManager.SyncStatus getPageSyncStatus(int pageLocalId) throws Exception {

    // Reads sync_status from the edit row if there is one, otherwise from the base row, and maps
    // the stored number to SyncStatus by ordinal; a value outside the enum's range throws an index
    // exception. A page found in neither table raises INTERNAL_ERROR.
    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR; // database not enabled
    }

    String selectQuery = "select sync_status from page where local_id = " + pageLocalId;

    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);

    if (cur.moveToFirst()) {
      InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[cur.getInt(0)];
      InkSpaceDBHelper.closeCursor(cur);
      return syncStatus;
    } else {
      InkLog.d("InkSpace-PageDao", "Edit Page not found !!!");
      InkSpaceDBHelper.closeCursor(cur);
    }

    InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(context);
    if (!helper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR; // database not enabled
    }

    selectQuery = "select sync_status from page_base where local_id = " + pageLocalId;

    cur = helper.getDB().rawQuery(selectQuery, null);

    if (cur.moveToFirst()) {
      InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[cur.getInt(0)];
      helper.closeCursor(cur);
      return syncStatus;
    } else {
      helper.closeCursor(cur);
      InkLog.d("InkSpace-PageDao", "InkSpace - A database error occured");
      throw CloudError.INTERNAL_ERROR;
    }
  }

  /**
   * Same merge as getPage, but keyed by server id and with the base row required: a page that
   * exists only in the edit table raises PAGE_NOT_FOUND. Only the first matching row of each table
   * is used.
   */
  public PageEntity getPageWithServerId(long id) throws CloudError {

    PageEntity basePage = null;

    InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

    if (!syncDBHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select  *  from page_base where server_id = " + id;
    Cursor cur = syncDBHelper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      basePage = new PageEntity(cur);
      syncDBHelper.closeCursor(cur);
    } else {
      syncDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
      throw CloudError.PAGE_NOT_FOUND;
    }

    dbHelper = InkSpaceDBHelper.getInstance(context);
    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    selectQuery = "select  *  from page where server_id = " + id;
    cur = dbHelper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      PageEntity encapsulateEdit = new PageEntity(cur);
      InkSpaceDBHelper.closeCursor(cur);

      if (encapsulateEdit.getLocalEditDate() > basePage.getLocalEditDate()) {
        basePage.setPreviewImagePath(encapsulateEdit.getPreviewImagePath());
        basePage.setDeleteStatus(encapsulateEdit.getDeleteStatus());
        basePage.setEditStatus(1);
      } else {
        basePage.setEditStatus(0);
      }

      if (encapsulateEdit.getLocalPropertyEditDate() > basePage.getLocalPropertyEditDate()) {
        basePage.setPagePropertyEditStatus(1);
      } else {
        basePage.setPagePropertyEditStatus(0);
      }

      if (encapsulateEdit.getLocalChildEditDate() > basePage.getLocalChildEditDate()) {
        basePage.setPageChildEditStatus(1);
      } else {
        basePage.setPageChildEditStatus(0);
      }

      basePage.setResolveConflict(encapsulateEdit.getResolveConflict());

      return basePage;
    } else {
      InkSpaceDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Edit Page Not found !!!");
    }

    return basePage;

  }

  /**
   * get a list of edited or new pages.
   *
   * @param documentId the unique id of the document.
   * @return the list of pages.
   * @throws CloudError internal error.
   */
  public ArrayList<PageEntity> getPagesEdited(int documentId) throws CloudError {

    // Returns the document's edit-table pages whose page, property or child edit flag is 1,
    // ordered by page_index. Flagged deleted pages are included.
    LinkedHashMap<Integer, PageEntity> localIdsToBeLinkedNewPages = new LinkedHashMap<>();
    String selectQueryDocument = " where document_id = " + documentId;

    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select * from page" + selectQueryDocument
        + " and (edit_status=1 or page_property_edit_status=1 or page_child_edit_status=1)";
    selectQuery += " order by page_index ASC ";

    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);

    if (cur.moveToFirst()) {
      do {

        PageEntity pageEntity = new PageEntity(cur);

        localIdsToBeLinkedNewPages.put(pageEntity.getLocalId(), pageEntity);

      } while (cur.moveToNext());
    }

    InkSpaceDBHelper.closeCursor(cur);

    return new ArrayList<>(localIdsToBeLinkedNewPages.values());

  }

  /**
   * returns the resolve conflict flag for the given page identifier.
   *
   * @param pageId the unique page id.
   * @return the flag. (0|1)
   * @throws CloudError if an internal error occurs.
   */
  public int getResolveConflictFlag(int pageId) throws CloudError {

    // Returns resolve_conflict from the edit row, or 0 when the page has no edit row. In this
    // class the column is set to 1 by manageConflictWithLocalVersion and to 2 for a keep-both
    // copy.
    InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
    if (!dbHelper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR;
    }

    int resolveConflict = 0;
    SQLiteDatabase db = dbHelper.getDB();
    Cursor c = db.query("page", new String[]{"resolve_conflict"},
        "local_id = ?", new String[]{String.valueOf(pageId)}, null, null, null);

    if (c.moveToFirst()) {
      resolveConflict = c.getInt(0);
    }

    InkSpaceDBHelper.closeCursor(c);

    return resolveConflict;
  }

  /**
   * returns the unique page id mapped to the given server id, or -1 if none exists.
   */
  public int getUniquePageId(InkSpaceSyncDBHelper helper, long serverId) throws CloudError {

    // When several rows match, the first one the query returns is used; the helper must already be
    // open.
    String selectQuery = "select id from page_ids where server_id = " + serverId;
    Cursor cur = helper.getDB().rawQuery(selectQuery, null);

    int id = -1;
    if ((cur != null) && (cur.getCount() > 0)) {
      cur.moveToFirst();
      id = cur.getInt(0);
    }
    helper.closeCursor(cur);
    return id;

  }

  /**
   * Adds a page that came from the server to page_base or page_conflict; deleted pages are
   * skipped. The local id is the one already mapped to the server id, or a new id that is then
   * recorded in page_ids. After the page row is written, the notification gets the id and action
   * 2, the document's page_id is set when setPageId is 1, the properties with non-null values are
   * inserted, and every element is inserted through ElementDao with its own notification element.
   */
  public void insertPageFromServer(int documentId, InkSpaceSyncDBHelper helper,
                                   ParseUploadSyncResponse.PageEntitySync pageSync, int setPageId, boolean isBase,
                                   NotificationData.Page notificationPage)
      throws CloudError {

    if (pageSync.isDeleted) {
      return;
    }

    // Reusing the mapped id keeps a page the device has seen before under its old local id.
    int uniquePageId = getUniquePageId(helper, pageSync.serverId);
    if (uniquePageId == -1) {
      uniquePageId = getPageIdToInsert();
      ContentValues values = new ContentValues();
      values.put("id", uniquePageId);
      values.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
      values.put("server_id", pageSync.serverId);
      insertUniquePageId(helper, values);
    }

    // Nothing below runs when the row could not be written; the notification then stays unfilled.
    if (insertPageFromServerToTable(helper, pageSync, documentId, uniquePageId, isBase)) {
      notificationPage.setPageId(uniquePageId);

      notificationPage.setAction((byte) 2);

      // When setPageId is 1, page_id on the document's base or conflict row is set to this page.
      if (setPageId == 1) {

        ContentValues values = new ContentValues();
        values.put("page_id", uniquePageId);

        String table = "document_base";
        if (!isBase) {
          table = "document_conflict";
        }
        helper.getDB().update(table, values, "local_id = ?",
            new String[]{String.valueOf(documentId)});
      }

      // These rows are inserted without deleting earlier rows first.
      if (pageSync.properties != null) {
        ContentValues values = new ContentValues();
        values.put("page_id", uniquePageId);

        Set<String> keys = pageSync.properties.keySet();
        for (String k : keys) {
          String value = pageSync.properties.get(k);
          if (value == null) {
            continue;
          }
          values.put("property", k);
          values.put("value", value);

          if (isBase) {
            helper.getDB().insert("page_property_base", "", values);
          } else {
            helper.getDB().insert("page_property_conflict", "", values);
          }
        }
      }

      // One notification element is added per server element, deleted ones included, before
      // ElementDao fills it.
      for (ParseUploadSyncResponse.ElementEntitySync elementSync : pageSync.elementEntitySyncList) {
        NotificationData.Element element = new NotificationData.Element();
        notificationPage.addElement(element);
        ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertElementFromServer(documentId,
            uniquePageId, helper, elementSync, setPageId, element, isBase);
      }

    }
  }

  /**
   * Writes the page row for a server page into page_base or page_conflict and returns whether a
   * row was written. The document row is ensured first, through DocumentDao, with no server data.
   * An existing row is updated without touching its page_index. A new base row gets its index from
   * generatePageIndexForServerVersion, which shifts other pages, while a new conflict row keeps
   * the server index. For the conflict table, the page properties are then replaced from the
   * server data.
   */
  public boolean insertPageFromServerToTable(InkSpaceSyncDBHelper helper,
                                             ParseUploadSyncResponse.PageEntitySync pageSync, int documentId,
                                             int pageId, boolean isBase) throws CloudError {

    // insertDocumentFromServer
    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertDocumentFromServerToTable(helper, null,
        documentId, isBase);

    ContentValues values = new ContentValues();

    values.put("local_id", pageId);
    values.put("document_id", documentId);
    // With a null pageSync, only local_id and document_id are written.
    if (pageSync != null) {
      values.put("server_id", pageSync.serverId);
      values.put("page_index", pageSync.pageIndex);
      values.put("version", pageSync.version);
      values.put("last_modified_date", pageSync.updateDate);
      values.put("created_date", pageSync.createDate);

      values.put("page_update_date", pageSync.pageUpdateDate);
      values.put("page_property_update_date", pageSync.propertyUpdateDate);

      values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
      values.put("delete_status", (pageSync.isDeleted) ? 1 : 0);
    }

    int result = 0;
    String table = "page_conflict";
    if (isBase) {
      table = "page_base";
    }

    Cursor c = helper.getDB().query(table, new String[]{"COUNT(*)"}, "local_id = ?",
        new String[]{String.valueOf(pageId)}, null, null, null);
    boolean hasEntry = c.moveToFirst() && c.getInt(0) > 0;
    InkSpaceDBHelper.closeCursor(c);

    if (hasEntry) {
      // An existing row keeps its position: dropping page_index means the server index does not
      // reorder a page that is already stored.
      values.remove("page_index");
      result = helper.getDB().update(table, values, "local_id = ?", new String[]{String.valueOf(pageId)});
    } else {
      if (isBase) {
        // getAsInteger returns null when no index was put, and generatePageIndexForServerVersion
        // then appends the page after the current ceiling.
        values.put("page_index",
            generatePageIndexForServerVersion(helper, documentId, values.getAsInteger("page_index")));
      }
      result = (int) helper.getDB().insert(table, "", values);
    }

    if (!isBase && pageSync != null) {
      updatePropertyLevelChangesFromServer(helper, pageSync, pageId, false);
    }

    // update returns the affected rows and insert returns a row id (-1 on failure), so in either
    // case a positive value means the row was written.
    return result > 0;
  }

  /**
   * Same insert into page_ids, using the helper's database.
   */
  public void insertUniquePageId(InkSpaceSyncDBHelper helper, ContentValues values) throws CloudError {
    insertUniquePageId(helper.getDB(), values);
  }

  /**
   * checks whether a conflict resolution is in progress for the page.
   *
   * @param pageLocalId the unique page id.
   * @return true if the current conflict is resolving.
   * @throws CloudError if a database error occurs.
   */
  public boolean isPageConflictResolvingInProgress(int pageLocalId) throws CloudError {

    // True when the edit row has a non-zero resolve_conflict, false when the row is missing.
    // manageConflictWithLocalVersion sets it to 1 and a keep-both copy sets it to 2, while
    // resetResolveConflictFlag clears only 1.
    boolean isResolvingInProgress = false;

    InkSpaceDBHelper openHelper = InkSpaceDBHelper.getInstance(context);
    if (!openHelper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR;
    }

    Cursor cursor = openHelper.getDB().query("page",
        new String[]{"resolve_conflict"}, "local_id = ?",
        new String[]{String.valueOf(pageLocalId)}, null, null, null);

    if (cursor.moveToFirst()) {
      isResolvingInProgress = (cursor.getInt(0) != 0);
    }
    InkSpaceDBHelper.closeCursor(cursor);

    return isResolvingInProgress;
  }

  /**
   * check if the page was conflicted or not ?
   *
   * @param pageLocalId the unique page Id.
   * @return true if the base page is marked as conflicted.
   * @throws CloudError if an error during the database access occures.
   */
  public boolean isPageConflicted(int pageLocalId) throws CloudError {

    // True only when the page_base row has conflict_status 1; a missing base row is logged and
    // gives false.
    boolean isConflicted = false;

    InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(context);
    if (!helper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select conflict_status from page_base where local_id = " + pageLocalId;

    Cursor cur = helper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      isConflicted = (cur.getInt(0) == 1);
    } else {
      InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
    }
    helper.closeCursor(cur);

    return isConflicted;
  }


    /**
     * Inserts a page record as a new page into page table.
     * Used for resolve conflict keep both version.
     *
     * @param localDB local db.
     * @param pageSourceEntity page source entity.
     * @param localDocumentId local document id.
     * @param isResolveConflict true if the insert is done for resolve conflict.
     * @return the page local id inserted in the table.
     * @throws CloudError
     */
    public int manageConflictInsertAsNewRecord(final InkSpaceDBHelper localDB, final PageEntity pageSourceEntity, final int localDocumentId, final boolean isResolveConflict) throws CloudError {
        // Inserts a copy of a page as a new page in the edit database, used to keep the local
        // version next to the server one. The copy gets a fresh local id, the source's server id
        // and version, and every edit flag and date set as just edited. It also gets the source
        // preview file moved to a name built from the new id, the source's properties (the edit
        // ones when its properties were edited, the base ones otherwise) and copies of its
        // elements. Returns the new local id.
        int pageID;
        pageID = getPageIdToInsert(); //-- get next page id to insert as new page in db.

        final ContentValues contentValues = new ContentValues();
        contentValues.put("local_id", pageID);
        contentValues.put("server_id", pageSourceEntity.getServerId());
        contentValues.put("document_id", localDocumentId);
        // A keep-both copy is appended after the last page; otherwise the source index is kept.
        // Example: with pages up to index 7, the copy gets index 8.
        contentValues.put("page_index", isResolveConflict ? getNewPageIndexToInsert(null, localDocumentId) : pageSourceEntity.getPageIndex()); //keepbothversion : get new index for page insert.
        contentValues.put("version", pageSourceEntity.getVersion());
        contentValues.put("edit_status", (short) 1); // set edit-status (dirty)
        contentValues.put("page_property_edit_status", (short) 1);
        contentValues.put("page_child_edit_status", (short) 1);
        contentValues.put("local_edit_date", System.currentTimeMillis());
        contentValues.put("local_property_edit_date", System.currentTimeMillis());
        contentValues.put("local_child_edit_date", System.currentTimeMillis());

        //rename page preview image with new id.
        if (pageSourceEntity.getPreviewImagePath() != null && pageSourceEntity.getPreviewImagePath().length() > 0) {
            //recalculate the preview image path according to the new page id and update the preview path
            try {
                final File oldPreview = new File(pageSourceEntity.getPreviewImagePath());
                if (oldPreview.exists()) {
                    // The file is moved, not copied, within the same folder; for new id 42 its
                    // name becomes PGEPreview42_l. The new path is stored only when the old file
                    // exists; otherwise the copy has no preview path.
                    final File newPreview = new File(oldPreview.getParent() + File.separatorChar + "PGEPreview" + pageID + "_l");
                    oldPreview.renameTo(newPreview);
                    contentValues.put("preview_image_path", newPreview.getAbsolutePath());
                }
            } catch (Exception ex) {
                //preview file image is not mandatory for insert operation so don't throw this error.
                ex.printStackTrace();
            }
        }

        if (isResolveConflict) {
            // Value 2 is non-zero for isPageConflictResolvingInProgress and is left alone by
            // resetResolveConflictFlag.
            contentValues.put("resolve_conflict", (short) 2);
        }

        int insertStatus = (int) localDB.getDB().insert("page", "", contentValues);

        if (insertStatus <= 0) {
            InkLog.e("InkSpace-PageDao", "Failed to insert a page into page table with [local copy] values.");
            throw CloudError.INTERNAL_ERROR;
        }

        InkLog.i("InkSpace-PageDao", "Successfully inserted a page into page table with [local copy] values");

        //--- add metadata for inserted page when conflict manage as new.
        List<MetaDataEntity> metaDataList = null;
        // The property source follows the source page's flag: edited properties come from
        // page_property, otherwise from page_property_base.
        if (pageSourceEntity.getPagePropertyEditStatus() == 1) {
            metaDataList = getMetaDataList(pageSourceEntity.getLocalId());
        } else {
            metaDataList = getMetaDataListBase(pageSourceEntity.getLocalId());
        }

        for (final MetaDataEntity metaData : metaDataList) {
            final ContentValues values = new ContentValues();
            values.put("page_id", pageID);
            values.put("property", metaData.getProperty());
            values.put("value", metaData.getValue());
            if (localDB.getDB().insert("page_property", "", values) < 0) {
                StringBuilder errMessage = new StringBuilder();
                errMessage.append("Failed to add metadata for [new] page @").append(pageID).append(" [").append(values.toString()).append("]");
                InkLog.i("InkSpace-PageDao", errMessage.toString());
                throw CloudError.INTERNAL_ERROR;
            }
        }

        //get elements of source page and insert elements into new page.
        final List<ElementEntity> elementList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElements(pageSourceEntity.getDocumentId(), pageSourceEntity.getLocalId());
        // Each element is copied by ElementDao into the new page under the given document id.
        for (ElementEntity elementEntity : elementList) {
            ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictInsertAsNewRecord(localDB, elementEntity, localDocumentId, pageID);
        }
        return pageID;
    }

    /**
     * Keep both version for page and document.
     * @param page ConflictedInkSpacePage
     * @throws CloudError
     */
    public void manageConflictWithBothVersion(final ConflictedInkSpacePage page) throws CloudError {
        //init databases
        final InkSpaceDBHelper localDB = InkSpaceDBHelper.getInstance(context);
        // Keep-both resolution. Inside transactions on both databases it inserts a local copy of
        // the page as a new page, drops the original page's pending notifications, and builds a
        // document notification that holds the copy (action 3) and the server page. It then
        // applies the server version to the original page and files the document under conflicts
        // or updates, depending on whether the document still has conflicts. The notification row
        // is stored and announced, both transactions are committed, and only then is the copy
        // uploaded.
        if (!localDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        final InkSpaceSyncDBHelper syncDB = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpaceSync - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        int insertedPageId = 0;

        try {

            //begin transactions
            syncDB.getDB().beginTransactionNonExclusive(); //-- sync database
            localDB.getDB().beginTransactionNonExclusive(); //-- main database

            //------step# 1. insert a local copy of the page.
            final PageEntity insertPagedata = getPage(page.getId());
            // getPage merges base and edit rows, so the copy reflects the local edits; the final
            // true appends the copy and marks it with resolve_conflict 2.
            insertedPageId = manageConflictInsertAsNewRecord(localDB, insertPagedata, insertPagedata.getDocumentId(), true);

            //------step# 2. delete pending page notification.

            NotificationDao.getInstance(context).deletePendingPageNotifications(syncDB, page.getId());

            //-------step# 3. add document notification.

            final NotificationData.Document document = new NotificationData.Document();
            document.setDocumentId(page.getDocumentId());
            document.setDocumentDetailsUpdate((byte) 0);
            document.setDocumentDetailsConflict((byte) 0);
            // The document gets action 1, with both detail bytes at 0.
            document.setAction((byte) 1);

            ///------step# 4. add the local copy page notification

            final NotificationData.Page localPageNotification = new NotificationData.Page();
            localPageNotification.setPageId(insertedPageId);
            localPageNotification.setPageDetailsUpdate((byte) 0);
            localPageNotification.setPageDetailsConflict((byte) 0);
            // The copy is reported with action 3.
            localPageNotification.setAction((byte) 3);

            document.addPage(localPageNotification);

            //revert server version of current page and record whether a conflict still exists.
            final NotificationData.Page serverPageNotification = new NotificationData.Page();
            document.addPage(serverPageNotification);

            // manageConflictWithServerVersion fills in the fourth argument. The third, false,
            // sends it down the resolveConflictOnPageSync branch and keeps the original
            // page_index. The returned value is true while the document still has conflicts.
            boolean isConflictExit = manageConflictWithServerVersion(syncDB, page, false, serverPageNotification);

            final ArrayList<NotificationData.Document> updateList = new ArrayList<>();
            final ArrayList<NotificationData.Document> conflictList = new ArrayList<>();

            if (isConflictExit) { // put it in conflict.
                conflictList.add(document);
            } else { //no conflict detected.and remove the notification from the conflict list.
                updateList.add(document);
                // With no conflict left, the document's conflict notifications are moved to the
                // update list.
                NotificationDao.getInstance(context).moveDocumentConflictNotificationToUpdate(syncDB, page.getDocumentId());
            }

            //------------------------------------------ add new row of notification in notificationTable and notify. -----------
            final int id = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDB, updateList, conflictList);
            // The notification is sent before the transactions are committed.
            NotificationManager.getInstance().sendDownloadSyncCompletedNotification(id);


            // Both databases are marked successful only after every step above; any exception
            // leaves them unmarked, so the finally block rolls both back.
            localDB.getDB().setTransactionSuccessful();
            syncDB.getDB().setTransactionSuccessful();

        } catch (final CloudError ex) {
            throw ex;
        } catch (final Exception ex) {
            throw CloudError.INTERNAL_ERROR;
        } finally {
            //if still in transaction end it by failing
            if (localDB.getDB().inTransaction()) {
                localDB.getDB().endTransaction();
            }
            if (syncDB.getDB().inTransaction()) {
                syncDB.getDB().endTransaction();
            }
        }


        //------------------------------ step# 5. upload local conflict copy.-----------------
        if (insertedPageId > 0) {
            // Runs after both commits, so the upload works on the stored copy; an exception leaves
            // the method before this point.
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPageResolveConflict(insertedPageId, false, false, true);
        }


    }

    /**
     * Keep local version.
     *
     * @param pageID page local id.
     * @throws CloudError
     */
    public void manageConflictWithLocalVersion(final int pageID) throws CloudError {

        //----------page level conflict
        //init database
        final InkSpaceDBHelper localDB = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // Keep-local resolution: sets resolve_conflict to 1 on the edit row and, only if that row
        // existed, asks UploadSyncManager to upload the page. Nothing is written to the sync
        // tables here.
        if (!localDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        final ContentValues contentValues = new ContentValues();
        contentValues.put("resolve_conflict", (short) 1); // set resolve conflict (keep local)
        if (localDB.getDB().update("page", contentValues, "local_id = ?", new String[]{String.valueOf(pageID)}) > 0) {
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPageResolveConflict(pageID, false, true, false);
        }

    }

    /**
     * Keep server version.
     * Also revert local version.
     *
     * @param page page entity.
     * @param keepNotResolvedConflict true to sync the document after the page is resolved.
     * @throws CloudError
     */
    public void manageConflictWithServerVersion(final ConflictedInkSpacePage page, boolean keepNotResolvedConflict) throws CloudError {

        // init database
        final InkSpaceSyncDBHelper localDB = InkSpaceSyncDBHelper.getInstance(context);
        // Keep-server resolution, inside one sync-database transaction. The page's pending
        // notifications are dropped, the server version is applied through
        // manageConflictWithServerVersion with the page_index kept, and the document is filed as
        // still conflicted or as updated, with a notification row that is stored and announced.
        // After the commit, keepNotResolvedConflict true also starts a document sync through
        // DocumentDao.
        if (!localDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            //begin transactions
            localDB.getDB().beginTransactionNonExclusive();

            // delete pending page notifications.
            NotificationDao.getInstance(context).deletePendingPageNotifications(localDB, page.getId());

            //add document notification.
            final NotificationData.Document document = new NotificationData.Document();
            document.setDocumentId(page.getDocumentId());
            document.setDocumentDetailsUpdate((byte) 0);
            document.setDocumentDetailsConflict((byte) 0);
            document.setAction((byte) 1);

           //revert server version of current page and record whether a conflict still exists.
            final NotificationData.Page serverPageNotification = new NotificationData.Page();
            document.addPage(serverPageNotification);

            boolean isConflictExit = manageConflictWithServerVersion(localDB, page, false, serverPageNotification);

            final ArrayList<NotificationData.Document> updateList = new ArrayList<>();
            final ArrayList<NotificationData.Document> conflictList = new ArrayList<>();

            if (isConflictExit) { // put it in conflict.
                conflictList.add(document);
            } else { //no conflict detected.and remove the notification from the conflict list.
                updateList.add(document);
                NotificationDao.getInstance(context).moveDocumentConflictNotificationToUpdate(localDB, page.getDocumentId());
            }

            // add new row of notification in notificationTable and notify.
            final int id = ParseDownloadSyncResponse.addDocumentToNotificationTable(localDB, updateList, conflictList);
            NotificationManager.getInstance().sendDownloadSyncCompletedNotification(id);

            localDB.getDB().setTransactionSuccessful();
        } catch (final CloudError ex) {
            throw ex;
        } catch (final Exception ex) {
            // Failures other than CloudError are logged and reported as INTERNAL_ERROR; the
            // finally block rolls the transaction back.
            InkLog.printStackTrace(ex);
            throw CloudError.INTERNAL_ERROR;
        } finally {
            //if still in transaction end it by failing
            if (localDB.getDB().inTransaction()) {
                localDB.getDB().endTransaction();
            }
        }

        // Runs only after a successful commit, since any error has already left the method.
        if (keepNotResolvedConflict) {
            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentAfterResolveConflict(page.getDocumentId());
        }

    }


    /**
     * Moves a page from page_base to page_conflict, together with its properties and elements.
     *
     * @param syncDB db context.
     * @param pageID page local id
     * @throws CloudError
     */
    public void movePageFromBaseToConflictTable(final InkSpaceSyncDBHelper syncDB, final int pageID) throws CloudError {

        // Moves a base page into the conflict tables. The document is copied to conflict, the page
        // row and its properties are inserted into page_conflict and page_property_conflict, each
        // base element is moved by ElementDao, and the base page is deleted. Error code 4001,
        // which copyPageFromBaseToMain treats as a missing base page, is swallowed, so a page
        // without a base row results in no change.
        try {

            //get the page from base table
            final PageEntity page = getBasePage(pageID, syncDB);

            //copy document from base to conflict.
            if (!DocumentDao.getInstance(context).copyDocumentFromBaseToConflict(syncDB, page.getDocumentId())) {
                throw CloudError.INTERNAL_ERROR;
            }

            //insert base table page row into conflict table
            final ContentValues values = new ContentValues();
            values.put("local_id", page.getLocalId());
            values.put("server_id", page.getServerId());
            values.put("document_id", page.getDocumentId());
            values.put("page_index", page.getPageIndex());
            values.put("version", page.getVersion());
            values.put("preview_image_path", page.getPreviewImagePath());

            // Same edit_status rule as the other conflict copies: 0 only with no pending edits and
            // a SYNCED status.
            if (page.getEditStatus() == 0 && page.getPagePropertyEditStatus() == 0 && page.getPageChildEditStatus() == 0 && page.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {
                values.put("edit_status", (short) 0);
            } else {
                values.put("edit_status", (short) 1);
            }

            values.put("delete_status", page.getDeleteStatus());
            values.put("sync_status", page.getSyncStatus());
            values.put("conflict_status", page.getConflictStatus());
            values.put("upload_status", page.getUploadStatus());
            values.put("last_sync_date", page.getLastSyncDate());
            values.put("created_date", page.getCreatedDate());
            values.put("last_modified_date", page.getLastModifiedDate());

            values.put("page_property_edit_status", page.getPagePropertyEditStatus());
            values.put("page_child_edit_status", page.getPageChildEditStatus());
            values.put("page_update_date", page.getPageUpdateDate());
            values.put("page_property_update_date", page.getPagePropertyUpdateDate());

            values.put("local_edit_date", page.getLocalEditDate());
            values.put("local_property_edit_date", page.getLocalPropertyEditDate());
            values.put("local_child_edit_date", page.getLocalChildEditDate());


            // A plain insert: unlike copyPageFromBaseToConflictTable, there is no check for an
            // existing conflict row.
            if ((int) syncDB.getDB().insert("page_conflict", "", values) <= 0) {
                InkLog.e("InkSpace-PageDao", "Failed to insert page into base table from main table");
                throw CloudError.INTERNAL_ERROR;
            } else {
                InkLog.i("InkSpace-PageDao", "Successfully inserted a page into base table from main table with values, pageID#" + page.getLocalId() + " : document#" + page.getDocumentId() + ")");
            }


            //copy page properties from base to conflict table
            final List<MetaDataEntity> baseMD = getMetaDataListBase(pageID, syncDB);

            if (baseMD != null && baseMD.size() >= 0) {

                for (final MetaDataEntity metaData : baseMD) {

                    final ContentValues valuesPageProperties = new ContentValues();
                    valuesPageProperties.put("page_id", pageID);
                    valuesPageProperties.put("property", metaData.getProperty());
                    valuesPageProperties.put("value", metaData.getValue());

                    if (syncDB.getDB().insert("page_property_conflict", "", valuesPageProperties) < 0) {
                        StringBuilder errMessage = new StringBuilder();
                        errMessage.append("Failed to add metadata for element @").append(pageID).append(" [").append(valuesPageProperties.toString()).append("]");
                        InkLog.i("InkSpace-PageDao", errMessage.toString());
                        throw CloudError.INTERNAL_ERROR;
                    }

                }

            }


            //move all the elements from base to conflict table
            for (final ElementEntity element : ElementDao.getInstance(context).getBaseElementList(page.getDocumentId(), pageID)) {
                // Each element of the base page is moved by its id before the base page is
                // removed.
                ElementDao.getInstance(context).moveElementFromBaseToConflictTable(syncDB, element.getLocalId());
            }


            //delete the page from the base table.
            deletePageBase(page.getLocalId());


        } catch (CloudError ex) {

            // Any error code other than 4001 propagates unchanged.
            if (ex.getErrorCode() != 4001) {
                throw ex;
            }

        } catch (Exception ex) {
            InkLog.printStackTrace(ex);
            throw CloudError.INTERNAL_ERROR;
        }

    }


    /**
     * Adds the locally edited elements of a page to the page notification.
     *
     * @param pageTag NotificationData.Page.
     * @param docId int DocumentId local.
     * @param pageID int PageId local.
     * @throws CloudError
     */
    public void prepareLocalEditedNotificationData(final NotificationData.Page pageTag, final int docId, final int pageID) throws CloudError {

        // Adds one notification element per locally edited element of the page, choosing the
        // action from its server id and delete status. An element known to the server and deleted
        // locally gets 2, one never uploaded gets 5, and one known to the server and not deleted
        // gets 1. Each is added through addOrUpdateElement, as in the base-mode pass of
        // updateChildLevelChangesFromServer.
        final List<ElementEntity> elements = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementsEdited(docId, pageID);

        for (ElementEntity elementEntity : elements) {

            //create the notification info about the element against the page
            final NotificationData.Element elementTag = new NotificationData.Element();
            elementTag.setElementId(elementEntity.getLocalId());

            //determine element action
            if (elementEntity.getServerId() != -1 && elementEntity.getDeleteStatus() == 1) { //element created on server and deleted locally

                elementTag.setAction((byte) 2);

            } else if (elementEntity.getServerId() == -1) { //element is created locally

                elementTag.setAction((byte) 5);

            } else { //element is created on server but is not deleted locally

                elementTag.setAction((byte) 1);

            }

            //add or update the element in the page notification
            pageTag.addOrUpdateElement(elementTag);

        }

    }

    /**
     * Resets the resolve conflict status of page row in main table. If resolve conflict was KEEP_LOCAL then reset to NOT_SET.
     *
     * @param pageID the local id of page
     * @throws CloudError
     */
    public void resetResolveConflictFlag(int pageID) throws CloudError {

        //----------page level conflict

        //init database
        final InkSpaceDBHelper localDB = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // Only a resolve_conflict of 1 is cleared; a page marked 2 by a keep-both copy, or already
        // at 0, is unaffected, and a missing row is not an error.
        if (!localDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        final ContentValues contentValues = new ContentValues();
        contentValues.put("resolve_conflict", (short) 0); // set resolve conflict (not set)
        final int updatedCount = localDB.getDB().update("page", contentValues, "local_id = ? AND resolve_conflict = ?", new String[]{String.valueOf(pageID), String.valueOf(1)});

        if (updatedCount > 0) {
            InkLog.i("InkSpace-PageDao", "Reset page conflict flag from KEEP_LOCAL to NOT_SET @PAGE[" + pageID + "]");
        }

    }

    /**
     * It will resolve the document|page level conflict or update the individual conflict flag.
     *
     * @param localDB local db
     * @param page PageEntity
     * @return true if a conflict still exists on the page's document
     */
    public boolean resolveConflictOnPage(final InkSpaceSyncDBHelper localDB, final PageEntity page) throws CloudError {

        /* Step 1. Resolve page level conflict */

        boolean isConflictExist = false;
        // Resolves the page-level conflict and, if it was the document's last one, the
        // document-level conflict too. The page and its base elements get conflict_status 0, and
        // the page's conflict copy is deleted. The document's remaining page_conflict rows are
        // then counted; only with none left and no document-level conflict is document_base
        // refreshed from the conflicted document and its conflict copy removed. Returns true while
        // any conflict remains. Either way, the page's edit copy is removed with the forced
        // variant.
        final ContentValues contentValues = new ContentValues();
        contentValues.put("conflict_status", 0);

        int count = localDB.getDB().update("page_base", contentValues, "local_id = ?", new String[]{String.valueOf(page.getLocalId())});
        InkLog.i("InkSpace-PageDao", "Deleted #" + count + " records from PAGE_BASE table.");

        //---------elements batch of page (P).

        count = localDB.getDB().update("element_base", contentValues, "page_id = ?", new String[]{String.valueOf(page.getLocalId())});
        InkLog.i("InkSpace-PageDao", "Deleted #" + count + " records from ELEMENT_BASE table.");

        count = deleteConflictedPageReferences(localDB, page.getLocalId());
        InkLog.i("InkSpace-PageDao", "Deleted #" + count + " records from PAGE_CONFLICT table.");

        // This count uses page_conflict rows, whereas resolveConflictOnPageSync counts page_base
        // rows still flagged with conflict_status 1.
        Cursor cursor = localDB.getDB().query("page_conflict", new String[]{"COUNT(*)"}, "document_id = ?", new String[]{String.valueOf(page.getDocumentId())}, null, null, null);

        int pageConflictSize = 0;
        if (cursor.moveToFirst()) {
            pageConflictSize = cursor.getInt(0);
            InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + pageConflictSize);
        }

        /*if no conflicted page remains for the document, then check the document level conflict.
         */
        boolean isPageConflictResolved = false;
        // moveToFirst is checked again, so a count of 0 is trusted only when a row was actually
        // read.
        if (cursor.moveToFirst() && pageConflictSize == 0) {
            isPageConflictResolved = true;
        }

        InkSpaceDBHelper.closeCursor(cursor);

        if (isPageConflictResolved) { //---->check the document conflict

            /* Step 2. Resolve if document is also resolved */

            cursor = localDB.getDB().query("document_base", new String[]{"COUNT(*)"}, "local_id = ? AND document_conflict_status = 1", new String[]{String.valueOf(page.getDocumentId())}, null, null, null);

            int documentConflictSize = 0;
            if (cursor.moveToFirst()) {
                documentConflictSize = cursor.getInt(0);
                InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (documentConflictSize == 0) + "] #" + pageConflictSize);
            }

            boolean isDocumentConflictResolved = false;
            if (cursor.moveToFirst() && documentConflictSize == 0) {
                isDocumentConflictResolved = true;
            }

            InkSpaceDBHelper.closeCursor(cursor);

            if (isDocumentConflictResolved) {

                // Returns the document's conflict version; its version and dates become the base
                // values below.
                DocumentEntity document = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());

                //-------document batch (D)
                contentValues.put("version", document.getVersion());
                // contentValues still carries conflict_status 0 from the page update, so
                // document_base receives that column as well.
                contentValues.put("last_sync_date", document.getLastSyncDate());  //keep updating the document sync date. for resolve
                contentValues.put("last_modified_date", document.getModifiedDate());
                contentValues.put("document_update_date", document.getDocumentUpdateDate());
                contentValues.put("document_property_update_date", document.getDocumentPropertyUpdateDate());

                //revert the document conflict if all inner rows conflict resolved

                contentValues.put("document_conflict_status", (short) 0);

                localDB.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(page.getDocumentId())});

                count = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(localDB, page.getDocumentId());

                InkLog.i("InkSpace-PageDao", "Deleted #" + count + " records from DOCUMENT_CONFLICT edit table.");

            } else {

                isConflictExist = true;
            }

        } else {

            isConflictExist = true;
        }

        // The three-argument form deletes the page's edit copy unconditionally;
        // isPageConflictResolved also decides whether conflict_status is reset on the document's
        // edit row.
        deleteEditTableValuesOfPage(localDB, page, isPageConflictResolved);

        return isConflictExist;
    }

    /**
     * This method will be called when a conflict is resolved successfully
     * So that it deletes all the record in the conflict table
     * And un-mark conflict flags in all other tables
     * @param source Source Database connector class {@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @param pageLocalId PAge local ID
     * @throws CloudError if an error happen while accessing the DB
     */
    public void resolveConflictOnPageSync(InkSpaceSyncDBHelper source, int pageLocalId) throws CloudError {

        // Resolves the conflict of a page given by local id, and also the document-level conflict
        // when no page of the document is still flagged. The page and its base elements get
        // conflict_status 0, and the conflict copy is removed. When no base page of the document
        // has conflict_status 1 and the document row is not flagged, the document is either copied
        // back from the conflict tables (if conflict pages remain) or refreshed from its conflict
        // version. The edit copy is then removed without force, the page's pending notifications
        // are dropped, and, if the document was resolved, its conflict notifications are moved to
        // updates.
        try {
            // getPage merges base and edit rows and throws when the page is in neither table.
            PageEntity pageEntity = PageDao.this.getPage(pageLocalId);
            ContentValues contentValues = new ContentValues();
            contentValues.put("conflict_status", 0);

            source.getDB().update("page_base", contentValues, "local_id = ?", new String[]{String.valueOf(pageEntity.getLocalId())});
            source.getDB().update("element_base", contentValues, "page_id = ?", new String[]{String.valueOf(pageEntity.getLocalId())});
            // clean up the conflict records from PAGE_CONFLICT table
            int affectedRows = deleteConflictedPageReferences(source, pageEntity.getLocalId());
            InkLog.i("InkSpace-PageDao", "Deleted #" + affectedRows + " records from PAGE_CONFLICT table.");

            // Check if the conflict status of this page is the only record in this document in
            // Page conflict table
            int conflictedPageCount = 0;
            boolean emptyConflictsForDocument;
            Cursor nextPagesInConflictCursor = source.getDB().query("page_base"
                    , new String[]{"COUNT(*)"}
                    , "document_id = ? AND conflict_status = 1"
                    , new String[]{String.valueOf(pageEntity.getDocumentId())}
                    , null, null, null);
            if(nextPagesInConflictCursor.moveToFirst()){
                conflictedPageCount = nextPagesInConflictCursor.getInt(0);
                InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + conflictedPageCount);
            }
            // Example: if two other pages are still flagged after this page is cleared,
            // emptyConflictsForDocument is false and the document stays in conflict.
            emptyConflictsForDocument = (nextPagesInConflictCursor.moveToFirst() && conflictedPageCount == 0);
            InkSpaceDBHelper.closeCursor(nextPagesInConflictCursor);

            boolean documentConflictResolved = false;

            // If this page is the only conflict record for this document and there are no other
            // pending conflict records in other tables for this Document, un-mark document level conflict
            // and move back the records to base table from conflicts table.
            if(emptyConflictsForDocument){

                // Check if this document have any other conflicts in document level
                // before moving back records from conflict table to base
                boolean emptyDocumentPropertyConflicts = false;
                Cursor documentCursor = source.getDB().query("document_base"
                        , new String[]{"COUNT(*)"}
                        , "local_id = ? AND document_conflict_status = 1"
                        , new String[]{String.valueOf(pageEntity.getDocumentId())}
                        , null, null, null);

                int pendingConflicts = 0;
                if(documentCursor.moveToFirst()){
                    pendingConflicts = documentCursor.getInt(0);
                    InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (pendingConflicts == 0) + "] #" + conflictedPageCount);
                }
                if(documentCursor.moveToFirst() && pendingConflicts == 0){
                    emptyDocumentPropertyConflicts = true;
                }
                InkSpaceDBHelper.closeCursor(documentCursor);

                // if we are in a position to move records from CONFLICT table to base table, do that
                if(emptyDocumentPropertyConflicts){

                    // IS there any thing in CONFLICT table to move?
                    int documentConflictRows = 0;
                    // Chooses between copying the document back from the conflict tables and only
                    // refreshing document_base: any page_conflict row left for the document
                    // selects the copy.
                    Cursor conflictDocumentCursor = source.getDB().query("page_conflict"
                            , new String[]{"COUNT(*)"}
                            , "document_id = ?"
                            , new String[]{String.valueOf(pageEntity.getDocumentId())}
                            , null, null, null);
                    if(conflictDocumentCursor.moveToFirst()){
                        documentConflictRows = conflictDocumentCursor.getInt(0);
                    }
                    InkSpaceDBHelper.closeCursor(conflictDocumentCursor);

                    if(documentConflictRows > 0){
                        //Move the document records from CONFLICT table to base table
                        DocumentDao.getInstance(context).copyDocumentFromConflictToBaseTable(source, pageEntity.getDocumentId());
                    }else{
                        // The same refresh as in resolveConflictOnPage; contentValues still holds
                        // conflict_status 0.
                        DocumentEntity documentEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(pageEntity.getDocumentId());
                        contentValues.put("version", documentEntity.getVersion());
                        contentValues.put("last_sync_date", documentEntity.getLastSyncDate());
                        contentValues.put("last_modified_date", documentEntity.getModifiedDate());
                        contentValues.put("document_update_date", documentEntity.getDocumentUpdateDate());
                        contentValues.put("document_property_update_date", documentEntity.getDocumentPropertyUpdateDate());
                        contentValues.put("document_conflict_status", (short) 0);

                        source.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(pageEntity.getDocumentId())});

                        affectedRows = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(source, pageEntity.getDocumentId());
                        InkLog.i("InkSpace-PageDao", "Deleted #" + affectedRows + " records from DOCUMENT_CONFLICT edit table.");
                    }
                    // Document level conflict is resolved.
                    documentConflictResolved = true;
                }
            }

            // The non-forced deletion keeps the edit page row if it still has edit flags;
            // emptyConflictsForDocument decides whether the document's edit conflict_status is
            // reset.
            deleteEditTableValuesOfPage(source, pageEntity, emptyConflictsForDocument, false);
            NotificationDao notificationDao = NotificationDao.getInstance(context);

            // Delete all the pending notifications of this page
            notificationDao.deletePendingPageNotifications(source, pageEntity.getLocalId());

            // Move all document level conflict from CONFLICT table to UPDATE table if exist.
            if(documentConflictResolved){
                // Runs only when the document-level conflict was cleared in this call.
                notificationDao.moveDocumentConflictNotificationToUpdate(source, pageEntity.getDocumentId());
            }

        } catch (CloudError cloudError){
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * This method will store the preview image to local storage and
     * update the path in the DB
     *
     * @param imageData The preview Image data
     * @param isPng True if this is PNG image, False if it is JPEG
     * @param documentId Id of the document
     * @param pageId Id of the page to be updated with preview image
     * @return      File Path
     * @throws      CloudError if an error happen while accessing the DB
     */
    public String savePreviewImage(byte[] imageData, boolean isPng, int documentId, int pageId) throws CloudError{
        // Copy page entity from 'page_Base' to main 'page' table withing 'synchronized' block to make sure so that no other thread accesses database at the same time.
        if(!copyPageFromBaseToMain(documentId, pageId)){
            throw CloudError.INTERNAL_ERROR;
        }

        // Stores a page preview image. The page has been pulled into the edit table just above,
        // and that call also assigned the dbHelper field used here. The image is written to a file
        // through Utilities. Then, in an edit-database transaction, the page gets the new path
        // with edit_status 1 and a fresh local edit date, and the document is marked as having
        // child edits. Returns the file path.
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            // The file is written before the transaction opens, so it exists on disk whatever
            // happens to the database update.
            CacheFile cacheFile = Utilities.savePreviewImage(imageData, isPng, pageId);

            InkSpaceFileManager.SyncStatus pageSyncStatus = getPageSyncStatus(pageId);
            pageSyncStatus = (pageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.NOT_SYNCED : pageSyncStatus;

            // Begin a non-exclusive transaction.
            dbHelper.getDB().beginTransactionNonExclusive();
            ContentValues contentValues = new ContentValues();
            contentValues.put("preview_image_path", cacheFile.getFilePath());
            contentValues.put("edit_status", 1);
            contentValues.put("sync_status", pageSyncStatus.ordinal());
            contentValues.put("local_edit_date", System.currentTimeMillis());

            // Because edit_status is present, the document's child edit status is set to 1 as
            // well.
            updatePageEditStatusWithValues(dbHelper, documentId, pageId, contentValues);
            
            // mark the transaction as successful
            dbHelper.getDB().setTransactionSuccessful();

            return cacheFile.getFilePath();

        } catch (Exception e) {
            if( e instanceof CloudError) {
                throw (CloudError) e;
            }

            throw CloudError.INTERNAL_ERROR;
        } finally {
            if( dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }


    /**
     * Applies server changes to a page that may conflict with local device changes
     * @param source the DB helper class to access Database
     * @param pageProperties The server data
     * @param currentProperties Local device data
     * @param syncMode READ / EDIT
     * @param notificationPageEntity Notification data of the page
     * @param deleteExistingRecords true if the conflict table is updated, false for the base table
     * @return Result to be sent to Server
     * @throws CloudError CloudError
     */
    public ParseUploadSyncResponse.UploadResponse updateConflictedPageFromServer(InkSpaceSyncDBHelper source, ParseUploadSyncResponse.PageEntitySync pageProperties, PageEntity currentProperties, int syncMode, NotificationData.Page notificationPageEntity, boolean deleteExistingRecords) throws CloudError {
        // Compare Update Date of conflict entity and server data
        boolean anyPropertyChanged = false;
        // Applies a server page to a page that may be in conflict, writing conflicting server data
        // into page_conflict. There are four cases by delete state. Both deleted removes the page
        // from the base and edit tables. Server-only deletion stores the server row in conflict
        // and conflicts if any local edit exists. Local-only deletion stores the server row and
        // its children in conflict. Otherwise the page, property and child levels are compared by
        // date and flag. deleteExistingRecords true sends every newer server level to the conflict
        // table and picks page_conflict for the final version update.
        ParseUploadSyncResponse.UploadResponse pageUploadResult = new ParseUploadSyncResponse.UploadResponse();

        // if the page is deleted from both server and device, there is no need to insert it to conflict.
        if (pageProperties.isDeleted && currentProperties.getDeleteStatus() == 1) {
            // deleteBasePageReferences also removes the base elements, properties and preview
            // file; the edit copy is removed with force, but only if the edit database opens.
            deleteBasePageReferences(source, currentProperties.getLocalId());
            InkSpaceDBHelper instance = InkSpaceDBHelper.getInstance(context);
            if (instance.initDB()){
                deleteEditedPageReferencesForceFully(instance, currentProperties.getLocalId());
            }
            pageUploadResult.setConflicted(false);
            pageUploadResult.setNeedToRetry(false);
            // page deleted
            notificationPageEntity.setAction((byte) 4);
            notificationPageEntity.setPageDetailsUpdate((byte) 0);
        }
        // if the page is deleted from the server and conflicted with device changes, copy the changes
        // from the server to conflict table before deleting the page from the base table
        else if (pageProperties.isDeleted && (currentProperties.getDeleteStatus() == 0)) {
            // The server row carries delete_status 1 into page_conflict, and the conflict
            // properties are replaced from the server data; the base row stays.
            insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);
            // Any one local flag is enough; with none, the page is dropped remotely without being
            // reported as a conflict.
            if (currentProperties.getEditStatus() == 1 || currentProperties.getPagePropertyEditStatus() == 1 || currentProperties.getPageChildEditStatus() == 1){
                pageUploadResult.setConflicted(true);
                pageUploadResult.setNeedToRetry(false);
            }

            // page deleted
            notificationPageEntity.setAction((byte) 4);
            notificationPageEntity.setPageDetailsUpdate((byte) 0);
        // if page deleted from device, but it was updated in the server, copy the details from the server and insert it into the conflict table to mark it as
        // conflicted with device changes because the device deletes the page.
        } else if (currentProperties.getDeleteStatus() == 1) {
            insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);
            // Applies the server element changes with deleteExistingRecords as the base-mode
            // switch, so the base branches there run when that flag is true.
            updateChildLevelChangesFromServer(source, pageProperties, currentProperties, syncMode, notificationPageEntity, deleteExistingRecords);

            notificationPageEntity.setAction((byte) 5);
            notificationPageEntity.setPageDetailsUpdate((byte) 0);

            // In this case only the page's own edit flag decides the conflict.
            if (currentProperties.getEditStatus() == 1){
                pageUploadResult.setConflicted(true);
                pageUploadResult.setNeedToRetry(false);
            }

        } else {
            // page level changes
            if (pageProperties.pageUpdateDate > currentProperties.getPageUpdateDate()) {
                // Example: server pageUpdateDate 500 against local 400 with edit_status 1 writes
                // the server row to page_conflict and flags a conflict. With edit_status 0 and
                // deleteExistingRecords false, only page_base's page_update_date moves to 500.
                if (currentProperties.getEditStatus() == 1 || deleteExistingRecords) {
                    // insert page to base table if there is no already a page-level change
                    anyPropertyChanged = insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);

                    // anyPropertyChanged records that the conflict row now exists, so the property
                    // branch below does not write it again.
                    if (currentProperties.getEditStatus() == 1) {
                        pageUploadResult.setConflicted(true);
                        pageUploadResult.setNeedToRetry(false);

                        // page level - conflict details
                        notificationPageEntity.setPageDetailsConflict((byte) 1);
                        notificationPageEntity.setPageDetailsUpdate((byte) 0);
                    }

                    // page level - update details
                    notificationPageEntity.setAction((byte) 1);

                } else {
                    // A page without local page edits takes the newer date straight into
                    // page_base.
                    updatePageLevelChangesFromServer(source, pageProperties);

                }
            }

            // page-property level changes
            if (pageProperties.propertyUpdateDate > currentProperties.getPagePropertyUpdateDate()) {

                //if there are no value updates in this page level changes, just copy the records from server
                if (currentProperties.getPagePropertyEditStatus() != 1 && !deleteExistingRecords) {
                    // for every page property if a property exist in the base table, update it, if not insert it
                    updatePropertyLevelChangesFromServer(source, pageProperties, currentProperties.getLocalId(), true);

                //if there are values updates in this page level changes, but still page is not inserted to conflict table, insert and modify that record
                } else {

                    // The page row is written to page_conflict only if the page-level branch has
                    // not already done so.
                    if (!anyPropertyChanged) {
                        anyPropertyChanged = insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);

                        if (currentProperties.getPagePropertyEditStatus() == 1) {
                            pageUploadResult.setConflicted(true);
                            pageUploadResult.setNeedToRetry(false);

                            // page level - conflict details
                            notificationPageEntity.setPageDetailsConflict((byte) 1);
                            notificationPageEntity.setPageDetailsUpdate((byte) 0);
                        }

                        // page - update details
                        notificationPageEntity.setAction((byte) 1);
                    }

                    // Update the conflict table
                    updatePropertyLevelChangesFromServer(source, pageProperties, currentProperties.getLocalId(), false);
                }
            }

            // Child entity extraction
            ParseUploadSyncResponse.UploadResponse result = updateChildLevelChangesFromServer(source, pageProperties, currentProperties, syncMode, notificationPageEntity, deleteExistingRecords);
            // A conflicted child result overrides both flags; a non-conflicted one leaves the
            // page-level result as it is.
            if (result.isConflicted()) {
                pageUploadResult.setConflicted(result.isConflicted());
                pageUploadResult.setNeedToRetry(result.isNeedToRetry());
            }

            // Update the version in this table
            ContentValues contentValuesForUpdate = new ContentValues();
            contentValuesForUpdate.put("version", pageProperties.version);
            contentValuesForUpdate.put("last_modified_date", pageProperties.updateDate);

            // Version and last_modified_date are written last, matched by server id, to
            // page_conflict when deleteExistingRecords is true and to page_base otherwise. This
            // step is not reached in the three deletion cases.
            String tableToUpdate = deleteExistingRecords ? "page_conflict" : "page_base";
            String whereClause = "server_id = ?";

            source.getDB().update(tableToUpdate, contentValuesForUpdate, whereClause, new String[]{String.valueOf(pageProperties.serverId)});
        }

        return pageUploadResult;
    }

    /**
     * Applies server changes to a page in the base table
     * @param source the DB helper class to access Database
     * @param pageProperties The server data
     * @param currentProperties Local device data
     * @param syncMode READ / EDIT
     * @param notificationPageEntity Notification data of the page
     * @return Result to be sent to Server
     * @throws CloudError CloudError
     */
    public ParseUploadSyncResponse.UploadResponse updatePageFromServer(InkSpaceSyncDBHelper source, ParseUploadSyncResponse.PageEntitySync pageProperties, PageEntity currentProperties, int syncMode, NotificationData.Page notificationPageEntity) throws CloudError {
        // Applies a server page to the base tables when no conflict copy is involved. A deleted
        // page is removed from the base tables and the pages after it are shifted back. Otherwise
        // the page update date and properties are taken over, the elements are applied through
        // updateChildLevelChangesFromServer in non-base mode, and a child conflict also stores the
        // server page in page_conflict. Version and last_modified_date are written to page_base at
        // the end.
        ParseUploadSyncResponse.UploadResponse pageUploadResult = new ParseUploadSyncResponse.UploadResponse();
        if (pageProperties.isDeleted) {
            deleteBasePageReferences(source, currentProperties.getLocalId());
            // Pages after the deleted one move back by one, in page_base and in the edit table.
            // Only base rows are removed; the edit copy, if there is one, stays.
            updatePageIndexOnDelete(source, currentProperties.getDocumentId(), currentProperties.getPageIndex());
            notificationPageEntity.setAction((byte) 4);    // page deleted
            notificationPageEntity.setPageDetailsUpdate((byte) 0);

            return pageUploadResult;
        }
        try {
            notificationPageEntity.setAction((byte) 1); // page update
            updatePageLevelChangesFromServer(source, pageProperties);

            // for every page property if a property exist in the base table, update it, if not insert it
            updatePropertyLevelChangesFromServer(source, pageProperties, currentProperties.getLocalId(), true);

            ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

            // With isBase false, new elements go to ElementDao.insertElementFromServer and
            // existing ones to updateElementFromServer.
            ParseUploadSyncResponse.UploadResponse result = updateChildLevelChangesFromServer(source, pageProperties, currentProperties, syncMode, notificationPageEntity, false);
            if (result.isConflicted()) {
                // The conflict copy is written only after the elements were applied, from the same
                // server data.
                insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);
                pageUploadResult.setConflicted(result.isConflicted());
                pageUploadResult.setNeedToRetry(result.isNeedToRetry());
            }
        } catch (Exception e) {
            // Every exception, CloudErrors included, is logged and reported as INTERNAL_ERROR.
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

        ContentValues contentValuesForUpdate = new ContentValues();
        contentValuesForUpdate.put("version", pageProperties.version);
        contentValuesForUpdate.put("last_modified_date", pageProperties.updateDate);

        String tableToUpdate = "page_base";
        String whereClause = "server_id = ?";

        source.getDB().update(tableToUpdate, contentValuesForUpdate, whereClause, new String[]{String.valueOf(pageProperties.serverId)});
        return pageUploadResult;
    }

    /**
     * Update the given page to its base table
     *
     * @param updatedValues page _base table columns (Sever original version)
     * @param pageLocalId Id of the page
     * @param source database connector class {@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @return No.of rows affected
     * @throws CloudError if an error happen while accessing the DB
     */
    public int updateBasePage(ContentValues updatedValues, int pageLocalId, InkSpaceSyncDBHelper source) throws CloudError {

        // Updates the page_base row by local id with the given columns and returns the number of
        // rows changed, which is 0 when the page has no base row.
        if(!source.initDB()){
            throw CloudError.INTERNAL_ERROR;
        }
        int affectedRows = source.getDB().update("page_base"
                , updatedValues
                , "local_id = ?"
                , new String[]{String.valueOf(pageLocalId)});

        String logMsg = "No.of rows affected with update query @ page#" + pageLocalId + "= " + affectedRows + " Values : [" + updatedValues.toString() + "]";
        InkLog.i("InkSpace-PageDao", logMsg);

        return affectedRows;
    }

    /**
     * Marks the page as deleted and marks its document as having child edits.
     *
     * @param pageId Id of the page
     * @param documentId Id of the document
     * @return the no. of rows affected on the update of the 'page' table
     * @throws Exception
     */
    public int updateDeleteStatus(int pageId, int documentId) throws Exception {
        // Copy page entity from 'page_Base' to main 'page' table withing 'synchronized' block to make sure so that no other thread accesses database at the same time.
        if(!copyPageFromBaseToMain(documentId, pageId)){
            throw CloudError.INTERNAL_ERROR;
        }

        // Retrieve instance of InkSpaceDBHelper
        dbHelper = InkSpaceDBHelper.getInstance(context);

        // Initialize the database connection
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw new Exception("Failed to initiate database connection");
        }

        // Soft-deletes a page. The page has been pulled into the edit table above. Then, in an
        // edit-database transaction, its row gets delete_status 1 and edit_status 1 and the
        // document gets child-edit flags, and page_base also gets delete_status 1 through the sync
        // database. Returns the page rows updated. Failures other than CloudError surface as plain
        // Exceptions.
        try {
            // Get Page Sync status
            InkSpaceFileManager.SyncStatus pageSyncStatus = getPageSyncStatus(pageId);
            pageSyncStatus = (pageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.NOT_SYNCED : pageSyncStatus;

            // Get Document Sync status
            DocumentDao documentDao = DocumentDao.getInstance(context);
            InkSpaceFileManager.SyncStatus docSyncStatus = documentDao.getDocumentSyncStatus(documentId);
            docSyncStatus = (docSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.NOT_SYNCED : docSyncStatus;

            // Begin a non-exclusive transaction.
            dbHelper.getDB().beginTransactionNonExclusive();

            // Content values
            ContentValues contentValues = new ContentValues();
            contentValues.put("delete_status", 1);
            contentValues.put("edit_status", 1);
            contentValues.put("sync_status", pageSyncStatus.ordinal());
            contentValues.put("local_edit_date", System.currentTimeMillis());

            // Update pages DB entity in 'page' table
            int affectedRows = updatePage(dbHelper, contentValues, pageId);
            if(affectedRows <= 0) {
                InkLog.e("InkSpace-PageDao", "Failed to delete page.");
                throw new Exception("Error - Failed to delete page");
            }

            // Update document entity DB entity in 'document' table
            contentValues = new ContentValues();
            contentValues.put("sync_status", docSyncStatus.ordinal());
            contentValues.put("document_child_edit_status", 1);
            contentValues.put("local_child_edit_date", System.currentTimeMillis());

            if(documentDao.updateDocumentEditStatusWithValues(dbHelper,documentId, contentValues) <= 0){
                InkLog.e("InkSpace-PageDao", "Failed to delete page.");
                throw new Exception("Error - Failed to delete page");
            }

            // mark delete status as true in 'page_base' table
            InkSpaceSyncDBHelper syncDBHelper  = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            // The base flag is written only when the sync database opens; its row count is only
            // logged, and the write is not part of the edit-database transaction.
            if(syncDBHelper.initDB()) {
                ContentValues values = new ContentValues();

                values.put("delete_status", 1);
                int baseAffectedRows = syncDBHelper.getDB().update("page_base", values, "local_id = ?", new String[]{String.valueOf(pageId)});

                InkLog.i("InkSpace-PageDao", "Delete Page - No of rows affected @ page-base #" + baseAffectedRows);
            }

            // mark the transaction as successful
            dbHelper.getDB().setTransactionSuccessful();
            // Reached only after the page and document updates both touched rows, and the
            // transaction has been marked successful.
            return affectedRows;

        } catch (Exception e) {
            InkLog.printStackTrace(e);
            if( e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw e;
            }

        } finally {
            if( dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Queries DB to update a page
     *
     * @param pageId Id of the page to be updated
     * @param sourceHelper    database connector class {@link com.renreria.zushi.helpers.InkSpaceDBHelper}
     * @param  contentValues update query
     * @return       No.of rows affected
     * @throws       CloudError if an error happen while accessing the DB
     */
    public synchronized int updatePage(InkSpaceDBHelper sourceHelper, ContentValues contentValues, int pageId) throws CloudError {
        // Updates the edit row by local id with the given columns and returns the affected row
        // count; it is synchronized on the shared instance like the other page-copy methods.
        String tableName = "page";
        String whereClause = "local_id = ?";

        int affectedRows = sourceHelper.getDB().update(tableName, contentValues, whereClause, new String[]{String.valueOf(pageId)});
        InkLog.i("InkSpace-PageDao", "No.of rows affected with update query @ page#" + pageId + "= " + affectedRows + " Values : [" + contentValues.toString() + "]");

        return affectedRows;
    }

    /**
     * Updates page entity in the "page" table with edit status & sync status changes.
     *
     * @param sourceHelper database connector class {@link com.renreria.zushi.helpers.InkSpaceDBHelper}
     * @param documentId Id of the document
     * @param pageId Id of the page
     * @param pageDataWithEditStatus Page entity in "page" table with edit & sync status included.
     * @return no. of rows affected on the update
     * @throws Exception
     */
    public int updatePageEditStatusWithValues(InkSpaceDBHelper sourceHelper, int documentId, int pageId, ContentValues pageDataWithEditStatus) throws Exception {
        // setting the edit status of document depending on type of operation.
        int documentChildEditStatus;
        // Writes the given columns to the page's edit row and marks the document as having child
        // edits; the document rows updated are returned, not the page's own update count. The
        // document's child edit status copies the first of edit_status, page_property_edit_status
        // and page_child_edit_status found in the values. If none is present, INTERNAL_ERROR is
        // thrown before anything is written. Example: values holding only
        // page_property_edit_status 1 set document_child_edit_status to 1.
        if(pageDataWithEditStatus.containsKey("edit_status")) {
            documentChildEditStatus = pageDataWithEditStatus.getAsInteger("edit_status");
        }else if (pageDataWithEditStatus.containsKey("page_property_edit_status")) {
            documentChildEditStatus = pageDataWithEditStatus.getAsInteger("page_property_edit_status");
        }else if (pageDataWithEditStatus.containsKey("page_child_edit_status")){
            documentChildEditStatus = pageDataWithEditStatus.getAsInteger("page_child_edit_status");
        }else {
            InkLog.e("InkSpace-PageDao", "Edit Status Not Found");
            throw CloudError.INTERNAL_ERROR;
        }

        // Check the Sync Status
        DocumentDao documentDao = DocumentDao.getInstance(context);
        InkSpaceFileManager.SyncStatus documentSyncStatus = documentDao.getDocumentSyncStatus(documentId);
        // SYNCING is kept; any other document status becomes NOT_SYNCED.
        final InkSpaceFileManager.SyncStatus docSyncStatus = (documentSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.NOT_SYNCED : documentSyncStatus;

        updatePage(sourceHelper, pageDataWithEditStatus, pageId);

        // Mark the document as Edited.
        ContentValues documentContentValues = new ContentValues();
        documentContentValues.put("sync_status", docSyncStatus.ordinal());
        documentContentValues.put("document_child_edit_status", documentChildEditStatus);
        documentContentValues.put("local_child_edit_date", System.currentTimeMillis());

        return documentDao.updateDocumentEditStatusWithValues(sourceHelper, documentId, documentContentValues);
    }

    /**
     * This function is called when a page is dropped or inserted, to update the page indexes forward/backward (whatever the order specified)
     *
     * @param source 		{@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @param documentId 	Id of the document
     * @param index 		Page Index to start the shift
     * @param isInsert 		true for insert, false for delete
     * @throws 				CloudError if the sync database cannot be initialised
     */
    public void updatePageIndexOnBaseTable(InkSpaceSyncDBHelper source, int documentId, int index, boolean isInsert) throws CloudError {
        // Check if db instance is given, if not retrieve it
        if(source == null){
            // Shifts the document's page_base indexes by one, up for an insert and down for a
            // delete, for every row at or above index, deleted rows included. Example: an insert
            // at 3 moves pages at 3, 4 and 5 to 4, 5 and 6.
            source = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if(!source.initDB()){
                InkLog.i("InkSpace-PageDao", "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }

        // If the page is inserted, increase the index of other pages, if deleted do decrease o/w
        int updateDirection = isInsert ? 1 : -1;
        // The offset is bound as a parameter, so one statement serves both directions.
        String sqlQuery = "UPDATE page_base SET page_index = page_index + ? WHERE document_id = ? AND page_index >= ?";

        source.getDB().execSQL(sqlQuery, new String[]{String.valueOf(updateDirection), String.valueOf(documentId), String.valueOf(index)});
    }

    /**
     * This method shifts back the page indexes of the pages following a deleted page
     * @param source {@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @param documentId Id of the document
     * @param newIndex Page index of the deleted page
     * @throws CloudError exception
     */
    public void updatePageIndexOnDelete(InkSpaceSyncDBHelper source, int documentId, int newIndex) throws CloudError {
        // Start the shift at the page following the deleted one
        newIndex++;

        // Example: deleting the page at index 2 moves pages at 3 and 4 to 2 and 3 in both
        // databases; the row at the deleted index itself is not shifted.
        updatePageIndexOnBaseTable(source, documentId, newIndex, false);
        updatePageIndexOnEditTable(documentId, newIndex, false);
    }

    /**
     * This function is called when a page is dropped or inserted, to update the page indexes forward/backward (whatever the order specified)
     *
     * @param documentId 	Id of the document
     * @param index 		Page Index to start the shift
     * @param isInsert 		true for insert, false for delete
     * @throws 				CloudError if an error happen while accessing the DB
     */
    public void updatePageIndexOnEditTable(int documentId, int index, boolean isInsert) throws CloudError {
        // Retrieve the edit database
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // The same shift on the edit table; if the edit database cannot be opened, nothing happens
        // and no error is raised.
        if(!dbHelper.initDB()){
            return;
        }

        // If the page is inserted, increase the index of other pages, if deleted do decrease o/w
        int updateDirection = isInsert ? 1 : -1;
        String sqlQuery = "UPDATE page SET page_index = page_index + ? WHERE document_id = ? AND page_index >= ?";

        dbHelper.getDB().execSQL(sqlQuery, new String[]{String.valueOf(updateDirection), String.valueOf(documentId), String.valueOf(index)});
    }

    /**
     * this Query basically resets the edit status of all tables after sync.
     *
     * @param source database connector class {@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @param residingDoc {@link com.renreria.zushi.entity.PageEntity} of the page for which edit status to be reset
     * @param anyConflictExist if true, the conflict status of the document is reset as well
     * @param isInsertedFromSync if true, the edited page references are deleted forcefully
     * @throws CloudError throw exception
     */
    public void deleteEditTableValuesOfPage(InkSpaceSyncDBHelper source, PageEntity residingDoc, boolean anyConflictExist, boolean isInsertedFromSync) throws CloudError {
        // Clears a page's edit-side state after sync or resolution, and tidies its document. The
        // edit page is removed with or without force. If the document then has no edit pages,
        // document_base's child edit status is reset. If the edit document row exists with neither
        // edit flag at 1, document_base is marked synced and unedited, and when no edit pages
        // remain the document's edit copy is removed too. anyConflictExist true resets
        // conflict_status on the edit document row. Returns silently when the edit database cannot
        // be opened.
        String tableToUpdate;
        String whereClause;
        ContentValues values = new ContentValues();
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        if(!dbHelper.initDB()) {
            return;
        }

        int deleteRowsCount;

        if(isInsertedFromSync)
            deleteRowsCount = deleteEditedPageReferencesForceFully(dbHelper, residingDoc.getLocalId());
        else
            deleteRowsCount = deleteEditedPageReferences(dbHelper, residingDoc.getLocalId());

        InkLog.i("InkSpace-PageDao", "Deleted #" + deleteRowsCount + " records from PAGE edit table.");

        // reset the document "childedit status" in document_base table if no edited page of the document is left
        int pageCount = 0;
        boolean isLastPage = false;
        // Counts every edit page of the document, deleted or flagged ones included.
        Cursor pageCursor = dbHelper.getDB().query("page"
                , new String[]{"COUNT(*)"}
                , "document_id = ?"
                , new String[]{String.valueOf(residingDoc.getDocumentId())}
                , null, null, null);

        if(pageCursor.moveToFirst()) {
            pageCount = pageCursor.getInt(0);
        }

        if(pageCursor.moveToFirst() && pageCount == 0) {
            isLastPage = true;
        }

        InkSpaceDBHelper.closeCursor(pageCursor);

        if(isLastPage) {
            values.clear();
            values.put("document_child_edit_status", (short) 0);
            values.put("local_child_edit_date", System.currentTimeMillis());

            tableToUpdate = "document_base";
            whereClause = "local_id = ?" ;

            source.getDB().update(tableToUpdate, values, whereClause, new String[]{String.valueOf(residingDoc.getDocumentId())});
        }

        // If the document itself has no pending edits, mark it as synced in the base table
        // and, if no edited page is left, remove the document from the edit table.
        boolean clearResidingDocEditStatus = false;
        Cursor currentDocCursor = dbHelper.getDB().query("document"
                , new String[]{"edit_status", "document_property_edit_status"}
                , "local_id = ?"
                , new String[]{String.valueOf(residingDoc.getDocumentId())}
                , null, null, null);

        // A missing edit document row leaves clearResidingDocEditStatus false, so this branch does
        // not touch document_base.
        if(currentDocCursor.moveToFirst()
                && currentDocCursor.getInt(0) != 1
                && currentDocCursor.getInt(1) != 1) {

            clearResidingDocEditStatus = true;
        }

        InkSpaceDBHelper.closeCursor(currentDocCursor);

        if(clearResidingDocEditStatus) {
            values.clear();
            values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
            values.put("edit_status", (short) 0);
            values.put("local_edit_date", System.currentTimeMillis());

            tableToUpdate = "document_base";
            whereClause = "local_id = ?" ;

            source.getDB().update(tableToUpdate, values, whereClause, new String[]{String.valueOf(residingDoc.getDocumentId())});

            // The edit document is removed only when it has no page left, so a document with other
            // edited pages keeps its row.
            if(isLastPage) {
                DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                documentDao.deleteEditedDocumentReferencesForceFully(dbHelper, residingDoc.getDocumentId());
            }
        }

        // Reset the conflict status of the document
        if(anyConflictExist) {
            values.clear();
            values.put("conflict_status", 0);
            tableToUpdate = "document" ;
            whereClause = "local_id = ?" ;
            dbHelper.getDB().update(tableToUpdate, values, whereClause, new String[]{String.valueOf(residingDoc.getDocumentId())});
        }
    }

    /**
     * Returns a document's non-deleted base pages in page_index order, at most numOfItems of them.
     * A localPageId above 0 keeps only pages with a larger local id, and -1 for either argument
     * switches its filter off. Both values are concatenated into the SQL text as ints.
     */
    public ArrayList<PageEntity> getBasePageList(int documentId, int localPageId, int numOfItems) throws CloudError {
        ArrayList<PageEntity> pageList = new ArrayList<>();
        Cursor cursor = null;
        boolean isLastIdSet = localPageId > 0;
        String whereString = " where document_id = " + documentId;
        String selectAfterString = " and delete_status = 0";
        // Paging filters on local_id, while the rows are ordered by page_index.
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

    /**
     * Lists the document's pages, with conflict versions replacing base versions of the same local
     * id. Base rows are filtered to non-deleted ones, but conflict rows are not, so a conflict
     * copy marked deleted still appears. Each query has its own limit, so the result can exceed
     * numOfItems when conflict pages are not in the base list.
     */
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

    /**
     * Lists a document's non-deleted pages by merging base and edit rows with the same date rule
     * as getPage: a base entry gets its flags from comparing the edit row's local edit dates, and
     * edit-only pages are appended. Edit rows with delete_status 1 are excluded by the query, so a
     * page deleted locally keeps its base entry. Each query is limited separately, so the result
     * can hold up to twice numOfItems entries.
     */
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

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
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

    /**
     * Inserts a local id to server id mapping into page_ids; a row id of 0 or less (-1 on failure)
     * raises INTERNAL_ERROR.
     */
    public void insertUniquePageId(SQLiteDatabase db, ContentValues values) throws CloudError {
        long rowId;

        rowId = db.insert("page_ids", "", values);
        if (rowId <= 0) {
            InkLog.e("InkSpace-PageDao", "Failed to insert page id to Table.PAGE_IDS");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns the document's conflict-table pages ordered by server_id; any exception while
     * reading becomes INTERNAL_ERROR. The helper must already be open.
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
     * Opens the given helper and returns the page's rows from page_property_base, or an empty list
     * when there are none.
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
     * Returns the page's rows from page_property_conflict; unlike the base variant it does not
     * call initDB, so the helper must already be open.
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
     * Returns the conflict version of a page, or its base version when there is none, reading only
     * through the given helper; PAGE_NOT_FOUND when neither table has it. The first query reads
     * the whole conflict table only to log its size.
     */
    public PageEntity getConflictedPage(InkSpaceSyncDBHelper ssdh, int localId) throws CloudError {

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
     * Applies the server version of a conflicted page to the base tables and fills the page
     * notification. A deleted server version resolves the page, is reported with action 4, and
     * removes the base page with the following pages shifted back. Otherwise the notification
     * action and detail flag are chosen by comparing with the current base row; the conflict row,
     * properties and elements are copied into the base tables; local element edits are added to
     * the notification; and the page's conflict is resolved. The method returns the value of the
     * resolve call, which is true while the document still has conflicts.
     */
    public boolean manageConflictWithServerVersion(InkSpaceSyncDBHelper ssdh, ConflictedInkSpacePage conflictedPage, boolean conflictResolved, NotificationData.Page pageNotification) throws CloudError {

        PageEntity page = getConflictedPage(ssdh, conflictedPage.getId());

        // Page is deleted from server
        if (page.getDeleteStatus() == 1) {
            // conflictResolved selects the resolver: true uses resolveConflictOnPage and false
            // uses resolveConflictOnPageSync, and both return true when conflicts remain.
            if (conflictResolved) {
                conflictResolved = resolveConflictOnPage(ssdh, page);
            } else {
                conflictResolved = resolveConflictOnPageSync(ssdh, page);
            }
            pageNotification.setPageId(page.getLocalId());
            pageNotification.setPageDetailsUpdate((byte) 0);
            pageNotification.setPageDetailsConflict((byte) 0);
            pageNotification.setAction((byte) 4);
            // Runs after resolution, so the conflict copy is already gone and only the base
            // references are removed here.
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
            // Example: a conflict row dated 500 against a base row dated 400 gives details update
            // 1. The local-edit test uses the base row's local edit date as its reference, so an
            // edit row with a later edit date also counts.
            if (page.getPageUpdateDate() > localPage.getPageUpdateDate() ||
                    page.getPagePropertyUpdateDate() > localPage.getPagePropertyUpdateDate() ||
                        isPageHaveLocalEdits(localPage.getLocalId(), localPage.getLocalEditDate())) {
                pageNotification.setPageDetailsUpdate((byte) 1);
            } else {
                pageNotification.setPageDetailsUpdate((byte) 0);
            }
            // A base row marked deleted is reported as action 2 with no details update, the same
            // as a missing base row below.
            if (localPage.getDeleteStatus() == 1) {
                pageNotification.setAction((byte) 2);
                pageNotification.setPageDetailsUpdate((byte) 0);
            } else {
                pageNotification.setAction((byte) 1);
            }
        } catch (CloudError cloudError) {
            // Error code 4001, treated elsewhere in this class as a missing page, reports the page
            // as action 2 without details; any other error propagates.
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

        // The index is regenerated only on the conflictResolved path, which can shift other pages;
        // otherwise the conflict row's index is kept.
        if (conflictResolved) {
            cv.put("page_index", generatePageIndexForServerVersion(ssdh, page.getDocumentId(), page.getPageIndex()));
        } else {
            cv.put("page_index", page.getPageIndex());
        }
        cv.put("version", page.getVersion());
        cv.put("preview_image_path", page.getPreviewImagePath());
        // As in copyPageFromConflictToBaseTable, the base row reads as clean and synced, but here
        // all three local edit dates are set to the current time. getPage will therefore report an
        // existing edit row as unedited unless its dates are later still.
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
        // If exactly one row matches the update, the base row was updated; otherwise the row is
        // inserted.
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

        // The conflict properties are read first and then replace every base property of the page.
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
            // The element's content type picks the ConflictedInkSpaceElement subclass handed to
            // ElementDao.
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
            // Each element notification is added to the page unless the page action is 3.
            if (pageNotification.getAction() != 3) {
                pageNotification.addElement(elementNotification);
            }
        }

        // need to manage conflicted page local notification here as well
        prepareLocalEditedNotificationData(pageNotification, page.getDocumentId(), page.getLocalId());

        // Resolution runs after the copies above, and it deletes the page_conflict row, properties
        // and elements that were just copied.
        if (conflictResolved) {
            conflictResolved = resolveConflictOnPage(ssdh, page);
        } else {
            conflictResolved = resolveConflictOnPageSync(ssdh, page);
        }

        // elements of the page that are marked deleted but known to the server are marked not deleted again
        ContentValues valuesDel = new ContentValues();
        // Applied to the page's base elements after resolution: elements known to the server
        // (server_id not -1) that are marked deleted are restored, with edit_status 0 and a fresh
        // edit date. Example: an element with server id 88 and delete_status 1 becomes not
        // deleted, while one with server id -1 stays deleted.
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
     * Clears the page's conflict. When no base page of the document is still flagged and the
     * document itself is not flagged, it also resolves the document, either by copying it back
     * from the conflict tables (if page_conflict rows remain) or by refreshing document_base from
     * its conflict version. The edit copy is then removed with force, and the document's edit
     * conflict_status is reset when all pages are resolved. Returns true while any conflict
     * remains.
     */
    public boolean resolveConflictOnPageSync(InkSpaceSyncDBHelper ssdh, PageEntity page) throws CloudError {
        ContentValues cv = new ContentValues();
        boolean conflictsRemaining = false;

        // setting conflict status of the page and its elements to "0" i.e no conflict status.
        cv.put("conflict_status", 0);
        // The same argument array serves the page update by local_id and the element update by
        // page_id.
        String whereClause = "page_id = ?";
        String[] whereArgs = new String[] {
                String.valueOf(page.getLocalId())
        };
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
        if (cursor.moveToFirst()) {
            pageCountResolved = cursor.getInt(0);
            InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + pageCountResolved);
        }
        // As elsewhere, resolvedAllPages is set only when the count row was actually read.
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
                if (pageConflictCount > 0) {
                    DocumentDao.getInstance(context).copyDocumentFromConflictToBaseTable(ssdh, page.getDocumentId());
                } else {
                    DocumentEntity documentEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());
                    // cv still holds conflict_status = 0 from above
                    cv.put("version", documentEntity.getVersion());
                    // cv still holds conflict_status 0 from the page update. Example: a conflicted
                    // document at version 12 sets version 12 on document_base, together with its
                    // dates.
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
        // Three-argument form: the edit page is deleted with force, and resolvedAllPages decides
        // whether the document's edit conflict_status is reset.
        deleteEditTableValuesOfPage(ssdh, page, resolvedAllPages);

        return conflictsRemaining;
    }
}
