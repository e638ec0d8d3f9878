/*
 * Pairs a book id with an integer strategy and the current resolution state of its conflict.
 */
package app.state

data class BookConflictInfo(
    val bookId: Long,
    val strategy: Int,
    val state: ResolutionState
)
