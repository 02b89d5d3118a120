/*
 * Pairs a device ID, which may be null, with a secret, and toString masks the secret in any
 * printed form.
 */
package ai.garletro.tv.auth

data class StoredDeviceCredential(val deviceId: Int?, val secret: String) {
    override fun toString(): String = "StoredDeviceCredential(deviceId=$deviceId, secret=<redacted>)"
}
