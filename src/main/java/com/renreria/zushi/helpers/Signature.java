package com.renreria.zushi.helpers;

import java.nio.charset.Charset;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is the service class which helps for the creating the signature key.
 * This creates the HMACSHA1 of the given data as a hex string.
 */


public class Signature {

  private static final String SECRET_KEY = "YOUR_SECRET_KEY";
  private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

  /**
   * Returns the HMAC-SHA1 of data's UTF-8 bytes as 40 lowercase hex characters. Any failure,
   * including null data, is rethrown as SignatureException.
   */
  public static String calculateHMAC(String data) throws SignatureException {
    String result;
    try {
        SecretKeySpec signingKey = new SecretKeySpec(SECRET_KEY.getBytes(), HMAC_SHA1_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);
        byte[] bytes = mac.doFinal(data.getBytes(Charset.forName("UTF-8")));
        StringBuilder hash = new StringBuilder();
        for (byte aByte : bytes) {
          // %02x keeps the leading zero: 0x0a becomes "0a", and a negative byte becomes two
          // digits, for example -1 becomes "ff".
          String hex = String.format("%02x", aByte);
          hash.append(hex);
        }
        result = hash.toString();
    } catch (Exception e) {
        throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
    }
    return result;
  }

}
