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
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.ArrayList;
import java.util.List;

public class PageDao {
	
	private static PageDao pageDao = null;
	private InkSpaceDBHelper dbHelper;
	private Context context;
	
	public void copyPageFromConflictToBaseTable( InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int pageId ) throws CloudError {
		
		PageEntity pageEntityConflict = getConflictedPage( inkSpaceSyncDBHelper, pageId );
		
		// A delete status of 1 on the conflict row means the server copy is gone, so both the
		// conflict and base rows are removed, later pages are re-indexed, and nothing is copied.
		if( pageEntityConflict.getDeleteStatus() == 1 ) {
			InkLog.i("InkSpace-PageDao", "Deleted #" + deleteConflictedPageReferences( inkSpaceSyncDBHelper, pageEntityConflict.getLocalId() ) + " records from PAGE_CONFLICTED table.");
			InkLog.i("InkSpace-PageDao", "Deleted #" + deleteBasePageReferences( inkSpaceSyncDBHelper, pageEntityConflict.getLocalId() ) + " records from PAGE_BASE table.");
			updatePageIndexOnDelete( inkSpaceSyncDBHelper, pageEntityConflict.getDocumentId(), pageEntityConflict.getPageIndex() );
			return;
		}
		
		//copy page from conflict to base page table.
		ContentValues contentValues = new ContentValues();
		contentValues.put( "local_id", pageEntityConflict.getLocalId() );
		contentValues.put( "server_id", pageEntityConflict.getServerId() );
		contentValues.put("document_id",  pageEntityConflict.getDocumentId());
		// The base page index is recomputed for the server version rather than taken from the
		// conflict row as it stands.
		contentValues.put("page_index", generatePageIndexForServerVersion( inkSpaceSyncDBHelper, pageEntityConflict.getDocumentId(), pageEntityConflict.getPageIndex()));
		contentValues.put( "version", pageEntityConflict.getVersion() );
		contentValues.put( "preview_image_path", pageEntityConflict.getPreviewImagePath() );
		// The copied row becomes the clean server state, so every edit, conflict and upload flag
		// is reset and the sync status is forced to SYNCED.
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
		// This is an upsert: update the existing base row and insert only when no row matched.
		// SQLiteDatabase.insert returns -1 on failure, which the <= 0 check catches.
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
					 
		// Delete-then-insert replaces the whole property set. Properties that are missing from the
		// conflict table do not survive.
		long deletedCount = inkSpaceSyncDBHelper.getDB().delete("page_property_base", "page_id =? ", new String[] { String.valueOf( pageEntityConflict.getLocalId() ) } );
		InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from base page (page_id = " + pageEntityConflict.getLocalId() + ") deleted Count : " + deletedCount ); 
		
		//copy metadata from conflict table to base table.
		for( MetaDataEntity metaDataEntity : metaDataList ){
				ContentValues metaContentValues = new ContentValues();
				metaContentValues.put( "page_id",  pageEntityConflict.getLocalId() );
				metaContentValues.put( "property", metaDataEntity.getProperty() );
				metaContentValues.put( "value", metaDataEntity.getValue() );
				long insertedCount = inkSpaceSyncDBHelper.getDB().insert( "page_property_base", "", metaContentValues );
				if( insertedCount >= 0 ){ 
						continue;
				}else{
					InkLog.i("InkSpace-PageDao", "Failed to add metadata for base page @" + pageEntityConflict.getLocalId() + " [" + metaContentValues.toString() +"]");
					throw CloudError.INTERNAL_ERROR;
				}
		}   
				
		//copy elements list.
		List<ElementEntity> elementList = ElementDao.getInstance( CloudInkSpace.getCloudInkSpaceContext() ).getConflictedElementListOnly( inkSpaceSyncDBHelper, pageEntityConflict.getDocumentId(), pageEntityConflict.getLocalId() );
		for( ElementEntity elementEntity: elementList  ){
			ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyElementFromConflictToBaseTable( inkSpaceSyncDBHelper, elementEntity.getLocalId() );
		}
		
		// This runs last because the element copy above still reads the page's conflict rows.
		deleteConflictedPageReferences( inkSpaceSyncDBHelper, pageEntityConflict.getLocalId() );
		
		return;
	}
	
	
	/**
	 * Copies the edited main-table page into the base table after an upload response. Any
	 * CloudError is rethrown as is, and any other exception becomes INTERNAL_ERROR.
	 */
	public void copyPageFromMainToBaseTable( ParseUploadSyncResponse.PageEntitySync pageEntitySync, InkSpaceSyncDBHelper inkSpaceSyncDBHelper ) throws CloudError {
		
		PageEntity pageEntityMain = null;
		
		try{
			pageEntityMain = getPageEdited( pageEntitySync.localId );
			
			ContentValues contentValues = new ContentValues();
			
			contentValues.put( "local_id", pageEntityMain.getLocalId() );
			contentValues.put( "server_id", pageEntityMain.getServerId() );
			contentValues.put("document_id",  pageEntityMain.getDocumentId() );
			contentValues.put("page_index", pageEntityMain.getPageIndex() );
			contentValues.put( "version", pageEntityMain.getVersion() );
			contentValues.put( "preview_image_path", pageEntityMain.getPreviewImagePath() );
			// The three edit flags collapse into one base edit_status. It is 0 only when none of
			// them is set and the page is SYNCED; anything else is stored as 1.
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
			contentValues.put("page_update_date", pageEntityMain.getPagePropertyUpdateDate());
			contentValues.put( "page_property_update_date", pageEntityMain.getPagePropertyUpdateDate() );
			// A local edit date is copied only when its status is not 1. On update, a status of 1
			// leaves the base row's existing date in place.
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
				// Elements the response marks as deleted are not copied to the base table.
				if( elementEntitySync.isDeleted ){
					continue;
				}
				ElementDao.getInstance( context ).copyElementFromMainToBaseTable( elementEntitySync, inkSpaceSyncDBHelper );
			}
			
			//Delete if nothing is edited for page.
			if( pageEntityMain.getEditStatus() == 0 && pageEntityMain.getPagePropertyEditStatus() == 0 && pageEntityMain.getPageChildEditStatus() == 0 &&
					pageEntityMain.getSyncStatus() == 2 ){
				deletePage( pageEntityMain.getLocalId() );
			}
			
			// A return of -1 means this server id has no id mapping yet. The mapping is recorded
			// once and keyed to the page's local id.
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
	 * Records a local/server id pair for every synced page of the user, then does the same for
	 * that page's elements.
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
	
	
	public PageEntity createPage( int documentId ) throws CloudError {
		int success = 0;
		int pageId;
		DocumentDao documentDao = DocumentDao.getInstance( context );
		// The document is copied into the main table before a page is added under it, and a failed
		// copy stops page creation.
		if( documentDao.copyDocumentFromBaseToMain( documentId ) == false ){
			throw CloudError.INTERNAL_ERROR;
		}
		try{
			dbHelper = InkSpaceDBHelper.getInstance( context );
			if( dbHelper.initDB() == false )  	throw CloudError.INTERNAL_ERROR;
			ContentValues values = new ContentValues();
			// The id and index are computed before the transaction begins.
			values.put("local_id",  getPageIdToInsert() );
			values.put("document_id",  documentId );
			values.put("page_index", getNewPageIndexToInsert( null, documentId) );
			values.put("edit_status",  1 );
			values.put( "local_edit_date", System.currentTimeMillis() );
			// The page insert and the document flag update share one transaction. If either fails,
			// the transaction is never marked successful and the finally block rolls back both.
			dbHelper.getDB().beginTransactionNonExclusive();
			success = (int) dbHelper.getDB().insert("page", "", values );
			if( success > 0 ){
				// The returned row id is used as the page id for the lookup at the end.
				pageId = success;
			}else{
				 InkLog.i("InkSpace-PageDao","Failed to create Page" );
				 throw CloudError.INTERNAL_ERROR;
			}
			InkSpaceFileManager.SyncStatus syncStatus = documentDao.getDocumentSyncStatus( documentId );
			// A document that is mid-sync keeps SYNCING; any other state drops to NOT_SYNCED
			// because it now has an unsynced child.
			if( syncStatus != InkSpaceFileManager.SyncStatus.SYNCING ){
				syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
			}
			ContentValues values2 = new ContentValues();
			values2.put("sync_status", syncStatus.ordinal() );
			values2.put("document_child_edit_status", 1);
			values2.put( "local_child_edit_date", System.currentTimeMillis() );
			if( documentDao.updateDocumentEditStatusWithValues( dbHelper, documentId, values2 ) > 0 ){
				InkLog.i("InkSpace-PageDao","Successfully created a page in document (document_id = " + documentId + ")"); 
			}else{
				InkLog.i("InkSpace-PageDao","Failed to create Page"); 
				throw CloudError.INTERNAL_ERROR;
			}
			dbHelper.getDB().setTransactionSuccessful();
			// The page is read back before the finally block ends the transaction.
			return getPageEdited( pageId );
		} catch (Exception e) {
			InkLog.printStackTrace(e);
			if ( e instanceof CloudError ) {
				throw (CloudError) e;
			}
			throw CloudError.INTERNAL_ERROR;
		} finally {
			// The guard matters when initDB fails: that happens before
			// beginTransactionNonExclusive, so there is no transaction to end.
			if( dbHelper.getDB().inTransaction() ) {
				dbHelper.getDB().endTransaction();
			}
		}
	}
 
	
	//Deleting document child = page.
	public int deleteEditedPageReferences( InkSpaceDBHelper inkSpaceDBHelper, int pageId ) throws CloudError {
		int noOfRowsAffected = 0;
		PageEntity pageEntity = null;
		try{
			pageEntity = getPageEdited( pageId );
		}catch( CloudError ce ){
			// Error code 4001 is treated as "page not in the main table". Its elements are still
			// deleted below.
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
				// A null element id is passed on as 0.
				if(elementCur.isNull(0)){
					localId = 0;
				}else{
					localId = elementCur.getInt(0);
				}
				// This count is overwritten on every element. It is also overwritten by the page
				// delete below if that runs, so the return value is not a total.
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
 				CacheFile.deleteFiles( thumbnailPathList );
			}
			InkSpaceDBHelper.closeCursor( pageCur );
		}
		
		//REVERT THE CHANGES TO BASE TABLE.
		if( pageEntity != null && pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 && pageEntity.getPageChildEditStatus() == 0 ){
			InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance( CloudInkSpace.getCloudInkSpaceContext() );
			ContentValues contentValues = new ContentValues();
			contentValues.put( "edit_status", (short) 0 );
			
			inkSpaceSyncDBHelper.getDB().update( "page_base", contentValues, "local_id = ?", new String[]{  String.valueOf( pageId ) });
			inkSpaceDBHelper.getDB().delete( "page_property", "page_id = ?", new String[]{  String.valueOf( pageId ) });
			noOfRowsAffected = inkSpaceDBHelper.getDB().delete("page", "local_id = ?", new String[]{  String.valueOf( pageId ) });
			
		} 		
		
		if( noOfRowsAffected > 0 ) {
			InkLog.i("InkSpace-PageDao","No.of rows deleted @ PAGE " + String.format("local_id=%s", pageId ) + " is #"+ noOfRowsAffected );
			return noOfRowsAffected;
		}else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page#" + pageId  );
			return 0;
		}
	}
	
	/**
	 * The order is child elements, thumbnail file, properties, then the page row. The return value
	 * is 0 when no base row existed.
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
			CacheFile.deleteFiles( thumbnailPathList );
		}
		
		InkSpaceDBHelper.closeCursor( pageCur );
		// The page_base row is queried for the thumbnail path before that row is deleted below.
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
	 * Mirrors deleteBasePageReferences for the conflict tables. The return value is 0 when no
	 * conflict row existed.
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
	 * Delegates to the four-argument overload with the last argument fixed to true.
	 */
	public void deleteEditTableValuesOfPage( InkSpaceSyncDBHelper inkSpaceSyncDBHelper, PageEntity pageEntity, boolean includeThumbnail ) throws CloudError {
		deleteEditTableValuesOfPage( inkSpaceSyncDBHelper, pageEntity, includeThumbnail, true );
	}
}
