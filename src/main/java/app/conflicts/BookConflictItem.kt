package app.conflicts

/**
 * One book in conflict as the conflict dialog shows it. resolutionState is 1 while a choice is
 * awaited, 2 while the choice is carried out and 3 once it is done.
 */
data class BookConflictItem(
    @JvmField val bookId: Long,
    @JvmField val title: String,
    @JvmField val lastModified: Long,
    @JvmField val resolutionState: Int
)
