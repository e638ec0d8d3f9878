/*
 * Stand-in part of the account server (see AccountServer): the tokens it has issued, kept in
 * memory and shared with the other stand-in servers of this machine.
 *
 * Token format: an access token is an unsigned JWT, "<header>.<payload>." in base64url, whose
 * header is {"alg":"none","typ":"JWT"} and whose payload holds sub (the account id), rights,
 * profile (email, firstName, lastName, country), exp (seconds) and jti, a random value that
 * makes each token unique. A refresh token is 32 random bytes in hex. A token is valid only
 * while it is in this registry (and, for access tokens, before exp): other servers call
 * userFor(token) with the bearer token of a request and get the account id, or null
 * for a token to refuse with 401.
 */
package server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TokenRegistry {
    private static final Map<String, String> ACCESS_TOKENS = new HashMap<>();
    private static final Map<String, Long> ACCESS_EXPIRY = new HashMap<>();
    private static final Map<String, String> REFRESH_TOKENS = new HashMap<>();

    private TokenRegistry() {
    }

    /** Records a token pair issued to the account, the access token valid until expiresAtMillis. */
    static synchronized void add(String accessToken, long expiresAtMillis, String refreshToken, String userId) {
        ACCESS_TOKENS.put(accessToken, userId);
        ACCESS_EXPIRY.put(accessToken, expiresAtMillis);
        REFRESH_TOKENS.put(refreshToken, userId);
    }

    /** The account of a valid access token, or null. */
    public static synchronized String userFor(String accessToken) {
        Long expiry = ACCESS_EXPIRY.get(accessToken);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        return ACCESS_TOKENS.get(accessToken);
    }

    /** Uses up a refresh token: its account, or null; the account's earlier access tokens end. */
    static synchronized String redeemRefreshToken(String refreshToken) {
        String userId = REFRESH_TOKENS.remove(refreshToken);
        if (userId != null) {
            Iterator<Map.Entry<String, String>> it = ACCESS_TOKENS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                if (entry.getValue().equals(userId)) {
                    ACCESS_EXPIRY.remove(entry.getKey());
                    it.remove();
                }
            }
        }
        return userId;
    }
}
