package ai.garletro.tv.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel

internal class ClassEndWatcher(
    private val checkRequests: ReceiveChannel<Unit>,
    private val repository: TvSessionRepository,
) : suspend (CoroutineScope) -> Boolean {
    /** Checks on each request and returns true once no current session is reachable. */
    override suspend operator fun invoke(scope: CoroutineScope): Boolean {
        checkRequests.receive()
        // Waits for the first request before checking, then rechecks only when another request
        // arrives.
        while (repository.currentSessionWhenReachable() != null) {
            checkRequests.receive()
        }
        // Never returns false; it suspends until the session is gone.
        return true
    }
}
