/*
 * Access token with its expiresIn lifetime; toString prints a placeholder instead of the token.
 */
package ai.garletro.tv.auth.model

data class DeviceTokenDto(
    val accessToken: String,
    val expiresIn: Int,
) {
    override fun toString(): String =
        "DeviceTokenDto(accessToken=<redacted>, expiresIn=$expiresIn)"
}
