/*
 * Iterates an int progression from first toward last by step, yielding last as the final value.
 */
package ranges

import java.util.NoSuchElementException

class IntProgressionIterator(
    first: Int,
    val last: Int,
    val step: Int
) : IntIterator() {
    var next: Int = 0

    var hasMore: Boolean

    init {
        // A positive step counts up towards last, any other step counts down
        hasMore = if (step > 0) first <= last else first >= last
        // An empty progression parks next on last with hasMore false, so nextInt throws.
        next = if (!hasMore) last else first
    }

    override fun hasNext(): Boolean {
        return hasMore
    }

    override fun nextInt(): Int {
        val c = next
        // Reaching last clears hasMore; for example, first 1, last 5 and step 2 yield 1, 3 and 5.
        if (c == last) {
            if (!hasMore) {
                throw NoSuchElementException()
            }
            hasMore = false
        } else {
            next += step
        }
        return c
    }
}
