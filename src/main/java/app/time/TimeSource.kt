/*
 * Provides now() as an int. CURRENT comes from TimeSourceProvider, and each SystemTimeSource,
 * EMPTY included, forwards to CURRENT.
 */
package app.time

import app.throwable.TimeSourceProvider
import java.io.Serializable

abstract class TimeSource {
    companion object {
        val CURRENT: TimeSource = TimeSourceProvider.instance.createDefault()
        val EMPTY = SystemTimeSource(0)
    }

    // Delegates to the platform default instance
    class SystemTimeSource(marker: Int) : TimeSource(), Serializable {
        override fun now(): Int = CURRENT.now()
    }

    abstract fun now(): Int
}
