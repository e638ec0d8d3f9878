/*
 * Signed-in user data. The base class receives its id from accessTokenProvider.getUserId(), while
 * the userId property returns the constructor argument.
 */
package app.auth

import app.auth.client.AuthCallbacks

data class NimbusCloudUser(
  val accessTokenProvider: AuthCallbacks,
  override val userId: String,
  override val firstName: String,
  override val lastName: String,
  override val email: String,
  override val beijingAccess: BeijingAccess? = null,
):UserInfo(accessTokenProvider.getUserId(), firstName, lastName, email)
