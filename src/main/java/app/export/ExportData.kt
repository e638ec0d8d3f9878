/*
 * Pairs a bitmap or file with the naming and compression details an export task needs; bitmap
 * exports default to quality 100.
 */
package app.export

import android.graphics.Bitmap
import java.io.File

sealed class ExportData<out T : Any>(open val data: T) {

    data class BitmapExportData(
        override val data: Bitmap,
        val name: String,
        val format: Bitmap.CompressFormat,
        val quality: Int = 100,
    ) : ExportData<Bitmap>(data)

    data class FileExportData(override val data: File, val name: String? = null) : ExportData<File>(data)
}
