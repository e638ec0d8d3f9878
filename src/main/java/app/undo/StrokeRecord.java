package app.undo;

import android.graphics.Rect;
import android.net.Uri;

import com.renreria.inkingengine.sdk.StrokeState;

import java.nio.ByteBuffer;

/**
 * The state of one area of the page before a stroke changed it: the area, its RGBA pixels, the
 * renderer's stroke state and the page file it belongs to.
 */
public final class StrokeRecord {
    public final StrokeState strokeState;
    public final Rect rect;
    public final Uri uri;
    public ByteBuffer pixels;

    public StrokeRecord(StrokeState strokeState, Rect rect, Uri uri) {
        this.strokeState = new StrokeState(strokeState);
        this.rect = new Rect(rect);
        this.uri = uri;
    }
}
