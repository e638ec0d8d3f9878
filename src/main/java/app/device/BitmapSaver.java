package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * Bitmap transformations of page backgrounds.
 */
public final class BitmapSaver {

    private BitmapSaver() {}

    /** A paper texture, the scale it is drawn at and the area it fills. */
    public static final class TransformParams {
        public final Bitmap source;
        public final float scale;
        public final Rect bounds;

        private TransformParams(Bitmap source, float scale, Rect bounds) {
            this.source = source;
            this.scale = scale;
            this.bounds = bounds;
        }

        public static TransformParams create(Bitmap source, float scale, Rect bounds) {
            return new TransformParams(source, scale, bounds);
        }
    }

    /** A bitmap of the bounds' size filled with the texture, repeated at the given scale. */
    public static Bitmap transformBitmap(TransformParams params) {
        Bitmap result = Bitmap.createBitmap(params.bounds.width(), params.bounds.height(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(params.source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        matrix.setScale(params.scale, params.scale);
        matrix.postTranslate(-params.bounds.left, -params.bounds.top);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        new Canvas(result).drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
        return result;
    }

    /** The texture filled over the bounds as by transformBitmap, scaled down to width x height. */
    public static Bitmap render(TransformParams params, int width, int height) {
        Bitmap full = transformBitmap(params);
        Bitmap scaled = Bitmap.createScaledBitmap(full, width, height, true);
        if (scaled != full) {
            full.recycle();
        }
        return scaled;
    }

    /** The bitmap turned by the given degrees; the same bitmap for 0. */
    public static Bitmap rotate(int degrees, Bitmap bitmap) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap to the file in the given format (quality 100); false when that fails.
     */
    public static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            return bitmap.compress(format, 100, out);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
