/*
 * Contract for starting login and logout from an Activity and for exposing the current user.
 * isLoggedIn treats any user other than GuestUser.NO_USER as logged in.
 */
package app.auth

import android.app.Activity
import app.state.DisplayNameProvider
import app.ui2.ActivityResultHandler

interface LoginFlow : ActivityResultHandler {

  fun startLogin(activity: Activity, logoutMessage: String?)

  fun startLogout(activity: Activity, resetContent: Boolean)

  val user: UserInfo

  val tokenStore: DisplayNameProvider?

  fun isLoggedIn(): Boolean = user != GuestUser.NO_USER

  fun resetContent(activity: Activity, isSignUpFlow: Boolean, closeButtonHidden: Boolean)
}
