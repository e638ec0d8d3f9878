/*
 * Reads one boolean flag kept encrypted in the private preferences file "ss" and forwards that
 * file's change notifications to registered listeners. The value under "ppu" and the IV under "iv"
 * are Base64 text, decrypted with an AES/CBC key that lives in AndroidKeyStore and is created on
 * first use. One instance per process comes from getInstance.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class EncryptedPrefs(val context: Context) :
  SharedPreferences.OnSharedPreferenceChangeListener {

  interface Listener {
    fun onValueChanged(key: String)
  }

  companion object {

    private const val ALIAS = "bamboopaper"

    private const val TRANSFORMATION = "AES/CBC/PKCS7Padding"

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built instance.
     */
    @Volatile
    private var INSTANCE: EncryptedPrefs? = null

    /**
     * Checks once without the lock and again inside it, so concurrent first callers create only
     * one instance; it keeps the application context, so it does not hold the caller's Activity.
     */
    fun getInstance(context: Context): EncryptedPrefs {
      return INSTANCE
        ?: synchronized(this) {
          INSTANCE ?: EncryptedPrefs(context.applicationContext)
            .also { INSTANCE = it }
        }
    }

    /**
     * Generates the key only when ALIAS is absent, so later calls return the same key; its CBC
     * mode and PKCS7 padding must match TRANSFORMATION or decryption fails.
     */
    fun getOrCreateSecretKey(): SecretKey {
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
      }

      if (!keyStore.containsAlias(ALIAS)) {
        val keyGenerator =
          KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
          )
        val parameterSpec = KeyGenParameterSpec
          .Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
          )
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
          .build()
        keyGenerator.init(parameterSpec)
        keyGenerator.generateKey()
      }

      // The cast throws if ALIAS holds an entry that is not a secret key.
      val secretKeyEntry = keyStore.getEntry(ALIAS, null) as KeyStore.SecretKeyEntry
      return secretKeyEntry.secretKey
    }
  }

  /**
   * Each listener is called in insertion order for every changed key.
   */
  val listeners = ArrayList<Listener>()

  /**
   * Registers on the same "ss" file that readFlag reads, so changes to "ppu" or "iv" reach the
   * listeners.
   */
  init {
    context.getSharedPreferences("ss", Context.MODE_PRIVATE)
      .registerOnSharedPreferenceChangeListener(this)
  }

  fun readFlag(): Boolean {
    val prefs = context.getSharedPreferences("ss", Context.MODE_PRIVATE)
    // Missing either value yields false without touching the keystore.
    if (!prefs.contains("ppu") || !prefs.contains("iv")) {
      return false
    }
    val ppu = prefs.getString("ppu", null)
    val dppu = Base64.decode(ppu, Base64.DEFAULT)
    val iv = prefs.getString("iv", null)
    val dIv = Base64.decode(iv, Base64.DEFAULT)
    // Decryption must use the same IV as encryption; parseBoolean returns true only for the text
    // "true" in any case, and any other plaintext gives false.
    return Cipher.getInstance(TRANSFORMATION).run {
      init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), IvParameterSpec(dIv))
      val decryptedByteArray = doFinal(dppu)
      java.lang.Boolean.parseBoolean(String(decryptedByteArray))
    }
  }

  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    // Notifications without a key are dropped, because listeners take a non-null key.
    key ?: return
    listeners.forEach { it.onValueChanged(key) }
  }
}
