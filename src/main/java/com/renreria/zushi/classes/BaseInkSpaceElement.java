package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base class for element. . Element can be instance of one of content types.
 * One of each element's content type must be matched with the library content
 * types. Elements holds some basic content data along with variations(like
 * created date, modified date, version and so on.) inside the library format.
 * These variations are derived from element record holds in the library
 * database. Here the class holds readonly information about element, is the
 * final reference in the library for an element object. An internal link, to
 * immense the version varied content, is added to make the link for content(if
 * any.) using public APIs. Derived types are:
 * <ul>
 * <li>BaseGenericElement</li>
 * <li>BaseImageElement</li>
 * <li>BaseInkElement</li>
 * <li>BaseTextElement</li>
 * </ul>
 * <br/>
 * <p>
 * To get the elements present in document, following can be used:
 * <ul>
 * <li>public BaseInkSpaceElement getElement(int elementId)</li>
 * <li>public ArrayList<BaseInkSpaceElement> getElements()</li>
 * </ul>
 * <br/>
 * <p>
 * Base element holds not only the data model but the some variables which
 * provides the data or some info about the model . Complex functionality can be
 * achieved by:
 * <ul>
 * <li>Shallow copy of an object</li>
 * <li>Maintaining of object in a library</li>
 * </ul>
 * <br/>
 */

public abstract class BaseInkSpaceElement implements Parcelable{
	/**
	 * Element's Parent type.
	 */
	public enum PARENT_TYPE {
		/**
		 * Elements store the ordinal of these constants and write it to parcels. Reordering or
		 * inserting constants changes the meaning of values already stored or parcelled.
		 */
		PAGE_DOCUMENT, CANVAS_DOCUMENT;
	}
	
	/**
	 * Element's content type.
	 */
	public enum CONTENT_TYPE {
		INK_CONTENT, IMAGE_CONTENT, TEXT_CONTENT, GENERIC_CONTENT;
	}
	
	/**
	 * Id of the element.
	 */
	private int id;
	
	/**
	 * Document id to which the element belongs.
	 */
	private int documentId;
	
	/**
	 * Page id to which the element belong.
	 */
	private int pageId;
	
	/**
	 * Parent id
	 */
	private int parentId;
	
	/**
	 * Parent type
	 */
	private int parentType;

	/**
	 * Version of the element.
	 */
	private int version;

	/**
	 * CreateDate of the element.
	 */
	private long createDate;

	/**
	 * lastModifiedDate of the element.
	 */
	private long lastModifiedDate;

	/**
	 * lastSyncDate of the element.
	 */
	private long lastSyncDate;

	/**
	 * isDeleted of the element.
	 */
	private boolean isDeleted;
	
	/**
	 * Constructor to generate entity.In the private instance.
	 * 
	 * @param elementEntity
	 */
	public BaseInkSpaceElement(ElementEntity elementEntity) {
		this.id = elementEntity.getLocalId();
		this.documentId = elementEntity.getDocumentId();
		this.pageId = elementEntity.getPageId();
		// The parent type is kept as its ordinal, so CANVAS_DOCUMENT is held as 1 and
		// PAGE_DOCUMENT as 0.
		this.parentType = elementEntity.getParentType().ordinal();
		this.version = elementEntity.getVersion();
		this.createDate = elementEntity.getCreatedDate();
		this.lastModifiedDate = elementEntity.getLastModifiedDate();
		this.lastSyncDate = elementEntity.getLastSyncDate();
		// Only a stored delete status of 1 marks the element as deleted.
		this.isDeleted = (elementEntity.getDeleteStatus() == 1);
	}
	
	/**
	 * pageId is read before documentId here and written in that same order in writeToParcel. Both
	 * sides must change together.
	 */
	public BaseInkSpaceElement(Parcel source) {
		this.id = source.readInt();
		this.pageId = source.readInt();
		this.documentId = source.readInt();
		this.parentId = source.readInt();
		this.parentType = source.readInt();
		this.version = source.readInt();
		this.createDate = source.readLong();
		this.lastModifiedDate = source.readLong();
		this.lastSyncDate = source.readLong();
		this.isDeleted = (source.readInt() == 1);
	}

