/*
 * Imports a notebook from a WILL document named by the intent and stores it in the library,
 * optionally in place of an existing book. doImport prepares an import folder, reads the stream
 * opened from the URI with WILLReader2, and derives style, cover and paper from the document's
 * template property. It stops with code 10 when that style still needs buying. collectViewImages
 * turns each targeted view of the first section into a Page, saving its images and path data to
 * storage; the book is then saved, rendered by BookPageImporter and saved again. Progress goes to
 * the BradaLixService listener in numbered stages, and a cancel broadcast is listened for until
 * doImport returns.
 */
package app.bradalix.io;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import app.billing3.StoreManager;
import app.torvelia.BookCover;
import app.torvelia.TorveLia;
import app.torvelia.Paper;
import app.torvelia.StyleManager;
import app.broadcast.LocalBroadcasts;
import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.bradalix.ContentGenerationParams;
import com.renreria.ink.willformat.BaseNode;
import com.renreria.ink.willformat.Image;
import com.renreria.ink.willformat.Paths;
import com.renreria.ink.willformat.Section;
import com.renreria.ink.willformat.View;
import com.renreria.ink.willformat.WILLFormatException;
import com.renreria.ink.willformat.WILLReader2;
import com.renreria.ink.willformat.WillDocument;
import com.renreria.ink.willformat.WillDocumentFactory;
import app.device.CancellationUtils;
import app.device.DeviceUtils;
import app.device.FileUtils;
import app.device.LayerScaler;
import app.ink.NotebookFactory;
import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.Page;
import observable.FlagUtils;
import app.pageutil.PageUtils;
import settings.SyncSettings;
import app.storage.DataPersistence;
import app.storage.ImageStore;
import app.storage.PathResolver;
import app.store2.ProductCatalog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class BookImportTask3 extends BaseImportHandler {

    /**
     * This holds the result of DeviceUtils.isDexModeNoExternal; when true, imported image scales
     * leave out the notebook's scale.
     */
    public final boolean scaleByDensity;
    public ProductCatalog styleHelper;

    public BookImportTask3(Context context, SyncSettings accountManager, PathResolver exportSettings,
            DataPersistence bookSession, StoreManager billingManager) {
        super(context, accountManager, exportSettings, bookSession);
        this.styleHelper = billingManager.productCatalog;
        this.scaleByDensity = DeviceUtils.isDexModeNoExternal(context);
    }

    /**
     * Result codes are 7 when the URI or content params are missing, 3 when no document is read, 2
     * when the first section is null, 10 when the style must be bought, and 5 on success. Other
     * failures propagate as exceptions. On every exit, including these early returns, the finally
     * block unregisters the cancel receiver, disposes the page importer and recycles the document.
     */
    @Override
    public final void doImport(Intent intent, ExportTask task) throws InterruptedException, IOException, WILLFormatException {

        ImportFiles.CancelReceiver cr = new ImportFiles.CancelReceiver<>(task.future);
        LocalBroadcasts.getInstance(this.context).registerReceiver(cr, new IntentFilter("com.renreria.bamboopapertab.BradaLixService.CANCEL_CURRENT_TASK"));

        Notebook book = null;
        WillDocument document = null;
        LayerScaler layerScaler;

        long replacedBook;
        ImageStore fileProvider;
        BookPageImporter pageImporter = null;

        try {
            Uri uri = ImportFiles.getUriFromIntent(intent);
            // A value of -1 means a new book; any other id names the book this import replaces.
            replacedBook = intent.getLongExtra("book_id", -1L);
            ContentGenerationParams contentProperties = intent.getParcelableExtra("content_generation_params");

            if (uri == null || contentProperties == null) {
                task.setResultCode(7);
                return;
            }

            // The interruption checks between setup steps let a cancellation end the import before
            // the next costly step starts.
            CancellationUtils.checkInterrupted();
            fileProvider = (ImageStore) this.context.getSystemService("filePersistenceManager");
            pageImporter = new BookPageImporter(this.context, this.listener);
            pageImporter.configure(contentProperties);

            layerScaler = new LayerScaler(this.context.getResources(),
                    contentProperties.pageWidth,
                    contentProperties.pageHeight, contentProperties.density
            );
            CancellationUtils.checkInterrupted();

            // The last argument is the stage reported to the service: 0 here, 1 after reading, 3
            // while pages are built, 2 before rendering and 5 when done.
            if (this.listener != null) {
                ((BradaLixService) this.listener).updateImportProgress(this.bookName, 1.0F, 0);
            }

            File tmpDir = ImportFiles.createImportFile(this.context, this.storage, uri);
            task.exportFolder = tmpDir;
            // The stream is closed in the inner finally whether or not the read succeeds. The
            // factory writes into the same folder that was stored on task.exportFolder.
            InputStream inputStream = FileUtils.openStream(this.context, uri);
            try {
                WillDocumentFactory factory = new WillDocumentFactory(1F, tmpDir);

                WILLReader2 reader = new WILLReader2(factory, inputStream);
                document = reader.read();
            }
            finally {
                inputStream.close();
            }

            if (document == null) {
                task.setResultCode(3);
                return;
            }
            if (this.listener != null) {
                ((BradaLixService) this.listener).updateImportProgress(this.bookName, 1.0F, 1);
            }

            int coverId, paperId;
            TorveLia torveLia;
            String template = document.getExtendedProperties().template;
            if (template != null) {
                // Runs of characters other than letters and dots become single spaces before
                // splitting, so token 1 names the paper and token 2 the cover, while findBook
                // picks the style from the tokens. For example, "a_1-b c" becomes "a b c", giving
                // ["a", "b", "c"]. A template that starts with such a character yields an empty
                // first token, which shifts the others by one.
                String[] templateProps = template.replaceAll("[^a-zA-Z.]+", " ").split(" ");
                torveLia = ImportFiles.findBook(this.bookIndex, templateProps);

                // A missing token or an unknown name falls back to the default cover, and the
                // paper below follows the same rule.
                final BookCover cover = (templateProps.length > 2) ? TorveLia.findByName(templateProps[2], torveLia.covers) : null;
                coverId = ((cover != null) ? cover : TorveLia.DEFAULT_COVER).coverId;

                final Paper paper = (templateProps.length > 1) ? TorveLia.findByName(templateProps[1], torveLia.papers) : null;
                paperId = ((paper != null) ? paper : TorveLia.DEFAULT_PAPER).id;
            }
            else {
                torveLia = this.bookIndex.defaultStyle;
                coverId = torveLia.defaultCoverId;
                paperId = torveLia.defaultPaperId;
            }

            book = new Notebook();
            book.scale = NotebookFactory.getScaleForDevice(this.context);
            book.bookId = torveLia.identifier;
            // The cover id is stored in width and the paper id in height; the exporter later reads
            // height back to choose the paper resource.
            book.width = coverId;
            book.height = paperId;
            book.imageUri = this.storage.getTempUri();

            try {
                // A purchasable style ends the import with code 10 and the style identifier unless
                // one of the two device checks exempts the device. Nothing has been saved at this
                // point.
                if (this.styleHelper.isPurchasable(torveLia.styleId)
                        && !DeviceUtils.isHuaweiChina()
                        && !DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao")) {
                    task.setResultCode(10);
                    task.result.putExtra("purchase_book_style_id", torveLia.identifier);
                    return;
                }
                this.bookIndex.validate(book);
            }
            catch (StyleManager.StyleException styleException) {
                if (FlagUtils.hasFlag(styleException.errorFlags, 1)) {
                    task.result.putExtra("unsupported_book_style", true);
                    this.bookRepository.markStyleSupported();
                }
                else if (FlagUtils.hasFlag(styleException.errorFlags, 2)) {
                    task.result.putExtra("unsupported_cover_type", true);
                    this.bookRepository.markCoverSupported();
                }
                else if (FlagUtils.hasFlag(styleException.errorFlags, 4)) {
                    task.result.putExtra("unsupported_paper_type", true);
                    this.bookRepository.markPaperSupported();
                }

                this.bookIndex.applyExceptionFixes(book, styleException);
                styleException.printStackTrace();
            }

            if (this.bookName != null) {
                book.title = this.bookName;
            }

            this.bookRepository.setLastServiceBookId(book.id);

            if (this.listener != null) {
                ((BradaLixService) this.listener).updateImportProgress(this.bookName, 1.0F, 3);
            }

            // Only the first section is imported; any further sections are ignored.
            Section section = (Section) document.getSections().get(0);
            if (section == null) {
                task.setResultCode(2);
                return;
            }

            book.imageCacheGenerated = false;
            collectViewImages(book, section, layerScaler);

            // The first save stores the book with its built pages before rendering, and only then
            // is it handed to the task. A failed save ends the import with SQLiteException.
            if (!this.bookSession.saveBookSync(book)) {
                throw new SQLiteException("Could not persist book");
            }

            task.setBook(book);

            if (this.listener != null) {
                ((BradaLixService) this.listener).updateImportProgress(this.bookName, 1.0F, 2);
            }

            pageImporter.renderBook(book);
            CancellationUtils.checkInterrupted();

            book.stateFlags = FlagUtils.mergeFlags(book.stateFlags, 8, false);
            book.setStateFlag(true);

            // When replacing, the new book takes the old one's library position, and its state
            // flag is set to false instead of true.
            Notebook storedBook = null;
            if (replacedBook != -1L) {
                storedBook = this.bookSession.getBookWithPages(replacedBook);
                book.indexInLibrary = storedBook.indexInLibrary;
                book.setStateFlag(false);
            }

            // The new book is saved before the old one is removed, so a failed save leaves the
            // replaced book untouched.
            if (!this.bookSession.saveBookSync(book)) {
                throw new SQLiteException("Could not save imported book");
            }

            // Only after that save does the old book leave the session. Its image URI goes to
            // prepareFile, and its id is reported in the result as replaced_book_id.
            if (storedBook != null) {
                this.bookSession.removeBook(storedBook);
                fileProvider.prepareFile(storedBook.imageUri);
                this.bookRepository.setReplacedBookId(replacedBook);
                task.result.putExtra("replaced_book_id", replacedBook);
            }

            // startTime receives the replaced id, which is -1 when nothing was replaced.
            task.startTime = replacedBook;

            if (this.listener != null) {
                ((BradaLixService) this.listener).updateImportProgress(this.bookName, 1.0F, 5);
            }

            task.setResultCode(5);
        }
        finally {
            LocalBroadcasts.getInstance(this.context).unregisterReceiver(cr);

            // pageImporter and document stay null when an early return or a failure happened
            // before they were created.
            if (pageImporter != null) {
                pageImporter.dispose();
            }

            if (document != null) {
                document.recycle();
            }
        }
    }

    /**
     * Builds one Page, numbered from 1 in document order, for each view (node type 8) of the
     * section that has a target. Views without a target are skipped and do not use up a number. A
     * missing or empty view list leaves the notebook without pages; otherwise the first page
     * becomes the last-viewed page.
     */
    public final void collectViewImages(Notebook notebook, Section rfmSection, LayerScaler layerScaler) throws InterruptedException, IOException {

        ArrayList<BaseNode> views = rfmSection.findChildren(8);
        if ((views == null) || views.isEmpty()) {
            return;
        }

        int pageNumber = 1;
        for (BaseNode node : views) {
            if (node instanceof View) {

                View view = (View) node;
                BaseNode content = view.getViewTarget();
                if (content != null) {
                    CancellationUtils.checkInterrupted();

                    Page page = new Page(notebook);
                    page.imageCacheGenerated = false;

                    ArrayList<BaseNode> images = content.findChildrenRecursivly(1);
                    if ((images != null) && !images.isEmpty()) {
                        // zOrder follows the order in which images are found under the view
                        // target, starting at 0 on each page.
                        int imageLayer = 0;
                        for (BaseNode rfmImage : images) {
                            CancellationUtils.checkInterrupted();

                            Image image = (Image) rfmImage;
                            ImageItem imageItem = new ImageItem(page);

                            float width = image.getWidth();
                            float height = image.getHeight();

                            imageItem.zOrder = imageLayer++;
                            imageItem.width = width;
                            imageItem.height = height;

                            final Matrix matrix;
                            if (image.getTransform() != null) {
                                matrix = image.getTransform();
                            }
                            else {
                                matrix = new Matrix();
                            }

                            // getValues puts scale-x at index 0 and skew-y at index 3, the
                            // transform's first column. Its length is the uniform scale, and atan2
                            // of it is the rotation in radians. For example, a 90-degree turn with
                            // scale 2 gives 0 and 2, so scaleFactor is 2 and rotation is pi/2.
                            float[] resampled = new float[9];
                            matrix.getValues(resampled);
                            float top = resampled[0];
                            float bottom = resampled[3];

                            // The image's own rectangle is mapped through the transform, and only
                            // its centre becomes the item's screen position.
                            RectF rfmRect = new RectF(image.getX(), image.getY(), image.getX() + width, image.getY() + height);
                            matrix.mapRect(rfmRect);

                            float pageScale = imageItem.pageObject.notebook.scale;
                            imageItem.position = PageUtils.pageToScreen(imageItem, layerScaler, new PointF(rfmRect.centerX(), rfmRect.centerY()), this.scaleByDensity);
                            float scaleFactor = (float) Math.sqrt(top * top + bottom * bottom);

                            // With scaleByDensity the page scale cancels out and the item scale is
                            // just scaleFactor; otherwise the page scale is multiplied in. For
                            // example, pageScale 1.5 and scaleFactor 2 give 2 or 3.
                            imageItem.scale = (this.scaleByDensity ? (1.0F / pageScale) : 1.0F) * scaleFactor * pageScale;
                            imageItem.rotation = (float) Math.atan2(bottom, top);

                            // Each image is written to a storage URI named for the item with a
                            // .jpg suffix, whatever format the stream holds.
                            Uri imageUri = this.storage.getNamedUri(imageItem, ".jpg");
                            InputStream inputImageData = image.getInputStream();
                            FileUtils.writeStream(this.storage.toFile(imageUri), inputImageData);

                            imageItem.imageUri = imageUri;
                            page.addImage(imageItem);
                        }
                    }

                    // Only the first paths node found under the target is stored, as the page's
                    // vector data.
                    ArrayList<BaseNode> paths = content.findChildrenRecursivly(6);
                    if ((paths != null) && !paths.isEmpty()) {
                        Paths rfmPaths = (Paths) paths.get(0);
                        InputStream inputTempData = rfmPaths.getInputStream();
                        Uri tempUri = this.storage.getExportUri(page);
                        FileUtils.writeStream(this.storage.toFile(tempUri), inputTempData);
                        page.vectorGraphicsUri = tempUri;
                    }

                    page.number = pageNumber;

                    boolean bookmarked = view.isBookmarked();
                    // The view's bookmark state is merged into flag 1 of the page layout.
                    page.layout = FlagUtils.mergeFlags(page.layout, 1, bookmarked);
                    notebook.addPage(page);

                    // The fraction divides by all views found, including any without a target. For
                    // example, the 3rd page of 4 views reports 0.75.
                    if (this.listener != null) {
                        ((BradaLixService) this.listener).updateImportProgress(this.bookName, pageNumber / ((float) views.size()), 3);
                    }

                    pageNumber += 1;
                }
            }
        }

        if (!notebook.pages.isEmpty()) {
            notebook.setLastViewedPage(notebook.pages.get(0));
        }
    }
}
