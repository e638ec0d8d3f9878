/*
 * Static helpers for import and export. CancelReceiver cancels a running future when a broadcast
 * arrives, and getUriFromIntent finds the source Uri in an intent. createImportFile and
 * createExportFolder make timestamp-named working locations through the path resolver. Only the
 * import file is checked with hasEnoughSpace, which sizes the source by its Uri scheme and
 * compares that with the free space on the target's file system. findBook looks a style up by name
 * and falls back to the default style.
 */
package app.bradalix.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StatFs;

import app.torvelia.TorveLia;
import app.torvelia.StyleManager;
import app.storage.PathResolver;
import app.storage.StorageException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ImportFiles {
    /**
     * Names have one-second resolution, so two calls within the same second produce the same name.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    public static final class CancelReceiver<T> extends BroadcastReceiver {
        public FutureTask<T> task;

        public CancelReceiver(FutureTask<T> futureTask) {
            this.task = futureTask;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (this.task != null) {
                // cancel(true) interrupts the running thread; for an ImportTask, done() then
                // records result code 8.
                this.task.cancel(true);
            }
        }
    }

    /**
     * Prefers the intent's data Uri and falls back to the first ClipData item; it returns null for
     * a null intent or when neither holds a Uri.
     */
    public static Uri getUriFromIntent(Intent intent) {
        Uri uri = null;
        if (intent != null) {
            uri = intent.getData();
            if (uri == null) {
                int itemCount;
                if (intent.getClipData() != null) {
                    itemCount = intent.getClipData().getItemCount();
                } else {
                    itemCount = 0;
                }
                if (itemCount > 0) {
                    uri = intent.getClipData().getItemAt(0).getUri();
                }
            }
        }
        return uri;
    }

    public static File createImportFile(Context context, PathResolver pathResolver, Uri fileUri) throws IOException {
        File file = null;
        String format = timestampFormat.format(Calendar.getInstance().getTime());
        File namedFile = pathResolver.getNamedFile(context, format);
        File fileIn = pathResolver.getFileIn(context, format);
        // The named file is tried first and getFileIn's file only when getNamedFile returns null.
        // A candidate without enough space is deleted and StorageException is thrown without
        // trying the other candidate.
        if (namedFile != null) {
            if (hasEnoughSpace(context, fileUri, namedFile)) {
                file = namedFile;
            } else {
                namedFile.delete();
            }
        } else if (fileIn != null) {
            if (hasEnoughSpace(context, fileUri, fileIn)) {
                file = fileIn;
            } else {
                fileIn.delete();
            }
        }
        if (file != null) {
            return file;
        }
        throw new StorageException("Not enough space to handle import file");
    }

    /**
     * Opposite order to createImportFile: getFileIn first, then getNamedFile, and no space check.
     */
    public static File createExportFolder(Context context, PathResolver pathResolver) throws StorageException {
        String format = timestampFormat.format(Calendar.getInstance().getTime());
        File fileIn = pathResolver.getFileIn(context, format);
        if (fileIn == null) {
            fileIn = pathResolver.getNamedFile(context, format);
        }
        if (fileIn != null) {
            return fileIn;
        }
        throw new StorageException("Could not create export folder!");
    }

    public static boolean hasEnoughSpace(Context context, Uri uri, File file) throws IOException {
        // Bytes the import needs: 0 when unknown, -1 when a zip entry has no size
        long requiredBytes;
        String scheme = uri.getScheme();
        switch (scheme) {
            case "file":
                // File.length is 0 for a missing file, which the check below treats as no
                // requirement.
                requiredBytes = new File(uri.getPath()).length();
                break;
            case "content":
                // A content Uri is read as a zip and the uncompressed sizes of its entries are
                // summed; directory entries add nothing.
                requiredBytes = 0;
                InputStream openInputStream = context.getContentResolver().openInputStream(uri);
                ZipInputStream zipInputStream = null;
                try {
                    zipInputStream = new ZipInputStream(openInputStream);
                    while (true) {
                        ZipEntry nextEntry = zipInputStream.getNextEntry();
                        if (nextEntry == null) {
                            break;
                        }
                        if (!nextEntry.isDirectory()) {
                            long size = nextEntry.getSize();
                            if (size == -1) {
                                requiredBytes = -1;
                                // An entry of unknown size stops the scan, and because any free
                                // amount, even 0, exceeds -1, the final comparison returns true.
                                break;
                            }
                            if (size < 0) {
                                // Example: a reported size of -2 becomes 4294967293.
                                size += 4294967295L;
                            }
                            requiredBytes += size;
                            // closeEntry skips the rest of the entry's data so getNextEntry moves
                            // on to the next header.
                            zipInputStream.closeEntry();
                        }
                    }
                } finally {
                    // Close errors are swallowed so they do not replace the result or an exception
                    // already in flight.
                    if (zipInputStream != null) {
                        try {
                            zipInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (openInputStream != null) {
                        try {
                            openInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                break;
            default:
                // Other schemes have no known size and skip the check.
                requiredBytes = 0;
                break;
        }
        if (requiredBytes == 0) {
            return true;
        }
        StatFs statFs = new StatFs(file.getAbsolutePath());
        // Free bytes are block size times available blocks and must strictly exceed the need, e.g.
        // 4096 × 1000 = 4,096,000 passes for 4,000,000 bytes.
        return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong() > requiredBytes;
    }

    /**
     * Only names[0] is used. styleNames is scanned by key, and the first equal name is loaded with
     * getStyle(key, true). If no name matches or loading throws StyleException, defaultStyle is
     * returned.
     */
    public static TorveLia findBook(StyleManager styleManager, String[] names) {
        int i;
        TorveLia torveLia;
        try {
            String name = names[0];
            for (i = 0; i < styleManager.styleNames.size(); i++) {
                int keyAt = styleManager.styleNames.keyAt(i);
                if (styleManager.styleNames.get(keyAt).equals(name)) {
                    return styleManager.getStyle(keyAt, true);
                }
            }
            // Thrown so that "not found" takes the same catch path as a failed load.
            throw new StyleManager.StyleException();
        } catch (StyleManager.StyleException e) {
            torveLia = styleManager.defaultStyle;
        }
        return torveLia;
    }
}
