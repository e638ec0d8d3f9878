package network

/**
 * Thrown when an access token is not a JWT with a subject and at least one right.
 */
class InvalidAccessTokenException(message: String) : RuntimeException(message)
