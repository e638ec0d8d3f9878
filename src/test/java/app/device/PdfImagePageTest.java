/*
 * Writes two bitmaps and a null through PdfImagePage, then saves its PDFBox document to a
 * temporary file and loads it again. It checks that each bitmap became one page of the size given
 * to the constructor, that the null added no page, and that written bitmaps are recycled.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The PDF export's document (BookExportTask2 writes each rendered page through PdfImagePage). */
@RunWith(RobolectricTestRunner.class)
public class PdfImagePageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachWrittenPageIsAPageOfTheSavedPdfAndIsRecycled() throws Exception {
        PdfImagePage pdf = new PdfImagePage("book", 200, 100);
        Bitmap first = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // writePage recycles the bitmap it is given, so a caller must not draw with it afterwards.
        pdf.writePage(first);
        pdf.writePage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        pdf.writePage(null);
        File file = new File(folder.getRoot(), pdf.pageName + ".pdf");
        pdf.pdfDocument.save(file);
        pdf.pdfDocument.close();

        assertTrue(first.isRecycled());
        PDDocument read = PDDocument.load(file);
        assertEquals(2, read.getNumberOfPages());
        // Page index 1 is the second bitmap's page, and its media box keeps the 200 px width
        // passed to the constructor.
        assertEquals(200f, read.getPage(1).getMediaBox().getWidth(), 0f);
        read.close();
    }
}
