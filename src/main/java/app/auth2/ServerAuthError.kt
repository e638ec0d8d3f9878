/*
 * Has message resource 0, so firstErrorRes passes over it.
 */
package app.auth2

class ServerAuthError : AuthError(0)
