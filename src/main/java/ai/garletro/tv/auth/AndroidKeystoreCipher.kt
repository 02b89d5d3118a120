/*
 * Encrypts and decrypts credential bytes with one AES-256 key kept in the Android Keystore under a
 * fixed alias, using AES/GCM with a 128-bit tag. Encryption creates the key on first use and
 * returns the cipher-chosen IV together with the ciphertext as an EncryptedValue. Decryption needs
 * that same IV and only reads an existing key, so a missing key surfaces as a
 * GeneralSecurityException for the caller to handle.
 */
package ai.garletro.tv.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidKeystoreCipher : CredentialCipher {
    /**
     * load(null) must run before any getKey, containsAlias or deleteEntry call on this provider.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }

    // An unusable stored key is dropped and replaced by a freshly generated one.
    override fun encrypt(plaintext: ByteArray): EncryptedValue = try {
        encryptWith(plaintext, getOrCreateKey())
    } catch (_: GeneralSecurityException) {
        deleteKey()
        encryptWith(plaintext, generateKey())
    }

    private fun encryptWith(plaintext: ByteArray, key: SecretKey): EncryptedValue {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the cipher picks a random one; cipher.iv read afterwards is what
        // decrypt must receive.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return EncryptedValue(
            iv = cipher.iv,
            ciphertext = cipher.doFinal(plaintext),
        )
    }

    override fun decrypt(value: EncryptedValue): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getExistingKey(),
            GCMParameterSpec(GCM_TAG_BITS, value.iv),
        )
        return cipher.doFinal(value.ciphertext)
    }

    /**
     * Synchronized so concurrent first encryptions cannot both see no key and generate twice.
     */
    @Synchronized
    private fun getOrCreateKey(): SecretKey =
        keyStore.getKey(KEY_ALIAS, null) as? SecretKey ?: generateKey()

    private fun generateKey(): SecretKey = KeyGenerator
        .getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        .apply {
            init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(KEY_SIZE_BITS)
                    .build(),
            )
        }
        .generateKey()

    private fun deleteKey() {
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
    }

    /**
     * Never generates a key, because a new key could not decrypt anything written under the old
     * one.
     */
    private fun getExistingKey(): SecretKey =
        keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            ?: throw GeneralSecurityException("Android Keystore credential key is unavailable")

    private companion object {
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val KEY_ALIAS = "magibox_tv_device_master"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_SIZE_BITS = 256
        const val GCM_TAG_BITS = 128
    }
}
