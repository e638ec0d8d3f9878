/*
 * Contract for deriving key bytes of a requested size from a seed, immutably.
 */
package app.crypto.derive;

import com.google.errorprone.annotations.Immutable;

import java.security.GeneralSecurityException;

@Immutable
public interface KeyDeriver {

    byte[] derive(int keySize, byte[] seed) throws GeneralSecurityException;

}
