/*
 * Saves each URI in a list to the device media store for ExportToGalleryActivity and stops at the
 * first one that fails. It gets an authority from the activity's pathResolver, then passes each
 * URI in order, with the MIME type and that authority, to MediaFilesKt.saveToMediaStore. A false
 * result becomes an IOException. Since run declares no checked exceptions, any throwable is
 * rethrown unchanged through sneakyThrow, so callers see the original IOException.
 */
package app.export;

import android.net.Uri;

import com.renreria.bamboopapertab.intent.export.ExportToGalleryActivity;

import app.share.MediaFilesKt;
import app.storage.PathResolver;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.functions.Action;

public final class InsertMediaTask implements Action {
    public final ExportToGalleryActivity activity;
    public final List uris;
    public final String mimeType;

    public InsertMediaTask(ExportToGalleryActivity activity, List uris, String mimeType) {
        this.activity = activity;
        this.uris = uris;
        this.mimeType = mimeType;
    }

    @Override
    public final void run() {
        try {
            ExportToGalleryActivity owner = this.activity;
            List uriList = this.uris;
            String type = this.mimeType;
            int i = ExportToGalleryActivity.RESULT_NONE;
            Intrinsics.checkNotNullParameter(owner, "this$0");
            Intrinsics.checkNotNullParameter(uriList, "$uris");
            Intrinsics.checkNotNullParameter(type, "$mimeType");
            // pathResolver must be set before run; if it is not, an uninitialized-property
            // exception is thrown.
            PathResolver resolver = owner.pathResolver;
            if (resolver == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pathResolver");
                throw null;
            } else {
                // Looked up once and reused for every URI.
                String authority = resolver.getAuthority(owner);
                Iterator iterator = uriList.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        // An empty list returns at once with nothing saved.
                        return;
                    }
                    Uri uri = (Uri) iterator.next();
                    boolean saved = MediaFilesKt.saveToMediaStore(owner, uri, type, authority);
                    if (!saved) {
                        // URIs saved before this one stay saved, and the remaining ones are not
                        // attempted.
                        throw new IOException("Failed to insert " + uri + " in media store");
                    }
                }
            }
        } catch (Throwable thrown) {
            // Passes any throwable, including the IOException above, up without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from run(), which declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves as it is; the declared
        // RuntimeException return value is never produced.
        throw (T) thrown;
    }
}
