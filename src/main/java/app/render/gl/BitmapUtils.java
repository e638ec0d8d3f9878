/*
 * Prepares images for the canvas. loadImage derives a target box from the saved canvas size and
 * two fraction resources, decodeSampledBitmap decodes the file at a power-of-two reduction near
 * that box, and scaleToFit shrinks the result to fit. scaleToFit and scaleBitmap get their factor
 * from computeScale, and scaleBitmap draws the source through a scale plus an optional Matrix into
 * a new ARGB_8888 bitmap.
 */
package app.render.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.renreria.bamboopapertab.R;

import java.io.IOException;
import java.io.InputStream;

import app.device.FileUtils;
import app.device.ResourceUtils;
import app.ink.ImageItem;
import settings.SyncSettings;

public final class BitmapUtils {

    /**
     * Rotation turns about the origin, so 90 degrees moves a width x height image to x in
     * [-height, 0], and the post-translate shifts it back. The degree is reduced modulo 360 first,
     * so 450 acts as 90; the remainder keeps its sign, and only 90, 180, -90 and 270 get a
     * translation.
     */
    public static final void applyRotation(int degree, int width, int height, Matrix outTransform) {
        degree %= 360;
        outTransform.postRotate((float) degree);

        switch (degree) {
            case 90:
                outTransform.postTranslate((float) height, 0.0F);
                break;
            case 180:
                outTransform.postTranslate((float) width, (float) height);
                break;
            case -90:
            case 270:
                outTransform.postTranslate(0.0F, (float) width);
                break;
        }
    }

    /**
     * With fitInside, orientation is ignored: the longest side is compared with the larger max
     * bound, so 3000x2000 against 1000x1500 gives 1500/3000 = 0.5. Otherwise each axis meets its
     * own bound and the tighter ratio wins, so 2000x1000 in 1000x1000 gives min(0.5, 1.0) = 0.5.
     * The result is 1 when no bound is crossed.
     */
    public static final float computeScale(float width, float height, float maxWidth, float maxHeight, float minWidth, float minHeight, boolean fitInside) {
        float defaultScale = 1.0F;
        if (fitInside) {
            float scaledWidth = Math.max(maxWidth, maxHeight);
            float scaledHeight = Math.min(minWidth, minHeight);
            float scaledLargestSide = Math.max(width, height);
            float scaledSmallestSide = Math.min(width, height);
            if (scaledLargestSide > scaledWidth) {
                defaultScale = scaledWidth / scaledLargestSide;
            } else if (scaledSmallestSide < scaledHeight) {
                // Enlarging needs positive min bounds; with the -1 bounds that scaleToFit passes,
                // this branch never runs for real sizes.
                defaultScale = scaledHeight / scaledSmallestSide;
            }
        } else if (width > maxWidth || height > maxHeight) {
            defaultScale = Math.min(maxWidth / width, maxHeight / height);
        } else if (width < minWidth || height < minHeight) {
            defaultScale = Math.max(minWidth / width, minHeight / height);
        }
        return defaultScale;
    }

