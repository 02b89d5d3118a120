/*
 * Request body for creating a pairing. The activation factory sets the purpose to device
 * activation and passes the raw secret through DeviceSecret.sha256, so the request keeps that
 * result rather than the secret.
 */
package ai.garletro.tv.auth.model

import ai.garletro.tv.auth.DeviceSecret
import android.os.Build

data class CreatePairingRequest(
    val purpose: PairingPurpose,
    val fingerprint: String? = null,
    val proposedSecretHash: String? = null,
    val requestedDeviceName: String? = null,
) {
    companion object {
        /**
         * The device name defaults to Build.MODEL, the model string Android reports for the
         * hardware.
         */
        fun activation(
            fingerprint: String,
            deviceSecret: String,
            requestedDeviceName: String = Build.MODEL,
        ) = CreatePairingRequest(
            purpose = PairingPurpose.DEVICE_ACTIVATION,
            fingerprint = fingerprint,
            proposedSecretHash = DeviceSecret.sha256(deviceSecret),
            requestedDeviceName = requestedDeviceName,
        )
    }
}
