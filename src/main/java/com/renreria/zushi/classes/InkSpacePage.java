package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * InkSpacePage for CloudStroke Core
 */
public class InkSpacePage implements Parcelable {

	private static final String TAG = "InkSpacePage";
	private int id;
	private int documentId;
	private int index;
	private int version;
	private long createDate;
	private long lastModifiedDate;
	private long lastSyncDate;
	private boolean isDeleted;
	private boolean isInSync;
	private boolean isConflicted;
	/**
	 * Set by removeReference and never cleared in this class.
	 */
	public boolean isRemoved = false;
	
	/**
	 * Element cache keyed by element id. The instances handed to callers stay in it and are
	 * updated in place, so callers share later changes. deleteElement and removeReference call
	 * removeReference on the entries they drop.
	 */
	private HashMap<Integer, InkSpaceElement> inkSpaceElementMap = new HashMap<>();

	/**
	 * Creates an instance of {@link InkSpacePage} from {@link PageEntity} object.
	 * @param  pageEntity  Source object of the type {@link PageEntity}
	 */
	public InkSpacePage(PageEntity pageEntity) {
		// id is the page's local id, not a server id.
		this.id = pageEntity.getLocalId();
		this.documentId = pageEntity.getDocumentId();
		this.index = pageEntity.getPageIndex();
		this.version = pageEntity.getVersion();
		this.createDate = pageEntity.getCreatedDate();
		this.lastModifiedDate = pageEntity.getLastModifiedDate();
		this.lastSyncDate = pageEntity.getLastSyncDate();
		// Status values are stored as ints. Only 1 counts as true; any other value reads as false.
		this.isDeleted = pageEntity.getDeleteStatus() == 1;
		this.isInSync = pageEntity.getSyncStatus() == 1;
		this.isConflicted = pageEntity.getConflictStatus() == 1;
	}
	/************** Device level Methods ***************/

