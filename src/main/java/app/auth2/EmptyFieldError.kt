/*
 * Has message resource 0, so firstErrorRes never picks it.
 */
package app.auth2

class EmptyFieldError : AuthError(0)
