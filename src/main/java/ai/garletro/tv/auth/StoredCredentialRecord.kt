/*
 * Groups the iv and ciphertext strings with an optional device ID kept beside them.
 */
package ai.garletro.tv.auth

internal data class StoredCredentialRecord(
    val iv: String,
    val ciphertext: String,
    val deviceId: Int?,
)
