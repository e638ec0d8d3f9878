/*
 * Closed int range built on IntProgression with step 1, reading first and last from it.
 */
package ranges

class IntRange(
    start: Int,
    endInclusive: Int
) : IntProgression(start, endInclusive, 1) {
    fun contains(value: Int): Boolean {
        return first <= value && value <= last
    }

    override fun isEmpty(): Boolean {
        return first > last
    }

    override fun equals(other: Any?): Boolean {
        if (other !is IntRange) {
            return false
        }
        if (isEmpty() && other.isEmpty()) {
            return true
        }
        if (first == other.first && last == other.last) {
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        if (isEmpty()) {
            return -1
        }
        // For example, 2..5 hashes to 2*31+5 = 67, while every empty range hashes to -1 to match
        // equals.
        return first * 31 + last
    }

    override fun toString(): String {
        return first.toString() + ".." + last.toString()
    }

    companion object {
        /**
         * 1..0 is empty because first exceeds last.
         */
        val EMPTY = IntRange(1, 0)
    }
}
