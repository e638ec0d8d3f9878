package app.types

import app.share.ChooserMimeType

/**
 * Export file types kept as the ordinal of [ChooserMimeType].
 */
object ExportTypes {
    @JvmStatic
    fun isImage(type: Int): Boolean = ChooserMimeType.values()[type].isImage

    @JvmStatic
    fun mimeType(type: Int): String = ChooserMimeType.values()[type].string
}
