package ai.garletro.tv.auth

/**
 * Holds an encrypted payload's initialization vector and ciphertext as raw bytes.
 */
data class EncryptedValue(
    val iv: ByteArray,
    val ciphertext: ByteArray,
)
