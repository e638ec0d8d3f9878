/*
 * States that a book conflict's resolution can be in, as carried by BookConflictInfo.
 */
package app.state

enum class ResolutionState {
    PENDING,
    STARTED,
    COMPLETE,
    FAILED,
    IGNORED
}