	/**
	 * It adds a metadata against specified metadata key.
	 * @param  metaDataKey         Value of metadata key.
	 * @param  metaDataValue       Value of metadata.
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code DOCUMENT_CONFLICTED} {@code} Document is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code PAGE_CONFLICTED} {@code}  Page is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @apiNote    If auto upload is enabled, sync would be invoked automatically else you need to invoke {@link InkSpacePage#sync} explicitly.
	 * @see		   InkSpacePage#getMetaData
	 */
	public void addMetaData(String metaDataKey, String metaDataValue) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// Both checks run before GLOBAL_EDIT_LOCK is taken.
		Utilities.throwErrorOnPendingUpdates(getDocumentId());
		// Every edit in this class serializes on the one static GLOBAL_EDIT_LOCK, which all
		// instances share.
		synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
			try {
				PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addMetaData(getDocumentId(), getId(), metaDataKey, metaDataValue);
				if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
					UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(documentId);
				}
			} catch (Exception e) {
				// Any exception in this block, including a CloudError from the DAO or the sync, is
				// logged and reported as INTERNAL_ERROR.
				InkLog.printStackTrace(e);
				throw CloudError.INTERNAL_ERROR;
			}
		}
	}

	/**
	 * Creates an {@link InkElement} element and add to {@link InkSpacePage}
	 * @return	Newly created {@link InkElement} element
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code DOCUMENT_CONFLICTED} {@code} Document is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code PAGE_CONFLICTED} {@code}  Page is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @apiNote If auto upload is enabled, sync would be invoked automatically else you need to invoke {@link InkSpacePage#sync} explicitly.	 
	 * @see		{@link InkSpacePage#getElement}
	 */
	public InkElement createInkElement () throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		Utilities.throwErrorOnPendingUpdates(getDocumentId());
		InkElement inkElement = null;
		synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
			try {
				ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).createElement(
						documentId, id, InkSpaceElement.PARENT_TYPE.PAGE_DOCUMENT, InkSpaceElement.CONTENT_TYPE.INK_CONTENT);
				// The sync runs before the wrapper is built and cached. If the sync throws, the
				// new element stays stored but is neither cached nor returned, and the caller gets
				// INTERNAL_ERROR.
				if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
					UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(documentId);
				}
				inkElement = new InkElement(elementEntity);
				inkSpaceElementMap.put(inkElement.getId(), inkElement);
			} catch (Exception exception) {
				InkLog.printStackTrace(exception);
				throw CloudError.INTERNAL_ERROR;
			}
		}

		return inkElement;
	}

	/**
	 * Creates an {@link ImageElement} Element and add to {@link InkSpacePage}
	 * @return  {@link ImageElement} element.
	 * @throws  CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code DOCUMENT_CONFLICTED} {@code} Document is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code PAGE_CONFLICTED} {@code}  Page is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @apiNote If auto upload is enabled, sync would be invoked automatically else you need to invoke {@link InkSpacePage#sync} explicitly.
	 * @see		{@link InkSpacePage#getElement}
	 */
	public ImageElement createImageElement() throws  CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		Utilities.throwErrorOnPendingUpdates(getDocumentId());
		ImageElement imageElement = null;

		synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
			try {
				ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).createElement(
						documentId, id, InkSpaceElement.PARENT_TYPE.PAGE_DOCUMENT, InkSpaceElement.CONTENT_TYPE.IMAGE_CONTENT);
				// Same order and failure behaviour as createInkElement.
				if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
					UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(documentId);
				}

				imageElement = new ImageElement(elementEntity);
				inkSpaceElementMap.put(imageElement.getId(), imageElement);
			} catch (Exception e) {
				InkLog.printStackTrace(e);
				throw CloudError.INTERNAL_ERROR;
			}
		}

		return imageElement;
	}

	/**
	 * Creates an {@link TextElement} Element and add to {@link InkSpacePage}
	 * @return  {@link TextElement} element.
	 * @throws  CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code DOCUMENT_CONFLICTED} {@code} Document is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code PAGE_CONFLICTED} {@code}  Page is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @apiNote If auto upload is enabled, sync would be invoked automatically else you need to invoke {@link InkSpacePage#sync} explicitly.
	 * @see		{@link InkSpacePage#getElement}
	 */
	public TextElement createTextElement() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		Utilities.throwErrorOnPendingUpdates(getDocumentId());
		TextElement textElement = null;

		synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
			try {
				ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).createElement(
						documentId, id, InkSpaceElement.PARENT_TYPE.PAGE_DOCUMENT, InkSpaceElement.CONTENT_TYPE.TEXT_CONTENT);
				if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
					UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(documentId);
				}

				textElement = new TextElement(elementEntity);
				inkSpaceElementMap.put(textElement.getId(), textElement);
			} catch (Exception e) {
				InkLog.printStackTrace(e);
				throw CloudError.INTERNAL_ERROR;
			}
		}

		return textElement;
	}

	/**
	 * Creates an {@link GenericElement} Element and add to {@link InkSpacePage}
	 * @return  {@link GenericElement} element.
	 * @throws  CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code DOCUMENT_CONFLICTED} {@code} Document is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code PAGE_CONFLICTED} {@code}  Page is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @apiNote If auto upload is enabled, sync would be invoked automatically else you need to invoke {@link InkSpacePage#sync} explicitly.
	 * @see		{@link InkSpacePage#getElement}
	 */
	public GenericElement createGenericElement() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		Utilities.throwErrorOnPendingUpdates(getDocumentId());
		GenericElement genericElement = null;

		synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
			try {
				ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).createElement(
						documentId, id, InkSpaceElement.PARENT_TYPE.PAGE_DOCUMENT, InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT);
				if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
					UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(documentId);
				}

				genericElement = new GenericElement(elementEntity);
				inkSpaceElementMap.put(genericElement.getId(), genericElement);
			} catch (Exception e) {
				InkLog.printStackTrace(e);
				throw CloudError.INTERNAL_ERROR;
			}
		}

		return genericElement;
	}

	/**
	 * It deletes the source element from {@link InkSpacePage}.
	 * @param  elementID         	ID of the source element (as returned by {@link InkElement#getId()} or {@link InkSpacePage#getElements()}).
	 * @return Returns the numbers of affected rows (Ideally should be 1 if element deleted successfully, else 0)
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code DOCUMENT_CONFLICTED} {@code} Document is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code PAGE_CONFLICTED} {@code}  Page is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @apiNote If auto upload is enabled, sync would be invoked automatically else you need to invoke {@link InkSpacePage#sync} explicitly.	 
	 * @see		{@link InkElement}
	 */
	public int deleteElement (int elementID) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		Utilities.throwErrorOnPendingUpdates(getDocumentId());
		synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
			try {
				int affectedRows = 0;

				ElementEntity entity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElement(elementID);
				// Elements with a server id, or whose upload is in progress, are only marked
				// deleted through updateDeleteStatus, and a document sync follows when auto upload
				// is on. Any other element exists only on the device and is deleted from storage
				// directly, with no sync.
				if (entity.getServerId() != -1 || entity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCING.ordinal()) {
					affectedRows = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDeleteStatus(elementID, getId(), getDocumentId());
					if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
						UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(documentId);
					}
					// The cache entry is released only when a row actually changed.
					// removeReference is called on the cached element before it leaves the map.
					if (affectedRows > 0) {
						if (inkSpaceElementMap.containsKey(elementID)) {
							InkSpaceElement inkSpaceElement = inkSpaceElementMap.get(elementID);
							inkSpaceElement.removeReference();
							inkSpaceElementMap.remove(elementID);
						}
					}
				} else {
					affectedRows = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteElement(elementID);
					if (affectedRows > 0) {
						if (inkSpaceElementMap.containsKey(elementID)) {
							InkSpaceElement inkSpaceElement = inkSpaceElementMap.get(elementID);
							inkSpaceElement.removeReference();
							inkSpaceElementMap.remove(elementID);
						}
					}
				}

				return affectedRows;
			} catch (Exception e) {
				// CloudError passes through unchanged. Other exceptions become INTERNAL_ERROR
				// without being logged.
				if(e instanceof  CloudError) {
					throw ((CloudError) e);
				} else {
					throw CloudError.INTERNAL_ERROR;
				}
			}
		}
	}

	/**
	 * It deletes a metadata against specified metadata key.
	 * @param  metaDataKey         Value of metadata key.
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code DOCUMENT_CONFLICTED} {@code} Document is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code PAGE_CONFLICTED} {@code}  Page is in conflicted state, Resolve conflict to perform this action
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @apiNote If auto upload is enabled, sync would be invoked automatically else you need to invoke {@link InkSpacePage#sync} explicitly.	 
	 * @see		{@link InkSpacePage#getMetaData}
	 */
	public void deleteMetaData(String metaDataKey) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		Utilities.throwErrorOnPendingUpdates(getDocumentId());
		synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
			try {
				PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteMetaData(getDocumentId(), getId(), metaDataKey);

				if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
					UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(documentId);
				}
			} catch (Exception e) {
				InkLog.printStackTrace(e);
				throw CloudError.INTERNAL_ERROR;
			}
		}
	}

	/**
	 * It returns the {@link ConflictedInkSpacePage} class object, which enables user to manage/resolve conflicted pages.
	 * @return	Returns the {@link ConflictedInkSpacePage} class object
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code NOT_CONFLICTED} {@code}  Page is not in conflicted state, No need to resolve
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @see		{@link ConflictedInkSpacePage}
	 */
	public ConflictedInkSpacePage getConflictedVersion() throws CloudError {
		// Throws NOT_CONFLICTED instead of returning null when the page is not conflicted.
		Utilities.throwErrorOnServiceDisabled(true);
		boolean isPageConflicted = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflicted(id);
		ConflictedInkSpacePage conflictedInkSpacePage = null;

		if (isPageConflicted) {
			PageEntity conflictedPageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPage(id);
			conflictedInkSpacePage = new ConflictedInkSpacePage(conflictedPageEntity);
		} else {
			InkLog.d(TAG, "Page not conflicted !!!");
			throw CloudError.NOT_CONFLICTED;
		}

		return conflictedInkSpacePage;
	}

	/**
	 * Get the create date of page as timestamp
	 * @return	Returns timestamp value of create date of page
	 */
	public long getCreateDate() throws CloudError {
		// Every getter checks the service first, so even plain field reads throw when the service
		// is disabled. Methods that call getId() or getDocumentId() repeat that check.
		Utilities.throwErrorOnServiceDisabled(true);
		return this.createDate;
	}

	/**
	 * Get the document ID of page (Related {@link InkSpaceDocument})
	 * @return	Returns document ID of page
	 */
	public int getDocumentId() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return this.documentId;
	}

	/**
	 * Get an element from a page based on the unique element id.
	 * @param  elementId   Id of the source element.
	 * @return        	Returns the {@link InkSpaceElement}.
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @see InkSpaceElement
	 */
	public InkSpaceElement getElement(int elementId) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		try {
			ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElement(elementId);
			switch (elementEntity.getContentType()) {
				case INK_CONTENT: {
					InkElement element = new InkElement(elementEntity);
					// An element that is already cached is refreshed in place and the cached
					// instance is returned. Callers holding an earlier reference therefore see the
					// new values, and the freshly built wrapper is discarded.
					if (inkSpaceElementMap.containsKey(element.getId())) {
						((InkElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
					} else {
						inkSpaceElementMap.put(element.getId(), element);
					}
					return inkSpaceElementMap.get(elementId);
				}
				case IMAGE_CONTENT: {
					ImageElement element = new ImageElement(elementEntity);
					if (inkSpaceElementMap.containsKey(element.getId())) {
						((ImageElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
					} else {
						inkSpaceElementMap.put(element.getId(), element);
					}
					return inkSpaceElementMap.get(elementId);
				}
				case TEXT_CONTENT: {
					TextElement element = new TextElement(elementEntity);
					if (inkSpaceElementMap.containsKey(element.getId())) {
						((TextElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
					} else {
						inkSpaceElementMap.put(element.getId(), element);
					}
					return inkSpaceElementMap.get(elementId);
				}
				case GENERIC_CONTENT: {
					GenericElement element = new GenericElement(elementEntity);
					if (inkSpaceElementMap.containsKey(element.getId())) {
						((GenericElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
					} else {
						inkSpaceElementMap.put(element.getId(), element);
					}
					return inkSpaceElementMap.get(elementId);
				}
				// A content type other than the four handled here returns null rather than
				// throwing.
				default:
					return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw CloudError.INTERNAL_ERROR;
		}
	}

	/**
	 * Get a list of all the elements in a page excluding deleted items
	 * @return    Returns list of all {@link InkSpaceElement} in a page.
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @see InkSpaceElement
	 */
	public ArrayList<InkSpaceElement> getElements() throws CloudError {
		ArrayList<InkSpaceElement> inkSpaceElements = new ArrayList<InkSpaceElement>();
		Utilities.throwErrorOnServiceDisabled(true);
		try {
			ArrayList<ElementEntity> elementEntities = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElements(getDocumentId(), getId());

			// Reconciles the cache with storage. Example: cached keys {1, 2, 3} and stored
			// elements {2, 3, 4} give keysToRemove {1}. The loop below then refreshes 2 and 3 in
			// place and adds 4, leaving {2, 3, 4}. Dropped entries are only taken out of the map,
			// and removeReference is not called on them.
			ArrayList<Integer> keysToRemove = new ArrayList<>();
			for (int key : inkSpaceElementMap.keySet()) {
				keysToRemove.add(key);
				for(ElementEntity entity : elementEntities) {
					if(entity.getLocalId() == key) {
						// The Integer cast makes this call ArrayList.remove(Object). With a plain
						// int it would remove by index instead.
						keysToRemove.remove((Integer)key);
					}
				}
			}

			for (Integer deletedKey : keysToRemove) {
				inkSpaceElementMap.remove(deletedKey);
			}

			// Stored entities whose content type matches none of the cases are not added to the
			// cache.
			for (ElementEntity entity : elementEntities) {
				switch (entity.getContentType()) {
					case INK_CONTENT: {
						InkElement element = new InkElement(entity);
						if (inkSpaceElementMap.containsKey(element.getId())) {
							((InkElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
						} else {
							inkSpaceElementMap.put(element.getId(), element);
						}
						break;
					}
					case IMAGE_CONTENT: {
						ImageElement element = new ImageElement(entity);
						if (inkSpaceElementMap.containsKey(element.getId())) {
							((ImageElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
						} else {
							inkSpaceElementMap.put(element.getId(), element);
						}
						break;
					}
					case TEXT_CONTENT: {
						TextElement element = new TextElement(entity);
						if (inkSpaceElementMap.containsKey(element.getId())) {
							((TextElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
						} else {
							inkSpaceElementMap.put(element.getId(), element);
						}
						break;
					}
					case GENERIC_CONTENT: {
						 GenericElement element = new GenericElement(entity);
						if (inkSpaceElementMap.containsKey(element.getId())) {
							((GenericElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
						} else {
							inkSpaceElementMap.put(element.getId(), element);
						}
						break;
					 }
				}
			}

			// The order follows HashMap iteration, not the stored order of the elements.
			inkSpaceElements.addAll(inkSpaceElementMap.values());

		} catch (Exception e) {
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}

		return inkSpaceElements;
	}

	/**
	 * Get ID of the page
	 * @return    Returns ID of the page.
	 */
	public int getId() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return this.id;
	}

	/**
	 * Get index of the page
	 * @return    Returns index of the page.
	 */
	public int getIndex() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return this.index;
	}

	/**
	 * Get last modified date of page as timestamp.
	 * @return    Returns last modified date as timestamp.
	 */
	public long getLastModifiedDate() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return this.lastModifiedDate;
	}

	/**
	 * Get last synced date of page as timestamp.
	 * @return    Returns last synced date as timestamp.
	 */
	public long getLastSyncDate() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return this.lastSyncDate;
	}

	/**
	 * It returns the metadata value of specified metadata key
	 * @param metaDataKey  Key name of the source metadata
	 * @return the the metadata of specified metadata key
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @see                {@link InkSpacePage#addMetaData}
	 */
	public String getMetaData(String metaDataKey) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		try {
			PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			PageEntity pageEntity = pageDao.getPage(this.id);
			MetaDataEntity metaDataEntity = null;
			// Edited metadata is read when the page's property edit status is 1 or its
			// resolveConflict value is 2. Otherwise the base metadata is read.
			if(pageEntity.getPagePropertyEditStatus() == 1) {
				metaDataEntity = pageDao.getMetadata(getId(), metaDataKey);
			} else {
				if(pageEntity.getResolveConflict() == 2) {
					metaDataEntity = pageDao.getMetadata(getId(), metaDataKey);
				} else {
					metaDataEntity = pageDao.getBaseMetadata(getId(), metaDataKey);
				}
			}

			// A key with no stored metadata returns null, not an error.
			if (metaDataEntity != null) {
				return metaDataEntity.getValue();
			}

		} catch (Exception e) {
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}

		return null;
	}

	/**
	 * Get list of all the metadata attached to the ink space page.
	 * @return  Returns list of metadata {@link HashMap <String, String>}
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @see     {@link InkSpacePage#addMetaData}
	 */
	public HashMap<String, String> getMetaDataList() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		ArrayList<MetaDataEntity> metaDataEntities = new ArrayList<>();
		try {
			PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			PageEntity pageEntity = pageDao.getPage(this.id);
			// Same table selection as in getMetaData.
			if(pageEntity.getPagePropertyEditStatus() == 1) {
				metaDataEntities.addAll(pageDao.getMetaDataList(getId()));
			} else {
				if(pageEntity.getResolveConflict() == 2) {
					metaDataEntities.addAll(pageDao.getMetaDataList(getId()));
				} else {
					metaDataEntities.addAll(pageDao.getMetaDataListBase(getId()));
				}
			}
			return MetaDataEntity.convertAsMap(metaDataEntities);
		} catch (Exception e) {
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}
	}

	/**
	 * Gets the status of page sync.
	 * @return  SyncStatus enum value.
	 * @see		{@link InkSpacePage#sync}
	 */
	public InkSpaceFileManager.SyncStatus getSyncStatus() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		try {

			PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			// CloudError from the DAO passes through unchanged; other exceptions become
			// INTERNAL_ERROR.
			return pageDao.getPageSyncStatus(getId());
		} catch (Exception exception) {
			if(exception instanceof CloudError) {
				throw ((CloudError) exception);
			} else {
				throw  CloudError.INTERNAL_ERROR;
			}
		}
	}

	/**
	 * Get version of the page
	 * @return    Returns version of the page.
	 */
	public int getVersion() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return this.version;
	}

	/**
	 * Returns if the page is in conflicted stage.
	 * @return	Returns {@code true} if the cloud stroke page is a conflicted page.
	 * @see		{@link InkSpacePage#getSyncStatus}
	 */
	public boolean isConflicted() throws  CloudError{
		Utilities.throwErrorOnServiceDisabled(true);
		// Reads the conflict state from storage on each call. The isConflicted field set at
		// construction is not consulted.
		return PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflicted(this.id);
	}

	/**
	 * Gets the deleted state of page.
	 * @return  Returns {@code true} if page is in deleted state, {@code false} otherwise.
	 */
	public boolean isDeleted() throws  CloudError{
		Utilities.throwErrorOnServiceDisabled(true);
		// Returns the value from construction or from the last updatePageValues, not a fresh read.
		return this.isDeleted;
	}

	/**
	 * It helps to manage the conflict of Page
	 * @throws CloudError with following {@link CloudError ID}
	 *				<ul>
	 *					<li>{@code NOT_CONFLICTED} {@code}  Page is not in conflicted state, No need to resolve
	 *					<li>{@code DOCUMENT_RESOLVING_CONFLICT} {@code}  Document owning the page is in resolving conflict state, Queue up resolve operation for later
	 *					<li>{@code PAGE_RESOLVING_CONFLICT} {@code}  Page is in resolving conflict state, Queue up resolve operation for later
	 *					<li>{@code INTERNAL_ERROR} {@code} Internal error occurred
	 *				</ul>
	 * @see		{@link InkSpaceDocument.ManageConflict}
	 */
	public void manageConflict(InkSpaceDocument.ManageConflict conflictType) throws CloudError {
		// Errors from the DAO calls are not wrapped in this method; they reach the caller as
		// thrown.
		Utilities.throwErrorOnServiceDisabled(true);
		synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
			boolean isPageConflicted = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflicted(id);

			// The checks run in a fixed order under the edit lock. The page must be conflicted,
			// then its document must not be resolving a conflict, then the page itself must not be
			// resolving one.
			if(isPageConflicted) {
				boolean isDocumentResolvingConflict = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
						.isDocumentConflictResolvingInProgress(getDocumentId());
				if (isDocumentResolvingConflict) {
					InkLog.d(TAG, "Resolving document conflict. Please perform this action later.");
					throw CloudError.DOCUMENT_RESOLVING_CONFLICT;
				}
			} else {
				InkLog.d(TAG, "Page not conflicted !!!");
				throw CloudError.NOT_CONFLICTED;
			}

			boolean isPageResolvingConflict = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflictResolvingInProgress(getId());
			if (isPageResolvingConflict) {
				InkLog.d(TAG, "Resolving page conflict. Please perform this action later.");
				throw CloudError.PAGE_RESOLVING_CONFLICT;
			}
			// A null conflictType throws NullPointerException here, after the state checks pass.
			// The default case does nothing.
			switch (conflictType) {
				case MANAGE_CONFLICT_KEEP_LOCAL_VERSION:
					PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithLocalVersion(getId());
					break;

				case MANAGE_CONFLICT_KEEP_SERVER_VERSION: {
					// getConflictedVersion repeats the conflict query. Its NOT_CONFLICTED would
					// reach the caller unchanged.
					ConflictedInkSpacePage conflictedInkSpacePage = getConflictedVersion();
					PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithServerVersion(conflictedInkSpacePage, true);
				}	
				break;

				case MANAGE_CONFLICT_SAVE_AS_NEW:{
					ConflictedInkSpacePage conflictedInkSpacePage = getConflictedVersion();
					PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithBothVersion(conflictedInkSpacePage);	
				}
				break;

				default:
					break;
			}
		}
	}

	/**
	 * Marks this page removed, calls removeReference on every cached element, then empties the
	 * cache. Storage is not touched and no lock is taken.
	 */
	public void removeReference() {
		isRemoved = true;
		for(InkSpaceElement inkSpaceElement : inkSpaceElementMap.values()) {
			inkSpaceElement.removeReference();
		}
		inkSpaceElementMap.clear();
	}

	/**
	 * Set custom preview image for page which shows in document thumbnail view/gallery view.
	 * The image is saved on a background thread; the result is reported through the handler.
	 * @param  previewImage         	byte[] value of image data.
	 * @param  zushiHandler   			Callback to get updates about function.
	 */
	public void setPreviewImage (final byte[] previewImage, final CloudResponseHandler<Integer> zushiHandler) {
		// Returns at once; nothing is thrown to the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The whole body runs on this worker thread while GLOBAL_EDIT_LOCK is held,
				// including the service and pending-update checks and the handler callbacks.
				// Errors reach the caller only through the handler, and are dropped when it is
				// null.
				synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
					try {
						Utilities.throwErrorOnServiceDisabled(true);
						Utilities.throwErrorOnPendingUpdates(getDocumentId());

						PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).savePreviewImage(previewImage, false, getDocumentId(), getId());
						// onSuccess is reported once the image is saved and before the auto-upload
						// sync. A failure of that sync is only logged.
						if (zushiHandler != null) {
							zushiHandler.onSuccess(200);
						}
						try {
							if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
								UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(documentId);
							}
						} catch (Exception e) {
							InkLog.printStackTrace(e);
						}
					} catch (CloudError error) {
						InkLog.printStackTrace(error);
						if (zushiHandler != null) {
							zushiHandler.onFailure(error);
						}
					} catch (Exception e) {
						InkLog.printStackTrace(e);
						if (zushiHandler != null) {
							zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
						}
					}
				}
			}
		}, "Cloud-IPSetPreviewImage").start();
	}

	/**
	 * Syncs the page with the server.
	 * If the device is offline, the request is queued and a network error is thrown.
	 * If a version update is required, the request is queued and {@code VERSION_UPDATE_REQUIRED} is thrown.
	 * @see		{@link InkSpacePage#getSyncStatus}
	 */
	public void sync() throws CloudError {
		// This method takes no edit lock and does not check for pending updates.
		Utilities.throwErrorOnServiceDisabled(true);

		try {
			DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			int serverID = documentDao.getServerId(documentId);
			boolean documentInConflictStage = documentDao.isDocumentConflicted(documentId);

			// The conflict state is checked before the server id, so a conflicted document reports
			// DOCUMENT_CONFLICTED even if it was never uploaded.
			if (documentInConflictStage) {
				InkLog.w(TAG, "Upload Failed - Document is in conflicted state");
				throw CloudError.DOCUMENT_CONFLICTED;
			} else if (serverID > 0) {
				// Document uploaded, Sync Document

				// sync document
				if (Utilities.isOnline()) {
					if (!UploadSyncManager.isVersionUpdateRequired()) {

						// Upload page now
						UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPage(id);
					} else {
						// When a version update is required, the page sync is still queued before
						// the error is thrown, so the request stays pending.
						UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
						processedData.setPageId(id);
						processedData.setType(UploadSyncManager.SYNC_TYPE.PAGE);
						UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(processedData, false);
						throw CloudError.VERSION_UPDATE_REQUIRED;
					}
				} else {
					InkLog.w(TAG, "No network available");
					// Offline, the page sync is queued first. The error then reports
					// WIFI_NOT_AVAILABLE for wifi-only users and NO_NETWORK_ERROR otherwise.
					UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
					processedData.setPageId(id);
					processedData.setType(UploadSyncManager.SYNC_TYPE.PAGE);
					UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(processedData, false);

					boolean onlyWifiSync = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus() == 1;

					if (onlyWifiSync) {
						throw  CloudError.WIFI_NOT_AVAILABLE;
					} else {
						throw  CloudError.NO_NETWORK_ERROR;
					}
				}

			} else {
				// A document server id of 0 or below means the document was never uploaded, so the
				// page alone is not synced.
				throw CloudError.DOCUMENT_NOT_SYNCED;
			}
		} catch (Exception exception) { 
			exception.printStackTrace();
			if (exception instanceof  CloudError) {
				// 4000: nothing to upload, treated as success
				if(((CloudError) exception).getErrorCode() == 4000) {
					InkLog.w(TAG, "Page Sync - No changes to upload");
					return;
				} else {
					throw (CloudError) exception;
				}
			} else {
				throw CloudError.INTERNAL_ERROR;
			}
		}
	}

	/**
	 * Copies the values of the given page into this one and, if elements are cached,
	 * drops cached elements no longer stored and creates or updates the rest.
	 */
	public void updatePageValues(InkSpacePage updatedPage) {
		// Only these fields are copied. id, documentId, isInSync and isConflicted keep this page's
		// own values.
		this.index = updatedPage.index;
		this.version = updatedPage.version;
		this.createDate = updatedPage.createDate;
		this.lastModifiedDate = updatedPage.lastModifiedDate;
		this.lastSyncDate = updatedPage.lastSyncDate;
		this.isDeleted = updatedPage.isDeleted;
		
		// With an empty cache nothing is loaded, so elements never requested through this page are
		// not fetched here.
		if(this.inkSpaceElementMap.size() == 0 ) {
			return;
		}
		
		try {
			ArrayList<ElementEntity> elementEntities = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElements(getDocumentId(), getId());

			// Same reconciliation as in getElements. Example: cached {5, 6} and stored {6} drop 5
			// and refresh 6 in place.
			ArrayList<Integer> keysToRemove = new ArrayList<>();
			for (int key : inkSpaceElementMap.keySet()) {
				keysToRemove.add(key);
				for(ElementEntity entity : elementEntities) {
					if(entity.getLocalId() == key) {
						keysToRemove.remove((Integer)key);
					}
				}
			}

			for (Integer deletedKey : keysToRemove) {
				inkSpaceElementMap.remove(deletedKey);
			}

			for (ElementEntity entity : elementEntities) {
				switch (entity.getContentType()) {
					case INK_CONTENT: {
						InkElement element = new InkElement(entity);
						if (inkSpaceElementMap.containsKey(element.getId())) {
							((InkElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
						} else {
							inkSpaceElementMap.put(element.getId(), element);
						}
						break;
					}
					case IMAGE_CONTENT: {
						ImageElement element = new ImageElement(entity);
						if (inkSpaceElementMap.containsKey(element.getId())) {
							((ImageElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
						} else {
							inkSpaceElementMap.put(element.getId(), element);
						}
						break;
					}
					case TEXT_CONTENT: {
						TextElement element = new TextElement(entity);
						if (inkSpaceElementMap.containsKey(element.getId())) {
							((TextElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
						} else {
							inkSpaceElementMap.put(element.getId(), element);
						}
						break;
					}
					case GENERIC_CONTENT: {
						GenericElement element = new GenericElement(entity);
						if (inkSpaceElementMap.containsKey(element.getId())) {
							((GenericElement) inkSpaceElementMap.get(element.getId())).updateElementValues(element);
						} else {
							inkSpaceElementMap.put(element.getId(), element);
						}
						break;
					}
				}
			}
		} catch (CloudError e) {
			e.printStackTrace();
		}
	}
	/****************************** Parcel ****************************************/
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.id);
		out.writeInt(this.documentId);
		out.writeInt(this.index);
		out.writeInt(this.version);
		out.writeLong(this.createDate);
		out.writeLong(this.lastModifiedDate);
		out.writeLong(this.lastSyncDate);
		out.writeInt(this.isDeleted ? 1 : 0);
		out.writeInt(this.isInSync ? 1 : 0);
		out.writeInt(this.isConflicted ? 1 : 0);
	}

	public static final Parcelable.Creator<InkSpacePage> CREATOR = new Parcelable.Creator<InkSpacePage>() {
		@Override
		public InkSpacePage createFromParcel(Parcel in) {
			return new InkSpacePage(in);
		}

		@Override
		public InkSpacePage[] newArray(int size) {
			return new InkSpacePage[size];
		}
	};

	/**
	 * Must mirror writeToParcel field for field.
	 */
	public InkSpacePage(Parcel in) {
		this.id = in.readInt();
		this.documentId = in.readInt();
		this.index = in.readInt();
		this.version = in.readInt();
		this.createDate = in.readLong();
		this.lastModifiedDate = in.readLong();
		this.lastSyncDate = in.readLong();
		this.isDeleted = in.readInt() == 1;
		this.isInSync = in.readInt() == 1;
		this.isConflicted = in.readInt() == 1;
	}
}
