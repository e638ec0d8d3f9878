/*
 * Background jobs that write one piece of data to the first ImageSource's file and copy that file
 * to every other source. run calls the subclass's save, then reports all source URIs to the
 * BatchCallback: onBatchSaved with the data on success, onBatchDeleted on failure. The variants
 * save a Bitmap encoded by the PathResolver's checks, a raw ByteBuffer, or PageData rendered to
 * vector graphics at a scale. IOExceptions are caught inside save and only turn its result false.
 */
package app.storage;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import app.device.BitmapSaver;
import app.device.FileUtils;
import app.source.ImageSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class SaveTask<T> implements Runnable {
    public ImageSource[] sources;
    public ImageStore.BatchCallback callback;
    public T data;

    public SaveTask(T d, ImageStore.BatchCallback c, ImageSource... sources) {
        // At least one source is required because every save writes to sources[0]; a null array
        // throws NullPointerException on length before this message.
        if (sources.length < 1) {
            throw new IllegalArgumentException("uris can not be empty or null");
        }
        this.sources = sources;
        data = d;
        callback = c;
    }

    @Override
    public final void run() {
        // save runs first; the callback, when set, is then called on the same thread.
        boolean b = save();
        if (callback != null) {
            if (b) {
                // URIs are collected in source order, so uris[i] matches sources[i].
                Uri[] uris = new Uri[sources.length];
                for (int i = 0; i < sources.length; i++) {
                    uris[i] = (Uri) sources[i].uri;
                }
                callback.onBatchSaved(uris, data);
            } else {
                Uri[] uris = new Uri[sources.length];
                for (int i = 0; i < sources.length; i++) {
                    uris[i] = (Uri) sources[i].uri;
                }
                callback.onBatchDeleted(uris);
            }
        }
    }

    public abstract boolean save();

    public static final class BitmapSaveTask extends SaveTask<Bitmap> {
        public PathResolver settings;

        public BitmapSaveTask(PathResolver s, Bitmap b, ImageStore.BatchCallback c, ImageSource... sources) {
            super(b, c, sources);
            settings = s;
        }

        @Override
        public final boolean save() {
            System.currentTimeMillis();
            // sources[0] gets the encoded bitmap; later sources are byte copies of that file, so
            // they all share its format.
            final ImageSource source = sources[0];
            boolean result = false;
            try {
                // The parent folder is made before the stream opens, since FileOutputStream fails
                // when the folder is missing.
                ensureParentDir(source);
                writeBitmap(source);
                for (int i = 1; i < sources.length; i++) {
                    FileUtils.copyFile((File) source.file, (File) sources[i].file);
                }
                result = true;
            } catch (IOException e) {
                Log.e("SaveBitmap", "Failed to save bitmap for " + source.uri, e);
            }
            return result;
        }

        public final void writeBitmap(ImageSource s) throws IOException {
            ((File) s.file).setExecutable(false);
            try (FileOutputStream out = new FileOutputStream((File) s.file)) {
                // Format choice: JPEG at quality 80 when settings.exists is true for the URI, else
                // BitmapSaver's PNG path when canRead is true, else PNG at quality 100.
                if (settings.exists((Uri) s.uri)) {
                    data.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } else if (settings.canRead((Uri) s.uri)){
                    BitmapSaver.save(data, ((File) s.file).getPath(), Bitmap.CompressFormat.PNG);
                } else {
                    data.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                out.flush();
            } finally {
                ((File) s.file).setExecutable(true);
            }
        }

        public static void ensureParentDir(ImageSource s) throws IOException {
            File out = ((File) s.file).getParentFile();
            // mkdirs returns false for a folder that already exists, hence the exists fallback;
            // the result must be a directory, and a file with no parent fails too.
            if (out == null || (!(out.mkdirs() || out.exists()) || !out.isDirectory())) {
                throw new IOException("Could not create output folder " + out +
                        " for source file " + ((File) s.file));
            }
        }
    }

    public static final class ByteBufferSaveTask extends SaveTask<ByteBuffer> {

        public ByteBufferSaveTask(ByteBuffer b, ImageStore.BatchCallback c, ImageSource... sources) {
            super(b, c, sources);
            b.position();
        }

        @Override
        public final boolean save() {
            boolean result = false;
            try {
                ImageSource source0 = sources[0];
                // The buffer is written to sources[0] only; the other sources are copies of that
                // file.
                FileUtils.writeBuffer((File) source0.file, data);
                for (int i = 1; i < sources.length; i++) {
                    FileUtils.copyFile((File) source0.file, (File) sources[i].file);
                }
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Takes strokes and bounds rather than ready bytes and renders them itself.
     */
    public static final class RenderPageSaveTask extends SaveTask<PageData> {
        public final float scale;

        public RenderPageSaveTask(PageData p, float scale, ImageStore.BatchCallback c, ImageSource... sources) {
            super(p, c, sources);
            this.scale = scale;
        }

        @Override
        public final boolean save() {
            boolean result = false;
            try {
                // Strokes are turned into a vector-graphics buffer scaled by scale, then saved as
                // ByteBufferSaveTask does.
                ByteBuffer b = androidx.navigation.fragment.AppHelpers.writeVectorGraphics(data.pages, data.bounds, scale);
                FileUtils.writeBuffer((File) sources[0].file, b);
                for (int i = 1; i < sources.length; i++) {
                    FileUtils.copyFile((File) sources[0].file, (File) sources[i].file);
                }
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
