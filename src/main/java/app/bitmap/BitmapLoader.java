/*
 * Base for loaders that return a page bitmap at a given size: a cached copy is taken out of the
 * cache if present, otherwise the subclass decodes one with options prepared here.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

abstract public class BitmapLoader {
    public BitmapCache cache;

    public BitmapLoader(BitmapCache cache) {
        this.cache = cache;
    }

    public final Bitmap getBitmap(Context context, int pageId, int bitmapWidth, int bitmapHeight) {
        Uri uri = cache.buildUri(pageId, bitmapWidth, bitmapHeight);
        Bitmap bitmap = cache.takeBitmap(uri);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.outWidth = bitmapWidth;
            options.outHeight = bitmapHeight;
            // The options are filled in before the pool lookup because the lookup receives them;
            // its result becomes inBitmap, which BitmapFactory decodes into instead of allocating
            // new memory.
            options.inBitmap = cache.getBitmapPool().findReusableBitmap(options);
            bitmap = decodeBitmap(context, pageId, bitmapWidth, bitmapHeight, options);
        }

        return bitmap;
    }

    abstract public Bitmap decodeBitmap(Context context, int pageId, int bitmapWidth, int bitmapHeight, BitmapFactory.Options options);
}
