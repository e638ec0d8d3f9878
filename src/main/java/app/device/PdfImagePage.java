/*
 * Builds an in-memory PDF one image page at a time. Each writePage call appends a page of the
 * fixed width and height and draws the bitmap into it losslessly at the origin. The page is linked
 * into the catalog's page tree by editing its Kids and Count entries directly. Nothing here saves
 * or closes pdfDocument. The bitmap is recycled after drawing, so the caller cannot use it again.
 */
package app.device;

import android.graphics.Bitmap;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentCatalog;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.io.IOException;
import java.util.HashSet;

public final class PdfImagePage {
    public PDDocument pdfDocument;
    public String pageName;
    public int width;
    public int height;

    public PdfImagePage(String name, int width, int height) {
        this.pageName = name;
        this.width = width;
        this.height = height;
        this.pdfDocument = new PDDocument();
    }

    public final void writePage(Bitmap bitmap) throws InterruptedException {
        if (bitmap != null) {
            // The interruption check comes before any change to the document, so a cancelled
            // export leaves it untouched and the caller gets InterruptedException.
            CancellationUtils.checkInterrupted();
            PDRectangle pdfPageSize = new PDRectangle(this.width, this.height);
            PDPage pdfWriteContext = new PDPage(pdfPageSize);
            PDDocument pdfDocument = this.pdfDocument;
            PDDocumentCatalog catalog = pdfDocument.getDocumentCatalog();
            COSName pdfName = COSName.PAGES;
            COSDictionary pageTreeRoot = (COSDictionary) catalog.getCOSObject().getDictionaryObject(pdfName);
            HashSet hashSet = new HashSet();
            // The catalog's Pages entry is required. Without it nothing is added and the method
            // throws IllegalArgumentException.
            if (pageTreeRoot != null) {
                // A single page as root is wrapped into a page tree node
                if (COSName.PAGE.equals(pageTreeRoot.getDictionaryObject(COSName.TYPE))) {
                    COSArray cosArray = new COSArray();
                    cosArray.add(pageTreeRoot);
                    COSDictionary cosDictionary = new COSDictionary();
                    cosDictionary.setItem(COSName.KIDS, cosArray);
                    cosDictionary.setInt(COSName.COUNT, 1);
                    pageTreeRoot = cosDictionary;
                }
                COSDictionary cosDictionary2 = pdfWriteContext.getCOSObject();
                // The Parent link must be set before the count loop, because that loop climbs from
                // the new page through Parent (or P) entries.
                cosDictionary2.setItem(COSName.PARENT, pageTreeRoot);
                ((COSArray) pageTreeRoot.getDictionaryObject(COSName.KIDS)).add(cosDictionary2);
                // Increments the page count of every ancestor node
                do {
                    // The first step goes from the new page to its direct parent, so that node's
                    // Count is raised too. For example, a root with Count 3 becomes 4. The loop
                    // ends at the first node without a parent.
                    cosDictionary2 = (COSDictionary) cosDictionary2.getDictionaryObject(COSName.PARENT, COSName.P);
                    if (cosDictionary2 != null) {
                        COSName pdfName2 = COSName.COUNT;
                        cosDictionary2.setInt(pdfName2, cosDictionary2.getInt(pdfName2) + 1);
                    }
                } while (cosDictionary2 != null);
                try {
                    PDPageContentStream pdfStreamWriter = new PDPageContentStream(this.pdfDocument, pdfWriteContext);
                    try {
                        // The bitmap is marked opaque before encoding, so its transparency is not
                        // carried into the PDF image.
                        bitmap.setHasAlpha(false);
                        // At 0,0 the image is drawn at its pixel size in PDF units, so a bitmap
                        // matching width and height fills the page exactly.
                        pdfStreamWriter.drawImage(LosslessFactory.createFromImage(this.pdfDocument, bitmap), 0, 0);
                    } finally {
                        pdfStreamWriter.close();
                    }
                } catch (IOException e10) {
                    // An IOException while drawing is only logged, and the page stays linked in
                    // the tree.
                    e10.printStackTrace();
                }
                // The bitmap is recycled only after the content stream is closed, whether drawing
                // succeeded or failed with a logged error.
                bitmap.recycle();
                return;
            }
            throw new IllegalArgumentException("page tree root cannot be null");
        }
    }
}
