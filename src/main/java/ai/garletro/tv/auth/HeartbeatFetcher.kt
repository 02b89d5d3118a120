/*
 * Sends a heartbeat for a token, and attaches Wi-Fi observations only when the fence flag is set.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.HeartbeatResult
import ai.garletro.tv.auth.model.WifiEnvironmentSample
import ai.garletro.tv.auth.model.WifiObservationDto

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class HeartbeatFetcher(
    private val wifiFenceRequired: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val repository: TvSessionRepository,
) : suspend (String) -> HeartbeatResult {
    override suspend operator fun invoke(token: String): HeartbeatResult {
        // Null means no Wi-Fi data was asked for. An empty list means the fence is required but no
        // readings were taken, because of missing permission, disabled location services or no
        // signal.
        val observations: List<WifiObservationDto>? = if (wifiFenceRequired.element) {
            // A failing provider counts as NoSignal, so the heartbeat is still sent; a cancellation
            // goes on, and no heartbeat is sent.
            val sample = runCatching {
                repository.wifiProvider()
            }.onFailure { if (it is CancellationException) throw it }
                .getOrDefault(WifiEnvironmentSample.NoSignal)
            when (sample) {
                is WifiEnvironmentSample.Ready -> sample.observations
                WifiEnvironmentSample.PermissionRequired,
                WifiEnvironmentSample.LocationServicesDisabled,
                WifiEnvironmentSample.NoSignal -> emptyList()
            }
        } else {
            null
        }
        // The flag is read once per call, so a change made through the shared reference applies
        // from the next heartbeat.
        return repository.api.heartbeat(token, repository.appVersionCode, observations)
    }
}
