package util

import java.io.Closeable
import java.io.IOException

/**
 * Only IOException is swallowed; a null argument is ignored, and other exceptions still propagate.
 */
object IoUtils {

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // nothing to do when closing fails
        }
    }
}
