package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class for pages in Page document. Data model holds records for a page.
 * Provides public APIs for sub functionality of pages. List of elements in page
 * can be achieved. The getters and setters methods accessed on data model
 * object (Reference). Data model functions as the final encapsulation of an
 * object.
 * <p>
 * The model contains layer of data retrieval and layer of data persisting which
 * is subsequently stores the specific set of data in an object. This model
 * acts as the latent storage location for pages of page document.
 * <p>
 * Smaller Sessions can be created utilizing query objects that together is must
 * for the full data set. As before the data any changes are handled by the data
 * access object.
 * <p>
 * To get the pages present in document, following can be used:
 * <ul>
 * <li>public ArrayList<BaseInkSpacePage> getPageList()</li>
 * <li>public ArrayList<BaseInkSpacePage> getPageList(int start, int
 * count)</li>
 * </ul>
 */

public class BaseInkSpacePage implements Parcelable{
	/**
	 * Item identifier which is associated with the page and the document.
	 */
	private int id;

	/**
	 * Document id to which the page belongs.
	 */
	private int documentId;

	/**
	 * Page index.
	 */
	private int index;

	/**
	 * Version of the page.
	 */
	private int version;

	/**
	 * Page CreateDate.
	 */
	private long createDate;

	/**
	 * Page lastModifiedDate.
	 */
	private long lastModifiedDate;

	/**
	 * Page lastSyncDate.
	 */
	private long lastSyncDate;

	/**
	 * Delete status of the page.
	 */
	private boolean isDeleted;

	/**
	 * Constructor to generate entity.In the private instance.
	 * 
	 * @param pageEntity
	 */
	public BaseInkSpacePage(PageEntity pageEntity) {
		// Values are copied once from the entity, so this object does not track later changes to
		// the stored page.
		this.id = pageEntity.getLocalId();
		this.documentId = pageEntity.getDocumentId();
		this.index = pageEntity.getPageIndex();
		this.version = pageEntity.getVersion();
		this.createDate = pageEntity.getCreatedDate();
		this.lastModifiedDate = pageEntity.getLastModifiedDate();
		this.lastSyncDate = pageEntity.getLastSyncDate();
		// Only a stored delete status of 1 marks the page as deleted.
		this.isDeleted = (pageEntity.getDeleteStatus() == 1);
	}
	
	/**
	 * The read order must match writeToParcel: id, documentId, index, version, the three dates,
	 * then the delete flag.
	 */
	public BaseInkSpacePage(Parcel source) {
		this.id = source.readInt();
		this.documentId = source.readInt();
		this.index = source.readInt();
		this.version = source.readInt();
		this.createDate = source.readLong();
		this.lastModifiedDate = source.readLong();
		this.lastSyncDate = source.readLong();
		this.isDeleted = (source.readInt() == 1);
	}

	/**
	 * @see {@link com.renreria.zushi.classes.BaseInkSpaceDocument#getCreatedDate()}
	 */
	public long getCreateDate() {
		return this.createDate;
	}

	/**
	 * Gets the identifier of the document to which the page belongs. Value is a
	 * unique positive integer number or zero.
	 * 
	 * @return Id of the document.
	 */
	public int getDocumentId() {
		return this.documentId;
	}

	/**
	 * Gets an element present inside the page. The Library holds elements
	 * available in the page. These references become obsolete when changes in
	 * elements are performed.
	 * 
	 * @param elementId
	 *            Id of the element to fetch.
	 * @return Element.
	 */
	public BaseInkSpaceElement getElement(int elementId) throws CloudError {
		BaseInkSpaceElement baseElement = null;
		try {
			// Any failure in the lookup or in building the element surfaces as INTERNAL_ERROR. If
			// the DAO yields null for an unknown id, the NullPointerException from the switch
			// takes this same path.
			InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
					.getBaseElement(elementId, dbHelper);
			// A content type outside these four cases leaves baseElement null, and null is
			// returned.
			switch (elementEntity.getContentType()) {
			case INK_CONTENT:
				baseElement = new BaseInkElement(elementEntity);
				break;
			case IMAGE_CONTENT:
				baseElement = new BaseImageElement(elementEntity);
				break;
			case TEXT_CONTENT:
				baseElement = new BaseTextElement(elementEntity);
				break;
			case GENERIC_CONTENT:
				baseElement = new BaseGenericElement(elementEntity);
				break;
			}
		} catch (Exception exception) {
			InkLog.printStackTrace(exception);
			throw CloudError.INTERNAL_ERROR;
		}
		return baseElement;
	}

