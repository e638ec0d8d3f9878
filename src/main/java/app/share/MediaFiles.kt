/*
 * Copies content URIs into shared image storage in two ways: saveToMediaStore inserts a pending
 * MediaStore entry and streams data into it, while saveAllToFiles, for releases before API 29,
 * writes files into a directory and has the media scanner index them. Both name targets with
 * fileNameFor and move bytes with copyUri, whose failures the callers turn into a false result.
 */
package app.share

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Opens the output first, and a null target or failed open throws IOException; if the input then
 * cannot be opened, the output is closed before the error propagates.
 */
private fun copyUri(from: Uri?, to: Uri?, resolver: ContentResolver) {
    val output: OutputStream? = to?.let { resolver.openOutputStream(it) }
    if (output == null) throw IOException("Failed to open '$to' for writing")
    val input: InputStream? = try {
        from?.let { resolver.openInputStream(it) }
    } catch (e: Exception) {
        runCatching { output.close() }
        throw e
    }
    if (input == null) {
        runCatching { output.close() }
        throw IOException("Failed to open '$from' for reading")
    }

    try {
        // Copies in 8192-byte chunks until read returns -1 at end of stream.
        val buf = ByteArray(8192)
        var len = input.read(buf)
        while (len >= 0) {
            output.write(buf, 0, len)
            len = input.read(buf)
        }
    } finally {
        // close both streams, ignoring failures on close
        arrayOf<Closeable>(input, output).forEach {
            try {
                it.close()
            } catch (e: Throwable) {
            }
        }
    }
}

/**
 * Prefers the URI's last path segment; otherwise builds a BP_ name from the current time down to
 * milliseconds, using jpg for JPEG types and png for anything else, null included.
 */
private fun fileNameFor(uri: Uri, type: String?): String {
    val name = uri.lastPathSegment
    if (name != null) return name
    val ext = if (type == "image/jpeg" || type == "image/jpg") "jpg" else "png"
    return SimpleDateFormat("'BP_'yyyyMMddHHmmssSSS.'$ext'", Locale.ROOT).format(Date())
}

fun saveToMediaStore(context: Context, uri: Uri, type: String?, subDir: String): Boolean {
    val cv = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileNameFor(uri, type))
        put(MediaStore.MediaColumns.MIME_TYPE, type)
        put(MediaStore.MediaColumns.RELATIVE_PATH, subDir)
        // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are written.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }

    var ok = false
    // Without a primary external volume nothing is inserted and false is returned.
    if (MediaStore.getExternalVolumeNames(context).contains(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val dstUri = context.contentResolver.insert(collection, cv)
        try {
            // If insert returned null, copyUri throws on the null target, so ok stays false and
            // there is no entry to delete.
            copyUri(uri, dstUri, context.contentResolver)
            ok = true
        } catch (e: IOException) {

        }

        // Cleared after a successful copy; a failed entry is deleted instead.
        if (dstUri != null) {
            if (ok) {
                // Cleared so that the update changes only IS_PENDING, which publishes the entry.
                cv.clear()
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(dstUri, cv, null, null)
            } else {
                context.contentResolver.delete(dstUri, null, null)
            }
        }
    }
    return ok
}

fun saveAllToFiles(context: Context, uris: Array<Uri>, types: Array<String>, dstDir: File?): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        throw UnsupportedOperationException("This method should not be called on API level 29 or higher")

    if (dstDir == null || !dstDir.exists()) return false

    var ok = true
    val files = ArrayList<String>()
    try {
        // types must have at least as many entries as uris, because types[i] picks the extension
        // for each file.
        for (i in uris.indices) {
            val src = uris[i]
            val file = File(dstDir, fileNameFor(src, types[i]))
            val dst = Uri.fromFile(file)
            copyUri(src, dst, context.contentResolver)
            files.add(file.absolutePath)
        }
        MediaScannerConnection.scanFile(context, files.toTypedArray(), types, null)
    } catch (e: IOException) {
        ok = false
        files.forEach { File(it).delete() }
    }
    return ok
}
