package ai.garletro.tv.auth.model

data class PairingDisplayDto(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String,
    val expiresIn: Int,
    val pollInterval: Int,
) {
    fun toDomain(): PairingDisplay = PairingDisplay(
        deviceCode = deviceCode,
        userCode = userCode,
        verificationUri = verificationUri,
        verificationUriComplete = verificationUriComplete,
        expiresIn = expiresIn,
        pollInterval = pollInterval,
    )

    /**
     * Follows PairingDisplay's redaction: both codes and the base URI are masked, and the complete
     * URI is left out of the string entirely.
     */
    override fun toString(): String =
        "PairingDisplayDto(userCode=<redacted>, verificationUri=<redacted>, expiresIn=$expiresIn, pollInterval=$pollInterval, deviceCode=<redacted>)"
}
