package app.device;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.HashSet;

public final class PdfImagePage {
    public a6.b_2 pdfDocument;
    public String pageName;
    public int width;
    public int height;

    public PdfImagePage(String name, int width, int height) {
        this.pageName = name;
        this.width = width;
        this.height = height;
        this.pdfDocument = new a6.b_2();
    }

    /**
     * Adds the bitmap as one more page of pdfDocument. A null bitmap is ignored. After a write
     * attempt the bitmap is always recycled, even if the write failed, so callers must not use it
     * again.
     */
    public final void writePage(Bitmap bitmap) throws InterruptedException {
        if (bitmap != null) {
            // Cancellation is checked before the document is touched, so an interrupted call
            // leaves the page tree unchanged.
            CancellationUtils.checkInterrupted();
            b6.g_2 pdfPageSize = new b6.g_2(this.width, this.height);
            a6.d_2 pdfWriteContext = new a6.d_2(pdfPageSize);
            a6.b_2 pdfDocument = this.pdfDocument;
            // This value is built once and kept on the document, so later pages reuse it.
            if (pdfDocument.b == null) {
                w5.b_2 dictionaryObject = pdfDocument.a.e.r0(w5.j_2.R0);
                if (dictionaryObject instanceof w5.d_2) {
                    pdfDocument.b = new a6.c_2((w5.d_2) dictionaryObject, pdfDocument);
                } else {
                    pdfDocument.b = new a6.c_2(pdfDocument);
                }
            }
            w5.j_2 pdfName = w5.j_2.F0;
            w5.d_2 pageTreeRoot = (w5.d_2) pdfDocument.b.a.r0(pdfName);
            HashSet hashSet = new HashSet();
            if (pageTreeRoot != null) {
                // A single page as root is wrapped into a page tree node
                if (w5.j_2.E0.equals(pageTreeRoot.p0(w5.j_2.f1))) {
                    w5.a_2 cosArray = new w5.a_2();
                    cosArray.M(pageTreeRoot);
                    w5.d_2 cosDictionary = new w5.d_2();
                    cosDictionary.B0(w5.j_2.q0, cosArray);
                    // The new wrapper holds exactly one kid, so its count starts at 1.
                    cosDictionary.z0(w5.j_2.G, 1);
                    pageTreeRoot = cosDictionary;
                }
                w5.d_2 cosDictionary2 = pdfWriteContext.a;
                // The new page is linked to its parent before the walk below, which starts at the
                // page and climbs through these parent links.
                cosDictionary2.B0(w5.j_2.G0, pageTreeRoot);
                ((w5.a_2) pageTreeRoot.r0(w5.j_2.q0)).M(cosDictionary2);
                // Increments the page count of every ancestor node
                do {
                    // The first step reaches the node the page was just added to. The walk ends
                    // when a node has no parent.
                    cosDictionary2 = (w5.d_2) cosDictionary2.s0(w5.j_2.G0, w5.j_2.D0);
                    if (cosDictionary2 != null) {
                        w5.j_2 pdfName2 = w5.j_2.G;
                        cosDictionary2.z0(pdfName2, cosDictionary2.u0(pdfName2) + 1);
                    }
                } while (cosDictionary2 != null);
                try {
                    a6.e_2 pdfStreamWriter = new a6.e_2(this.pdfDocument, pdfWriteContext);
                    // This marks the caller's bitmap as opaque before it is converted.
                    bitmap.setHasAlpha(false);
                    pdfStreamWriter.a(l6.a_2.a(this.pdfDocument, bitmap));
                    pdfStreamWriter.close();
                } catch (IOException e10) {
                    e10.printStackTrace();
                }
                bitmap.recycle();
                return;
            }
            // In this case the bitmap is neither written nor recycled.
            throw new IllegalArgumentException("page tree root cannot be null");
        }
    }
}
