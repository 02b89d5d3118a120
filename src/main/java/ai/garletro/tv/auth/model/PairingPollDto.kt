/*
 * Four poll outcomes; only Approved carries data: a device id and a nullable teaching session id.
 */
package ai.garletro.tv.auth.model

sealed interface PairingPollDto {
    data class Approved(val deviceId: Int, val teachingSessionId: Int?) : PairingPollDto
    data object AuthorizationPending : PairingPollDto
    data object Denied : PairingPollDto
    data object Expired : PairingPollDto
}
