/*
 * Writes each bitmap export into the target directory as a compressed file and passes the
 * resulting files to the callback. execute creates the directory if it is missing. It names each
 * file with buildFileName and compresses the bitmap with the export's own format and quality. An
 * IOException from any export drops the whole result, and the callback gets an empty list.
 */
package app.export

import android.util.Log
import app.loading.BitmapLoader
import app.tasks.Task
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class CompressBitmapTask(
    private val targetDirectory: File,
    private val exports: List<ExportData.BitmapExportData>,
    private val nameFormat: String
) : Task<List<File>> {

    override fun execute(callback: BitmapLoader.BitmapCallback) {
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs()
        }
        val result = try {
            exports.map { export ->
                val file = buildFileName(nameFormat, targetDirectory, export.name)
                FileOutputStream(file).use {
                    if (!export.data.compress(export.format, export.quality, it)) {
                        throw IOException("Bitmap compression failed for $file")
                    }
                    // Each written file is scheduled for removal when the virtual machine exits,
                    // so it does not outlast the process.
                    file.deleteOnExit()
                }
                file
            }
        } catch (e: IOException) {
            Log.e(TAG, "File generation failed!", e)
            emptyList()
        }
        callback.onResult(result)
    }

    companion object {
        private const val TAG = "CompressBitmapTask"

        private fun buildFileName(nameFormat: String, directory: File, name: String): File {
            val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT)
            val index = name.lastIndexOf('.')
            val nameWithoutExtension = if (index == -1) {
                name
            } else {
                name.substring(0, index)
            }
            // The format gets the name without its last extension and a second-resolution
            // timestamp. For example, "sketch.png" with "%s_%s.png" gives "sketch_" plus fourteen
            // digits plus ".png".
            val nameWithFormat = String.format(nameFormat, nameWithoutExtension, sdf.format(Date()))
            return File(directory, nameWithFormat)
        }
    }
}
