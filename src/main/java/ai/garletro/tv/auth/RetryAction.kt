/*
 * Names the step to repeat: start, environment check, pairing for a purpose with an optional
 * earlier session, or ending a given session's class.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.PairingPurpose
import ai.garletro.tv.auth.model.SessionSummary

internal sealed interface RetryAction {
    data object Start : RetryAction
    data object EnvironmentCheck : RetryAction
    data class Pairing(val purpose: PairingPurpose, val previousSession: SessionSummary?) : RetryAction
    data class EndClass(val session: SessionSummary) : RetryAction
}
