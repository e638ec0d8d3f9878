package util

import java.io.Serializable

/**
 * Represents 2-tuple, or pair.
 *
 * @property first First value.
 * @property second Second value.
 * @constructor Create a new instance with [first] and [second] values.
 */
data class Pair2<out A, out B>(
    public val first: A, public val second: B
) : Serializable {

    /**
     * Returns string representation of the [Pair2] including its [first] and [second] values.
     */
    override fun toString(): String = "($first, $second)"
}
