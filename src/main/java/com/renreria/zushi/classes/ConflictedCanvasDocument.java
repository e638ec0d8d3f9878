package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;

import java.util.ArrayList;

/**
 *
 * The {@code ConflictedCanvasDocument} class corresponds to a canvas content in conflicted state.
 *
 */
public class ConflictedCanvasDocument extends ConflictedInkSpaceDocument {

    /**
     *  Whether a preview image is required for the document, as stored in the document entity.
     */
    private boolean previewImageStatus;

    private String previewImagePath;

    /**
     * Retrieves the {@link ConflictedInkSpaceElement} corresponding to the provided {@code elementId}.
     *
     * @throws CloudError
     * @return The conflicted element, or null for an unknown content type.
     */
    public ConflictedInkSpaceElement getElement(int elementId) throws CloudError {

        // There is no service-disabled check and no cache here. Each call reads through
        // getConflictedElement and returns a new instance, and an unknown content type returns
        // null.
        try {
            ElementEntity elementEntity = ElementDao
                    .getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedElement(elementId);

            switch (elementEntity.getContentType()) {

                case GENERIC_CONTENT:
                    return new ConflictedGenericElement(elementEntity);

                case INK_CONTENT:
                    return new ConflictedInkElement(elementEntity);

                case TEXT_CONTENT:
                    return new ConflictedTextElement(elementEntity);

                case IMAGE_CONTENT:
                    return new ConflictedImageElement(elementEntity);

                default:
                    return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Retrieves all the {@link ConflictedInkSpaceElement} for the {@code CanvasDocument}
     *
     * @throws CloudError
     * @return A {@link ConflictedInkSpaceElement} list.
     */
    public ArrayList<ConflictedInkSpaceElement> getElements() throws CloudError {

        try {
            // Rows with an unknown content type are skipped rather than added as null, and no rows
            // give an empty list. Every element is a new instance on each call.
            ArrayList<ElementEntity> elementEntities = ElementDao.getInstance(
                    CloudInkSpace.getCloudInkSpaceContext()).getConflictedElementList(getId(), getPageId());

            ArrayList<ConflictedInkSpaceElement> conflictedInkSpaceElements = new ArrayList<>();

            for(ElementEntity elementEntity : elementEntities) {
                switch (elementEntity.getContentType()) {

                    case GENERIC_CONTENT:
                        conflictedInkSpaceElements.add(new ConflictedGenericElement(elementEntity));
                        break;
                    case INK_CONTENT:
                        conflictedInkSpaceElements.add(new ConflictedInkElement(elementEntity));
                        break;
                    case TEXT_CONTENT:
                        conflictedInkSpaceElements.add(new ConflictedTextElement(elementEntity));
                        break;
                    case IMAGE_CONTENT:
                        conflictedInkSpaceElements.add(new ConflictedImageElement(elementEntity));
                        break;
                    default:
                        break;
                }
            }
            return conflictedInkSpaceElements;
        } catch (Exception e) {
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     *
     * @return Path of the preview image stored on the client.
     */
    public String getPreviewImagePath(){return previewImagePath;}

    /**
     * @return True if a preview image is required for the document, otherwise false.
     *
     */
    public boolean isPreviewImageRequired(){return previewImageStatus;}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // These writes follow the order the Parcel constructor reads them: flag, then path.
        // writeString accepts a null path, and readString gives it back as null.
        dest.writeInt(previewImageStatus ? 1 : 0);
        dest.writeString(this.previewImagePath);
    }

    public ConflictedCanvasDocument(DocumentEntity documentEntity){
        super(documentEntity);
        // Only 1 means required, as in CanvasDocument.
        previewImageStatus =  documentEntity.getPreviewImageStatus() == 1;
        previewImagePath = documentEntity.getPreviewImagePath();
    }

    /**
     * Constructor to use with the Parcelable
     */
    private ConflictedCanvasDocument(Parcel in) {
        super(in);
        this.previewImageStatus = in.readInt() == 1;
        this.previewImagePath = in.readString();
    }

    public static final Parcelable.Creator<ConflictedCanvasDocument> CREATOR
            = new Parcelable.Creator<ConflictedCanvasDocument>() {
        public ConflictedCanvasDocument createFromParcel(Parcel in) {
            return new ConflictedCanvasDocument(in);
        }

        public ConflictedCanvasDocument[] newArray(int size) {
            return new ConflictedCanvasDocument[size];
        }
    };
}
