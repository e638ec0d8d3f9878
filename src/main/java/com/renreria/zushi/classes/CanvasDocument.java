/*
 * Wraps one canvas document and keeps a cache of element wrappers keyed by local element id. The
 * create methods, getElement, getElements and updateDocumentValues fill or refresh that cache;
 * deleteElement and removeReference empty it. Each create or delete first checks that the service
 * is enabled and that the document has no pending updates, then works under
 * UploadSyncManager.GLOBAL_EDIT_LOCK, then asks for a document sync when the user's auto-upload
 * status is 1. Reads copy fresh database values into cached instances, so references handed out
 * earlier see the new values. The preview-image flag is kept both in memory and in the database,
 * and it travels through the Parcel.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 *
 * The {@code CanvasDocument} class corresponds to a canvas content. The Canvas Document
 * is a blank canvas on which elements such as ink and text can be placed along with images.
 *
 */
public class CanvasDocument extends InkSpaceDocument {

    /**
     * Used only as the log tag for the warning in setPreviewImageRequired.
     */
    private static final String TAG = "CanvasDocument";

    /**
     *  Whether a preview image is required for the document. The flag is set using
     *  {@link #setPreviewImageRequired(boolean previewImageRequired)} and read using
     *  {@link #isPreviewImageRequired()}.
     */
    private boolean previewImageStatus;

    /**
     * This map is used to retain the references of all the fetched elements, so that they
     * can be updated in place.
     *
     */
    public HashMap<Integer, InkSpaceElement> inkSpaceElementMap = new LinkedHashMap<>();

