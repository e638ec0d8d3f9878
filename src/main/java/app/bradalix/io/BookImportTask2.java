/*
 * Imports an ink document in the WILL format from a URI and turns it into a new notebook whose
 * pages are then rendered. doImport registers a cancel receiver and reads the document into a
 * temporary import file. It builds a notebook from the library's default style, and importSections
 * turns each section into a page with its own saved stroke file. The notebook is then saved,
 * rendered by BookPageImporter, saved again, and may replace an existing book. The outcome is
 * reported as a result code on the task. The outer finally releases the receiver, the page
 * importer and the document on every exit path.
 */
package app.bradalix.io;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.graphics.RectF;
import android.net.Uri;

import app.device.CancellationUtils;
import app.device.FileUtils;
import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.ink.Page;
import app.ink.StrokeInfo;
import app.torvelia.TorveLia;
import settings.SyncSettings;
import app.storage.DataPersistence;
import app.storage.ImageStore;
import app.storage.PageData;
import app.storage.PathResolver;
import app.broadcast.LocalBroadcasts;
import observable.FlagUtils;

import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.bradalix.ContentGenerationParams;
import com.renreria.ink.serialization.InkPathData;
import com.renreria.ink.utils.Utils;
import com.renreria.ink.willformat.BaseNode;
import com.renreria.ink.willformat.CoreProperties;
import com.renreria.ink.willformat.Group;
import com.renreria.ink.willformat.Paths;
import com.renreria.ink.willformat.Section;
import com.renreria.ink.willformat.WILLFormatException;
import com.renreria.ink.willformat.WILLReader2;
import com.renreria.ink.willformat.WillDocument;
import com.renreria.ink.willformat.WillDocumentFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

public final class BookImportTask2 extends BaseImportHandler {
    /**
     * Creation time stamped on every imported page. doImport sets it from the document's modified
     * date, or from the current time, before importSections runs, so importSections must not be
     * called before that point.
     */
    public long bookCreatedTime;

    /**
     * Image store fetched once in the constructor; importSections uses it to write each page's
     * stroke data.
     */
    public ImageStore persistence;

    public BookImportTask2(Context ctx, SyncSettings bookRepository, PathResolver resolver, DataPersistence session) {
        super(ctx, bookRepository, resolver, session);
        persistence = (ImageStore) ctx.getSystemService("filePersistenceManager");
    }