	/**
	 * Gets created time stamp where the element is created. Value is
	 * 13-digit number representing the milliseconds since January 1, 1970,
	 * 00:00:00 GMT
	 * 
	 * @return Created date of the element in milliseconds,
	 */
	public long getCreateDate() {
		return this.createDate;
	}

	/**
	 * Asynchronous call to get data from the element to display. Due to
	 * optimization reasons, the library does not provide whole data in the
	 * memory. User may get the pieces of data (strokes or text) that are
	 * currently required by the application.
	 * <p>
	 * Method fetches the appropriate object which contains the data enclosed in
	 * bytes. Data should be passed to make the constructor with the concern
	 * decoder. Content type is an optional value, as the library can store any
	 * format of data. getType value has to be a string, describing data segment
	 * with an information about the content and used encoder. It may be:
	 * <ul>
	 * <li>Null : If insert value is null</li>
	 * <li>Semicolon delimited, in form of the MIME types.</li>
	 * </ul>
	 * Method calls the completion block with an object of type
	 * <code>CloudError</code> and data in type of <code>Bytes</code>.
	 * <b>Note:</b> Error value is DATA_IS_NULL if no data is available locally
	 * or from the remote store.
	 * 
	 * @param zushiHandler
	 *            Call back for the success and failure responses.
	 */
	public void getData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
		// The work runs on a new thread named "Cloud-BEGetData", so the handler is called on that
		// worker thread and not the caller's. Code that touches views has to post back to the main
		// thread itself.
		Thread getElement = new Thread(new Runnable() {

			@Override
			public void run() {
				// Errors raised in this thread never reach the caller of getData. They are
				// delivered only through zushiHandler.onFailure.
				try {
					InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace
							.getCloudInkSpaceContext());
					ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
					ElementEntity elementEntity = elementDao.getBaseElement(getId(), dbHelper);
					// A local copy takes priority. A non-empty data path with non-empty bytes ends
					// the call with onSuccess and makes no network request.
					if (elementEntity.getDataPath() != null && elementEntity.getDataPath().length() > 0) {
						byte[] data = elementDao.fetchData(elementEntity.getDataPath(), false);
						if (data != null && data.length > 0) {
							zushiHandler.onSuccess(data);
							return;
						}
					}
					// With a server id of -1, the remote fetch is skipped and the call ends with
					// DATA_IS_NULL.
					if(elementEntity.getServerId() != -1) {
						// This request asks for the element at its stored version. The contentUrl
						// in the response is then downloaded in a second request.
						AsyncResult result = RequestManager.getElement(elementEntity.getServerId(), elementEntity.getVersion());
						if (result.getResponseCode() == 200) {
							JSONObject resultObj = new JSONObject(result.getData());
							JSONObject elementJSON = resultObj.optJSONObject("result");
							ParseUploadSyncResponse.ElementEntitySync elementEntitySync = new ParseUploadSyncResponse.ElementEntitySync(elementJSON);
							byte[] data = RequestManager.getData(elementEntitySync.contentUrl);
							// A null or empty download falls through to DATA_IS_NULL instead of
							// raising an error.
							if (data != null && data.length > 0) {
								zushiHandler.onSuccess(data);
								return;
							}
						}
						else {
							// A non-200 response is turned into a CloudError. Throwing it here
							// lands in the catch below, so it reaches the handler through
							// onFailure.
							CloudError responseError = Utilities.generateCloudError(result.getResponseCode(), result.getData());
							// Error code 4110 means the requested version is outdated.
							if(responseError.getErrorCode() == 4110) {
								throw CloudError.VERSION_OUTDATED;
							}
							throw responseError;
						}
					}
					zushiHandler.onFailure(CloudError.DATA_IS_NULL);

				} catch (CloudError e) {
					InkLog.printStackTrace(e);
					if (zushiHandler != null) {
						zushiHandler.onFailure(e);
					}
				} catch (Exception e) {
					// Any other exception, including JSON parsing failures, is reported as
					// INTERNAL_ERROR.
					InkLog.printStackTrace(e);
					if (zushiHandler != null) {
						zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
					}
				}

			}
		}, "Cloud-BEGetData");
		getElement.start();
	}

	/**
	 * Gets the local id of the element. The element identifier can be given
	 * for any operation which will identify the element. Value is a unique
	 * positive integer number or zero.
	 * 
	 * @return Id of the element.
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Gets the last modified time stamp. Time stamp will have a value as
	 * <ul>
	 * <ol>
	 * if element is never synced, stamp shows <code>created date</code> value
	 * </ol>
	 * <ol>
	 * if element is synced after last modification, stamp value equals to <code>last synced date</code>
	 * </ol>
	 * <ol>
	 * if element is not synced after last modification, stamp value equals to <code>last content modification</code> date and time
	 * </ol>
	 * </ul>
	 * 
	 * @return Last modified date of the element in milliseconds.
	 */
	public long getLastModifiedDate() {
		return this.lastModifiedDate;
	}

	/**
	 * Gets the last synced date. Last synced date means the element successful
	 * synced with the remote store at this time stamp. If time stamp is zero,
	 * that means no sync has been done previously. Value is 13 digit number
	 * representing milliseconds since January 1, 1970, 00:00:00 GMT.
	 * 
	 * @return Last synced date of the element in milliseconds.
	 */
	public long getLastSyncDate() {
		return this.lastSyncDate;
	}

	/**
	 * Gets all meta entries available with the element. Entries are a
	 * object instance containing name and value pair.
	 * 
	 * @return List of meta entries. Entries will hold a key value pair or null.
	 */
	public HashMap<String, String> getMetaDataList() throws CloudError {
		HashMap<String, String> metaData = null;
		try {
			ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			metaData = MetaDataEntity.convertAsMap(new ArrayList<MetaDataEntity>(
					elementDao.getMetaDataListBase(getId())));
		} catch (Exception exception) {
			InkLog.printStackTrace(exception);
			throw CloudError.INTERNAL_ERROR;
		}
		return metaData;
	}

	/**
	 * Gets a meta entry value with a given key present in the store. Method may
	 * return null if the key is not found.
	 * 
	 * @param key
	 *            Key to the meta entry.
	 * @return Value of a meta entry.
	 */
	public String getMetadata(String key) throws CloudError {
		String data = null;
		try {
			ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			MetaDataEntity entity = elementDao.getBaseMetadata(
					this.getId(), key);
			if (entity != null) {
				data = entity.getValue();
			}
		} catch (Exception exception) {
			InkLog.printStackTrace(exception);
			throw CloudError.INTERNAL_ERROR;
		}
		return data;
	}

	/**
	 * Gets parent id of the element. If an element belongs to Page document, it
	 * returns page Id. If and element belongs to Canvas Document, it will
	 * return Document Id.
	 * 
	 * @return Parent Id of the element.
	 */
	public int getParentId() {
		// parentType indexes values() directly. An ordinal outside 0..1 throws
		// ArrayIndexOutOfBoundsException before the switch, so with two constants the -1 branch is
		// not reached.
		switch (PARENT_TYPE.values()[parentType]) {
		case PAGE_DOCUMENT:
			return pageId;
		case CANVAS_DOCUMENT:
			return documentId;
		default:
			return -1;
		}
	}

	/**
	 * Gets Parent type of the element. If an element belongs to Page document,
	 * it returns PARENT_TYPE.PAGE_DOCUMENT. If and element belongs to Canvas
	 * Document, it will returns PARENT_TYPE.CANVAS_DOCUMENT.
	 * 
	 * @return Parent type of the element.
	 */
	public PARENT_TYPE getParentType() {
		return PARENT_TYPE.values()[parentType];
	}

	/**
	 * Gets element version.
	 * 
	 * @return Version of the element.
	 */
	public int getVersion() {
		return this.version;
	}

	/**
	 * Checks whether element is deleted in remote store with same content id.
	 * 
	 * @return true if element is deleted from remote store.
	 */
	public boolean isDeleted() {
		return this.isDeleted;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);		
		dest.writeInt(this.pageId);
		dest.writeInt(this.documentId);
		// parentId is written and read back, but getParentId does not consult it; it derives the
		// result from pageId or documentId.
		dest.writeInt(this.parentId);
		dest.writeInt(this.parentType);
		dest.writeInt(this.version);		
		dest.writeLong(this.createDate);
		dest.writeLong(this.lastModifiedDate);
		dest.writeLong(this.lastSyncDate);
		// The deleted flag is written as 1 or 0 and read back with == 1.
		dest.writeInt(this.isDeleted ? 1 : 0);
	}	
}
