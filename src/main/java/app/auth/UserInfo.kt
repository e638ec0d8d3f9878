/*
 * Sealed base of user identities; beijingAccess stays null unless a subclass overrides it.
 */
package app.auth

sealed class UserInfo(
  open val userId: String?,
  open val firstName: String,
  open val lastName: String,
  open val email: String,
) {

  data class BeijingAccess(
    val userId: StringId,
    val accessToken: Token,
  )

  open val beijingAccess: BeijingAccess? = null
}
