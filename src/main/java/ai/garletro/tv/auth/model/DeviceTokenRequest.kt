/*
 * Device id and secret for a token request; toString prints a placeholder instead of the secret.
 */
package ai.garletro.tv.auth.model

data class DeviceTokenRequest(
    val deviceId: Int,
    val secret: String,
) {
    override fun toString(): String =
        "DeviceTokenRequest(deviceId=$deviceId, secret=<redacted>)"
}
