package app.net

/**
 * How much of each request ServiceFactory logs.
 */
enum class Level {
    NONE, BASIC, HEADERS, BODY
}
