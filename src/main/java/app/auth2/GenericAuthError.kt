/*
 * Carries the given message resource, or 0 when built with none.
 */
package app.auth2

class GenericAuthError : AuthError {
    constructor() : super(0)
    constructor(messageRes: Int) : super(messageRes)
}
