/*
 * Loads the file behind one uri as a Runnable and reports the outcome to an ImageCallback. run
 * calls the subclass's load: a normal return goes to onImageSaved with the result, and a
 * LoadException goes to onImageReady with only the uri. BinaryLoadTask reads raw bytes,
 * VectorLoadTask parses vector graphics into a target box, and BitmapDecodeTask decodes a bitmap
 * through FullySkippingStream. Each task holds its uri, file and listener from construction and
 * can be run on any executor.
 */
package app.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import androidx.navigation.fragment.AppHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import app.device.FileUtils;
import app.ink.BrushSelection;

public abstract class ImageLoadTask<T> implements Runnable {
    public File file;
    public ImageStore.ImageCallback listener;
    public Uri uri;

    public static final class LoadException extends RuntimeException {
        public LoadException() {
            super("Bitmap decoding failed!");
        }

        public LoadException(String msg, Exception cause) {
            super(msg, cause);
        }
    }

    public abstract T load();

    public ImageLoadTask(Uri uri, File file, ImageStore.ImageCallback listener) {
        this.uri = uri;
        this.file = file;
        this.listener = listener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        T data;
        // done separates a successful load from a failed one, because a successful load may still
        // return null. Only LoadException counts as a failure; any other exception escapes run.
        boolean done = false;
        try {
            data = load();
            done = true;
        } catch (LoadException e) {
            data = null;
        }
        // With no listener the result is simply dropped.
        if (this.listener != null) {
            if (done) {
                this.listener.onImageSaved(this.uri, data);
            } else {
                this.listener.onImageReady(this.uri);
            }
        }
    }

    public static final class BinaryLoadTask extends ImageLoadTask {
        public BinaryLoadTask(Uri uri, File file, ImageStore.ImageCallback listener) {
            super(uri, file, listener);
        }

        @Override // app.storage.ImageLoadTask
        public final Object load() {
            try {
                return FileUtils.readToBuffer(this.file, null);
            } catch (IOException e) {
                // Wrapping the IOException as a LoadException sends the failure to onImageReady
                // instead of letting run throw.
                throw new LoadException("Binary data load failed!", e);
            }
        }
    }

    public static final class VectorLoadTask extends ImageLoadTask {
        public RectF targetBox;
        public float vectorGraphicsMaximumSize;
        /**
         * Passed only to the bpvg reader.
         */
        public BrushSelection verctorGraphicsRef;

        public VectorLoadTask(Uri uri, File file, PageBitmapLoader listener, float size, RectF targetGraphicsBox, BrushSelection ref) {
            super(uri, file, listener);
            this.vectorGraphicsMaximumSize = size;
            this.verctorGraphicsRef = ref;
            // The check comes after the super call because Java requires that call first. The box
            // is then copied, so later changes to the caller's RectF do not affect this task.
            if (targetGraphicsBox == null) {
                throw new IllegalArgumentException("targetGraphicsBox can not be null");
            }
            this.targetBox = new RectF(targetGraphicsBox);
        }

        @Override // app.storage.ImageLoadTask
        public final Object load() {
            FileInputStream stream = null;
            try {
                // A file without the bpvg extension is read whole into a buffer and parsed from
                // memory. A bpvg file is streamed and also gets the brush selection.
                if (!FileUtils.hasBpvgExtension(this.file)) {
                    java.nio.ByteBuffer contents = FileUtils.readToBuffer(this.file, null);
                    return AppHelpers.readVectorGraphics(contents, this.targetBox, this.vectorGraphicsMaximumSize);
                }
                stream = new FileInputStream(this.file);
                return AppHelpers.readBpvg(stream, this.targetBox, this.vectorGraphicsMaximumSize, this.verctorGraphicsRef);
            } catch (IOException ioe) {
                Log.e("LoadVectorGraphics", ioe.getMessage(), ioe);
                return null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public static final class BitmapDecodeTask extends ImageLoadTask {
        public final BitmapFactory.Options options;

        public BitmapDecodeTask(Uri uri, File file, ImageStore.ImageCallback listener, BitmapFactory.Options options) {
            super(uri, file, listener);
            this.options = options;
        }

        @Override // app.storage.ImageLoadTask
        public final Object load() {
            FileInputStream stream = null;
            Bitmap bitmap;
            try {
                stream = new FileInputStream(this.file);
                // The wrapper makes each skip the decoder asks for advance the full requested
                // amount.
                bitmap = BitmapFactory.decodeStream(new FullySkippingStream(stream), null, this.options);
            } catch (Exception e) {
                throw new LoadException("Bitmap loading failed!", e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // decodeStream returns null when the data cannot be decoded, and that becomes a
            // LoadException with the default message.
            if (bitmap != null) {
                return bitmap;
            }
            throw new LoadException();
        }
    }

    /* Keeps skipping until the requested count is reached or the stream ends. */
    public static final class FullySkippingStream extends FilterInputStream {
        public FullySkippingStream(FileInputStream in) {
            super(in);
        }

        @Override // java.io.FilterInputStream, java.io.InputStream
        public final long skip(long n) throws IOException {
            long totalSkipped = 0;
            while (totalSkipped < n) {
                long skipped = this.in.skip(n - totalSkipped);
                // A zero skip does not show whether the stream has ended, so one byte is read. A
                // byte counts as one skipped, and -1 returns the partial total. Example: for n=10,
                // the stream skips 4, then 0, read gives a byte, then it skips 5, for a total of
                // 10.
                if (skipped == 0) {
                    if (read() >= 0) {
                        skipped = 1;
                    } else {
                        return totalSkipped;
                    }
                }
                totalSkipped += skipped;
            }
            return totalSkipped;
        }
    }
}
