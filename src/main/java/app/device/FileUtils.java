/*
 * File helpers for copying, moving, streaming and deleting, for reading files into byte arrays or
 * NIO buffers, and for writing buffers back. openStream picks a source from a URI's scheme, and
 * getExifRotation reads an image's orientation through it. The writers create parent directories
 * first. copyFile and writeStream clear the executable bit while writing and set it after closing.
 * moveFile falls back to copyFile when a rename fails, and the two delete tasks call
 * deleteRecursively.
 */
package app.device;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import app.storage.PathResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class FileUtils {
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        // getParentFile returns null for a bare name, so dst needs a parent path.
        dst.getParentFile().mkdirs();
        dst.setExecutable(false);

        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);
            FileChannel srcChannel = inputStream.getChannel();
            FileChannel dstChannel = outputStream.getChannel();
            // A single transferTo call copies from offset 0 for the source's size at that moment.
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
                // The executable bit is set only when the output stream was opened and closed.
                dst.setExecutable(true);
            }
        }
    }

    public static void writeStream(File outFile, InputStream strm) throws IOException {
        OutputStream outStream = null;
        try {
            if (!outFile.exists()) {
                // mkdir creates just one directory level, so the grandparent must already exist.
                outFile.getParentFile().mkdir();
            }
            outFile.setExecutable(false);
            outStream = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int length;
            // The loop stops at end of stream (-1), and also if a read returns 0.
            while ((length = strm.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        } finally {
            if (strm != null) {
                // The caller's stream is closed here as well, so it cannot be reused afterwards.
                strm.close();
            }
            if (outStream != null) {
                outStream.close();
                outFile.setExecutable(true);
            }
        }
    }

    /**
     * A missing path returns true. Children are always deleted in full, and their results are
     * ignored. With onlyIfEmpty true the path itself is never deleted; the result only says
     * whether it is now an empty directory, and a plain file gives false.
     */
    public static boolean deleteRecursively(File fileOrDirectory, boolean onlyIfEmpty) {
        if (!fileOrDirectory.exists()) {
            return true;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child, false);
                }
            }
        }
        if (onlyIfEmpty) {
            return fileOrDirectory.isDirectory() && fileOrDirectory.list().length == 0;
        } else {
            return fileOrDirectory.delete();
        }
    }

    public static int getExifRotation(Context context, Uri uri) {
        // A null URI or path gives 0.
        if (uri != null && uri.getPath() != null) {
            try {
                ExifInterface exif;
                // From Android N, ExifInterface accepts a stream, so content URIs work. Before
                // that, the URI path is used directly as a file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    InputStream in = openStream(context, uri);
                    if (in == null) {
                        return 0;
                    }
                    try {
                        exif = new ExifInterface(in);
                    } finally {
                        in.close();
                    }
                } else {
                    exif = new ExifInterface(uri.getPath());
                }
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Only the three pure rotations map to degrees; normal, flipped, transposed or
                // missing tags give 0, as does an IOException.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    public static InputStream openStream(Context context, Uri uri) throws IOException {
        // uri must have a scheme, because getScheme can return null.
        String scheme = uri.getScheme();
        if (scheme.equals("file")) {
            return new FileInputStream(new File(uri.getPath()));
        }
        if (scheme.equals("content")) {
            return context.getContentResolver()
                    .openInputStream(uri);
        } else {
            // Other schemes go to the "pathResolver" service. When that service is absent the
            // method returns null, so callers must check for it.
            PathResolver resolver =
                    (PathResolver)context.getSystemService("pathResolver");
            if (resolver != null)
            {
                File f = resolver.toFile(uri);
                return new FileInputStream(f);
            }

            return null;
        }
    }

    public static boolean hasBpvgExtension(File file) {
        String fileName = file.getName();
        String[] splits = fileName.split("\\.");
        // split drops trailing empty strings, so "a.bpvg." still yields "bpvg", and a name with no
        // dot is compared whole.
        String ext = splits[splits.length - 1];
        return ext.equalsIgnoreCase("bpvg");
    }

    public static byte[] readBytes(File file) throws IOException {
        // Open file
        FileInputStream f = null;
        try {
            byte[] b;
            int len;

            f = new FileInputStream(file);

            // Get and check length
            len = (int) file.length();
            b = new byte[len];

            // Read in the bytes
            int offset = 0;
            int bytesRead;
            // Only one read call is made, and any count other than the file length throws.
            bytesRead = f.read(b, offset, len);
            if (bytesRead != file.length()) {
                throw new IOException("File not fully read!");
            }
            return b;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean moveFile(File src, File dst) {
        boolean moveResult = src.renameTo(dst);

        if (!moveResult) {
            try {
                copyFile(src, dst);
                // After a successful copy, the result depends only on whether the source could be
                // deleted.
                boolean deleteResult = src.delete();
                moveResult = deleteResult;
            } catch (IOException ex) {
                ex.printStackTrace();
                moveResult = false;
            }
        }

        // Runs whatever the result, so dst is marked executable even when the move failed.
        dst.setExecutable(true);

        return moveResult;
    }

    public static ByteBuffer readToBuffer(File file, ByteBuffer inputBuffer) throws IOException {
        ByteBuffer resultBuffer = inputBuffer;
        InputStream in = null;
        try {
            in = (InputStream)new FileInputStream(file);

            // The caller's buffer is reused when its capacity covers the file; otherwise a direct
            // buffer of exactly the file length is allocated. The limit is then set to the length
            // and the position to 0.
            if (resultBuffer == null || resultBuffer.capacity() < (int)(file.length())) {
                resultBuffer = ByteBuffer.allocateDirect((int)(file.length()));
            }

            ((Buffer) resultBuffer).limit((int)(file.length()));
            ((Buffer) resultBuffer).position(0);

            int count;
            byte[] buf = new byte[16384];

            // Bytes are appended from position 0; position is reset afterwards, so the buffer is
            // returned ready to read up to the file length.
            while ((count = in.read(buf)) > 0) {
                resultBuffer.put(buf, 0, count);
            }

            ((Buffer) resultBuffer).position(0);
            return resultBuffer;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean hasFreeSpace(File f, long targetSize) {
        // False for null, for a path that is not a directory, or when usable space is below
        // targetSize.
        return f != null &&
                f.isDirectory() &&
                f.getUsableSpace() >= targetSize;
    }

    public static void writeBuffer(File outFile, ByteBuffer writeBuffer) throws IOException {
        OutputStream out = null;
        try {
            // 16K copy buffer
            byte[] buf = new byte[16384];

            // Parent directories are created, so the file may be written into a new folder.
            outFile.getParentFile().mkdirs();
            out = new FileOutputStream(outFile);

            ((Buffer) writeBuffer).position(0);

            // Writes from position 0 up to the limit in 16K chunks; the final chunk is whatever
            // remains.
            while (writeBuffer.position() < writeBuffer.limit()) {
                int canRetrieve = Math.min(buf.length, writeBuffer.remaining());
                writeBuffer.get(buf, 0, canRetrieve);
                out.write(buf, 0, canRetrieve);
            }

            out.flush();

            try {
                out.close();
            } catch (Exception ignored) {
            }
            // Clearing out after the explicit close stops the finally block closing it a second
            // time.
            out = null;

            ((Buffer) writeBuffer).position(0);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
