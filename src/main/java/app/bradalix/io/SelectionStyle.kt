package app.bradalix.io

/**
 * Callbacks of the WILL export.
 */
object SelectionStyle {
    /** Receives the part of the export done so far, 0 to 1. */
    fun interface ProgressListener {
        fun onProgress(progress: Float)
    }
}
