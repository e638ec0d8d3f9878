package com.renreria.zushi;

import android.content.Context;
import android.content.Intent;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.CanvasDocument;
import com.renreria.zushi.classes.ConflictedDocument;
import com.renreria.zushi.classes.GenericDocument;
import com.renreria.zushi.classes.InkSpaceDocument;
import com.renreria.zushi.classes.PageDocument;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.Utilities;
import com.renreria.zushi.ui.Logout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <B>InkSpaceFileManager</B> gives access to the InkSpace documents. It is created only once and re-used,
 * so that every document is held by a single object which is kept up to date by the upload, download
 * and logout notifications this manager listens to.
 */
public class InkSpaceFileManager implements UploadSyncManager.UploadSyncCompleteListener,
		DownloadSyncManager.DownloadSyncCompletedListener, Logout.LogoutCompleteListener
{
	
	private static final String TAG = "InkSpaceFileManager";	
	private ContainerManager containerManager;
	private static InkSpaceFileManager fileManager;
	/**
	 * Shared by every caller through the single instance and keyed by document id, so each id maps
	 * to one object. Later fetches copy new values into that object instead of replacing it, so
	 * references already handed out stay current.
	 */
	private static ConcurrentHashMap<Integer, InkSpaceDocument> mDocumentList;

	/**
	 * The sort order used to retrieve the list of documents using {@link InkSpaceFileManager#getDocuments(SortOrder)}.
	 */
	public static enum SortOrder
	{
		ASCENDING,DESCENDING;
	}

	/**
	 * The types of InkSpace documents: {@link CanvasDocument}, {@link PageDocument} and {@link GenericDocument}.
	 */
	public static class DocumentType
	{
		
		public static final short CANVAS_DOCUMENT=1;
		public static final short PAGE_DOCUMENT=0;
		public static final short GENERIC_DOCUMENT=2;
		

	}

	public static class EditStatus
	{
		
		public static final short EDITED=1;
		public static final short UPLOADED=0;
	}
	
	public static class DeleteStatus
	{
		public static final short DELETED=1;
		public static final short NOT_DELETED=0;	
	}
	
	public static class ConflictStatus
	{
		public static final short CONFLICTED=1;
		public static final short NOT_CONFLICTED=0;	
	}

	public static class ServiceStatus
	{
		public static final short ENABLED=1;
		public static final short DISABLED=0;
	}
	

	public static class ResolveConflictFlag
	{
		public static final short NOT_SET=0;		
		public static final short KEEP_LOCAL=1;		
		public static final short SAVE_AS_NEW=2;		
		
	}
	/**
	 * Represents the current state of a document.
	 */
	public static enum SyncStatus
	{
	
		NOT_SYNCED,SYNCING,SYNCED,ERROR;
		
	}
	
		
	/**
	 * Private, so the only way to build this is getInstance; the listeners below are registered
	 * once, when the instance is first created.
	 */
	private InkSpaceFileManager(Context context)
	{
		containerManager=ContainerManager.getContainerManager(context);
		mDocumentList= new ConcurrentHashMap<Integer, InkSpaceDocument>();
		NotificationManager nManager=NotificationManager.getInstance();
		nManager.setUploadCompleteListener(this);
		nManager.setDownlaodCompleteListener(this);
		Logout.setLogoutCompleteListener(this);
	}
	

	/**
	 * Sorts the documents by created date in the given order; documents with a created date of <code>-1L</code> go last, ordered by id.
	 */
	private ArrayList<InkSpaceDocument> generateSortedList(ArrayList<InkSpaceDocument> documentList, final SortOrder sortOption) 
	{		
		// Sorting a copy leaves the caller's documentList in its original order.
		LinkedList<InkSpaceDocument> list=new LinkedList<InkSpaceDocument>(documentList);
		Collections.sort(list, new Comparator<InkSpaceDocument>()
		{
			@Override
			public int compare(InkSpaceDocument t1, InkSpaceDocument t2)
			{
				try
				{
					// Documents with no created date (-1) go after all dated ones, and among
					// themselves by id. For example, created dates 5, -1, 3 sort as 3, 5, -1, or as
					// 5, 3, -1 when descending.
					if(t1.getCreatedDate()==-1L && t2.getCreatedDate()==-1L)return Double.compare(t1.getId(), t2.getId());
					else  if(t1.getCreatedDate()==-1) return 1;
					else if(t2.getCreatedDate()==-1) return -1;
					if(sortOption==SortOrder.DESCENDING) return Double.compare(t2.getCreatedDate(), t1.getCreatedDate());
					return Double.compare(t1.getCreatedDate(), t2.getCreatedDate());
				} catch (CloudError e)
				{
					// A CloudError from a getter makes the pair compare as equal instead of
					// failing the whole sort.
					return 0;
				}
			}			
		});	
		
		
	
		return new ArrayList<InkSpaceDocument>(list);
		

	}

	/**
	 * Used to get the single instance of <code>InkSpaceFileManager</code>, creating it on the first call.
	 * @param context a context of the application
	 * @return fileManager the instance of <code>InkSpaceFileManager</code>
	 * @see InkSpaceFileManager
	 */
	public static InkSpaceFileManager getInstance(Context context)
	{
		// The context from the first call is the one kept; contexts passed on later calls are not
		// used.
		if (fileManager == null) fileManager = new InkSpaceFileManager(context);
		return fileManager;
	}

	/**
	 * Clears all the downloaded cached files of the current user from the local device.
	 * @throws CloudError
	 * @return void
	 */
	public void clearCache() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		String email=UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
		CacheFile.clearCache(email);		
	}

	/**
	 * Clears all the pending updates from Queue for a particular notification ID
	 * @param notificationID The notificationID.
	 * @throws CloudError 	 {@link CloudError#INVALID_NOTIFICATION_ID} is thrown if 
	 * <code>notificationID</code> is <code>null</code> or empty. Please see {@link CloudError} for more information.	
	 * @return void
	 */
	public void clearPendingUpdates(String notificationID) throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		// The id is trimmed before both the check and the call, so a whitespace-only id is
		// rejected and surrounding spaces are never passed on.
		if(notificationID==null || notificationID.trim().equals("") ||
				notificationID.trim().length()==0)
			throw CloudError.INVALID_NOTIFICATION_ID;		
		containerManager.clearPendingUpdates(notificationID.trim());
		
	}
	/**
	 * Creates a new Canvas document.
	 * @return the newly created CanvasDocument
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 * @see CanvasDocument
	 * @see InkSpaceFileManager
	 * 
	 */
	public CanvasDocument createCanvasDocument()throws CloudError
	{	
		Utilities.throwErrorOnServiceDisabled(true);		
		CanvasDocument doc= containerManager.createCanvasDocument();
		// Registering the new document here means later fetches of this id update this same
		// object.
		mDocumentList.put(doc.getId(), doc);
		return doc;
					
	}


	/**
	 * Creates a new Generic document.
	 * @return the newly created GenericDocument 
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 * @see GenericDocument
	 * @see InkSpaceFileManager
	 */
	public GenericDocument createGenericDocument() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);	
		GenericDocument doc=  containerManager.createGenericDocument();
		mDocumentList.put(doc.getId(), doc);
		return doc;
		
	}
	

	/**
	 * Creates a new Page document.
	 * @return the newly created PageDocument
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 * @see PageDocument
	 * @see InkSpaceFileManager
	 * 
	 */	
	public PageDocument createPageDocument() throws CloudError 
	{
		Utilities.throwErrorOnServiceDisabled(true);		
		PageDocument doc=containerManager.createPageDocument();
		mDocumentList.put(doc.getId(), doc);
		return doc;
	}
	
	/**
	 * Deletes all the documents in the given <code>documentIDList</code>. Documents whose response code
	 * is 200 are also removed from the list of loaded documents.
	 * @param documentIDList List of IDs of documents to be deleted
	 * @return responseMap a map of documentID versus response codes
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public HashMap<Integer, Integer> deleteDocuments(List<Integer> documentIDList) throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);		
		HashMap<Integer, Integer> responseMap= containerManager.deleteDocuments(documentIDList,false);
		// The key set is read only; entries are removed from mDocumentList, not from responseMap,
		// so iterating is unaffected.
		for (Iterator<Integer> iterator = responseMap.keySet().iterator(); iterator.hasNext();)
		{
			int key=0;
			key = iterator.next();
			int value=responseMap.get(key);
			// Only a 200 response drops the loaded document; any other code leaves it in the map
			// untouched.
			if(value==200 && mDocumentList.containsKey(key))
			{
				InkSpaceDocument doc=mDocumentList.get(key);
				if(doc instanceof PageDocument)
					doc.removeReference();
				else if(doc instanceof CanvasDocument)
					doc.removeReference();
				else doc.removeReference();
				// removeReference runs before the entry is dropped from the map.
				mDocumentList.remove(key);
			}
		} 
			
			return responseMap;		
	}
	/**
	 * Force deletes all the documents in the given <code>documentIDList</code>. Documents whose response code
	 * is 200 are also removed from the list of loaded documents.
	 * @param documentIDList List of IDs of document to be deleted. Can contain ID of a single document as well
	 * @return responseMap Returns the responses for each of the ID in documentIDList 
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes 
	 * 
	 */
	public HashMap<Integer, Integer> forceDeleteDocuments(List<Integer> documentIDList) throws CloudError
	{		
		Utilities.throwErrorOnServiceDisabled(true);		
		// Same as deleteDocuments except for the true flag passed to the container.
		HashMap<Integer, Integer> responseMap= containerManager.deleteDocuments(documentIDList,true);	
		for (Iterator<Integer> iterator = responseMap.keySet().iterator(); iterator.hasNext();)
		{
			int key=0;
			key = iterator.next();
			int value=responseMap.get(key);
			if(value==200 && mDocumentList.containsKey(key))
			{
				InkSpaceDocument doc=mDocumentList.get(key);
				if(doc instanceof PageDocument)
					doc.removeReference();
				else if(doc instanceof CanvasDocument)
					doc.removeReference();
				else doc.removeReference();
				mDocumentList.remove(key);
			}
		}		
			
			return responseMap;
		
	}
	/**
	 * Returns the size of the cache available for storage.
	 * @return cacheLimit
	 * @see InkSpaceFileManager#setCacheLimit(int)
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public int getCacheLimit() throws CloudError
	{	
		Utilities.throwErrorOnServiceDisabled(true);		
		return containerManager.getCacheLimit();
	}

	/**
	 * Returns an instance of class {@link ConflictedDocument} with the details of a conflicted document.
	 * @param documentID unique ID of the document	
	 * @return An instance of class {@link ConflictedDocument}
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 * @see ConflictedDocument
	 * @see InkSpaceFileManager
	 */
	public ConflictedDocument getConflictDetails(int documentID) throws CloudError 
	{		
		Utilities.throwErrorOnServiceDisabled(true);		
		return containerManager.getConflictedDetails(documentID);
	}

	/**
	 * Returns the <code>InkSpaceDocument</code> for the given <code>documentID</code>. An already loaded
	 * document is updated with the fetched values and returned.
	 * @param documentID unique id of the document
	 * @return the InkSpaceDocument with the given <code>documentID</code>
	 * @throws CloudError {@link CloudError#INTERNAL_ERROR} if the document could not be fetched
	 */
	public InkSpaceDocument getDocument(int documentID) throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		try
		{
			InkSpaceDocument doc=containerManager.getDocument(documentID);
			// If the id is already loaded, the fetched values are copied into the existing object.
			// The caller then gets the instance everyone already holds, not a second copy. The
			// casts assume the stored object has the same type as the fetched one.
			if(mDocumentList.containsKey(doc.getId()))
			{
				if(doc instanceof PageDocument)
				{
					PageDocument tempDoc=(PageDocument) mDocumentList.get(doc.getId());
					tempDoc.updateDocumentValues(doc);
				}
				else if(doc instanceof CanvasDocument)
				{
					CanvasDocument tempDoc=(CanvasDocument) mDocumentList.get(doc.getId());
					tempDoc.updateDocumentValues(doc);
				}
				else if(doc instanceof GenericDocument)
				{
					GenericDocument tempDoc=(GenericDocument) mDocumentList.get(doc.getId());
					tempDoc.updateDocumentValues(doc);
				}
			}
			else 
			{
				mDocumentList.put(doc.getId(), doc);
			}
			// Looked up by documentID, so this returns the stored instance, whichever branch ran.
			return mDocumentList.get(documentID);
			
		}
		catch (CloudError e)
		{
			// Any CloudError from the fetch is reported as INTERNAL_ERROR; the original error is
			// not passed on.
			throw CloudError.INTERNAL_ERROR;
		}
	}
	
	public int getDocumentCount() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		// An empty map triggers a full fetch first. With no documents at all, every call fetches
		// again.
		if(mDocumentList==null || mDocumentList.size()==0)
		{
			getDocuments(SortOrder.ASCENDING);
		}	
		return mDocumentList.size();
	}
	/**
	 * Retrieves a page of {@link InkSpaceDocument} instances. Loaded documents that are not in the result are dropped,
	 * and removed documents are not returned.
	 * @param page the position of the page that is desired in a paged result set
	 * @param count the indicated number of documents to return in the result set
	 * @param sortOption the sorting order passed on when fetching the documents
	 * @return ArrayList&lt;InkSpaceDocument&gt;, sorted by created date in that order
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public ArrayList<InkSpaceDocument> getDocumentList(int page,int count,SortOrder sortOption) throws CloudError 
	{
		Utilities.throwErrorOnServiceDisabled(true);		
		ArrayList<InkSpaceDocument> tList=containerManager.getDocumentList(page,count,sortOption);
		
		ArrayList<Integer> hashKeys=new ArrayList<Integer>();
		// Collects the ids of loaded documents that are absent from tList.
		for(Integer key : mDocumentList.keySet())
		{ 
			hashKeys.add(key);
			for(InkSpaceDocument doc:tList)
			{
				if(doc.getId()==key)
				{
					// key is an Integer, so this is remove(Object) and deletes by value. An int
					// here would call remove(int) and delete by index instead.
					hashKeys.remove(key);
				}
			}
		}
		
		for(Integer item : hashKeys)
		{
			// Loaded documents not on the requested page are dropped. Fetching page 2 therefore
			// evicts page-1 entries, and a later fetch of page 1 returns new objects for them.
			mDocumentList.remove(item);
		}
		for(InkSpaceDocument doc:tList)
		{
			if(mDocumentList.containsKey(doc.getId()))
			{
				if(doc instanceof PageDocument)
				{
					PageDocument tempDoc=(PageDocument) mDocumentList.get(doc.getId());
					tempDoc.updateDocumentValues(doc);
				}
				else if(doc instanceof CanvasDocument)
				{
					CanvasDocument tempDoc=(CanvasDocument) mDocumentList.get(doc.getId());
					tempDoc.updateDocumentValues(doc);
				}
				else if(doc instanceof GenericDocument)
				{
					GenericDocument tempDoc=(GenericDocument) mDocumentList.get(doc.getId());
					tempDoc.updateDocumentValues(doc);
				}
			}
			else 
			{
				mDocumentList.put(doc.getId(), doc);
			}
		}
		
		ArrayList<InkSpaceDocument> list = new ArrayList<InkSpaceDocument>();
		
		for(InkSpaceDocument doc:mDocumentList.values())
		{
			// Only this paged variant skips documents flagged isRemoved; getDocuments returns them
			// too.
			if(!doc.isRemoved)
			{
				list.add(doc);
			}
		}
		
		return generateSortedList(list, sortOption);
		
	}
	/**
	 * Retrieves the list of all {@link InkSpaceDocument} instances.
	 * @param sortOption the sorting order passed on when fetching the documents
	 * @return ArrayList&lt;InkSpaceDocument&gt;, sorted by created date in that order
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */	
	public ArrayList<InkSpaceDocument> getDocuments(SortOrder sortOption) throws CloudError 
	{
		Utilities.throwErrorOnServiceDisabled(true);		
		ArrayList<InkSpaceDocument> tList=containerManager.getDocumentList(sortOption);
		/**
		 * This removes the deleted document entry from hashMap
		 */
		ArrayList<Integer> hashKeys=new ArrayList<Integer>();
		// Same eviction as in getDocumentList, but against the full list, so this keeps only ids
		// the container still returns.
		for(Integer key : mDocumentList.keySet())
		{ 
			hashKeys.add(key);
			for(InkSpaceDocument doc:tList)
			{
				if(doc.getId()==key)
				{
					// Removes by value, as key is an Integer.
					hashKeys.remove(key);
				}
			}
		}
		
		for(Integer item : hashKeys)
		{
			mDocumentList.remove(item);
		}
		for(InkSpaceDocument doc:tList)
		{
			if(mDocumentList.containsKey(doc.getId()))
			{
				if(doc instanceof PageDocument)
				{
					PageDocument tempDoc=(PageDocument) mDocumentList.get(doc.getId());
					tempDoc.updateDocumentValues(doc);
				}
				else if(doc instanceof CanvasDocument)
				{
					CanvasDocument tempDoc=(CanvasDocument) mDocumentList.get(doc.getId());
					tempDoc.updateDocumentValues(doc);
				}
				else if(doc instanceof GenericDocument)
				{
					GenericDocument tempDoc=(GenericDocument) mDocumentList.get(doc.getId());
					tempDoc.updateDocumentValues(doc);
				}
			}
			else 
			{
				mDocumentList.put(doc.getId(), doc);
			}
		}
		return generateSortedList(new ArrayList<InkSpaceDocument>(mDocumentList.values()), sortOption);
	}

	/**
	 * Returns the last update date of InkSpace.
	 * @return lastUpDate, or -1 if none is stored
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public long getLastUpdated() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		// The preference store must be bound to the context before the read below.
		CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
		long lastUpDate=-1;
		try
		{
			lastUpDate=CloudBasePreference.getLongPreference("inkpsace-last-update-date");
			// Zero and negative stored values are reported as -1, the same as a missing value or a
			// failed read.
			if(!(lastUpDate>0))
			{
				lastUpDate=-1;
			}
		}
		catch(Exception exception)
		{
			
		}
		return lastUpDate;
		
	}

	/**
	 * Returns an Intent with the list of pending updates associated with it.
	 * @return Intent pendingIntent
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public Intent getPendingUpdates() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getPendingUpdates();
	}

	

	/**
	 * Returns the Sync Interval value.
	 * @return syncInterval
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 * @see InkSpaceFileManager#setSyncInterval(int)
	 */
	public int getSyncInterval() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getSyncInterval();	
		
	}
	/**
	 * Gets the current sync status.
	 * @return current syncStatus <code>syncing or not</code>
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 * @see SyncStatus
	 */
	public boolean getSyncStatus() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getSyncStatus();
	}

	/**
	 * Returns the total storage utilized by cached files.
	 * @return totalStorage
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 * @see CacheFile
	 */
	public int getTotalStorage() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		return CacheFile.getCachedFileSize();
	}	
	
	/**
	 * Gets the current Auto upload status of InkSpace.
	 * @return autoUploadStatus
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public boolean isAutoUploadEnabled() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getAutoUploadStatus();
	}
	/**
	 * Provides information about current cache status. To turn on or off the cache use {@link InkSpaceFileManager#setCacheEnabled(boolean)}
	 * @return cacheStatus
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public boolean isCacheEnabled() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getCacheStatus();
	}
	

	/**
	 * Gets the current Download sync status of InkSpace.
	 * @return download sync status
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public boolean isDownloadSyncEnabled() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getDownloadSyncStatus();
	}

	/**
	 * Gets the current Wifi sync status.
	 * @return wifiSyncStatus
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 * @see InkSpaceFileManager#setSyncOnlyWithWifi(boolean)
	 */
	public boolean isSyncOnlyWithWifi() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getWifiSyncStatus();
	}

	@Override
	/** 
	 * Called back when a download sync has completed. New documents are loaded, deleted ones dropped and
	 * downloaded or conflicted ones updated.
	 */
	public void onDownloadSyncCompleted(ArrayList<Integer> newDocumentIDList,
			ArrayList<Integer> deletedDocumentIDList, ArrayList<Integer> downloadedIDList, ArrayList<Integer> conflictedDocumentList)
	{
		try
		{
			if(newDocumentIDList.size()>0)
			{
				for(Integer ID : newDocumentIDList)
				{
					InkSpaceDocument doc= containerManager.getDocument(ID);
					// put replaces any object already loaded under this id rather than updating
					// it.
					mDocumentList.put(ID, doc);
				}
			}
			if(deletedDocumentIDList.size()>0)
			{
				for(Integer ID : deletedDocumentIDList)
				{
					if(mDocumentList.containsKey(ID))
					{
						InkSpaceDocument doc=mDocumentList.get(ID);
						// removeReference runs before the entry is dropped, as in deleteDocuments.
						doc.removeReference();
						mDocumentList.remove(ID);
					}
				}
			}
			if(downloadedIDList.size()>0 || conflictedDocumentList.size()>0)
			{
				// This appends to the caller's downloadedIDList, so that list also holds the
				// conflicted ids after the callback.
				downloadedIDList.addAll(conflictedDocumentList);
				for(Integer ID : downloadedIDList)
				{
					// Only documents that are already loaded are refreshed; other ids are ignored.
					if(mDocumentList.containsKey(ID))
					{
						InkSpaceDocument doc= containerManager.getDocument(ID);
						InkSpaceDocument oldDoc=mDocumentList.get(ID);
						if(doc instanceof PageDocument)
						{
							oldDoc.updateDocumentValues(doc);
						}
						else if(doc instanceof CanvasDocument)
						{
							oldDoc.updateDocumentValues(doc);
						}
						else
						{
							oldDoc.updateDocumentValues(doc);
						}
					}
				}
			}
		}
		catch (CloudError error)
		{
			// A CloudError stops the remaining ids from being processed. Changes made before it
			// are kept.
			error.printStackTrace();
		}	
		
	}


	@Override
	public void onLogoutComplete()
	{
		InkLog.i(TAG, "On Logout Completed");
		if(mDocumentList!=null) 
		{
			// After logout, objects handed out earlier are no longer in the map, so no later
			// notification updates them.
			mDocumentList.clear();
		}
	}

	@Override
	public void onUploadSuccess(int docID)
	{
		try
		{
			// Ids of zero or less, and documents not loaded, are ignored. A loaded document is
			// refreshed in place from the container.
			if(docID>0)
			{
				if (mDocumentList.containsKey(docID))
				{
					InkSpaceDocument tDoc= containerManager.getDocument(docID);
					InkSpaceDocument doc=mDocumentList.get(docID);
					
					if(tDoc instanceof PageDocument)
						doc.updateDocumentValues(tDoc);
					else if(tDoc instanceof CanvasDocument)
						doc.updateDocumentValues(tDoc);
					else 
						doc.updateDocumentValues(tDoc);
				}		
			}
		} catch (CloudError e)
		{
			e.printStackTrace();
		}
		
	}
	@Override
	public void onUploadStart(int docID)
	{
		try
		{
			// Same refresh as onUploadSuccess, so a loaded document reflects the state at upload
			// start.
			if(docID>0)
			{
				if (mDocumentList.containsKey(docID))
				{
					InkSpaceDocument tDoc= containerManager.getDocument(docID);
					InkSpaceDocument doc=mDocumentList.get(docID);
					
					if(tDoc instanceof PageDocument)
						doc.updateDocumentValues(tDoc);
					else if(tDoc instanceof CanvasDocument)
						doc.updateDocumentValues(tDoc);
					else doc.updateDocumentValues(tDoc);
				}		
			}
		} catch (CloudError e)
		{
			e.printStackTrace();
		}
	
		
	}
	@Override
	public void onUploadFailure(int docID)
	{
		try
		{
			// Same refresh as onUploadSuccess, so a loaded document reflects the failed upload.
			if(docID>0)
			{
				if (mDocumentList.containsKey(docID))
				{
					InkSpaceDocument tDoc= containerManager.getDocument(docID);
					InkSpaceDocument doc=mDocumentList.get(docID);
					
					if(tDoc instanceof PageDocument)
						doc.updateDocumentValues(tDoc);
					else if(tDoc instanceof CanvasDocument)
						doc.updateDocumentValues(tDoc);
					else  doc.updateDocumentValues(tDoc);
				}		
			}
		} catch (CloudError e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Enables or disables the automatic upload of new and updated documents.
	 * @param enableAutoUpload
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public void setAutoUploadStatus(boolean enableAutoUpload)throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		containerManager.setAutoUploadStatus(enableAutoUpload);
	}
	
	/**
	 * Enable or disable cache using this setter
	 * @param cacheEnabled set true to enable cache or false to not.
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 * @see InkSpaceFileManager#isCacheEnabled()
	 */
	
	public void setCacheEnabled(boolean cacheEnabled) throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		containerManager.setCacheStatus(cacheEnabled);
	}
	/**
	 * Sets the size of the cache available for storage.
	 * @param cacheLimit the cache size
	 * @throws CloudError {@link CloudError#INVALID_CACHE_LIMIT} if <code>cacheLimit</code> is not positive
	 * @return void 
	 * @see InkSpaceFileManager#getCacheLimit()
	 */
	public void setCacheLimit(int cacheLimit) throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);	
		// Zero and negative limits are rejected before anything is stored.
		if(cacheLimit<=0)throw CloudError.INVALID_CACHE_LIMIT;
		containerManager.setCacheLimit(cacheLimit);		
	}
	
	

	/**
	 * Enables or disables the download sync service.
	 * @param enableService true to enable, false to disable
	 * @return void
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public void setDownloadSyncEnabled(boolean enableService)throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		containerManager.setDownloadSyncStatus(enableService);
	}	
	
	/**
	 * Sets how often the servers are checked for new documents or updates.
	 * @param interval the sync interval
	 * @return void
	 * @throws CloudError {@link CloudError#INVALID_SYNC_INTERVAL} if <code>interval</code> is not positive
	 * @see InkSpaceFileManager#getSyncInterval()
	 */
	public void setSyncInterval(int interval) throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		// Zero and negative intervals are rejected before anything is stored.
		if(interval<=0) throw CloudError.INVALID_SYNC_INTERVAL;
		containerManager.setSyncInterval(interval);
	}
	
	/**
	 * When enabled, sync is done only when the device is on a wifi network.
	 * @param enableService
	 * @return void
	 * @throws CloudError please see {@link CloudError} class for detailed information on Cloud Error codes
	 */
	public void setSyncOnlyWithWifi(boolean enableService) throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		containerManager.setWifiSyncStatus(enableService);
	}
	
	/**
	 * Starts syncing all documents. Throws when no network is available or the SDK version needs an update.
	 * @return void
	 * @throws CloudError {@link CloudError#WIFI_NOT_AVAILABLE}, {@link CloudError#NO_NETWORK_ERROR} or {@link CloudError#VERSION_UPDATE_REQUIRED}
	 * @see InkSpaceFileManager#getPendingUpdates()
	 * @see InkSpaceFileManager#setSyncInterval(int)
	 */
	public void sync() throws CloudError
	{
		Utilities.throwErrorOnServiceDisabled(true);
		// The sync request is issued before the network check. An offline call still reaches
		// syncAllDocuments and then throws to report the state.
		UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncAllDocuments();
		if (!Utilities.isOnline())
		{
				InkLog.w(TAG, "No network available");
				int wifimode= UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus();
				// Wifi sync status 1 reports WIFI_NOT_AVAILABLE; any other value reports
				// NO_NETWORK_ERROR.
				if(wifimode==1)
				{
					throw CloudError.WIFI_NOT_AVAILABLE;
				}
				throw CloudError.NO_NETWORK_ERROR;
		}
		else if(UploadSyncManager.isVersionUpdateRequired())
		{
			InkLog.w(TAG, "SDK version outdated");
			throw CloudError.VERSION_UPDATE_REQUIRED;
		}
	}
}
