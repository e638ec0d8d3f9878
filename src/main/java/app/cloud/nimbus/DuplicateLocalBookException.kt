package app.cloud.nimbus

/**
 * Thrown whenever a local book cannot be duplicated.
 */
class DuplicateLocalBookException: LocalBookException()