    public static final Bitmap scaleBitmap(Bitmap bitmap, float scale, Matrix transformation, boolean tryKeepTransparency) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 0.5 x 1001 = 500.5
        // becomes 501.
        int scaledWidth = (int) (scale * bitmap.getWidth() + 0.5F);
        int scaledHeight = (int) (scale * bitmap.getHeight() + 0.5F);
        if (transformation == null) {
            transformation = new Matrix();
        }
        RectF transformedRect = new RectF(0.0f, 0.0f, (float) bitmap.getWidth(), (float) bitmap.getHeight());
        RectF originalRect = new RectF(0.0f, 0.0f, scaledWidth, scaledHeight);
        RectF outputRect = new RectF();
        // The output size is the bounding box of the scaled rectangle after the extra
        // transformation, so a 90 degree rotation swaps width and height.
        transformation.mapRect(outputRect, originalRect);
        int widthUnion = Math.round(outputRect.width());
        int heightUnion = Math.round(outputRect.height());
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // Anti-aliasing is only turned on when the transformation tilts edges off the pixel axes.
        paint.setAntiAlias(!transformation.rectStaysRect());
        Matrix transform = new Matrix();
        // Both rectangles share one aspect ratio, so CENTER gives a plain scale, and the extra
        // transformation is applied after it.
        transform.setRectToRect(transformedRect, originalRect, Matrix.ScaleToFit.CENTER);
        transform.postConcat(transformation);
        Bitmap outBitmap = Bitmap.createBitmap(widthUnion, heightUnion, Bitmap.Config.ARGB_8888);
        outBitmap.setDensity(bitmap.getDensity());
        if (!tryKeepTransparency) {
            // -1 is opaque white in ARGB, so transparent source areas end up white.
            outBitmap.eraseColor(-1);
        }
        Canvas canvas = new Canvas(outBitmap);
        // Moves content that the transformation placed at negative coordinates back inside the
        // bitmap.
        canvas.translate(-outputRect.left, -outputRect.top);
        canvas.drawBitmap(bitmap, transform, paint);
        canvas.setBitmap((Bitmap) null);
        return outBitmap;
    }

    public static final Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight, Matrix transformation, boolean tryKeepTransparency) {
        if (bitmap == null) {
            return null;
        }
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        // Fast path when neither scaling nor transformation is needed: it returns the same bitmap
        // when transparency may stay, otherwise a white-backed copy.
        if (computeScale(originalWidth, originalHeight, maxWidth, maxHeight, -1.0F, -1.0F, true) == 1.0F && (transformation == null || transformation.isIdentity())) {
            Bitmap workingBmp = bitmap;
            if (!tryKeepTransparency) {
                workingBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                workingBmp.eraseColor(-1);
                new Canvas(workingBmp).drawBitmap(bitmap, 0.0F, 0.0F, null);
            }
            return workingBmp;
        }
        return scaleBitmap(bitmap, computeScale(originalWidth, originalHeight, maxWidth, maxHeight, -1.0F, -1.0F, true), transformation, tryKeepTransparency);
    }

    /**
     * Bounds are read first without decoding pixels, and the stream is then opened again for the
     * real decode, because the first pass has consumed it.
     */
    public static final Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        int inSampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;

        int imWidth, imHeight;
        try (InputStream stream = FileUtils.openStream(context, uri);) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            imWidth = options.outWidth;
            imHeight = options.outHeight;
            // Turns the requested box to match the image's orientation, so a landscape image is
            // compared with a landscape box.
            if ((imWidth > imHeight && reqWidth < reqHeight) || (imWidth < imHeight && reqWidth > reqHeight)) {
                int swap = reqHeight;
                reqHeight = reqWidth;
                reqWidth = swap;
            }
        }

        // Calculate inSampleSize
        while ((imWidth / 2 > reqWidth || imHeight / 2 > reqHeight)) {
            inSampleSize *= 2;
            imWidth /= 2;
            imHeight /= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        try (InputStream inputStream = FileUtils.openStream(context, uri);) {
            return BitmapFactory.decodeStream(inputStream, null, options);
        }
    }

    public static final Bitmap loadImage(Context context, ImageItem item) {
        Bitmap result = null;
        try {
            // The target box is a fraction of the stored canvas size on each axis, rounded to the
            // nearest pixel.
            Point maxCanvasSize = new Point();
            ((SyncSettings) context.getSystemService("IPrefsManager")).loadCanvasSize(maxCanvasSize);
            float maxWidthScale = ResourceUtils.readFloatResource(context.getResources(), R.fraction.image_import_max_displayed_image_width);

            int reqWidth = (int) (0.5f + maxCanvasSize.x * maxWidthScale);

            float maxHeightScale = ResourceUtils.readFloatResource(context.getResources(), R.fraction.image_import_max_displayed_image_height);

            int reqHeight = (int) (0.5f + maxCanvasSize.y * maxHeightScale);
            // An IOException leaves result null, and a null decode passes through scaleToFit as
            // null, so callers must handle null.
            result = decodeSampledBitmap(context, item.imageUri, reqWidth, reqHeight);
            result = scaleToFit(result, reqWidth, reqHeight, null, true);
        } catch (IOException e) {
            Log.e("ImageImportUtils", "Image loading failed for image " + item.imageUri, e);
        }

        return result;
    }
}
