/*
 * Runs a generation-bound step and routes its failures: a cancellation is rethrown, device
 * blocking shows a message, and any other error goes to the repository's failure handler with the
 * retry action.
 */
package ai.garletro.tv.auth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class WorkflowRunner(
    private val block: suspend (Long) -> Unit,
    private val generation: Long,
    private val repository: TvSessionRepository,
    private val action: RetryAction,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            block(generation)
        } catch (error: CancellationException) {
            throw error
        } catch (error: CredentialResetRequired) {
            repository.logKeystoreFailure(error)
            // A credential reset is acted on only while this generation is current. It then stops
            // the heartbeat, drops the token and the cached session, and activates again.
            if (!repository.isCurrent(generation)) return
            repository.cancelHeartbeat()
            repository.tokenManager.invalidateToken()
            repository.latestSession = null
            repository.runActivationAfterCredentialReset(generation)
        } catch (error: DeviceBlockedFailure) {
            repository.showDeviceBlocked(generation, error.message.orEmpty())
        } catch (error: Throwable) {
            repository.handleFailure(generation, action, error)
        }
    }
}
