/*
 * Exports one notebook as a PDF made of page images. runExport turns the intent extras into a page
 * size and a rotation in degrees, and stores the book name and id through bookManager. It listens
 * for a cancel broadcast while renderPdf runs, and turns the outcome into a numeric result code on
 * the task. renderPdf loads the notebook and can prepare a scaled paper background. It checks free
 * space against an estimate, then composes each page's saved snapshot over that background,
 * appends it to a PdfImagePage and saves the document into the folder from createExportFolder.
 */
package app.bradalix.io;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;

import app.torvelia.TorveLia;
import app.torvelia.StyleManager;
import app.broadcast.LocalBroadcasts;
import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.bradalix.ContentExportParams;
import app.device.BitmapSaver;
import app.device.DeviceUtils;
import app.device.FileUtils;
import app.device.PdfImagePage;
import app.ink.Notebook;
import app.ink.Page;
import settings.SyncSettings;
import app.storage.DataPersistence;
import app.storage.PathResolver;
import app.storage.StorageException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public final class BookExportTask2 extends BaseExporter {

    public BookExportTask2(Context context, SyncSettings accountManager, PathResolver exportSettings,
            DataPersistence bookSession) {
        super(context, accountManager, exportSettings, bookSession);
    }

    /**
     * Result codes set here are 5 with the file URI and book name on success, 1 for
     * StorageException, 4 for another IOException and 8 for an InterruptedException. Runtime
     * exceptions are not caught and propagate, but the finally block still unregisters the cancel
     * receiver on every path.
     */
    @Override
    public final void runExport(Intent intent, ExportTask task) {
        String pdfFilename = intent.getStringExtra("pdf_filename");
        boolean includeBackground = intent.getBooleanExtra("pdf_include_background", true);
        long bookId = intent.getLongExtra("book_id", -1L);
        int orientation = intent.getIntExtra("orientation", 0);
        int rotation = intent.getIntExtra("rotation", 0);
        ContentExportParams options = intent.getParcelableExtra("content_export_params");
        // The params carry the page size and content scale, so without them the export fails
        // before any receiver is registered or book state is stored.
        if (options == null) {
            throw new IllegalArgumentException("Missing export params");
        }

        // width and height as defined by Orientation flag
        boolean orientationFlag = (orientation == 1);
        // Orientation 1 keeps the params' width and height and any other value swaps them. For
        // example, params of 1000x1500 with orientation 0 give a 1500x1000 page.
        int width = orientationFlag ? options.pageWidth : options.pageHeight;
        int height = orientationFlag ? options.pageHeight : options.pageWidth;

        // rotation delta
        SimpleDateFormat dF = ImportFiles.timestampFormat;
        // Rotation arrives as a code and leaves as degrees for BitmapSaver.rotate. Orientation 1
        // always yields 0. Orientation 2 with code 1 or 3 yields -90 or 90. Every other case,
        // including orientation 2 with code 0 or 2, uses the second table: 0 to -90, 1 to 180, 2
        // to 90, anything else to 0. For example, orientation 0 with code 1 gives 180.
        if (orientation != 1) {
            if (orientation == 2 && (rotation == 1 || rotation == 3)) {
                switch (rotation) {
                    case 1:
                        rotation = -90;
                        break;
                    default:
                        rotation = 90;
                        break;
                }
            }
            else {
                switch (rotation) {
                    case 0:
                        rotation = -90;
                        break;
                    case 1:
                        rotation = 180;
                        break;
                    case 2:
                        rotation = 90;
                        break;
                    default:
                        rotation = 0;
                        break;
                }
            }
        }
        else {
            rotation = 0;
        }

        // These are stored before rendering starts, so the name and id are recorded even if the
        // export later fails.
        this.bookManager.setServiceBookName(pdfFilename);
        this.bookManager.setLastServiceBookId(bookId);

        // The receiver is given the task's future and listens for the cancel action; a
        // cancellation that surfaces as InterruptedException is mapped to code 8 below.
        ImportFiles.CancelReceiver cr = new ImportFiles.CancelReceiver<>(task.future);
        LocalBroadcasts.getInstance(this.context).registerReceiver(cr, new IntentFilter("com.renreria.bamboopapertab.BradaLixService.CANCEL_CURRENT_TASK"));

        try {
            Uri uri = renderPdf(bookId, pdfFilename, width, height, options.contentScaleFactor, rotation, includeBackground);
            task.result.setData(uri);
            task.result.putExtra("book_name", pdfFilename);
            task.setResultCode(5);
        }
        catch (StorageException e) {
            task.setResultCode(1);
        }
        catch (IOException e) {
            e.printStackTrace();
            task.setResultCode(4);
        }
        catch (InterruptedException interrupted) {
            task.setResultCode(8);
        }
        finally {
            LocalBroadcasts.getInstance(this.context).unregisterReceiver(cr);
        }
    }

    public final Uri renderPdf(long bookId, String name, int width, int height,
            float scale, int rotation, boolean outputHasBackground) throws IOException, InterruptedException {

        File tempDir = createExportFolder();
        Uri uri = null;
        Notebook book = this.exportSettings.getBookWithPages(bookId);
        Bitmap background = null;

        // Each of \ / : * ? " < > | becomes an underscore and each newline becomes a space, so the
        // name works as a file name. For example, "Notes: 1/2" becomes "Notes_ 1_2".
        name = name.replaceAll("\\\\|/|:|\\*|\\?|\"|<|>|\\|", "_");
        name = name.replaceAll("\n", " ");

        PdfImagePage imagePage = new PdfImagePage(name, width, height);

        if (outputHasBackground) {

            // The style is looked up by the book's bookId, and the paper resource is chosen from
            // book.height, which the importer fills with the paper id.
            TorveLia torveLia = StyleManager.getInstance(this.context).getStyle(book.bookId, true);
            int paperResId = torveLia.getPaperResId(book.height);
            Bitmap paperBackground = BitmapFactory.decodeResource(this.context.getResources(), paperResId);
            // When the target is wider than tall, the paper image is turned by -90 degrees before
            // it is scaled into the width x height rectangle.
            boolean paperRotated = (width > height);
            if (paperRotated) {
                paperBackground = BitmapSaver.rotate(-90, paperBackground);
            }

            // The device scale for this book times the requested content scale sets how the paper
            // bitmap is scaled inside the target rectangle.
            float bookScale = DeviceUtils.getScale(this.context, book) * scale;
            BitmapSaver.TransformParams bitmapParams = BitmapSaver.TransformParams.create(paperBackground, bookScale, new Rect(0, 0, width, height));
            background = BitmapSaver.transformBitmap(bitmapParams);
        }

        float pageCount = book.pageCount();
        // Without a background, each page is assumed to be width*32*height bytes. The figure is
        // divided by 72 with integer division, doubled and multiplied by the page count. For
        // example, 1000x1500 gives 48,000,000, then 666,666, then 1,333,332, and for 10 pages
        // 13,333,320 bytes must be free.
        int outputSize = (background != null) ? background.getByteCount() : width * 32 * height;
        long freeSpaceRequiredForEstimated = (long) ((long) ((outputSize / 72) * 2) * pageCount);

        SimpleDateFormat dF = ImportFiles.timestampFormat;
        if (!FileUtils.hasFreeSpace(tempDir, freeSpaceRequiredForEstimated)) {
            throw new StorageException("Not enough space for estimated pdf size @ " + tempDir);
        }

        try {
            float progressCount = 0.0F;
            Bitmap overlayImage = null;
            BitmapFactory.Options bitmapOptions = null;

            for (Page page : book.pages) {
                File overlayFile = this.fileStore.toFile(page.snapshotUri);

                Bitmap currentPage;
                if (overlayFile.exists()) {
                    // The first existing snapshot fixes the size of one ARGB_8888 bitmap: a
                    // bounds-only decode reads its dimensions, the bitmap is allocated, and the
                    // full decode fills it through inBitmap. Later snapshots decode into that same
                    // bitmap, so all pages share one allocation; this needs every later snapshot
                    // to fit it.
                    if (overlayImage == null) {
                        bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), bitmapOptions);

                        overlayImage = Bitmap.createBitmap(bitmapOptions.outWidth, bitmapOptions.outHeight, Bitmap.Config.ARGB_8888);
                        bitmapOptions.inJustDecodeBounds = false;
                        bitmapOptions.inBitmap = overlayImage;
                        bitmapOptions.inSampleSize = 1;
                        BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), bitmapOptions);
                    }
                    else {
                        bitmapOptions.inBitmap = overlayImage;
                        overlayImage = BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), bitmapOptions);
                    }

                    // Only the overlay is rotated; the background was already oriented from width
                    // and height.
                    if (rotation != 0) {
                        currentPage = BitmapSaver.rotate(rotation, overlayImage);
                    }
                    else {
                        currentPage = overlayImage;
                    }

                    if (outputHasBackground) {
                        // The background is copied as a mutable bitmap for each page, so drawing
                        // the overlay never changes the shared background used by later pages.
                        Bitmap composedPage = background.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(composedPage);
                        canvas.drawBitmap(currentPage, 0.0F, 0.0F, null);
                        currentPage = composedPage;
                    }
                }
                else if (background != null) {
                    currentPage = Bitmap.createBitmap(background);
                }
                else {
                    currentPage = null;
                }

                imagePage.writePage(currentPage);

                // Progress is a whole percentage of pages written. For example, the 3rd of 8 pages
                // gives (int)(3/8*100) = 37.
                if (this.service != null) {
                    progressCount += 1.0F;
                    BradaLixService service = (BradaLixService) this.service;
                    service.progress = (int) (progressCount / pageCount * 100.0F);
                    service.broadcastProgress();
                }
            }
        }
        catch (Throwable e) {
            FileUtils.deleteRecursively(tempDir, false);
            imagePage.pdfDocument.close();
            throw e;
        }

        File outputFile = new File(tempDir, imagePage.pageName + ".pdf");
        // If writing the PDF fails, the exception is rethrown, and the folder is
        // kept.
        boolean success = true;
        try {
            imagePage.pdfDocument.save(outputFile);
        }
        catch (IOException e) {
            e.printStackTrace();
            success = false;
            throw e;
        }
        finally {
            imagePage.pdfDocument.close();
        }

        // success is false only when save threw, and that path rethrows, so reaching here always
        // returns the saved file's URI.
        if (success) {
            uri = Uri.fromFile(outputFile);
        }

        return uri;
    }
}