    @Override
    public final void doImport(Intent intent, ExportTask task) throws IOException, InterruptedException, WILLFormatException {
        // The receiver is tied to task.future and registered before any work starts, so a cancel
        // broadcast can reach it during reading and rendering; the outer finally unregisters it.
        ImportFiles.CancelReceiver cancelReceiver = new ImportFiles.CancelReceiver(task.future);
        LocalBroadcasts.getInstance(this.context).register(cancelReceiver, new IntentFilter("com.renreria.bamboopapertab.BradaLixService.CANCEL_CURRENT_TASK"));
        // Declared outside the try as null so that the finally block releases only what was
        // actually created.
        BookPageImporter pageImporter = null;
        WillDocument document = null;

        try {
            Uri uri = ImportFiles.getUriFromIntent(intent);
            // -1 means there is no existing book to replace, which is checked again after
            // rendering.
            long bookId = intent.getLongExtra("book_id", -1L);
            ContentGenerationParams params = (ContentGenerationParams)intent.getParcelableExtra("content_generation_params");
            // A missing URI or missing params ends the import with code 7 before any file is
            // created.
            if (uri == null || params == null) {
                task.setResultCode(7);
                return;
            }

            CancellationUtils.checkInterrupted();
            ImageStore imageStore = (ImageStore)this.context.getSystemService("filePersistenceManager");
            pageImporter = new BookPageImporter(this.context, this.listener);
            pageImporter.configure(params);

            CancellationUtils.checkInterrupted();
            // The last argument is a stage value; across doImport the stages arrive in the order
            // 0, 1, 3, 2, 5.
            if (this.listener != null) {
                ((BradaLixService)this.listener).updateImportProgress(this.bookName, 1.0F, 0);
            }

            // The import file is stored on the task and also handed to the document factory.
            File importFile = ImportFiles.createImportFile(this.context, this.storage, uri);
            task.exportFolder = importFile;
            InputStream stream = FileUtils.openStream(this.context, uri);
            WillDocumentFactory factory = new WillDocumentFactory(1.0F, importFile);
            // The inner finally closes the input stream even when reading throws; the document
            // itself is recycled by the outer finally.
            try {
                document = (new WILLReader2(factory, stream)).read();
            } finally {
                stream.close();
            }
            // An unreadable document yields code 3.
            if (document == null) {
                task.setResultCode(3);
                return;
            }

            if (this.listener != null) {
                ((BradaLixService)this.listener).updateImportProgress(this.bookName, 1.0F, 1);
            }

            CoreProperties coreProperties = document.getCoreProperties();
            // The modified date is converted to epoch milliseconds through Calendar; without core
            // properties or a date, the current time is used instead.
            if (coreProperties != null && coreProperties.modified != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(coreProperties.modified);
                this.bookCreatedTime = calendar.getTimeInMillis();
            } else {
                this.bookCreatedTime = System.currentTimeMillis();
            }

            TorveLia style = this.bookIndex.defaultStyle;
            Notebook notebook = NotebookFactory.createNotebook(style, 0, NotebookFactory.getScaleForDevice(this.context));

            notebook.imageUri =  this.storage.getTempUri();
            // When no book name was given, the title falls back to the style's title.
            notebook.title = this.bookName == null ? style.title : this.bookName;

            this.bookRepository.setLastServiceBookId(notebook.id);

            if (this.listener != null) {
                ((BradaLixService)this.listener).updateImportProgress(this.bookName, 1.0F, 3);
            }

            ArrayList<Section> sections = document.getSections();
            // A null or empty section list skips saving entirely and yields code 2.
            if (sections != null && !sections.isEmpty()) {
                // The first save persists the notebook with unrendered pages. The second save
                // happens after renderBook() has set imageCacheGenerated and stored the new page URIs.
                notebook.imageCacheGenerated = false;
                // Pages are built at the requested page size, and each page's strokes are written
                // to disk before the first save.
                this.importSections(notebook, sections, params.pageWidth, params.pageHeight);
                // A failed save throws, so the notebook is never rendered; the finally block still
                // cleans up.
                if (!this.bookSession.saveBookSync(notebook)) {
                    throw new SQLiteException("Could not persist book");
                }

                if (this.listener != null) {
                    ((BradaLixService)this.listener).updateImportProgress(this.bookName, 1.0F, 2);
                }

                // Renders every page whose cache flag is false, which here means all of them, and
                // then marks the notebook's cache as generated.
                pageImporter.renderBook(notebook);
                CancellationUtils.checkInterrupted();
                notebook.stateFlags = FlagUtils.mergeFlags(notebook.stateFlags, 8, false);
                notebook.setStateFlag(true);
                Notebook replacedBook = null;
                // When replacing a book, the new notebook takes over the old book's position in
                // the library and its state flag is switched back to false.
                if (bookId != -1L) {
                    replacedBook = this.bookSession.getBookWithPages(bookId);
                    notebook.indexInLibrary = replacedBook.indexInLibrary;
                    notebook.setStateFlag(false);
                }

                // The second save stores the flags and URIs that rendering set.
                if (!this.bookSession.saveBookSync(notebook)) {
                    throw new SQLiteException("Could not save imported book");
                }

                // The old book is removed only after the new one has been saved, so a failed save
                // leaves the old book in place.
                if (replacedBook != null) {
                    this.bookSession.removeBook(replacedBook);
                    imageStore.prepareFile(replacedBook.imageUri);
                    this.bookRepository.setReplacedBookId(bookId);
                    task.result.putExtra("replaced_book_id", bookId);
                }

                // startTime receives the replaced book id, or -1 when no book was replaced.
                task.startTime = bookId;
                if (this.listener != null) {
                    ((BradaLixService)this.listener).updateImportProgress(this.bookName, 1.0F, 5);
                }

                task.setBook(notebook);
                task.setResultCode(5);
                return;
            }

            task.setResultCode(2);
        } finally {
            LocalBroadcasts.getInstance(this.context).unregister(cancelReceiver);
            if (pageImporter != null) {
                pageImporter.dispose();
            }

            if (document != null) {
                document.recycle();
            }

        }

    }

