package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;

/**
 * Base class for canvas document.
 * 
 */

public class BaseCanvasDocument extends BaseInkSpaceDocument {
	/*
	 * Preview image path.
	 */
	private String previewImagePath;
	/*
	 * Preview image status.
	 */
	private boolean previewImageStatus;

	/**
	 * Constructor for {@link BaseCanvasDocument} to get instance. It is used
	 * internally.
	 * 
	 * @param documentEntity
	 */
	public BaseCanvasDocument(DocumentEntity documentEntity) {
		// The entity stores the preview flag as an int. Only the value 1 means a preview is
		// required; any other value reads as false.
		super(documentEntity);
		this.previewImageStatus = (documentEntity.getPreviewImageStatus() == 1);		
		this.previewImagePath = documentEntity.getPreviewImagePath();
	}

	/**
	 * The read order must mirror writeToParcel: base fields first through super, then the status
	 * int, then the path string. Changing the order on one side shifts every later field.
	 */
	private BaseCanvasDocument(Parcel source) {
		super(source);
		this.previewImageStatus = (source.readInt() == 1);
		this.previewImagePath = source.readString();
	}

	/**
	 * It is only for making parcelable.
	 */
	public static final Parcelable.Creator<BaseCanvasDocument> CREATOR = new Creator<BaseCanvasDocument>() {

		@Override
		public BaseCanvasDocument createFromParcel(Parcel source) {
			return new BaseCanvasDocument(source);
		}

		@Override
		public BaseCanvasDocument[] newArray(int size) {
			return new BaseCanvasDocument[size];
		}
	};

	/**
	 * Returns 0 because no file descriptors are written to the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Gets an base element object present inside document. The library holds
	 * elements available in document. These references become obsolete when
	 * changes in elements are performed. So, these references need to be
	 * re-fetched from the library. Element id should be available in present
	 * version of the document. If appropriate id is given, method will return
	 * appropriate element object. Input element id is local id.
	 * 
	 * @param elementId
	 *            Local id of the element to be fetched.
	 * @return Element.
	 */
	public BaseInkSpaceElement getElement(int elementId) throws CloudError {
		BaseInkSpaceElement baseElement = null;
		try {
			// Any exception from the lookup or from building the element is reported only as
			// CloudError.INTERNAL_ERROR. If the DAO yields null, the NullPointerException from the
			// switch takes this same path.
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
			exception.printStackTrace();
			throw CloudError.INTERNAL_ERROR;
		}
		return baseElement;
	}

	/**
	 * Returns a list of items inside the document. The returning list contains
	 * references to the appropriate objects in library. These references
	 * become obsolete when changes in elements are performed. So, these
	 * references need to be re-fetched from the library. Returning list may be
	 * empty, one or more elements.
	 * 
	 * @return Element list.
	 */
	public ArrayList<BaseInkSpaceElement> getElements() throws CloudError {
		ArrayList<BaseInkSpaceElement> elementList = new ArrayList<BaseInkSpaceElement>();
		try {
			// Elements are selected by this document's id together with its first page id.
			ArrayList<ElementEntity> elementEntityList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
					.getBaseElementList(getId(), getPageId());
			for (ElementEntity elementEntity : elementEntityList) {
				// Entities whose content type matches no case are left out, so the list can be
				// shorter than the query result.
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
			exception.printStackTrace();
			throw CloudError.INTERNAL_ERROR;
		}
		return elementList;
	}

	/**
	 * Checks whether preview image required.
	 * 
	 * @return true if a preview image is required.
	 */
	public boolean isPreviewImageRequired() {
		return previewImageStatus;
	}

	/**
	 * Returns preview image path.
	 * 
	 * @return preview image path.
	 */
	public String getPreviewImagePath() {
		return previewImagePath;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base fields, in the same order the Parcel constructor reads them back.
		dest.writeInt(this.previewImageStatus ? 1 : 0);
		dest.writeString(this.previewImagePath);
	}
}
