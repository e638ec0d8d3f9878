/*
 * Empty guest identity; NO_USER is the shared signed-out user that LoginFlow compares against.
 */
package app.auth

class GuestUser() : UserInfo(null, "", "","") {

  companion object {

    val NO_USER = GuestUser()
  }
}
