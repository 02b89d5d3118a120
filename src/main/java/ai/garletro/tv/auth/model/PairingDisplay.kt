/*
 * Holds the pairing codes, verification links and timing values shown while a device waits to be
 * paired.
 */
package ai.garletro.tv.auth.model

data class PairingDisplay(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String,
    val expiresIn: Int,
    val pollInterval: Int,
) {
    /**
     * The QR payload is the complete verification URI, unchanged.
     */
    fun qrPayload(): String = verificationUriComplete

    /**
     * Masks both codes and the base URI and omits the complete URI from the string form.
     */
    override fun toString(): String =
        "PairingDisplay(userCode=<redacted>, verificationUri=<redacted>, expiresIn=$expiresIn, pollInterval=$pollInterval, deviceCode=<redacted>)"
}
