/*
 * Places each file export in the target directory and passes the resulting files to the callback.
 * A file whose parent already is that directory is only renamed. Any other file is copied there
 * under the export's name or, if it has none, under its own name. An IOException from any copy
 * drops the whole result to an empty list.
 */
package app.export

import android.util.Log
import app.device.FileUtils
import app.loading.BitmapLoader
import app.tasks.Task
import java.io.File
import java.io.IOException

internal class CopyFileTask(
    private val targetDirectory: File,
    private val exports: List<ExportData.FileExportData>
) : Task<List<File>> {
    override fun execute(callback: BitmapLoader.BitmapCallback) {
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs()
        }
        val result = try {
            exports.map {
                // This compares the absolute path of the file's parent directory with the target
                // directory.
                val isFileInDir = it.data.absoluteFile.parentFile?.absolutePath == targetDirectory.absolutePath
                // Files already inside the target directory are only renamed
                if (isFileInDir) {
                    renameIfNamed(it)
                } else {
                    val target = it.name?.let { name -> File(targetDirectory, name) }
                        ?: File(targetDirectory, it.data.name)
                    FileUtils.copyFile(it.data, target)
                    target
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "File copy failed!", e)
            emptyList()
        }
        callback.onResult(result)
    }

    companion object {
        private const val TAG = "CopyFileTask"

        /**
         * Returns the renamed file, or the unchanged source when no name is given or renameTo
         * fails. A failed rename is only logged and does not throw, so it never empties the result
         * list.
         */
        private fun renameIfNamed(export: ExportData.FileExportData): File {
            var updated = export.name?.let { File(export.data.parentFile, export.name) }
            if (updated != null && !export.data.renameTo(updated)) {
                Log.w(TAG, "Failed to rename file ${export.data} to $updated")
                // Fallback to the old name if rename fails
                updated = export.data
            }
            return updated ?: export.data
        }
    }
}
