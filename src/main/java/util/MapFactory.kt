package util

import factory.InstanceFactory

/**
 * Map factory that also serves as the marker of a not yet initialized [SynchronizedLazy].
 */
internal object MapFactory : InstanceFactory<Any> {
    /**
     * Creates a new empty map.
     */
    override fun create() = LinkedHashMap<Any, Any>()
}
