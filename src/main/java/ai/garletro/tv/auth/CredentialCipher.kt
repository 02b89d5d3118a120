/*
 * Encrypts bytes into an EncryptedValue; only decrypt declares GeneralSecurityException on
 * failure.
 */
package ai.garletro.tv.auth

import java.security.GeneralSecurityException

internal interface CredentialCipher {
    fun encrypt(plaintext: ByteArray): EncryptedValue

    @Throws(GeneralSecurityException::class)
    fun decrypt(value: EncryptedValue): ByteArray
}
