/*
 * Applies one batch of cloud changes to the local notebooks. applySync reads the added, deleted
 * and updated document lists from an Intent and matches them to local books, pages and images by
 * their sync ids. As it goes, it builds lists of books to save, items to delete, and URIs changed
 * or created. The helper methods write into those per-run lists, which applySync creates at its
 * start and sets back to null at its end, so they only work while a run is under way. Element data
 * is not fetched while pages are built: each element is queued as a PendingFile, its bytes are
 * downloaded and written after all documents are processed, and everything then goes to
 * DataPersistence.updatePageLists in one call.
 */
package app.state;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.renreria.bamboopapertab.R;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ImageElement;
import com.renreria.zushi.classes.InkElement;
import com.renreria.zushi.classes.InkSpaceElement;
import com.renreria.zushi.classes.InkSpacePage;
import com.renreria.zushi.classes.PageDocument;

import app.storage.DataPersistence;
import app.storage.PathResolver;
import app.torvelia.StyleManager;
import app.torvelia.StyleManager.StyleException;
import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.ink.NotebookList;
import app.ink.Page;
import app.pageutil.PageUtils;
import app.device.CancellationUtils;
import app.device.DeviceUtils;
import app.device.DuplicateNames;
import app.device.FileUtils;
import app.device.LayerScaler;
import app.bradalix.io.PointFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DocumentSync {
    public static final int DEFAULT_STATE = 0;
    /**
     * True when DeviceUtils.isDexModeNoExternal holds for the context; applyElementMetadata then
     * keeps stored image scales as they are and passes this flag on to pageToScreen.
     */
    public final boolean isScaled;
    public Context context;
    public final DataPersistence persistence;
    public final PathResolver pathResolver;
    public final StyleManager documentStore;
    /**
     * The collections from here down are allocated in applySync and nulled when it finishes;
     * changedUris gathers URIs of files being replaced or removed, createdUris those of files this
     * run creates.
     */
    public ArrayList<Uri> changedUris;
    public ArrayList<Uri> createdUris;
    public NotebookList bookList;
    /**
     * Maps a book's syncId, boxed as Long, to its Notebook; books whose syncId is -1 are left out,
     * so no cloud document id can match them.
     */
    public HashMap bookById;
    public ArrayList<Notebook> removedBooks;
    public ArrayList<Page> deletedPages;
    public ArrayList<ImageItem> deletedElements;
    public ArrayList<Notebook> savedBooks;
    /**
     * Element downloads deferred until every document has been walked; each entry pairs the local
     * target file with the cloud element.
     */
    public ArrayList<PendingFile> pendingWrites;

    /**
     * The storage services are looked up by name through getSystemService, so the context must
     * supply them under these names.
     */
    public DocumentSync(Context context) {
        this.context = context;
        this.persistence = (DataPersistence)context.getSystemService("dataPersistenceManager");
        this.pathResolver = (PathResolver)context.getSystemService("pathResolver");
        this.documentStore = StyleManager.getInstance(context);
        this.isScaled = DeviceUtils.isDexModeNoExternal(context);
    }

    /**
     * Sorts the pages by their current number and then rewrites the numbers as 1..n, closing gaps
     * and duplicates: numbers 5, 2, 9 sort to 2, 5, 9 and become 1, 2, 3. Collections.sort is
     * stable, so pages with equal numbers keep their list order.
     */
    public static void renumberPages(Notebook notebook) throws InterruptedException {
        CancellationUtils.checkInterrupted();
        Collections.sort(notebook.pages, new Comparator<Page>() {
            @Override
            public final int compare(Page first, Page second) {
                return first.number - second.number;
            }
        });
        int index = 0;

        while(index < notebook.pages.size()) {
            Page page = (Page)notebook.pages.get(index);
            // Incrementing before the assignment makes numbering start at 1 rather than 0.
            ++index;
            page.number = index;
        }

    }

    /**
     * Builds a Page for a cloud page, adds it to the notebook first, copies its sync id and
     * optional number, and queues downloads for each ink and image element through addInkElement
     * and addImageElement; elements of any other type are ignored. The number goes through
     * Integer.parseInt, so a non-numeric value throws NumberFormatException. Both callers in
     * applySync renumber afterwards, so a missing or duplicate number is tolerated.
     */
    public final Page createPage(Notebook notebook, InkSpacePage inkPage, LayerScaler scaler) throws CloudError, InterruptedException {
        CancellationUtils.checkInterrupted();
        Page page = new Page(notebook);
        notebook.addPage(page);
        // The page starts with its image cache marked generated, and any ink or image element
        // found below clears that flag.
        page.imageCacheGenerated = true;
        page.syncIdLegacy = inkPage.getId();
        page.legacyFlags = 3;
        String number = inkPage.getMetaData("number");
        if(number != null) {
            page.number = Integer.parseInt(number);
        }

        Iterator elements = inkPage.getElements().iterator();

        while(elements.hasNext()) {
            InkSpaceElement element = (InkSpaceElement)elements.next();
            if(element instanceof InkElement) {
                this.addInkElement(page, (InkElement)element);
                page.imageCacheGenerated = false;
            } else if(element instanceof ImageElement) {
                this.addImageElement(page, (ImageElement)element, scaler);
                page.imageCacheGenerated = false;
            }
        }

        page.syncStatus = 3;
        return page;
    }

    /**
     * Records a page for deletion together with the five file URIs it owns and every non-null
     * image on it; a null page is ignored. It writes into the per-run lists, so it must run inside
     * applySync, and it does not take the page out of its notebook, which is left to the caller.
     */
    public final void markPageDeleted(Page page) throws InterruptedException {
        CancellationUtils.checkInterrupted();
        if(page != null) {
            this.deletedPages.add(page);
            this.changedUris.add(page.sourceUri);
            this.changedUris.add(page.thumbUri);
            this.changedUris.add(page.snapshotUri);
            this.changedUris.add(page.previewUri);
            this.changedUris.add(page.vectorGraphicsUri);
            Iterator images = page.images.iterator();

            while(images.hasNext()) {
                ImageItem image = (ImageItem)images.next();
                CancellationUtils.checkInterrupted();
                if(image != null) {
                    this.deletedElements.add(image);
                    this.changedUris.add(image.imageUri);
                }
            }
        }

    }

    /**
     * Takes the URI list returned by persistence.getAllBooks, deletes each resolved file or folder
     * recursively, and then passes the same list to deleteTemporaryFiles.
     */
    public final void deleteRemovedFiles() throws InterruptedException {
        CancellationUtils.checkInterrupted();
        List uris = this.persistence.getAllBooks();
        CancellationUtils.checkInterrupted();
        Iterator iterator = uris.iterator();

        while(iterator.hasNext()) {
            File file = this.pathResolver.toFile((Uri)iterator.next());
            FileUtils.deleteRecursively(file, false);
        }

        this.persistence.deleteTemporaryFiles(uris);
    }

    /**
     * Creates an ImageItem for a cloud image element, fills it from metadata, attaches it to the
     * page and gives it a named URI. The URI goes into createdUris and the element into
     * pendingWrites, so the image bytes reach the file only later in applySync.
     */
    public final void addImageElement(Page page, ImageElement element, LayerScaler scaler) throws CloudError, InterruptedException {
        CancellationUtils.checkInterrupted();
        ImageItem image = new ImageItem(page);
        image.syncId = element.getId();
        image.syncStatus = 3;
        // Metadata is applied before the page adds the image and before the URI is derived from
        // image.extension.
        this.applyElementMetadata(image, element, scaler);
        page.addImage(image);
        Uri uri = this.pathResolver.getNamedUri(image, image.extension);
        File file = this.pathResolver.toFile(uri);
        image.imageUri = uri;
        this.createdUris.add(uri);
        PendingFile pending = new PendingFile(file, element);
        this.pendingWrites.add(pending);
    }

    /**
     * Only one ink URI is kept per page. Each call replaces vectorGraphicsUri, while earlier
     * pending writes stay queued.
     */
    public final void addInkElement(Page page, InkElement element) throws CloudError, InterruptedException {
        CancellationUtils.checkInterrupted();
        // Keeping the element id as vectorsSyncId lets later updates carrying this id be routed to
        // the ink branch in applySync even when the element is not fetched.
        page.vectorsSyncId = element.getId();
        Uri uri = this.pathResolver.getExportUri(page);
        File file = this.pathResolver.toFile(uri);
        page.vectorGraphicsUri = uri;
        this.createdUris.add(uri);
        PendingFile pending = new PendingFile(file, element);
        this.pendingWrites.add(pending);
    }

    /**
     * Copies position, rotation, scale, zOrder, width and height from the element's metadata. A
     * missing key leaves its field as it is, and a malformed number throws from the parse call.
     */
    public final void applyElementMetadata(ImageItem image, ImageElement element, LayerScaler scaler) throws CloudError, InterruptedException {
        CancellationUtils.checkInterrupted();
        float bookScale = image.pageObject.notebook.scale;
        // A book scale of zero or less counts as unset and is replaced by the device scale, which
        // also keeps the 1/bookScale factor below finite.
        if(bookScale <= 0.0F) {
            bookScale = NotebookFactory.getScaleForDevice(this.context);
        }

        String value = element.getMetadata("position");
        if(value != null) {
            image.position = PageUtils.pageToScreen(image, scaler, PointFormat.parsePointF(value), this.isScaled);
        }

        value = element.getMetadata("rotation");
        if(value != null) {
            image.rotation = Float.parseFloat(value);
        }

        value = element.getMetadata("scale");
        if(value != null) {
            float storedScale = Float.parseFloat(value);
            // With isScaled the factor is 1/bookScale and cancels bookScale, so the stored value
            // is kept: stored 0.5 with bookScale 2 gives 0.5. Otherwise it is multiplied: 0.5 × 2
            // gives 1.0.
            float factor = this.isScaled?1.0F / bookScale:1.0F;
            image.scale = storedScale * factor * bookScale;
        }

        value = element.getMetadata("zOrder");
        if(value != null) {
            image.zOrder = Integer.parseInt(value);
        }

        value = element.getMetadata("width");
        if(value != null) {
            image.width = Float.parseFloat(value);
        }

        value = element.getMetadata("height");
        if(value != null) {
            image.height = Float.parseFloat(value);
        }

    }

    /**
     * Copies the document id and name into the notebook, then parses optional styleId, coverId and
     * paperId metadata into bookId, width and height. The StyleManager then checks the notebook; a
     * StyleException is not rethrown but passed to applyExceptionFixes, so the sync goes on with
     * the corrected notebook.
     */
    public final void updateBookMetadata(Notebook notebook, PageDocument document) throws CloudError, InterruptedException {
        CancellationUtils.checkInterrupted();
        notebook.syncId = document.getId();
        notebook.title = document.getName();
        String value = document.getMetaData("styleId");
        if(value != null) {
            notebook.bookId = Integer.parseInt(value);
        }

        value = document.getMetaData("coverId");
        if(value != null) {
            notebook.width = Integer.parseInt(value);
        }

        value = document.getMetaData("paperId");
        if(value != null) {
            notebook.height = Integer.parseInt(value);
        }

        try {
            this.documentStore.validate(notebook);
        } catch (StyleException exception) {
            this.documentStore.applyExceptionFixes(notebook, exception);
            exception.printStackTrace();
        }

    }

    /**
     * A book whose id is -1 is first saved with syncId reset to -1, syncStatus 1 and a title made
     * unique among stored names, while any other book just gets syncStatus 2. Both paths then
     * update the stored record, and a null book is ignored.
     */
    public final void markBookDirty(Notebook notebook) {
        if(notebook != null) {
            if(notebook.id == -1L) {
                notebook.syncId = -1L;
                notebook.syncStatus = 1;
                notebook.title = DuplicateNames.makeUniqueNameFromMetadata(this.persistence, notebook.title, (String)null);
                this.persistence.saveBookSync(notebook);
            } else {
                notebook.syncStatus = 2;
            }

            this.persistence.updateBookRecordSync(notebook);
        }

    }

    /**
     * Runs one sync pass in fixed order: deleted documents, updated documents, added documents,
     * downloads of queued element data, and then a single updatePageLists call. Updated documents
     * come before added ones because unknown updated ids are appended to the added list. An
     * interruption or CloudError thrown partway leaves the per-run fields set and skips
     * updatePageLists.
     */
    public final void applySync(InkSpaceFileManager fileManager, Intent intent, LayerScaler scaler) throws CloudError, InterruptedException {
        CancellationUtils.checkInterrupted();
        CancellationUtils.checkInterrupted();
        this.changedUris = new ArrayList();
        this.createdUris = new ArrayList();
        this.bookList = this.persistence.getPendingBook();
        CancellationUtils.checkInterrupted();
        HashMap booksBySyncId = new HashMap();
        Iterator bookIterator = this.bookList.notebooks.iterator();

        while(bookIterator.hasNext()) {
            Notebook notebook = (Notebook)bookIterator.next();
            CancellationUtils.checkInterrupted();
            long syncId = notebook.syncId;
            if(syncId != -1L) {
                booksBySyncId.put(new Long(syncId), notebook);
            }
        }

        this.bookById = booksBySyncId;
        this.removedBooks = new ArrayList();
        this.deletedPages = new ArrayList();
        this.deletedElements = new ArrayList();
        this.savedBooks = new ArrayList();
        this.pendingWrites = new ArrayList();
        // A missing ADDED_DOCUMENTS extra becomes an empty list because the updated-documents loop
        // may append to it; missing deleted or updated lists just skip their loops.
        ArrayList addedDocuments = intent.getIntegerArrayListExtra("ADDED_DOCUMENTS");
        if(addedDocuments == null) {
            addedDocuments = new ArrayList();
        }

        ArrayList deletedDocuments = intent.getIntegerArrayListExtra("DELETED_DOCUMENTS");
        List updatedDocuments = (List)intent.getSerializableExtra("UPDATED_DOCUMENTS");
        CancellationUtils.checkInterrupted();
        Iterator iterator;
        if(deletedDocuments != null) {
            iterator = deletedDocuments.iterator();

            while(iterator.hasNext()) {
                int documentId = ((Integer)iterator.next()).intValue();
                // Ids with no matching local book are ignored.
                Notebook notebook = (Notebook)this.bookById.get(new Long((long)documentId));
                CancellationUtils.checkInterrupted();
                if(notebook != null) {
                    this.removedBooks.add(notebook);
                    // The cover URI is marked changed and each page goes through markPageDeleted;
                    // the book itself leaves bookList only near the end of the run.
                    this.changedUris.add(notebook.imageUri);
                    Iterator pageIterator = notebook.pages.iterator();

                    while(pageIterator.hasNext()) {
                        Page page = (Page)pageIterator.next();
                        this.markPageDeleted(page);
                    }
                }
            }
        }

        CancellationUtils.checkInterrupted();
        if(updatedDocuments != null) {
            iterator = updatedDocuments.iterator();

            while(iterator.hasNext()) {
                Map documentUpdate = (Map)iterator.next();
                int documentId = ((Integer)documentUpdate.get("document")).intValue();
                Notebook notebook = (Notebook)this.bookById.get((long)documentId);
                if(notebook == null) {
                    // Unknown locally, so it is imported like a new document
                    addedDocuments.add(Integer.valueOf(documentId));
                } else {
                    if(notebook.scale <= 0.0F) {
                        notebook.scale = NotebookFactory.getScaleForDevice(this.context);
                    }

                    PageDocument document = (PageDocument)fileManager.getDocument(documentId);
                    CancellationUtils.checkInterrupted();
                    // A documentDetailsUpdate of 1 refreshes title and style data; the value is
                    // unboxed, so the key must be present.
                    if(((Byte)documentUpdate.get("documentDetailsUpdate")).byteValue() == 1) {
                        this.updateBookMetadata(notebook, document);
                    }

                    List pageUpdates = (List)documentUpdate.get("pages");
                    // Starts from the book's current flag; each page handled below can only clear
                    // it.
                    boolean imageCacheGenerated = notebook.imageCacheGenerated;
                    if(pageUpdates != null) {
                        // Index of local pages by syncIdLegacy; pages whose id is -1 cannot be
                        // matched.
                        HashMap pagesBySyncId = new HashMap();
                        Iterator pageIterator = notebook.pages.iterator();

                        while(pageIterator.hasNext()) {
                            Page page = (Page)pageIterator.next();
                            long pageSyncId = page.syncIdLegacy;
                            if(pageSyncId != -1L) {
                                pagesBySyncId.put(new Long(pageSyncId), page);
                            }
                        }

                        Iterator pageUpdateIterator = pageUpdates.iterator();

                        while(pageUpdateIterator.hasNext()) {
                            Map pageUpdate = (Map)pageUpdateIterator.next();
                            int pageId = ((Integer)pageUpdate.get("page")).intValue();
                            Byte pageAction = (Byte)pageUpdate.get("action");
                            Page page = (Page)pagesBySyncId.get(new Long((long)pageId));
                            InkSpacePage inkPage = null;
                            // For actions 4 and 5 the cloud page is not fetched, since those only
                            // remove the local page.
                            if(pageAction.byteValue() != 4 && pageAction.byteValue() != 5) {
                                inkPage = document.getPage(pageId);
                            }

                            byte action = pageAction.byteValue();
                            // Action 1 updates an existing page, 2 creates one from the cloud
                            // page, and 4 and 5 remove it from the notebook and mark it deleted;
                            // any other value changes nothing.
                            if(action != 1) {
                                if(action != 2) {
                                    if(action == 4 || action == 5) {
                                        notebook.pages.remove(page);
                                        this.markPageDeleted(page);
                                    }
                                } else {
                                    // Assigning the created page lets the flag merge after this
                                    // branch include it.
                                    page = this.createPage(notebook, inkPage, scaler);
                                }
                            } else {
                                CancellationUtils.checkInterrupted();
                                if(((Byte)pageUpdate.get("pageDetailsUpdate")).byteValue() == 1) {
                                    String number = inkPage.getMetaData("number");
                                    if(number != null) {
                                        page.number = Integer.parseInt(number);
                                    }
                                }

                                List elementUpdates = (List)pageUpdate.get("elements");
                                if(elementUpdates != null) {
                                    // Index of this page's images by syncId; images whose id is -1
                                    // are skipped.
                                    HashMap imagesBySyncId = new HashMap();
                                    Iterator imageIterator = page.images.iterator();

                                    while(imageIterator.hasNext()) {
                                        ImageItem image = (ImageItem)imageIterator.next();
                                        long imageSyncId = image.syncId;
                                        if(imageSyncId != -1L) {
                                            imagesBySyncId.put(new Long(imageSyncId), image);
                                        }
                                    }

                                    Iterator elementIterator = elementUpdates.iterator();

                                    while(elementIterator.hasNext()) {
                                        Map elementUpdate = (Map)elementIterator.next();
                                        int elementId = ((Integer)elementUpdate.get("element")).intValue();
                                        Byte elementAction = (Byte)elementUpdate.get("action");
                                        InkElement inkElement = null;
                                        ImageElement imageElement = null;
                                        // Deletes (4 and 5) need no cloud element; for any other
                                        // action the element is fetched and split by type.
                                        if(elementAction.byteValue() != 4 && elementAction.byteValue() != 5) {
                                            InkSpaceElement element = inkPage.getElement(elementId);
                                            if(element instanceof InkElement) {
                                                inkElement = (InkElement)element;
                                            } else if(element instanceof ImageElement) {
                                                imageElement = (ImageElement)element;
                                            }
                                        }

                                        // An element takes the image branch unless it is ink or
                                        // its id equals vectorsSyncId. For example, a delete for
                                        // id 7 with vectorsSyncId 7 runs the ink branch, while id
                                        // 8 runs the image branch only if an image with syncId 8
                                        // exists; otherwise it is skipped.
                                        if(inkElement == null) {
                                            long inkId = page.vectorsSyncId;
                                            long id = (long)elementId;
                                            if(inkId != id) {
                                                if(imageElement == null && !imagesBySyncId.containsKey(new Long(id))) {
                                                    continue;
                                                }

                                                ImageItem image = (ImageItem)imagesBySyncId.get(new Long(id));
                                                byte imageAction = elementAction.byteValue();
                                                CancellationUtils.checkInterrupted();
                                                // Image action 1 reapplies metadata to the existing
                                                // image, 2 adds a new one, and 4 and 5 drop it from
                                                // the page and record it and its file URI for
                                                // deletion.
                                                if(imageAction != 1) {
                                                    if(imageAction != 2) {
                                                        if(imageAction == 4 || imageAction == 5) {
                                                            page.images.remove(image);
                                                            CancellationUtils.checkInterrupted();
                                                            if(image != null) {
                                                                this.deletedElements.add(image);
                                                                this.changedUris.add(image.imageUri);
                                                            }
                                                        }
                                                    } else {
                                                        this.addImageElement(page, imageElement, scaler);
                                                    }
                                                } else {
                                                    this.applyElementMetadata(image, imageElement, scaler);
                                                    image.syncStatus = 3;
                                                }
                                                // The continue skips the legacyFlags update at the
                                                // end of the loop, which applies to ink changes
                                                // only.
                                                continue;
                                            }
                                        }

                                        // Ink action 1 replaces the ink file, 2 adds it, and 4
                                        // marks the current file changed and assigns a fresh
                                        // export URI with no download queued. Action 5 makes no
                                        // ink change here but still reaches the legacyFlags line.
                                        byte inkAction = elementAction.byteValue();
                                        CancellationUtils.checkInterrupted();
                                        if(inkAction != 1) {
                                            if(inkAction != 2) {
                                                if(inkAction == 4) {
                                                    this.changedUris.add(page.vectorGraphicsUri);
                                                    page.vectorGraphicsUri = this.pathResolver.getExportUri(page);
                                                }
                                            } else {
                                                this.addInkElement(page, inkElement);
                                            }
                                        } else {
                                            // The old ink URI is queued as changed before
                                            // addInkElement overwrites page.vectorGraphicsUri.
                                            this.changedUris.add(page.vectorGraphicsUri);
                                            this.addInkElement(page, inkElement);
                                        }

                                        page.legacyFlags = 3;
                                    }

                                    // Any list of element updates clears the page's image cache
                                    // flag, even when every entry was skipped.
                                    page.imageCacheGenerated = false;
                                } else {
                                    // Without element updates the page only gets syncStatus 3.
                                    page.syncStatus = 3;
                                }
                            }

                            if(page != null) {
                                // The book keeps its imageCacheGenerated flag only while every
                                // touched page still has its image cache generated, meaning it got
                                // no ink or image element.
                                imageCacheGenerated &= page.imageCacheGenerated;
                            }
                        }

                        // Renumbering runs only when page updates came in, after all creates and
                        // deletions have been applied.
                        renumberPages(notebook);
                    }

                    notebook.imageCacheGenerated = imageCacheGenerated;
                    notebook.syncStatus = 3;
                    this.savedBooks.add(notebook);
                }
            }
        }

        CancellationUtils.checkInterrupted();
        iterator = addedDocuments.iterator();

        while(iterator.hasNext()) {
            int documentId = ((Integer)iterator.next()).intValue();
            PageDocument document = (PageDocument)fileManager.getDocument(documentId);
            CancellationUtils.checkInterrupted();
            Notebook notebook = new Notebook();
            notebook.scale = NotebookFactory.getScaleForDevice(this.context);
            // The cover gets a temporary URI recorded in createdUris, but no download is queued
            // for it here.
            Uri coverUri = this.pathResolver.getTempUri();
            notebook.imageUri = coverUri;
            this.createdUris.add(coverUri);
            notebook.syncId = (long)document.getId();
            // A new book starts with its image cache marked generated and stays so only if all its
            // pages come back empty. A document with no pages keeps it true.
            notebook.imageCacheGenerated = true;
            List inkPages = document.getPageList();
            boolean imageCacheGenerated = notebook.imageCacheGenerated;
            this.updateBookMetadata(notebook, document);
            Iterator pageIterator = inkPages.iterator();

            while(pageIterator.hasNext()) {
                InkSpacePage inkPage = (InkSpacePage)pageIterator.next();
                // Each page built from the cloud can clear the flag, because a page with ink or
                // images comes back with it false.
                imageCacheGenerated &= this.createPage(notebook, inkPage, scaler).imageCacheGenerated;
            }

            renumberPages(notebook);
            notebook.imageCacheGenerated = imageCacheGenerated;
            notebook.syncStatus = 3;
            this.savedBooks.add(notebook);
        }

        CancellationUtils.checkInterrupted();
        // The created URIs are registered before any bytes are written to them.
        this.persistence.insertTemporaryFiles(this.createdUris);
        CancellationUtils.checkInterrupted();
        iterator = this.pendingWrites.iterator();

        while(iterator.hasNext()) {
            PendingFile pending = (PendingFile)iterator.next();
            CancellationUtils.checkInterrupted();

            try {
                // readBytes replaces this array unless a tolerated error leaves it empty.
                byte[] bytes = new byte[0];

                try {
                    bytes = pending.readBytes();
                } catch (CloudError error) {
                    // Error 4009 is tolerated; the file is then written empty
                    if(error.getErrorCode() != 4009) {
                        throw error;
                    }
                }

                // readBytes returns null when the future holds no result, and then no file is
                // written.
                if(bytes != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                    FileUtils.writeStream(pending.file, stream);
                }
            } catch (IOException exception) {
                // An IOException is logged per file and the loop goes on, while a CloudError other
                // than 4009 escapes applySync.
                Log.e("p", "Failed to persist bytes for  " + pending.file.getName(), exception);
            }
        }

        // Removed books leave the in-memory list only now, after all downloads have finished.
        this.bookList.notebooks.removeAll(this.removedBooks);
        if(this.bookList.notebooks.isEmpty() && this.savedBooks.isEmpty()) {
            // Always keep at least one notebook
            Notebook defaultBook = NotebookFactory.createNotebook(this.documentStore.defaultStyle, this.context.getResources().getInteger(R.integer.default_book_page_count), NotebookFactory.getScaleForDevice(this.context));
            // The default book is placed in savedBooks so updatePageLists stores it along with the
            // rest.
            this.savedBooks.add(defaultBook);
        }

        CancellationUtils.checkInterrupted();
        // All collected changes reach storage in this single call.
        this.persistence.updatePageLists(this.savedBooks, this.removedBooks, this.deletedPages, this.deletedElements, this.changedUris, this.createdUris);
        // With the per-run state cleared, a later helper call outside applySync fails on a null
        // list instead of touching data from this run.
        this.changedUris = null;
        this.createdUris = null;
        this.bookList = null;
        this.bookById = null;
        this.removedBooks = null;
        this.deletedPages = null;
        this.deletedElements = null;
        this.savedBooks = null;
        this.pendingWrites = null;
    }

    /**
     * Pairs a local file with the cloud element whose data is to fill it.
     */
    public static final class PendingFile {
        public File file;
        public InkSpaceElement element;

        public PendingFile(File file, InkSpaceElement element) {
            this.file = file;
            this.element = element;
        }

        /**
         * Requests the element data through a CloudResponseFuture and blocks on its latch. If the
         * future carries an error, that error is logged together with the file and thrown;
         * otherwise the result is returned as a byte array, which may be null.
         */
        public final byte[] readBytes() throws CloudError, InterruptedException {
            CancellationUtils.checkInterrupted();
            CloudResponseFuture future = new CloudResponseFuture();
            this.element.getData(future);
            future.latch.await();
            CancellationUtils.checkInterrupted();
            if(future.error != null) {
                Log.e("p", "File: " + this.file, future.error);
                throw future.error;
            } else {
                return (byte[])future.result;
            }
        }
    }
}
