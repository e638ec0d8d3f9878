/*
 * Holds one uri's load state and payload. The state starts at 1, and states 2 and 3 count as not
 * yet finished.
 */
package app.storage;

import android.net.Uri;

public final class ImageRequest<T> {
    public final boolean isFinished() {
        // Every state other than 2 and 3 counts as finished, including the initial 1.
        return (this.state == 2 || this.state == 3) ? false : true;
    }

    public final boolean isReady() {
        // State 5 is excluded even though isFinished accepts it.
        return isFinished() && this.state != 5;
    }

    public Uri uri;
    public int state;
    public T payload;

    public ImageRequest() {
        this(null);
    }

    public ImageRequest(Uri uriValue) {
        this.uri = uriValue;
        this.state = 1;
    }
}
