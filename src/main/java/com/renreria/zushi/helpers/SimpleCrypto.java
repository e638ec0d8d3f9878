/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key taken from a hash of the seed
 * string. encrypt and decrypt share the private key derivation. decrypt expects exactly the layout
 * encrypt writes: 16 IV bytes followed by the cipher text, Base64-encoded as a whole.
 */
package com.renreria.zushi.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts (the stored access token) with a key derived from a seed text.
 * The result is Base64 of a random IV followed by the cipher text.
 */
public final class SimpleCrypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private SimpleCrypto() {
    }

    public static String encrypt(String seed, String clearText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on each call makes the output differ every time, even for the same seed
        // and text.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
        // The output buffer starts with the IV and has room for the cipher text after it; for
        // example, a 5-byte text pads to 16 cipher bytes, giving a 32-byte buffer.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.DEFAULT);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] in = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes become the IV, so the input must decode to at least 16 bytes.
        cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String seed) throws Exception {
        // SHA-256 yields 32 bytes, and the first 16 of them form an AES-128 key, so the same seed
        // always gives the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
