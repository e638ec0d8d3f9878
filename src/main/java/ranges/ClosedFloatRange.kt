/*
 * Closed float interval with range-style equality, in which every empty range counts as the same
 * value.
 */
package ranges

class ClosedFloatRange(
    val start: Float,
    val endInclusive: Float
) {
    fun getEndInclusive(): Float? {
        return endInclusive
    }

    fun getStart(): Float? {
        return start
    }

    fun isEmpty(): Boolean {
        // Written as a negation so that a NaN bound also makes the range empty, for example
        // 1f..NaN.
        return !(start <= endInclusive)
    }

    fun lessThanOrEqual(a: Comparable<*>, b: Comparable<*>): Boolean {
        return (a as Number).toFloat() <= (b as Number).toFloat()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ClosedFloatRange) {
            return false
        }
        // Any two empty ranges are equal, for example 2f..1f and 5f..0f, and hashCode returns -1
        // for each to stay consistent.
        if (isEmpty() && other.isEmpty()) {
            return true
        }
        if (start == other.start && endInclusive == other.endInclusive) {
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        if (isEmpty()) {
            return -1
        }
        return start.hashCode() * 31 + endInclusive.hashCode()
    }

    override fun toString(): String {
        return start.toString() + ".." + endInclusive.toString()
    }
}
