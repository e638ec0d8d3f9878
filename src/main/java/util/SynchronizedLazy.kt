package util

import functions.Supplier
import java.io.Serializable

/**
 * A lazily computed value that allows multiple threads to access it but initializes the value only in one of them.
 * All the other threads trying to obtain the property value in the meantime are blocked until `initializer` sets the [value].
 *
 * If the initialization of a value throws an exception, it will attempt to reinitialize the value at next access.
 *
 */
internal class SynchronizedLazy<out T>(
    initializer: Supplier<out T>
) : Serializable {
    private var initializer: Supplier<out T>? = initializer

    /**
     * MapFactory is the not-yet-initialized sentinel; volatile lets the unlocked read see a value
     * published by another thread.
     */
    @Volatile
    private var _value: Any? = MapFactory
    // final field is required to enable safe publication of constructed instance
    private val lock: Any = this

    val value: T
        get() {
            val _v1 = _value
            if (_v1 !== MapFactory) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                // Re-read under the lock, since another thread may have initialized it while this
                // one waited.
                val _v2 = _value
                if (_v2 !== MapFactory) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    // If get() throws, the sentinel and initializer stay in place, so the next
                    // access retries.
                    val typedValue = initializer!!.get()
                    _value = typedValue
                    initializer = null
                    typedValue
                }
            }
        }

    /**
     * Reports the uninitialized state without triggering initialization.
     */
    override fun toString(): String = if (_value !== MapFactory) value.toString() else "Lazy value not initialized yet."
}
