package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class for document. Document can have elements inside it. Document may
 * be instance of Page Document or Canvas Document.
 * <p>
 * To get the document in application, the library should have a
 * referred document. Use any of the following APIs to get a document reference.
 * <ul>
 * <li>public ArrayList<BaseInkSpaceDocument> getDocumentList()</li>
 * <li>public BaseInkSpaceDocument getDocument(int id)</li>
 * </ul>
 * <br/>
 * 
 */

public abstract class BaseInkSpaceDocument implements Parcelable {

	/**
	 * Id of the document.
	 */
	private int id;

	/**
	 * Name of the document.
	 */
	private String name;

	/**
	 * Version of the document.
	 */
	private int version;

	/**
	 * Created date of the document.
	 */
	private long createdDate;

	/**
	 * Last modified date of the document.
	 */
	private long lastModifiedDate;

	/**
	 * Last sync date of the document.
	 */
	private long lastSyncDate;

	/**
	 * Delete status of the document.
	 */
	private boolean deleteStatus;

	/**
	 * Page Id for the first page.
	 */
	private int pageId;

	/**
	 * Constructor to generate entity.In the private instance.
	 * 
	 * @param documentEntity
	 */
	public BaseInkSpaceDocument(DocumentEntity documentEntity) {
		// Values are copied once from the entity. Later changes to the stored document are not
		// reflected here, which is why references must be re-fetched after edits.
		this.id = documentEntity.getLocalId();
		this.name = documentEntity.getDocumentName();
		this.version = documentEntity.getVersion();
		this.createdDate = documentEntity.getCreatedDate();
		this.lastModifiedDate = documentEntity.getModifiedDate();
		this.lastSyncDate = documentEntity.getLastSyncDate();
		// Only a stored delete status of 1 marks the document as deleted.
		this.deleteStatus = (documentEntity.getDeleteStatus() == 1);
		this.pageId = documentEntity.getPageId();
	}

	/**
	 * The field order here must match writeToParcel exactly. Subclasses read their own fields
	 * after this constructor returns, so a new base field must be written and read at the same
	 * position on both sides.
	 */
	public BaseInkSpaceDocument(Parcel source) {
		this.id = source.readInt();
		this.name = source.readString();
		this.version = source.readInt();
		this.createdDate = source.readLong();
		this.lastModifiedDate = source.readLong();
		this.lastSyncDate = source.readLong();
		this.deleteStatus = (source.readInt() == 1);
		this.pageId = source.readInt();
	}

	/**
	 * Gets created time stamp where the document is created. Value is
	 * 13-digit number representing the milliseconds since January 1, 1970,
	 * 00:00:00 GMT
	 * 
	 * @return Created date of the document in milliseconds,
	 */
	public long getCreatedDate() {
		return this.createdDate;
	}

	/**
	 * Gets the local id of the document. The document identifier can be given
	 * for any operation which will identify the document. Value is a unique
	 * positive integer number or zero.
	 * 
	 * @return Id of the document.
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Gets the last modified time stamp. Time stamp will have a value as
	 * <ul>
	 * <ol>
	 * if document is never synced, stamp shows <code>created date</code> value
	 * </ol>
	 * <ol>
	 * if document is synced after last modification, stamp value equals to <code>last synced date</code>
	 * </ol>
	 * <ol>
	 * if document is not synced after last modification, stamp value equals to <code>last content modification</code> date and time
	 * </ol>
	 * </ul>
	 * 
	 * @return Last modified date of the document in milliseconds.
	 */
	public long getLastModifiedDate() {
		return this.lastModifiedDate;
	}

	/**
	 * Gets the last synced date. Last synced date means the document successful
	 * synced with the remote store at this time stamp. If time stamp is zero,
	 * that means no sync has been done previously. Value is 13 digit number
	 * representing milliseconds since January 1, 1970, 00:00:00 GMT.
	 * 
	 * @return Last synced date of the document in milliseconds.
	 */
	public long getLastSyncDate() {
		return this.lastSyncDate;
	}

	/**
	 * Gets a meta entry value with a given key present in the store. Method may
	 * return null if the key is not found.
	 * 
	 * @param key
	 *            Key to the meta entry.
	 * @return Value of a meta entry.
	 */
	public String getMetaData(String key) throws CloudError {
		String data = null;
		try {
			// Meta data is looked up by the local document id. A missing key leaves data null
			// rather than raising an error, and only DAO failures become INTERNAL_ERROR.
			MetaDataEntity entity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getBaseMetaData(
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
	 * Gets all meta entries available with the document. Entries are a
	 * object instance containing name and value pair.
	 * 
	 * @return List of meta entries. Entries will hold a key value pair or null.
	 */
	public HashMap<String, String> getMetaDataList() throws CloudError {
		HashMap<String, String> metaData = null;
		try {
			DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			// A failure never returns a partial map. It throws INTERNAL_ERROR, so a normal return
			// always carries what convertAsMap built from the stored entries.
			metaData = MetaDataEntity.convertAsMap(new ArrayList<MetaDataEntity>(
					documentDao.getMetaDataListBase(getId())));
		} catch (Exception exception) {
			InkLog.printStackTrace(exception);
			throw CloudError.INTERNAL_ERROR;
		}
		return metaData;
	}

	/**
	 * Gets document name.
	 * 
	 * @return Document name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns page identifier of first page.
	 * 
	 * @return Page Id for the first page.
	 */
	public int getPageId() {
		return pageId;
	}

	/**
	 * Gets document version. When document modifies , version will also
	 * increment by one.
	 * 
	 * @return Version of the document.
	 */
	public int getVersion() {
		return this.version;
	}

	/**
	 * Checks whether document is deleted in remote store with same content id.
	 * 
	 * @return true if document is deleted from remote store.
	 */
	public boolean isDeleted() {
		return this.deleteStatus;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeInt(this.version);
		dest.writeLong(this.createdDate);
		dest.writeLong(this.lastModifiedDate);
		dest.writeLong(this.lastSyncDate);
		// Booleans travel as the int 1 or 0, matching the == 1 test on read.
		dest.writeInt(this.deleteStatus ? 1 : 0);
		dest.writeInt(this.pageId);
	}
}
