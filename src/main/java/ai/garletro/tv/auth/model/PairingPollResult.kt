/*
 * Mirrors PairingPollDto case for case, so mapping between them is direct; Approved's
 * teachingSessionId may be null.
 */
package ai.garletro.tv.auth.model

sealed interface PairingPollResult {
    data class Approved(val deviceId: Int, val teachingSessionId: Int?) : PairingPollResult
    data object AuthorizationPending : PairingPollResult
    data object Denied : PairingPollResult
    data object Expired : PairingPollResult
}
