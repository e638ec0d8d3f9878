/*
 * Sealed base of local book failures, with a default message or a cause.
 */
package app.cloud.nimbus

sealed class LocalBookException: RuntimeException {
    constructor() : super("Failed to duplicate local book!")
    constructor(message: String?, t: Exception?): super(message, t)
}
