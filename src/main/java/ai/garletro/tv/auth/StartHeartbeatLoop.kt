/*
 * Runs the repeating server heartbeat for one authenticated session as an extension of
 * TvSessionRepository, tied to the heartbeat generation it was started with. Each round waits for
 * the interval or a manual check request, then asks the token manager for an authorized heartbeat.
 * The returned session, watermark settings, WiFi fence flag and minimum version are copied into
 * the repository under its state lock. Network failures stay inside the loop with growing backoff.
 * Any other failure ends the loop and goes to one of the repository's background handlers, which
 * act only while this generation is still current.
 */
package ai.garletro.tv.auth

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

internal suspend fun TvSessionRepository.startHeartbeatLoop(
    initialWifiFenceRequired: Boolean,
    checkRequests: Channel<Unit>,
    generation: Long,
) = coroutineScope {
    // Boxed so the same flag object is shared with HeartbeatFetcher and updated here after each
    // successful heartbeat.
    val wifiFenceRequired = Ref.BooleanRef().apply { element = initialWifiFenceRequired }
    // Fenced sessions are checked every 60 000 ms, others every 600 000 ms.
    var nextDelayMillis =
        if (initialWifiFenceRequired) FENCED_HEARTBEAT_INTERVAL_MILLIS else BACKGROUND_HEARTBEAT_INTERVAL_MILLIS
    var transientFailureCount = 0

    try {
        while (isActive && !closed.get()) {
            try {
                val shouldEndSession = classEndedWhileWaiting(
                    delayMillis = nextDelayMillis,
                    checkRequests = checkRequests,
                )
                if (shouldEndSession) {
                    stopCurrentHeartbeatAndRun(generation) {
                        restartAfterSessionEnded()
                    }
                    return@coroutineScope
                }
                val result = tokenManager.authorizedRequest(
                    HeartbeatFetcher(wifiFenceRequired, this, this@startHeartbeatLoop),
                )
                // The network call can outlast a cancelHeartbeat or close; a bumped generation
                // means a newer loop or workflow owns the state, so this result is dropped.
                if (closed.get() || heartbeatGeneration.get() != generation) {
                    return@coroutineScope
                }
                logAuth(1, "auth.heartbeat.ok")
                val freshSession = result.session
                synchronized(stateLock) {
                    // Rechecked under the lock because the generation can change between the check
                    // above and acquiring stateLock.
                    if (heartbeatGeneration.get() == generation) {
                        latestSession = freshSession
                        mutableWatermarkEnabled.value = result.watermarkEnabled
                        mutableWatermarkLogoUrl.value = result.watermarkLogoUrl
                        wifiFenceRequired.element = result.wifiFenceRequired
                        publishMinSupportedVersion(result.minSupportedVersionCode)
                        // A teacher-switch pairing keeps the heartbeat running, so its saved
                        // previousSession is refreshed too; a Pairing without a previousSession is
                        // left alone.
                        when (val currentState = mutableState.value) {
                            is TvAuthState.Authenticated -> {
                                mutableState.value = TvAuthState.Authenticated(freshSession)
                            }
                            is TvAuthState.Pairing -> currentState.previousSession?.let {
                                mutableState.value = currentState.copy(previousSession = freshSession)
                            }
                            else -> Unit
                        }
                    }
                }
                // Example: a server floor of 42 with appVersionCode 40 ends the class so an update
                // can take over; the floor was already published above.
                if (result.minSupportedVersionCode > appVersionCode) {
                    endClassForForcedUpdate(generation, freshSession)
                    return@coroutineScope
                }
                transientFailureCount = 0
                nextDelayMillis = if (wifiFenceRequired.element) {
                    FENCED_HEARTBEAT_INTERVAL_MILLIS
                } else {
                    BACKGROUND_HEARTBEAT_INTERVAL_MILLIS
                }
            } catch (networkFailure: TvAuthTransportException.Network) {
                // Only the first failure of a streak is logged. The delay grows 1 s, 2 s, 4 s, 8
                // s, then stays at 15 s, and a success resets the count.
                if (transientFailureCount == 0) {
                    logAuth(2, "auth.heartbeat.failed", errorCode = "network")
                }
                nextDelayMillis = networkBackoffMillis(transientFailureCount)
                transientFailureCount++
            }
        }
    } catch (cancelled: CancellationException) {
        // Caught before the broad handlers below so cancelling the loop is never reported as a
        // heartbeat failure.
        throw cancelled
    } catch (reset: CredentialResetRequired) {
        logKeystoreFailure(reset)
        beginActivationFromBackground(generation)
    } catch (blocked: DeviceBlockedFailure) {
        showDeviceBlockedFromBackground(generation, blocked.message.orEmpty())
    } catch (terminal: TvAuthTransportException.Http) {
        // Session-ended is tested before the WiFi codes; any other HTTP error leads to Offline
        // with a startup retry.
        if (terminal.isTeachingSessionEnded) {
            stopCurrentHeartbeatAndRun(generation) {
                restartAfterSessionEnded()
            }
        } else if (
            terminal.code == TvSessionErrorCode.WIFI_ENVIRONMENT_CHANGED ||
            terminal.code == TvSessionErrorCode.WIFI_ENVIRONMENT_UNVERIFIED
        ) {
            showEnvironmentFailureFromBackground(
                generation = generation,
                message = terminal.tvVisibleMessage(
                    fallback = "This TV could not verify the classroom environment.",
                ),
            )
        } else {
            handleBackgroundFailure(generation, terminal)
        }
    } catch (failure: Throwable) {
        handleBackgroundFailure(generation, failure)
    }
}