    /**
     * Pages are created with imageCacheGenerated=false so that renderBook() processes them. Pages
     * without a group or without path nodes get no uriU and are treated as having no strokes.
     */
    public final void importSections(Notebook notebook, ArrayList<Section> sections, int pageWidth, int pageHeight) throws WILLFormatException {
        // Pages are numbered from 1 in section order.
        int pageNumber = 1;
        for(Section section : sections) {
            Page page = new Page(notebook);
            page.imageCacheGenerated = false;
            // Only the first child of kind 2 is used as the group; a section without one becomes a
            // page with no strokes.
            Group group = section.findChildren(2).isEmpty() ? null : (Group) section.findChildren(2).get(0);
            if (group != null) {
                int sectionWidth = (int)section.getWidth();
                int sectionHeight = (int)section.getHeight();
                // Path nodes are collected recursively, but only Paths instances contribute
                // strokes.
                ArrayList<BaseNode> pathNodes = group.findChildrenRecursivly(6);
                if (pathNodes != null && !pathNodes.isEmpty()) {
                    LinkedList<StrokeInfo> strokes = new LinkedList();
                    Iterator nodeIterator = pathNodes.iterator();

                    while(nodeIterator.hasNext()) {
                        BaseNode node = (BaseNode)nodeIterator.next();
                        if (node instanceof Paths) {
                            Paths paths = (Paths)node;
                            AbstractCollection<InkPathData> inkPaths = paths.getInkPaths();
                            LinkedList pathStrokes = new LinkedList();
                            Iterator pathIterator = inkPaths.iterator();

                            InkPathData data;
                            StrokeInfo strokeInfo;
                            // Each StrokeInfo is appended after its loop body has filled it in.
                            for(; pathIterator.hasNext(); pathStrokes.add(strokeInfo)) {
                                data = (InkPathData)pathIterator.next();
                                // The stroke's buffer is sized by data.getSize(), and exactly that
                                // many floats are copied into it below.
                                strokeInfo = new StrokeInfo(data.getSize());
                                strokeInfo.color = data.getColor();
                                strokeInfo.stride = data.getStride();
                                strokeInfo.originX = data.getTs();
                                strokeInfo.originY = data.getTf();
                                strokeInfo.width = data.getWidth();
                                strokeInfo.blendMode = data.getBlendMode();
                                strokeInfo.endIndex = data.getPaintIndex();
                                // A missing random seed gives a start index of 0.
                                if (data.hasRandomSeed()) {
                                    strokeInfo.startIndex = data.getRandomSeed();
                                } else {
                                    strokeInfo.startIndex = 0;
                                }

                                Utils.copyFloatBuffer(data.getPoints(), strokeInfo.buffer, 0, 0, data.getSize());
                            }

                            strokes.addAll(pathStrokes);
                        }
                    }

                    Uri exportUri = this.storage.getExportUri(page);
                    // The section is matched to the page with its short side across and its long
                    // side down. For a 1000x1400 page and an 800x1200 section, offsetX =
                    // (1000-800)/2 = 100 and offsetY = (1400-1200)/2 = 100, giving the rect
                    // 100,100,900,1300. A section that is larger than the page gives negative
                    // offsets.
                    int minSide = Math.min(sectionWidth, sectionHeight);
                    int maxSide = Math.max(sectionWidth, sectionHeight);
                    int offsetX = (pageWidth - minSide) / 2;
                    int offsetY = (pageHeight - maxSide) / 2;
                    float scale = this.bookRepository.getCanvasDensity();

                    // The ratios compare the section's sides with the page size divided by canvas
                    // density. With pageWidth 1000 and density 2 the divisor is 500, so a minSide
                    // of 1000 gives 2.0. The larger ratio is multiplied by the device scale and
                    // never drops below 1.0.
                    float widthRatio = (float)minSide / ((float)pageWidth / scale);
                    float heightRatio = (float)maxSide / ((float)pageHeight / scale);
                    float imageScale = Math.max(widthRatio, heightRatio) * NotebookFactory.getScaleForDevice(this.context);
                    imageScale = Math.max(1.0F, imageScale);
                    PageData pageData = new PageData(strokes, new RectF((float)offsetX, (float)offsetY, (float)(pageWidth - offsetX), (float)(pageHeight - offsetY)));
                    this.persistence.saveImage(pageData, imageScale, exportUri);
                    // Only pages that have path nodes get a vector URI; renderBook treats a page
                    // without one as having no strokes.
                    page.vectorGraphicsUri = exportUri;
                }
            }

            // Progress is page.number divided by the section count, so page 3 of 4 reports 0.75.
            page.number = pageNumber++;
            page.creationTime = this.bookCreatedTime;
            notebook.addPage(page);
            if (this.listener != null) {
                ((BradaLixService)this.listener).updateImportProgress(this.bookName, (float)page.number / (float)sections.size(), 3);
            }
        }

    }
}
