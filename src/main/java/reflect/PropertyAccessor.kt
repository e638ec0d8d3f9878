/*
 * A Kotlin property that can also be invoked as a function from receiver T to value V, and that
 * exposes an Accessor.
 */
package reflect

import kotlin.reflect.KProperty

interface PropertyAccessor<T, out V> : KProperty<V>, (T) -> V {

    fun accessor(): Accessor<T, V>

    interface Accessor<T, out V> : vb.d_2, (T) -> V
}
