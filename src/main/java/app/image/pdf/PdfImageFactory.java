/*
 * Turns an Android bitmap into a PDF image: the pixels go in as a JPEG with an RGB color space.
 * When the bitmap has alpha, the alpha values go into a separate Flate-compressed grayscale image,
 * which is attached as the main image's soft mask. Both images are written into the same document
 * through PdfImage's byte-stream constructor.
 */
package app.image.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.pdf.color.DeviceGrayColorSpace;
import app.pdf.color.DeviceRgbColorSpace;

import document.PdfDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import cos.CosDictionary;
import cos.DecodeParamsWrapper;
import cos.PdfName;

import filter.PdfEncoder;
import filter.PdfFilterFactory;

public final class PdfImageFactory {
    public static PdfImage createImage(PdfDocument document, Bitmap image) throws IOException {
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        // JPEG at quality 90 carries no alpha channel, which is why transparency is handled
        // separately below.
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream);
        byte[] jpegBytes = jpegStream.toByteArray();
        ByteArrayInputStream jpegInput = new ByteArrayInputStream(jpegBytes);
        PdfImage pdfImage = new PdfImage(document, jpegInput, PdfName.DCT_DECODE, image.getWidth(), image.getHeight(), DeviceRgbColorSpace.INSTANCE);
        if (image.hasAlpha()) {
            PdfImage mask;
            if (!image.hasAlpha()) {
                mask = null;
            } else {
                // The alpha channel is stored as a separate grayscale soft mask
                int height = image.getHeight();
                int pixelCount = image.getWidth() * height;
                int[] pixels = new int[pixelCount];
                // getPixels with stride equal to the width fills the array row by row, so the mask
                // bytes follow the same top-to-bottom, left-to-right order as the image.
                image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                ByteArrayOutputStream alphaStream = new ByteArrayOutputStream();
                for (int index = 0; index < pixelCount; index++) {
                    // Color.alpha yields 0 to 255, written as one byte per pixel; a 4 by 3 bitmap
                    // gives 12 mask bytes.
                    alphaStream.write(Color.alpha(pixels[index]));
                }
                byte[] alphaBytes = alphaStream.toByteArray();
                int maskWidth = image.getWidth();
                int maskHeight = image.getHeight();
                DeviceGrayColorSpace colorSpace = DeviceGrayColorSpace.INSTANCE;
                ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
                PdfFilterFactory filterFactory = PdfFilterFactory.INSTANCE;
                PdfName maskFilter = PdfName.FLATE_DECODE;
                PdfEncoder encoder = filterFactory.getFilter(maskFilter);
                ByteArrayInputStream alphaInput = new ByteArrayInputStream(alphaBytes);
                CosDictionary parameters = new CosDictionary();
                encoder.encode(alphaInput, encodedStream, new DecodeParamsWrapper(parameters));
                ByteArrayInputStream maskInput = new ByteArrayInputStream(encodedStream.toByteArray());
                mask = new PdfImage(document, maskInput, maskFilter, maskWidth, maskHeight, colorSpace);
            }
            // setObjectItem links the mask stream into the main image's dictionary; without it the
            // mask would be written but not referenced by the image.
            pdfImage.pdfStream.cosObject.setObjectItem(PdfName.SMASK, mask);
        }
        return pdfImage;
    }
}
