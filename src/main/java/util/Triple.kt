package util

import java.io.Serializable

/**
 * Represents a triad of values
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Triple exhibits value semantics, i.e. two triples are equal if all three corresponding values are equal.
 *
 * @property first First value.
 * @property second Second value.
 * @property third Third value.
 * @constructor Creates a new instance of Triple.
 */
data class Triple<out A, out B, out C> (
    public val first: A,
    public val second: B,
    public val third: C
) : Serializable {

    /**
     * Returns string representation of the [Triple] including its [first], [second] and [third] values.
     */
    override fun toString(): String = "($first, $second, $third)"
}