    /**
     * Creates a {@link GenericElement} and associates it with the {@code CanvasDocument}.
     *
     * @throws CloudError
     * @return The created {@code GenericElement}
     */
    public GenericElement createGenericElement() throws CloudError {
        // Stays null only when an exception occurs, and then the method throws instead of
        // returning.
        GenericElement genericElement = null;
        // These checks sit outside the try, so a CloudError they raise reaches the caller as it is
        // and is not replaced by INTERNAL_ERROR.
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        // The shared global lock keeps the row insert, the sync request and the cache insert
        // together, so other edits under the same lock cannot interleave with them.
        synchronized(UploadSyncManager.GLOBAL_EDIT_LOCK){
            try {
                // Inserts a row linked to this document and page, with a canvas parent and generic
                // content type. The returned entity supplies the id and values for the wrapper.
                ElementEntity elementEntity = ElementDao
                        .getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .createElement(getId(),getPageId(),InkSpaceElement.PARENT_TYPE.CANVAS_DOCUMENT,
                                InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT);
                // Auto-upload status is compared with exactly 1; any other value creates the
                // element locally with no sync request. If syncDocument throws, the row already
                // exists but the wrapper is never built or cached, and the caller gets
                // INTERNAL_ERROR.
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            syncDocument(elementEntity.getDocumentId());
                }
                genericElement = new GenericElement(elementEntity);
                // Caching the wrapper lets later getElement or getElements calls update this same
                // instance in place.
                inkSpaceElementMap.put(genericElement.getId(),genericElement);
            } catch (Exception e) {
                // Any exception raised inside the try, whether from the DAO, the sync or the
                // wrapper constructor, is printed and turned into CloudError.INTERNAL_ERROR.
                e.printStackTrace();
                throw CloudError.INTERNAL_ERROR;
            }
            return genericElement;
        }
    }

    /**
     * Creates a {@link ImageElement} and associates it with the {@code CanvasDocument}.
     *
     * @throws CloudError
     * @return The created {@link ImageElement}
     */
    public ImageElement createImageElement() throws CloudError {
        // Follows the same order as createGenericElement: checks, lock, insert, optional sync,
        // wrap and cache.
        ImageElement imageElement = null;
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        synchronized(UploadSyncManager.GLOBAL_EDIT_LOCK){
            try {
                // The only difference from the other create methods is the IMAGE_CONTENT content
                // type passed here.
                ElementEntity elementEntity = ElementDao
                        .getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .createElement(getId(), getPageId(), InkSpaceElement.PARENT_TYPE.CANVAS_DOCUMENT,
                                InkSpaceElement.CONTENT_TYPE.IMAGE_CONTENT);
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            syncDocument(elementEntity.getDocumentId());
                }
                imageElement = new ImageElement(elementEntity);
                // The map key is the wrapper's id, the same id that deleteElement and getElement
                // expect.
                inkSpaceElementMap.put(imageElement.getId(), imageElement);

            } catch (Exception e) {
                e.printStackTrace();
                throw CloudError.INTERNAL_ERROR;
            }
            return imageElement;
        }
    }

    /**
     * Creates a {@link InkElement} and associates it with the {@code CanvasDocument}.
     *
     * @throws CloudError
     * @return The created {@link InkElement}
     */
    public InkElement createInkElement() throws CloudError {
        // Follows the same sequence as the other create methods, with INK_CONTENT as the content
        // type.
        InkElement inkElement = null;
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        synchronized(UploadSyncManager.GLOBAL_EDIT_LOCK){
            try {

                ElementEntity elementEntity = ElementDao
                        .getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .createElement(getId(), getPageId(), InkSpaceElement.PARENT_TYPE.CANVAS_DOCUMENT,
                                InkSpaceElement.CONTENT_TYPE.INK_CONTENT);
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            syncDocument(elementEntity.getDocumentId());
                }
                inkElement = new InkElement(elementEntity);
                // Registers the ink wrapper so that later refreshes update it in place.
                inkSpaceElementMap.put(inkElement.getId(), inkElement);

            } catch (Exception e) {
                e.printStackTrace();
                throw CloudError.INTERNAL_ERROR;
            }
            return inkElement;
        }
    }

    /**
     * Creates a {@link TextElement} and associates it with the {@code CanvasDocument}.
     *
     * @throws CloudError
     * @return The created {@code TextElement}
     */
    public TextElement createTextElement() throws CloudError {
        // Follows the same sequence as the other create methods, with TEXT_CONTENT as the content
        // type.
        TextElement textElement = null;

        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        synchronized(UploadSyncManager.GLOBAL_EDIT_LOCK){
            try {
                ElementEntity elementEntity = ElementDao
                        .getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .createElement(getId(), getPageId(), InkSpaceElement.PARENT_TYPE.CANVAS_DOCUMENT,
                                InkSpaceElement.CONTENT_TYPE.TEXT_CONTENT);
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            syncDocument(elementEntity.getDocumentId());
                }
                textElement = new TextElement(elementEntity);
                // Registers the text wrapper in the shared cache under its id.
                inkSpaceElementMap.put(textElement.getId(),textElement);

            } catch (Exception e) {
                e.printStackTrace();
                throw CloudError.INTERNAL_ERROR;
            }
            return textElement;
        }
    }

    /**
     * Deletes an {@link InkSpaceElement} from the {@code CanvasDocument} corresponding to the
     * provided {@code elementId}. The {@code elementId} is the same as the one returned from
     * {@link #createInkElement()}, {@link #createTextElement()} or {@link #createGenericElement()}
     *
     * Elements never uploaded and not syncing are deleted directly, others are marked as deleted.
     * @param elementId The element id to be deleted
     * @return The number of affected records
     * @throws CloudError
     */
    public int deleteElement(int elementId) throws CloudError {
        int recordsDeleted = 0;
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        synchronized(UploadSyncManager.GLOBAL_EDIT_LOCK){
            try {
                // If this lookup throws, or yields null so that the next line fails, the caller
                // receives INTERNAL_ERROR.
                ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElement(elementId);

                // A server id of -1L with any status other than SYNCING means the row is only
                // local, so it is removed outright. For example, server id -1 with a non-syncing
                // status leads to deleteElement. A server id of 42, or any row that is currently
                // syncing, is only marked deleted through updateDeleteStatus, scoped by page and
                // document id.
                if(elementEntity.getServerId() != -1L ||
                        elementEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCING.ordinal()){
                    recordsDeleted = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDeleteStatus(elementId,getPageId(),getId());
                }
                else {
                    recordsDeleted = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteElement(elementId);
                }
                // The sync request is made even when no record was affected.
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            syncDocument(elementEntity.getDocumentId());
                }
                // The cache entry is dropped only when the database reported at least one affected
                // row. removeReference runs on the cached wrapper before it is removed from the
                // map.
                if(recordsDeleted > 0) {
                    if(inkSpaceElementMap.containsKey(elementId)) {
                        inkSpaceElementMap.get(elementId).removeReference();
                        inkSpaceElementMap.remove(elementId);
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
                throw CloudError.INTERNAL_ERROR;
            }
            return recordsDeleted;
        }
    }

    /**
     * Retrieves an {@link InkSpaceElement} corresponding to the provided {@code elementId} from
     * the {@code CanvasDocument}. The {@code elementId} is the same as the one returned from
     * {@link #createInkElement()}, {@link #createTextElement()} or {@link #createGenericElement()}
     *
     *
     * @param elementId The element id to be retrieved
     * @throws CloudError
     * @return An {@link InkSpaceElement}, or null for an unknown content type.
     */
    public InkSpaceElement getElement(int elementId) throws CloudError {
        // Unlike the create and delete methods, this read skips the pending-update check and does
        // not take the global lock.
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            ElementEntity elementEntity = ElementDao
                    .getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElement(elementId);

            // Each branch builds a temporary wrapper from the row. If a wrapper with that id is
            // already cached, its values are copied into the cached one; otherwise the temporary
            // wrapper is cached. The returned object is always the cached instance.
            switch (elementEntity.getContentType()) {

                case GENERIC_CONTENT:
                    GenericElement tempGenericElement = new GenericElement(elementEntity);

                    if(inkSpaceElementMap.containsKey(tempGenericElement.getId())){
                        GenericElement genericElement = (GenericElement)inkSpaceElementMap.get(tempGenericElement.getId());
                        genericElement.updateElementValues(tempGenericElement);
                    }
                    else{ inkSpaceElementMap.put(tempGenericElement.getId(),tempGenericElement);}
                    // Looks up by the requested elementId, so the result is the cached instance
                    // and not the temporary wrapper.
                    return inkSpaceElementMap.get(elementId);

                case INK_CONTENT:
                    InkElement tempInkElement = new InkElement(elementEntity);

                    if(inkSpaceElementMap.containsKey(tempInkElement.getId())){
                        InkElement inkElement = (InkElement)inkSpaceElementMap.get(tempInkElement.getId());
                        inkElement.updateElementValues(tempInkElement);
                    }
                    else{ inkSpaceElementMap.put(tempInkElement.getId(),tempInkElement);}
                    return inkSpaceElementMap.get(elementId);

                case TEXT_CONTENT:
                    TextElement tempTextElement = new TextElement(elementEntity);

                    if(inkSpaceElementMap.containsKey(tempTextElement.getId())){
                        TextElement textElement = (TextElement)inkSpaceElementMap.get(tempTextElement.getId());
                        textElement.updateElementValues(tempTextElement);
                    }
                    else{ inkSpaceElementMap.put(tempTextElement.getId(),tempTextElement);}
                    return inkSpaceElementMap.get(elementId);

                case IMAGE_CONTENT:
                    ImageElement tempImageElement = new ImageElement(elementEntity);

                    if(inkSpaceElementMap.containsKey(tempImageElement.getId())){
                        ImageElement imageElement = (ImageElement)inkSpaceElementMap.get(tempImageElement.getId());
                        imageElement.updateElementValues(tempImageElement);
                    }
                    else{ inkSpaceElementMap.put(tempImageElement.getId(),tempImageElement);}
                    return inkSpaceElementMap.get(elementId);

                default:
                    // A content type with no matching branch returns null and adds nothing to the
                    // cache.
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Retrieves all the {@link InkSpaceElement} for the {@code CanvasDocument}
     *
     * @throws CloudError
     * @return An {@link InkSpaceElement} list.
     */
    public ArrayList<InkSpaceElement> getElements() throws CloudError {

        Utilities.throwErrorOnServiceDisabled(true);
        try {
            // Fetches every element row for this document and page; the cache is then reconciled
            // against this list.
            ArrayList<ElementEntity> elementEntities = ElementDao.getInstance(
                    CloudInkSpace.getCloudInkSpaceContext()).getElements(getId(), getPageId());

            // Drop cached elements that no longer exist in the database
            ArrayList<Integer> deletedKeysList = new ArrayList<>();
            // Each cached key is first marked as deleted and then unmarked if any row has the same
            // local id. Example: cache keys {3, 5} and row ids {5, 7} leave [3] marked, so 3 is
            // dropped, 5 is refreshed below and 7 is added.
            for(Integer elementId : inkSpaceElementMap.keySet()){
                deletedKeysList.add(elementId);
                for(ElementEntity elementEntity : elementEntities) {
                    if (elementEntity.getLocalId() == elementId) {
                        // elementId is an Integer, so remove(Object) is chosen and the value is
                        // removed, not the entry at that index.
                        deletedKeysList.remove(elementId);
                    }
                }
            }
            // Removal happens after the key-set loop, because removing from the map while
            // iterating its key set would throw ConcurrentModificationException.
            for(Integer deletedKey : deletedKeysList) {
                inkSpaceElementMap.remove(deletedKey);
            }

            for(ElementEntity elementEntity : elementEntities) {

                // Rows whose content type matches none of the cases are skipped and never cached.
                switch (elementEntity.getContentType()) {

                    case GENERIC_CONTENT:

                        GenericElement tempGenericElement = new GenericElement(elementEntity);

                        if (inkSpaceElementMap.containsKey(tempGenericElement.getId())) {
                            GenericElement genericElement =
                                    (GenericElement) inkSpaceElementMap.get(tempGenericElement.getId());
                            genericElement.updateElementValues(tempGenericElement);
                        } else {inkSpaceElementMap.put(tempGenericElement.getId(), tempGenericElement);}
                        break;

                    case INK_CONTENT:
                        InkElement tempInkElement = new InkElement(elementEntity);

                        if (inkSpaceElementMap.containsKey(tempInkElement.getId())) {
                            InkElement inkElement = (InkElement) inkSpaceElementMap.get(tempInkElement.getId());
                            inkElement.updateElementValues(tempInkElement);
                        } else {inkSpaceElementMap.put(tempInkElement.getId(), tempInkElement);}
                        break;

                    case TEXT_CONTENT:
                        TextElement tempTextElement = new TextElement(elementEntity);

                        if (inkSpaceElementMap.containsKey(tempTextElement.getId())) {
                            TextElement textElement = (TextElement) inkSpaceElementMap.get(tempTextElement.getId());
                            textElement.updateElementValues(tempTextElement);
                        } else{
                            inkSpaceElementMap.put(tempTextElement.getId(), tempTextElement);
                        }
                        break;

                    case IMAGE_CONTENT:
                        ImageElement tempImageElement = new ImageElement(elementEntity);

                        if (inkSpaceElementMap.containsKey(tempImageElement.getId())) {
                            ImageElement imageElement = (ImageElement) inkSpaceElementMap.get(tempImageElement.getId());
                            imageElement.updateElementValues(tempImageElement);
                            // IMAGE_CONTENT is the last case, so leaving through this break or
                            // through the else branch both end the switch.
                            break;
                        } else {inkSpaceElementMap.put(tempImageElement.getId(), tempImageElement);}
                }
            }
            // The LinkedHashMap keeps insertion order, so elements cached earlier come first and
            // new ones are appended. The list is a new copy, but its items are the shared cached
            // instances.
            return new ArrayList<>(inkSpaceElementMap.values());
        } catch (Exception e) {
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }


    /**
     * Returns whether Preview Image is required. This is a client side flag
     * which is set using {@link #setPreviewImageRequired(boolean previewImageRequired)}.
     *
     * @return True if the flag is set, otherwise false.
     *
     * @throws CloudError
     */
    public boolean isPreviewImageRequired() throws CloudError{
        // Returns the in-memory flag set by the constructor, setPreviewImageRequired or
        // updateDocumentValues; the database is not read.
        Utilities.throwErrorOnServiceDisabled(true);
        return previewImageStatus;
    }

    /**
     * Removes the references of the {@code CanvasDocument} and of all its cached elements,
     * and clears the element cache.
     *
     */
    @Override
    public void removeReference(){
        // The document's own reference is released first. Each cached element is then released
        // before the map is cleared, so no cached wrapper is left holding a reference.
        super.removeReference();
        for(InkSpaceElement inkSpaceElement : inkSpaceElementMap.values()){
            inkSpaceElement.removeReference();
        }
        inkSpaceElementMap.clear();
    }

    /**
     * Sets the Preview Image data to the {@code CanvasDocument} on a background thread.
     * The document is synced when auto upload is enabled.
     *
     * @param previewImageData A byte array of the preview image.
     * @param zushiHandler The {@link CloudResponseHandler} for the callback.
     *
     */
    public void setPreviewImage(final byte[] previewImageData, final CloudResponseHandler<Integer> zushiHandler) {

        // A new thread is started for every call. All checks run inside it, so failures reach the
        // handler instead of being thrown to the caller.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(UploadSyncManager.GLOBAL_EDIT_LOCK)
                {
                    try {
                        // The service and pending-update checks run while the lock is held, so
                        // they see the state that the save will act on.
                        Utilities.throwErrorOnServiceDisabled(true);
                        Utilities.throwErrorOnPendingUpdates(getId());
                        // Stores the image bytes for this document id through the document DAO.
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                .savePreviewImage(previewImageData, true, getId());
                        if(zushiHandler != null) {
                            // Success is reported with 200 before the sync is attempted, on this
                            // worker thread and while the global lock is still held.
                            zushiHandler.onSuccess(200);
                        }
                        try {
                            // This inner try only logs sync failures, because success has already
                            // been reported to the handler.
                            if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                    .getAutoUploadStatus() == 1) {
                                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                        syncDocument(getId());
                            }
                        } catch (Exception e) {
                            InkLog.printStackTrace(e);
                        }
                    } catch (CloudError cloudError) {
                        // A CloudError from the checks or the save is logged and passed to the
                        // handler unchanged; a null handler means failures are only logged.
                        InkLog.printStackTrace(cloudError);
                        if(zushiHandler != null){
                            zushiHandler.onFailure(cloudError);
                        }
                    }
                    catch (Exception e){
                        InkLog.printStackTrace(e);
                        if(zushiHandler != null) {
                            // Any other exception reaches the handler as
                            // CloudError.INTERNAL_ERROR.
                            zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                        }
                    }
                }
            }
        }, "Cloud-CDSetPreviewImage");
        // Returns at once; the outcome is delivered only through the handler.
        thread.start();
    }

    /**
     * Sets a flag whether a Preview Image is required for the {@code CanvasDocument}.
     * The flag is stored locally and the document is synced when auto upload is enabled.
     *
     * @param previewImageRequired
     *
     * @throws CloudError
     */
    public void setPreviewImageRequired(boolean previewImageRequired) throws CloudError{

        // These checks run before the no-change test, so a disabled service or pending updates
        // throw even when the flag would not change.
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        // Setting the flag to the value it already has only logs a warning and returns, with no
        // database write and no sync request.
        if (this.previewImageStatus == previewImageRequired) {
            InkLog.w(TAG, "Preview image status is already "+previewImageRequired);
            return;
        }

        synchronized(UploadSyncManager.GLOBAL_EDIT_LOCK) {

            try {
                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .updatePreviewImageStatus(getId(), previewImageRequired ? 1 : 0);
                // The in-memory flag changes only after the database write succeeds. If the sync
                // below then throws, the flag stays changed while the caller gets an error.
                this.previewImageStatus = previewImageRequired;

                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            syncDocument(getId());
                }
            } catch (CloudError cloudError) {
                // A CloudError is rethrown as it is; any other exception is logged and replaced by
                // INTERNAL_ERROR.
                throw cloudError;
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Updates the values in the {@code CanvasDocument} instance with the values provided.
     *
     *
     * @param inkSpaceDocument The provided {@code InkSpaceDocument} values.
     *
     */
    @Override
    public void updateDocumentValues(InkSpaceDocument inkSpaceDocument) {
        // The argument must be a CanvasDocument, or the cast on the next line throws
        // ClassCastException.
        super.updateDocumentValues(inkSpaceDocument);
        this.previewImageStatus = ((CanvasDocument)inkSpaceDocument).previewImageStatus;

        // With an empty cache nothing is loaded, so elements are first cached only through the
        // create methods, getElement or getElements.
        if(inkSpaceElementMap.size() == 0){
            return;
        }

        // Repeats the reconciliation in getElements: cached ids with no row are dropped, existing
        // ones are refreshed in place, and new rows are added. Unlike getElements, it runs without
        // the global lock.
        try {
            ArrayList<ElementEntity> elementEntities = ElementDao.getInstance(
                    CloudInkSpace.getCloudInkSpaceContext()).getElements(getId(), getPageId());

            ArrayList<Integer> deletedKeysList = new ArrayList<>();
            for(Integer elementId : inkSpaceElementMap.keySet()){

                deletedKeysList.add(elementId);
                for(ElementEntity entity : elementEntities) {
                    // Uses remove(Object) on the Integer id, as in getElements, so the value is
                    // removed and not an index.
                    if(entity.getLocalId() == elementId){ deletedKeysList.remove(elementId); }
                }
            }
            for(Integer deletedKey : deletedKeysList) {
                inkSpaceElementMap.remove(deletedKey);
            }

            for(ElementEntity elementEntity:elementEntities) {

                switch (elementEntity.getContentType()) {

                    case GENERIC_CONTENT:

                        GenericElement tempGenericElement = new GenericElement(elementEntity);

                        if (inkSpaceElementMap.containsKey(tempGenericElement.getId())) {
                            GenericElement genericElement = (GenericElement) inkSpaceElementMap.get(tempGenericElement.getId());
                            genericElement.updateElementValues(tempGenericElement);
                        } else {inkSpaceElementMap.put(tempGenericElement.getId(), tempGenericElement);}
                        break;

                    case INK_CONTENT:
                        InkElement tempInkElement = new InkElement(elementEntity);

                        if (inkSpaceElementMap.containsKey(tempInkElement.getId())) {
                            InkElement inkElement = (InkElement) inkSpaceElementMap.get(tempInkElement.getId());
                            inkElement.updateElementValues(tempInkElement);
                        } else {inkSpaceElementMap.put(tempInkElement.getId(), tempInkElement);}
                        break;

                    case TEXT_CONTENT:
                        TextElement tempTextElement = new TextElement(elementEntity);

                        if (inkSpaceElementMap.containsKey(tempTextElement.getId())) {
                            TextElement textElement = (TextElement) inkSpaceElementMap.get(tempTextElement.getId());
                            textElement.updateElementValues(tempTextElement);
                        } else{
                            inkSpaceElementMap.put(tempTextElement.getId(), tempTextElement);
                        }
                        break;

                    case IMAGE_CONTENT:
                        ImageElement tempImageElement = new ImageElement(elementEntity);

                        if (inkSpaceElementMap.containsKey(tempImageElement.getId())) {
                            ImageElement imageElement = (ImageElement) inkSpaceElementMap.get(tempImageElement.getId());
                            imageElement.updateElementValues(tempImageElement);
                            // As in getElements, the last case ends the switch on either branch.
                            break;
                        } else {inkSpaceElementMap.put(tempImageElement.getId(), tempImageElement);}
                }
            }
        }catch (CloudError e) {
            // Only a CloudError is caught here; it is printed and swallowed, so the document
            // values set above are kept even when the element refresh fails.
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        // Returning 0 tells Android that the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields are written first and the flag after them; the Parcel constructor must
        // read them back in the same order. The element cache is not written, so a rebuilt
        // instance starts with an empty map.
        super.writeToParcel(dest, flags);
        dest.writeInt(previewImageStatus ? 1 : 0);
    }

    public  CanvasDocument(DocumentEntity documentEntity){
        super(documentEntity);
        // A stored status of 1 gives true; any other value gives false.
        this.previewImageStatus = documentEntity.getPreviewImageStatus() == 1;
    }

    /**
     * Constructor to use with the Parcelable
     */
    private CanvasDocument(Parcel in) {
        super(in);
        // Reads the flag written last by writeToParcel, after the base constructor has read its
        // own fields.
        this.previewImageStatus = in.readInt() == 1;
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel through the private
     * constructor.
     */
    public static final Parcelable.Creator<CanvasDocument> CREATOR
            = new Parcelable.Creator<CanvasDocument>() {
        public CanvasDocument createFromParcel(Parcel in) {
            return new CanvasDocument(in);
        }

        public CanvasDocument[] newArray(int size) {
            // Gives an array of the requested size with all slots null, as Parcelable requires.
            return new CanvasDocument[size];
        }
    };
}
