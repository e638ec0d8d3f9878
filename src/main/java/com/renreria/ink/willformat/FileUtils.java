/*
 * Static helpers that the package reader and writer use to empty folders, move bytes between
 * files, buffers and streams, and load a whole file into memory.
 */
package com.renreria.ink.willformat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * File helpers of the WILL package reader and writer.
 */
public final class FileUtils {

    private FileUtils() {}

    /** Deletes the folder's content, and the folder itself when deleteRoot is set. */
    public static void deleteRecursive(File file, boolean deleteRoot) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles gives null for a plain file, which is then deleted only when deleteRoot is
        // set.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Everything below the root is deleted whatever deleteRoot says; failed deletes
                // are not reported.
                deleteRecursive(child, true);
            }
        }
        if (deleteRoot) {
            file.delete();
        }
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    public static void saveFile(File file, ByteBuffer data, int offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        // A duplicate has its own position, so the caller's buffer position and limit stay as they
        // were. Copies length bytes starting at offset, e.g. offset 10 and length 4 write bytes 10
        // to 13; fewer remaining bytes throw BufferUnderflowException.
        ByteBuffer source = data.duplicate();
        source.position(offset);
        source.get(bytes, 0, length);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** The whole file in a direct buffer in native byte order. */
    public static ByteBuffer loadFile(File file) throws IOException {
        int length = (int) file.length();
        // Capacity is the file length, read once before reading starts.
        ByteBuffer buffer = ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
        InputStream in = new FileInputStream(file);
        try {
            byte[] chunk = new byte[16 * 1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.put(chunk, 0, read);
            }
        } finally {
            in.close();
        }
        // Flip sets the limit to the bytes read and the position to zero, so the caller reads from
        // the start.
        buffer.flip();
        return buffer;
    }

    /**
     * The output file is always closed, even on failure; the input stream only when closeStream is
     * set.
     */
    public static void createFileFromStream(InputStream inputStream, File file, boolean closeStream) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(inputStream, out);
        } finally {
            out.close();
            if (closeStream) {
                inputStream.close();
            }
        }
    }

    /**
     * Copies until end of stream; neither stream is closed or flushed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
