/*
 * Names the stages of logging in and out, including their failures.
 */
package app.auth

enum class LoginEvent {
  LOGIN_FLOW_STARTED,
  LOGIN,
  LOGIN_ERROR,
  LOGOUT_REQUESTED,
  LOGOUT,
  LOGOUT_AND_RESET_CONTENT,
  LOGOUT_ERROR,
}
