package ai.garletro.tv.auth.model

import androidx.annotation.Keep

/**
 * Pairing poll request body. [deviceCode] is a secret — never log it.
 */
@Keep
data class PollPairingRequest(
    val deviceCode: String,
) {
    // Defensive: never include the code in a generated toString().
    override fun toString(): String = "PollPairingRequest(deviceCode=<redacted>)"
}
