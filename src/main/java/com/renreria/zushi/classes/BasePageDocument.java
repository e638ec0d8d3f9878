package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;

/**
 * Base class for pagination document. Pagination document is made up of N
 * number of pages. Pagination document is a singular instance from one page
 * document. Page document has no functionalities more than the page
 * functionalities. But it has the functionality to get the pages in it.
 * <p>
 * For having the instance of page document, following APIs are used in
 * document.
 * <ul>
 * <li>BasePageDocument getDocument(int id)</li>
 * <li>ArrayList<BaseInkSpaceDocument> getVisibleDocumentList()</li>
 * <li>ArrayList<BaseInkSpaceDocument> getVisibleDocumentList(Type type)</li>
 * </ul>
 * */

public class BasePageDocument extends BaseInkSpaceDocument {
	/**
	 * Preview image status.
	 */
	private boolean isPreviewImageRequired;

	/**
	 * Constructor to generate entity.In the private instance.
	 * 
	 * @param documentEntity
	 */
	public BasePageDocument(DocumentEntity documentEntity) {
		super(documentEntity);
		// Only a stored preview status of 1 means a preview image is required.
		this.isPreviewImageRequired = (documentEntity.getPreviewImageStatus() == 1);
	}

	/**
	 * Instances come back from a parcel only through CREATOR. Base fields are read via super
	 * first, then the preview flag, mirroring writeToParcel.
	 */
	private BasePageDocument(Parcel source) {
		super(source);
		this.isPreviewImageRequired = (source.readInt() == 1);
	}

	/**
	 * It is only for making parcelable.
	 */
	public static final Parcelable.Creator<BasePageDocument> CREATOR = new Creator<BasePageDocument>() {

		@Override
		public BasePageDocument createFromParcel(Parcel source) {
			return new BasePageDocument(source);
		}

		@Override
		public BasePageDocument[] newArray(int size) {
			return new BasePageDocument[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written to the parcel.
		return 0;
	}

	/**
	 * Gets an page object present inside document. The library holds pages
	 * available in document. These references become obsolete when changes in
	 * elements are performed. So, these references will be re-fetched from the
	 * library. Page id should be available in present version of the document.
	 * If appropriate id is given, method will return appropriate page object.
	 * 
	 * @param pageId
	 *            Id of the page to be fetched.
	 * @return Page.
	 */
	public InkSpacePage getPage(int pageId) throws CloudError {
		InkSpacePage page = null;
		try {
			InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			// The lookup uses only pageId; this document's id plays no part in selecting the page.
			PageEntity pageEntity = pageDao.getBasePage(pageId, dbHelper);
			page = new InkSpacePage(pageEntity);
		} catch (Exception exception) {
			// Any failure in the lookup or in building the page is reported as INTERNAL_ERROR,
			// with the cause only logged.
			InkLog.printStackTrace(exception);
			throw CloudError.INTERNAL_ERROR;
		}
		return page;
	}

	/**
	 * Gets a list of pages present inside the document. Returned list contains
	 * references to the appropriate objects in library. These references become
	 * obsolete when changes in elements are performed. So, these references
	 * need to be re-fetched from the library. Returning list may be empty, one
	 * or more pages.
	 * 
	 * @return List of pages.
	 */
	public ArrayList<BaseInkSpacePage> getPageList() throws CloudError {
		ArrayList<BaseInkSpacePage> pageEntityList = new ArrayList<BaseInkSpacePage>();
		try {
			// Returns an empty list, never null, when the document has no pages. DAO failures
			// throw INTERNAL_ERROR rather than returning a partial list.
			ArrayList<PageEntity> pageEntities = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
					.getBasePageList(this.getId());
			if (pageEntities.size() > 0) {
				for (PageEntity pageEntity : pageEntities) {
					pageEntityList.add(new BaseInkSpacePage(pageEntity));
				}
			}
		} catch (Exception exception) {
			InkLog.printStackTrace(exception);
			throw CloudError.INTERNAL_ERROR;
		}
		return pageEntityList;
	}

	/**
	 * Checks whether preview image required.
	 * 
	 * @return true if a preview image is required.
	 */
	public boolean isPreviewImageRequired() {
		return this.isPreviewImageRequired;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base fields, in the position the Parcel constructor reads it.
		dest.writeInt(this.isPreviewImageRequired ? 1 : 0);
	}

	/**
	 * Gets a list of pages available in document. List of page identifiers is
	 * based on offset and limit, which may be used for lazy loading. The
	 * returning list contains references to the appropriate objects in library.
	 * These references become obsolete when changes in elements are performed.
	 * So, these references need to be re-fetched from the library. Returning
	 * list may be empty, one or more pages.
	 * 
	 * @param start
	 *            The start offset of the first element in the local storage.
	 * @param count
	 *            The page count to be fetched from the start offset.
	 * @return List of pages.
	 */
	public ArrayList<BaseInkSpacePage> getPageList(int start, int count) throws CloudError {
		ArrayList<BaseInkSpacePage> pageEntityList = new ArrayList<BaseInkSpacePage>();
		try {
			// start and count are passed to the DAO unchanged; no range check happens here.
			ArrayList<PageEntity> pageEntities = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
					.getBasePageList(this.getId(), start, count);
			if (pageEntities.size() > 0) {
				for (PageEntity pageEntity : pageEntities) {
					pageEntityList.add(new BaseInkSpacePage(pageEntity));
				}
			}
		} catch (Exception exception) {
			InkLog.printStackTrace(exception);
			throw CloudError.INTERNAL_ERROR;
		}
		return pageEntityList;
	}
}
