/*
 * Declares a producer of R values via a no-argument get(), built on Function<R>.
 */
package functions

interface Supplier<R> : Function<R> {
    fun get(): R
}
