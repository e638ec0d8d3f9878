/*
 * Callback told the Uri under which a bitmap was just stored.
 */
package app.bitmap;

import android.net.Uri;

public interface BitmapListener {
    void onBitmapStored(Uri uri);
}
