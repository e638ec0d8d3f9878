/*
 * Adds a preview-image flag to the conflicted document snapshot and gives access to the document's
 * conflicted pages through PageDao. The two getPageList methods wrap each PageEntity in a
 * ConflictedInkSpacePage: one returns every page, the other a window set by offset and limit.
 * getPage instead returns a plain InkSpacePage. Parcelling reuses the base class's fields and
 * appends the flag last, so the private Parcel constructor calls super first to read them back in
 * the same order.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;

import java.util.ArrayList;

public class ConflictedPageDocument extends ConflictedInkSpaceDocument {
    private boolean isPreviewImageRequired;

    public ConflictedPageDocument(DocumentEntity document) {
        super(document);
        // The flag is true only when the entity's preview image status is exactly 1.
        this.isPreviewImageRequired = document.getPreviewImageStatus() == 1;
    }

    /**
     * Flag which indicates whether the conflicted page document needs to upload the preview image
     * to the server.
     */
    public boolean isPreviewImageRequired() {
        return isPreviewImageRequired;
    }

    /**
     * Get the InkSpacePage of the conflicted page with specified pageId.
     */
    public InkSpacePage getPage(int pageId) throws CloudError {
        try {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The page is looked up by pageId alone and wrapped as an InkSpacePage rather than a
            // ConflictedInkSpacePage.
            PageEntity pageEntity = pageDao.getConflictedPage(pageId);
            return new InkSpacePage(pageEntity);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get all pages of conflicted page document.
     */
    public ArrayList<ConflictedInkSpacePage> getPageList() throws CloudError {
        try {
            ArrayList<ConflictedInkSpacePage> conflictedPages = new ArrayList<>();
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Pages are selected by this document's local id, taken from the base class. An empty
            // DAO list yields an empty result list, not null.
            ArrayList<PageEntity> pageEntities = pageDao.getConflictedPageList(getId());
            if(pageEntities.size() > 0){
                for (PageEntity page: pageEntities){
                    conflictedPages.add(new ConflictedInkSpacePage(page));
                }
            }
            return conflictedPages;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     *  Gets list of conflicted pages specified by offset and limit.
     */
    public ArrayList<ConflictedInkSpacePage> getPageList(int offset, int limit) throws CloudError {
        try {
            ArrayList<ConflictedInkSpacePage> conflictedPages = new ArrayList<ConflictedInkSpacePage>();
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // offset and limit are passed unchanged to the DAO, which does the windowing. This
            // method only wraps the rows it gets back.
            ArrayList<PageEntity> pageEntities = pageDao.getConflictedPageList(getId(), offset, limit);
            if(pageEntities.size() > 0){
                for (PageEntity page: pageEntities){
                    conflictedPages.add(new ConflictedInkSpacePage(page));
                }
            }
            return conflictedPages;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first and the flag last, matching the private Parcel constructor,
        // which reads through super(dest) before reading the flag.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.isPreviewImageRequired ? 1 : 0);
    }

    private ConflictedPageDocument(Parcel dest) {
        super(dest);
        this.isPreviewImageRequired = dest.readInt() == 1;
    }

    /**
     * Since the Parcel constructor is private, outside code can rebuild an instance from a Parcel
     * only through this CREATOR.
     */
    public static final Parcelable.Creator<ConflictedPageDocument> CREATOR = new Parcelable.Creator<ConflictedPageDocument>() {
        public ConflictedPageDocument createFromParcel(Parcel in) {
            return new ConflictedPageDocument(in);
        }

        public ConflictedPageDocument[] newArray(int size) {
            return new ConflictedPageDocument[size];
        }
    };
}