	/**
	 * Gets a list of elements inside the page. Returned list
	 * contains references of appropriate base element objects. These references
	 * become obsolete when changes in elements are performed. Returning list
	 * may be empty, one or more elements.
	 * 
	 * @return Element list.
	 */
	public ArrayList<BaseInkSpaceElement> getElements() throws CloudError {
		ArrayList<BaseInkSpaceElement> elementList = new ArrayList<BaseInkSpaceElement>();
		try {
			ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			// Elements are selected by the owning document id and then this page's id, the same
			// argument order the canvas document uses.
			ArrayList<ElementEntity> elementEntityList = elementDao.getBaseElementList(getDocumentId(), getId());
			for (ElementEntity elementEntity : elementEntityList) {
				// Entities with a content type outside these four cases are left out of the
				// returned list.
				switch (elementEntity.getContentType()) {
				case INK_CONTENT:
					elementList.add(new BaseInkElement(elementEntity));
					break;
				case IMAGE_CONTENT:
					elementList.add(new BaseImageElement(elementEntity));
					break;
				case TEXT_CONTENT:
					elementList.add(new BaseTextElement(elementEntity));
					break;
				case GENERIC_CONTENT:
					elementList.add(new BaseGenericElement(elementEntity));
					break;
				}
			}
		} catch (Exception exception) {
			InkLog.printStackTrace(exception);
			throw CloudError.INTERNAL_ERROR;
		}
		return elementList;
	}

	/**
	 * Gets the identifier of the page. Identifier can be given for any
	 * operation which will identify the page. Value is a unique positive
	 * integer number or zero.
	 * 
	 * @return Id of the page.
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Gets the page index.
	 * 
	 * @return Index of the page.
	 */
	public int getIndex() {
		return this.index;
	}

	/**
	 * @see {@link com.renreria.zushi.classes.BaseInkSpaceDocument#getLastModifiedDate()}
	 */
	public long getLastModifiedDate() {
		return this.lastModifiedDate;
	}

	/**
	 * @see {@link com.renreria.zushi.classes.BaseInkSpaceDocument#getLastSyncDate()}
	 */
	public long getLastSyncDate() {
		return this.lastSyncDate;
	}

	/**
	 * @see {@link com.renreria.zushi.classes.BaseInkSpaceDocument#getMetaData(String)}
	 */
	public String getMetaData(String key) throws CloudError {
		String data = null;
		try {
			PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			// A missing key yields null. Only DAO failures raise INTERNAL_ERROR.
			MetaDataEntity entity = pageDao.getBaseMetadata(this.getId(), key);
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
	 * @see {@link com.renreria.zushi.classes.BaseInkSpaceDocument#getMetaDataList()}
	 */
	public HashMap<String, String> getMetaDataList() throws CloudError {
		HashMap<String, String> metaData = null;
		try {
			PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			// A failure throws INTERNAL_ERROR rather than returning a partial or null map.
			metaData = MetaDataEntity.convertAsMap(new ArrayList<MetaDataEntity>(
					pageDao.getMetaDataListBase(getId())));
		} catch (Exception exception) {
			InkLog.printStackTrace(exception);
			throw CloudError.INTERNAL_ERROR;
		}
		return metaData;
	}

	/**
	 * @see {@link com.renreria.zushi.classes.BaseInkSpaceDocument#getVersion()}
	 */
	public int getVersion() {
		return this.version;
	}

	/**
	 * @see {@link com.renreria.zushi.classes.BaseInkSpaceDocument#isDeleted()}
	 */
	public boolean isDeleted() {
		return this.isDeleted;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must stay in step with the Parcel constructor; a change on one side only
		// shifts every later field.
		dest.writeInt(this.id);
		dest.writeInt(this.documentId);
		dest.writeInt(this.index);
		dest.writeInt(this.version);
		dest.writeLong(this.createDate);
		dest.writeLong(this.lastModifiedDate);
		dest.writeLong(this.lastSyncDate);
		dest.writeInt(this.isDeleted ? 1 : 0);
	}
	
	/**
	 * Parcelable needs this creator to rebuild pages from a parcel.
	 */
	public static final Parcelable.Creator<BaseInkSpacePage> CREATOR = new Creator<BaseInkSpacePage>() {

		@Override
		public BaseInkSpacePage createFromParcel(Parcel source) {
			return new BaseInkSpacePage(source);
		}

		@Override
		public BaseInkSpacePage[] newArray(int size) {
			return new BaseInkSpacePage[size];
		}
	};
}
