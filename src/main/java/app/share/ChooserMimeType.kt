package app.share

/**
 * The MIME type of what a chooser shares. Callers that keep it as a number use the ordinal:
 * 4 is a PDF book, 5 a WILL book.
 */
enum class ChooserMimeType(val string: String, val isImage: Boolean) {
    IMAGE_PNG("image/png", true),
    IMAGE_JPEG("image/jpeg", true),
    IMAGE_ANY("image/*", true),
    ZIP("application/zip", false),
    PDF("application/pdf", false),
    WILL("application/vnd.wacom-will", false),
}
