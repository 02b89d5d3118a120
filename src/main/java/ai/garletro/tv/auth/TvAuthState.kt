/*
 * Models every state of the TV sign-in flow as one closed set of cases, so a `when` over
 * TvAuthState can handle each one without an else branch.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.PairingDisplay
import ai.garletro.tv.auth.model.PairingPurpose
import ai.garletro.tv.auth.model.SessionSummary

sealed interface TvAuthState {
    data object Loading : TvAuthState

    /**
     * previousSession defaults to null, and remainingSeconds has no range enforced here.
     */
    data class Pairing(
        val purpose: PairingPurpose,
        val display: PairingDisplay,
        val remainingSeconds: Int,
        val previousSession: SessionSummary? = null,
    ) : TvAuthState

    data class Authenticated(
        val session: SessionSummary,
    ) : TvAuthState

    /**
     * Here action may be null.
     */
    data class EnvironmentCheck(
        val session: SessionSummary,
        val message: String,
        val action: EnvironmentCheckAction?,
    ) : TvAuthState

    data class DeviceBlocked(
        val message: String,
    ) : TvAuthState

    data class Offline(
        val message: String,
    ) : TvAuthState
}
