/*
 * Binds a generation and a pairing display, so that running it in a scope updates the repository's
 * countdown for that pairing.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.PairingDisplay

import kotlinx.coroutines.CoroutineScope

internal class PairingCountdown(
    private val repository: TvSessionRepository,
    private val generation: Long,
    private val display: PairingDisplay,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        repository.updateCountdown(generation, display)
    }
}
