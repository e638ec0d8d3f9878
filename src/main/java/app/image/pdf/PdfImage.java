/*
 * Wraps a PDF image stream in one of two ways: around an existing stream whose dictionary may be
 * patched with decoder parameters, or around new encoded bytes written into a document. The first
 * constructor reads the Filter entry, which may be a single name or an array, and looks only at
 * the last filter. The second writes the bytes with writeStream before the superclass constructor
 * runs, then fills in the image entries on the resulting stream dictionary.
 */
package app.image.pdf;

import document.PdfDocument;

import app.pdf.color.NamedColorSpace;

import common.PdfObjectList;
import common.PdfPageContext;

import graphics.PdfImageBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cos.CosArray;
import cos.CosBase;
import cos.CosDictionary;
import cos.PdfName;
import cos.PdfOutputStream;
import cos.PdfWriter;
import cos.PdfXref;

import filter.PdfObjectRef;

import util.IoUtils;

public final class PdfImage extends PdfImageBase {
    public PdfImage(PdfPageContext resources) throws IOException {
        super(resources, PdfName.IMAGE);
        CosDictionary dictionary = resources.cosObject;
        // Filter may be absent, a single name or an array of names; any other value leaves list
        // null and skips the repair below.
        CosBase s02 = dictionary.getObject(PdfName.FILTER);
        PdfXref pdfXref = null;
        List list;
        if (s02 instanceof PdfName) {
            PdfName pdfName = (PdfName) s02;
            list = new PdfObjectList(pdfName, pdfName, resources.cosObject, PdfName.FILTER);
        } else if (s02 instanceof CosArray) {
            CosArray cosArray = (CosArray) s02;
            list = new ArrayList(cosArray.items);
        } else {
            list = null;
        }
        // Only the last entry is checked: a chain such as [FlateDecode JPXDecode] qualifies, while
        // [JPXDecode FlateDecode] does not.
        if (list != null && !list.isEmpty() && PdfName.JPX_DECODE.equals(list.get(list.size() - 1))) {
            // Only repair the dictionary when width, height or color space is missing
            boolean missing = false;
            for (PdfName key : Arrays.asList(new PdfName[]{PdfName.WIDTH, PdfName.HEIGHT, PdfName.COLORSPACE})) {
                if (!dictionary.containsKey(key)) {
                    missing = true;
                    break;
                }
            }
            if (!missing) {
                return;
            }
            try {
                // Opening the stream runs its filters; the last decode result, or
                // PdfObjectRef.DEFAULT when there is none, supplies the parameters merged into the
                // image dictionary.
                pdfXref = resources.createInputStream();
                PdfObjectRef pdfObjectRef = pdfXref.decodeResults.isEmpty() ? PdfObjectRef.DEFAULT : pdfXref.decodeResults.get(pdfXref.decodeResults.size() - 1);
                resources.cosObject.addAll(pdfObjectRef.parameters);
            } finally {
                // Closes the decoded stream whether or not the merge succeeded.
                IoUtils.closeQuietly(pdfXref);
            }
        }
    }

    public PdfImage(PdfDocument pdfDocument, ByteArrayInputStream byteArrayInputStream, PdfName filter, int i, int i2, NamedColorSpace namedColorSpace) throws IOException {
        super(writeStream(pdfDocument, byteArrayInputStream), PdfName.IMAGE);
        this.pdfStream.cosObject.setItem(PdfName.FILTER, filter);
        // Bits per component is 8 for every image built by this constructor, matching the one byte
        // per alpha sample that PdfImageFactory writes for soft masks.
        this.pdfStream.cosObject.setInt(PdfName.BITS_PER_COMPONENT, 8);
        this.pdfStream.cosObject.setInt(PdfName.WIDTH, i);
        this.pdfStream.cosObject.setInt(PdfName.HEIGHT, i2);
        this.pdfStream.cosObject.setItem(PdfName.COLORSPACE, namedColorSpace != null ? namedColorSpace.toCosObject() : null);
    }

    private static PdfWriter writeStream(PdfDocument pdfDocument, ByteArrayInputStream byteArrayInputStream) throws IOException {
        PdfWriter pdfWriter = pdfDocument.cosDocument.createStream();
        PdfOutputStream outputStream = null;
        try {
            outputStream = pdfWriter.createOutputStream();
            IoUtils.copy(byteArrayInputStream, outputStream);
        } catch (Throwable th) {
            // Closes the output stream before rethrowing so a failed copy does not leave it open;
            // on success it is closed before the stream is handed to the superclass.
            if (outputStream != null) {
                outputStream.close();
            }
            throw th;
        }
        outputStream.close();
        return pdfWriter;
    }
}
