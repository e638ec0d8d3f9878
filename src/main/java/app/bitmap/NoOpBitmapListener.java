package app.bitmap;

import android.net.Uri;

/**
 * A BitmapListener that does nothing; subclasses override what they need.
 */
public class NoOpBitmapListener implements BitmapListener {
    @Override
    public void onBitmapStored(Uri uri) {
    }
}
