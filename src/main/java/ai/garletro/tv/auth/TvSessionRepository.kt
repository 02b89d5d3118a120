/*
 * Drives the TV's sign-in lifecycle. Startup loads device credentials, runs device-activation or
 * teacher-login pairing as needed, optionally verifies the classroom WiFi environment, then
 * publishes Authenticated and starts a heartbeat loop. Public actions serialize on actionMutex and
 * replace the single foreground workflow, whose coroutines check a workflow generation before each
 * visible change. The heartbeat has its own generation counter, and background handlers queue
 * their work through stopCurrentHeartbeatAndRun. The heartbeat loop and the foreground workflows
 * share latestSession, the watermark flows and the state flow, guarding them with stateLock.
 * Failures become Offline states whose retryAction tells retry which step to repeat.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.CreatePairingRequest
import ai.garletro.tv.auth.model.CurrentSessionResult
import ai.garletro.tv.auth.model.PairingDisplay
import ai.garletro.tv.auth.model.PairingPollResult
import ai.garletro.tv.auth.model.PairingPurpose
import ai.garletro.tv.auth.model.PollPairingRequest
import ai.garletro.tv.auth.model.SessionSummary
import ai.garletro.tv.auth.model.WifiEnvironmentSample
import ai.garletro.tv.logging.LogIdentity
import ai.garletro.tv.logging.LogSession
import ai.garletro.tv.logging.TvLogger
import java.io.Closeable
import java.time.Clock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal const val HEARTBEAT_INTERVAL_MILLIS = 5 * 60 * 1000L

/**
 * The pairing countdown recomputes remainingSeconds once per tick.
 */
private const val COUNTDOWN_TICK_MILLIS = 1_000L

/**
 * Indexed by the consecutive network failure count; counts past the last index reuse 15 000 ms.
 */
private val NETWORK_BACKOFF_MILLIS = longArrayOf(
    1_000L,
    2_000L,
    4_000L,
    8_000L,
    15_000L,
)

/**
 * Widened to Long before multiplying, so a poll interval of 5 gives 5 000 and the product of any
 * Int and 1 000 fits.
 */
internal fun Int.secondsToMillis(): Long = Math.multiplyExact(toLong(), 1_000L)

/**
 * Example: 0 gives 1 000, 3 gives 8 000, and 4 or more give 15 000; callers pass counts starting
 * at zero.
 */
internal fun networkBackoffMillis(failureCount: Int): Long {
    return NETWORK_BACKOFF_MILLIS[failureCount.coerceAtMost(NETWORK_BACKOFF_MILLIS.lastIndex)]
}

/**
 * Used as the log errorCode. An HTTP failure with a null code and status 503 becomes http_503;
 * other throwables log their simple class name.
 */
internal fun Throwable.toErrorCode(): String {
    return when (this) {
        is TvAuthTransportException.Http -> code ?: "http_$statusCode"
        else -> javaClass.simpleName
    }
}

/**
 * Chooses the log event for a foreground failure from the step that was running.
 */
internal fun RetryAction.failureEvent(): String {
    return when (this) {
        RetryAction.Start -> "auth.session_start_failed"
        is RetryAction.Pairing -> "auth.pairing.request_failed"
        is RetryAction.EndClass -> "auth.end_class_failed"
        RetryAction.EnvironmentCheck -> "auth.environment_check_failed"
    }
}

/**
 * Maps a failure to the text shown in Offline; HTTP failures defer to tvVisibleMessage with its
 * default fallback.
 */
internal fun Throwable.userMessage(): String {
    return when (this) {
        is TvAuthTransportException.Network ->
            "Network unavailable. Check the network and try again."
        is TvAuthTransportException.InvalidResponse ->
            "Unexpected server response. Please try again later."
        is TvAuthTransportException.Http ->
            tvVisibleMessage()
        // Device identity failures get their own message instead of the generic fallback.
        is DeviceFingerprintUnavailable ->
            "Can't read the TV device identity. Please contact the administrator."
        else -> "Failed to connect to the service. Please try again later."
    }
}

/** Orchestrates TV activation, teacher authorization, and heartbeat. */
class TvSessionRepository internal constructor(
    internal val api: TvAuthApi,
    private val credentials: DeviceCredentialStore,
    internal val tokenManager: DeviceTokenManager,
    private val clock: Clock,
    io: CoroutineDispatcher,
    private val fingerprintProvider: () -> String,
    private val requestedDeviceName: String,
    internal val appVersionCode: Int,
    private val minSupportedVersionStore: MinSupportedVersionStore,
    private val logSession: LogSession,
    private val logger: TvLogger? = null,
    internal val wifiProvider: suspend () -> WifiEnvironmentSample = NoSignalSample(),
) : Closeable {
    /**
     * Set once by close; checked by isCurrent, publish and the heartbeat loop.
     */
    internal val closed = AtomicBoolean(false)
    /**
     * Incremented each time a workflow is launched or invalidated; a workflow keeps its own value
     * and stops acting once this moves past it.
     */
    private val workflowGeneration = AtomicLong(0)
    /**
     * Incremented whenever a heartbeat starts or is stopped; a loop compares it with its starting
     * value before writing state.
     */
    internal val heartbeatGeneration = AtomicLong(0)
    /**
     * SupervisorJob keeps one failed child, such as a heartbeat, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + io)
    /**
     * Serializes public actions with the queued background handlers, so their cancel-and-launch
     * steps never interleave.
     */
    private val actionMutex = Mutex()
    internal val stateLock = Any()
    private var workflowJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * The step that retry repeats from Offline; null makes retry do nothing.
     */
    private var retryAction: RetryAction? = null
    /**
     * Newest session seen from install or heartbeat; preferred over saved copies when
     * Authenticated is restored.
     */
    internal var latestSession: SessionSummary? = null
    internal val mutableState = MutableStateFlow<TvAuthState>(TvAuthState.Loading)
    /**
     * Starts at 0 until the cached floor or a server value arrives.
     */
    private val mutableMinSupportedVersionCode = MutableStateFlow(0)
    internal val mutableWatermarkEnabled = MutableStateFlow(true)
    internal val mutableWatermarkLogoUrl = MutableStateFlow<String?>(null)
    /**
     * Conflated channel of the current heartbeat loop; null until the first heartbeat starts.
     */
    private var sessionCheckRequests: SendChannel<Unit>? = null

    /** Current TV auth state. */
    val state: StateFlow<TvAuthState> = mutableState.asStateFlow()
    /** Current TV enforcement floor, including the cached value from the last cold start. */
    val minSupportedVersionCode: StateFlow<Int> = mutableMinSupportedVersionCode.asStateFlow()
    /** Server flag: whether visible per-session watermark overlays are enabled. */
    val watermarkEnabled: StateFlow<Boolean> = mutableWatermarkEnabled.asStateFlow()
    /**
     * Logo URL from the last session or heartbeat result; starts as null.
     */
    val watermarkLogoUrl: StateFlow<String?> = mutableWatermarkLogoUrl.asStateFlow()

    init {
        scope.launch {
            val cached = minSupportedVersionStore.read()
            // maxOf keeps a server value that was published before this cached read finished from
            // being lowered by the older cache.
            mutableMinSupportedVersionCode.update { current -> maxOf(current, cached) }
        }
    }

    /**
     * Discards any running workflow and heartbeat and begins again from credential loading.
     */
    suspend fun start() {
        actionMutex.withLock { if (!closed.get()) restartStartup() }
    }

    /**
     * Acts only while Offline. The branch follows retryAction, so a transient end-class failure
     * ends the class again rather than rerunning startup.
     */
    suspend fun retry() {
        actionMutex.withLock {
            if (closed.get() || state.value !is TvAuthState.Offline) return
            when (val action = retryAction) {
                RetryAction.Start -> {
                    restartStartup()
                }
                is RetryAction.Pairing -> {
                    cancelWorkflow()
                    launchWorkflow(action) { generation ->
                        runPairing(generation, action.purpose, action.previousSession)
                    }
                }
                is RetryAction.EndClass -> {
                    // The heartbeat is stopped and Loading shown again before the end-session call
                    // is repeated.
                    cancelWorkflow()
                    cancelHeartbeat()
                    publish(TvAuthState.Loading)
                    launchWorkflow(action) { generation ->
                        runEndClass(generation, action.session)
                    }
                }

                // Rechecks WiFi for the current session without clearing credentials or the token.
                RetryAction.EnvironmentCheck -> {
                    cancelWorkflow()
                    launchWorkflow(RetryAction.EnvironmentCheck) { generation ->
                        runEnvironmentCheck(generation)
                    }
                }

                // No recorded step: the Offline state stays as it is.
                null -> Unit
            }
        }
    }

    /** a failed environment scan rechecks WiFi without discarding the current session. */
    suspend fun retryEnvironmentCheck() {
        actionMutex.withLock {
            if (closed.get() || state.value !is TvAuthState.EnvironmentCheck) return
            cancelWorkflow()
            launchWorkflow(RetryAction.EnvironmentCheck) { generation ->
                runEnvironmentCheck(generation)
            }
        }
    }

    /**
     * Unlike retryEnvironmentCheck, drops the session and token and runs full startup.
     */
    suspend fun restartAfterEnvironmentFailure() {
        actionMutex.withLock {
            if (closed.get() || state.value !is TvAuthState.EnvironmentCheck) return
            restartStartup()
        }
    }

    suspend fun startTeacherSwitch() {
        actionMutex.withLock {
            if (closed.get()) return
            // The session to return to comes from Authenticated or from an existing switch; with
            // none there is nothing to switch from.
            val previousSession = synchronized(stateLock) {
                when (val currentState = mutableState.value) {
                    is TvAuthState.Authenticated -> currentState.session
                    is TvAuthState.Pairing -> currentState.previousSession
                    else -> null
                }
            } ?: return
            // A switch already in progress is not restarted, so its pairing code stays on screen.
            if (state.value is TvAuthState.Pairing) return
            // Only the workflow is cancelled; the heartbeat keeps running and refreshes the
            // pairing state's previousSession.
            cancelWorkflow()
            val action = RetryAction.Pairing(
                purpose = PairingPurpose.TEACHER_LOGIN,
                previousSession = previousSession,
            )
            launchWorkflow(action) { generation ->
                runPairing(generation, action.purpose, action.previousSession)
            }
        }
    }

    suspend fun cancelTeacherSwitch() {
        actionMutex.withLock {
            if (closed.get()) return
            // Only a teacher switch, a Pairing with a previousSession, can be cancelled;
            // first-time login pairing has nothing to return to.
            val pairing = state.value as? TvAuthState.Pairing ?: return
            val previousSession = pairing.previousSession ?: return
            // Bumping the generation first keeps the cancelled pairing from publishing after the
            // restore below.
            invalidateWorkflow()
            workflowJob?.cancel()
            workflowJob = null
            retryAction = null
            val restored = synchronized(stateLock) {
                // latestSession can be newer than the copy saved when the switch began, since the
                // heartbeat keeps refreshing it.
                latestSession ?: previousSession
            }
            publish(TvAuthState.Authenticated(restored))
        }
    }

    /** Requests an immediate server check from the running heartbeat loop. */
    fun checkSessionNow() {
        // The channel is read under the lock and sent to outside it. A conflated channel merges
        // repeated requests, and before any heartbeat has started the call does nothing.
        synchronized(stateLock) { sessionCheckRequests }?.trySend(Unit)
    }

    /** Ends the active class and returns this TV to teacher-login pairing. */
    suspend fun endClass() {
        actionMutex.withLock {
            if (closed.get()) return
            val currentSession = synchronized(stateLock) {
                // latestSession is tried first, then the visible state; with neither there is no
                // class to end.
                latestSession ?: when (val authState = mutableState.value) {
                    is TvAuthState.Authenticated -> authState.session
                    is TvAuthState.Pairing -> authState.previousSession
                    else -> null
                }
            } ?: return

            cancelWorkflow()
            // The heartbeat is stopped before the end-session call so it cannot republish the
            // session being ended.
            cancelHeartbeat()
            publish(TvAuthState.Loading)
            // Recorded as the retry step, so a transient failure ends this same session on retry.
            val action = RetryAction.EndClass(currentSession)
            launchWorkflow(action) { generation ->
                runEndClass(generation, currentSession)
            }
        }
    }

    override fun close() {
        // compareAndSet makes close idempotent: only the first call tears down.
        if (!closed.compareAndSet(false, true)) return
        invalidateWorkflow()
        workflowJob?.cancel()
        workflowJob = null
        cancelHeartbeat()
        tokenManager.invalidateToken()
        latestSession = null
        // Cancelling the scope also stops any coroutines queued by stopCurrentHeartbeatAndRun.
        scope.cancel()
    }

    /**
     * Jobs are cancelled and the token dropped before Loading is shown and the new startup is
     * launched with a fresh generation.
     */
    private fun restartStartup() {
        cancelWorkflow()
        cancelHeartbeat()
        latestSession = null
        tokenManager.invalidateToken()
        publish(TvAuthState.Loading)
        launchWorkflow(RetryAction.Start) { generation -> runStartup(generation) }
    }

    private fun launchWorkflow(
        action: RetryAction,
        block: suspend (Long) -> Unit,
    ) {
        // Each launch takes a new generation, so the isCurrent checks of any older workflow start
        // failing.
        val generation = workflowGeneration.incrementAndGet()
        retryAction = action
        // Cancellation is rethrown. A credential reset re-activates the TV and a blocked device
        // shows DeviceBlocked; any other failure goes to handleFailure, which publishes only when
        // the generation is still current.
        workflowJob = scope.launch(block = WorkflowRunner(block, generation, this, action))
    }

    private suspend fun runStartup(generation: Long) {
        // A keystore reset is logged, and the TV goes straight to device activation with
        // credentials loaded again.
        val device = try {
            credentials.loadOrCreate()
        } catch (failure: CredentialResetRequired) {
            logKeystoreFailure(failure)
            runActivationAfterCredentialReset(generation)
            return
        }
        // Checked after each suspending call, since cancelWorkflow may have replaced this run in
        // the meantime.
        if (!isCurrent(generation)) return
        val deviceId = device.deviceId
        syncLogIdentity(deviceId)
        // No bound device id means the TV has not been activated, so activation pairing runs.
        if (deviceId == null) {
            runPairing(generation, PairingPurpose.DEVICE_ACTIVATION, previousSession = null)
            return
        }
        val currentSession = tokenManager.authorizedRequest { token -> api.currentSession(token) }
        if (!isCurrent(generation)) return
        // A null currentSession means no teacher is signed in, so teacher-login pairing starts;
        // otherwise the session is installed.
        if (currentSession == null) {
            runPairing(generation, PairingPurpose.TEACHER_LOGIN, previousSession = null)
        } else {
            installAuthenticatedSession(generation, currentSession)
        }
    }

    internal suspend fun runActivationAfterCredentialReset(generation: Long) {
        if (!isCurrent(generation)) return
        // Loads credentials again so the log identity follows what the store now holds.
        syncLogIdentity(credentials.loadOrCreate().deviceId)
        if (!isCurrent(generation)) return
        runPairing(generation, PairingPurpose.DEVICE_ACTIVATION, previousSession = null)
    }

    private fun syncLogIdentity(deviceId: Int?) {
        logSession.onIdentityChanged(
            if (deviceId == null) LogIdentity.Anonymous else LogIdentity.Device(deviceId),
        )
    }

    private suspend fun runPairing(
        generation: Long,
        purpose: PairingPurpose,
        previousSession: SessionSummary?,
    ) {
        // Each round shows a new pairing code. Denied or expired codes loop to a fresh code unless
        // there is a session to fall back to.
        while (true) {
            if (!isCurrent(generation) || !coroutineContext.isActive) return
            val display = createPairing(purpose)
            if (!isCurrent(generation)) return
            logAuth(
                level = 1,
                event = "auth.pairing.created",
                attrs = mapOf("purpose" to purpose.name),
            )
            // previousSession is swapped for latestSession when the heartbeat holds a newer copy.
            publish(
                TvAuthState.Pairing(
                    purpose = purpose,
                    display = display,
                    remainingSeconds = display.expiresIn,
                    previousSession = previousSession?.let { synchronized(stateLock) { latestSession ?: it } },
                ),
            )

            val polled = coroutineScope {
                // The countdown runs beside polling. cancelAndJoin in finally stops it before this
                // round's outcome is handled, including when polling throws.
                val countdown = launch(block = PairingCountdown(this@TvSessionRepository, generation, display))
                try {
                    pollUntilTerminal(generation, display)
                } finally {
                    countdown.cancelAndJoin()
                }
            }
            if (!isCurrent(generation)) return

            when (polled) {
                is PairingPollResult.AuthorizationPending -> continue
                is PairingPollResult.Approved -> {
                    handleApproval(generation, purpose, polled)
                    return
                }
                PairingPollResult.Denied,
                PairingPollResult.Expired,
                -> {
                    logAuth(
                        level = 2,
                        event = if (polled == PairingPollResult.Denied) {
                            "auth.pairing.denied"
                        } else {
                            "auth.pairing.expired"
                        },
                        attrs = mapOf("purpose" to purpose.name),
                    )
                    // A teacher switch falls back to the session it came from, preferring the
                    // heartbeat's latest copy, and clears retryAction; the return inside
                    // synchronized leaves runPairing.
                    if (previousSession != null) {
                        synchronized(stateLock) {
                            if (!isCurrent(generation)) return
                            retryAction = null
                            mutableState.value = TvAuthState.Authenticated(
                                latestSession ?: previousSession,
                            )
                        }
                        return
                    }
                    // First-time pairing has no fallback, so a new code is requested.
                    continue
                }
            }
        }
    }

    /**
     * Activation sends the device fingerprint and secret without a token; teacher login goes
     * through an authorized request.
     */
    private suspend fun createPairing(purpose: PairingPurpose): PairingDisplay = when (purpose) {
        PairingPurpose.DEVICE_ACTIVATION -> {
            val device = credentials.loadOrCreate()
            api.createPairing(
                CreatePairingRequest.activation(
                    fingerprint = fingerprintProvider(),
                    deviceSecret = device.secret,
                    requestedDeviceName = requestedDeviceName,
                ),
            )
        }
        PairingPurpose.TEACHER_LOGIN -> tokenManager.authorizedRequest { token ->
            api.createPairing(CreatePairingRequest(PairingPurpose.TEACHER_LOGIN), token)
        }
    }

    private suspend fun pollUntilTerminal(
        generation: Long,
        display: PairingDisplay,
    ): PairingPollResult {
        var consecutiveNetworkFailures = 0
        // pollInterval is in seconds, so 5 gives a 5 000 ms wait before each poll.
        var nextDelayMillis = display.pollInterval.secondsToMillis()
        while (true) {
            if (!isCurrent(generation) || !coroutineContext.isActive) {
                // Thrown as cancellation, so the workflow runner rethrows it instead of passing it
                // to handleFailure.
                throw CancellationException("Pairing stopped")
            }
            delay(nextDelayMillis)
            if (!isCurrent(generation)) {
                throw CancellationException("Pairing was replaced")
            }
            try {
                val result = api.poll(
                    PollPairingRequest(deviceCode = display.deviceCode),
                )
                if (!isCurrent(generation)) throw CancellationException("Pairing was replaced")
                consecutiveNetworkFailures = 0
                nextDelayMillis = display.pollInterval.secondsToMillis()
                // A pending answer keeps the loop polling, so it is never returned.
                if (result is PairingPollResult.AuthorizationPending) continue
                return result
            } catch (failure: TvAuthTransportException.Network) {
                // Post-increment: the first failure of a streak is logged and waits 1 000 ms, the
                // second 2 000 ms, and the fifth and later 15 000 ms.
                if (consecutiveNetworkFailures++ == 0) {
                    logAuth(
                        level = 2,
                        event = "auth.pairing.poll_failed",
                        errorCode = "network",
                    )
                }
                nextDelayMillis = networkBackoffMillis(consecutiveNetworkFailures - 1)
            }
        }
    }

    internal suspend fun updateCountdown(generation: Long, display: PairingDisplay) {
        // The deadline is fixed before the first tick, so slow ticks do not stretch the countdown.
        val expiresAtMillis = clock.millis() + display.expiresIn.secondsToMillis()
        if (!isCurrent(generation) || !coroutineContext.isActive) return
        delay(COUNTDOWN_TICK_MILLIS)
        while (true) {
            if (!isCurrent(generation)) return
            val remainingMillis = (expiresAtMillis - clock.millis()).coerceAtLeast(0)
            // Rounded up: 1 500 ms left shows 2, and anything at or past the deadline shows 0.
            val secondsRemaining = ceil(remainingMillis / 1_000.0).toInt()
            synchronized(stateLock) {
                val currentState = mutableState.value
                // Only the pairing that started this countdown is updated; a newer code's state is
                // left alone.
                if (
                    currentState is TvAuthState.Pairing &&
                    currentState.display.deviceCode == display.deviceCode
                ) {
                    mutableState.value = currentState.copy(remainingSeconds = secondsRemaining)
                }
            }
            if (!isCurrent(generation) || !coroutineContext.isActive) return
            delay(COUNTDOWN_TICK_MILLIS)
        }
    }

    private suspend fun handleApproval(
        generation: Long,
        purpose: PairingPurpose,
        approval: PairingPollResult.Approved,
    ) {
        if (!isCurrent(generation)) return
        if (purpose == PairingPurpose.DEVICE_ACTIVATION) {
            // Activation approval binds the server's device id, switches the log identity and
            // invalidates the token before the session lookup below.
            credentials.bindDeviceId(approval.deviceId)
            syncLogIdentity(approval.deviceId)
            tokenManager.invalidateToken()
            if (!isCurrent(generation)) return
        }
        logAuth(
            level = 1,
            event = "auth.pairing.approved",
            attrs = mapOf("purpose" to purpose.name),
        )
        val currentSession = tokenManager.authorizedRequest { token -> api.currentSession(token) }
        if (!isCurrent(generation)) return
        if (currentSession != null) {
            installAuthenticatedSession(generation, currentSession)
        } else {
            // No teacher session yet: fall back to teacher-login pairing.
            runPairing(generation, PairingPurpose.TEACHER_LOGIN, previousSession = null)
        }
    }

    /**
     * The session is ended on the server first; if that call throws, latestSession and the visible
     * state are left for the workflow's failure handling.
     */
    internal suspend fun runEndClass(generation: Long, session: SessionSummary) {
        tokenManager.authorizedRequest { token ->
            api.endSession(token)
        }
        if (!isCurrent(generation)) return
        logAuth(
            level = 1,
            event = "auth.session_ended",
            attrs = mapOf("sessionId" to session.sessionId),
        )
        synchronized(stateLock) {
            // Cleared only while it still holds the ended session id, so a different session
            // recorded meanwhile survives.
            if (latestSession?.sessionId == session.sessionId) latestSession = null
        }
        // Device activation is kept; only teacher login is repeated.
        runPairing(generation, PairingPurpose.TEACHER_LOGIN, previousSession = null)
    }

    private suspend fun installAuthenticatedSession(
        generation: Long,
        currentSession: CurrentSessionResult,
    ) {
        if (!isCurrent(generation)) return
        // Any older heartbeat is stopped before the new session's values are written, so it cannot
        // overwrite them.
        cancelHeartbeat()
        synchronized(stateLock) {
            if (!isCurrent(generation)) return
            latestSession = currentSession.session
            mutableWatermarkEnabled.value = currentSession.watermarkEnabled
            mutableWatermarkLogoUrl.value = currentSession.watermarkLogoUrl
        }
        // Fenced sessions show a scanning EnvironmentCheck with no action and stay unauthenticated
        // until the server accepts a WiFi sample.
        if (currentSession.wifiFenceRequired) {
            publish(
                TvAuthState.EnvironmentCheck(
                    session = currentSession.session,
                    message = "Checking the classroom network environment…",
                    action = null,
                ),
            )
            verifyEnvironment(generation, currentSession)
        } else {
            completeAuthentication(currentSession)
        }
    }

    private suspend fun runEnvironmentCheck(generation: Long) {
        val currentSession = tokenManager.authorizedRequest { token ->
            api.currentSession(token)
        }
        if (!isCurrent(generation)) return
        if (currentSession == null) {
            runPairing(generation, PairingPurpose.TEACHER_LOGIN, previousSession = null)
            return
        }
        // Re-run the WiFi fence check through the normal install path.
        installAuthenticatedSession(generation, currentSession)
    }

    private suspend fun verifyEnvironment(
        generation: Long,
        currentSession: CurrentSessionResult,
    ) {
        // A provider that throws is treated the same as NoSignal.
        val sample = runCatching { wifiProvider() }.getOrDefault(WifiEnvironmentSample.NoSignal)
        val observations = when (sample) {
            WifiEnvironmentSample.PermissionRequired -> {
                showEnvironmentAction(
                    generation = generation,
                    session = currentSession.session,
                    message = "Allow location access so this TV can verify the classroom WiFi environment.",
                    action = EnvironmentCheckAction.REQUEST_PERMISSION,
                )
                return
            }
            WifiEnvironmentSample.LocationServicesDisabled -> {
                showEnvironmentAction(
                    generation = generation,
                    session = currentSession.session,
                    message = "Turn on the system location service to scan the classroom WiFi environment.",
                    action = EnvironmentCheckAction.OPEN_LOCATION_SETTINGS,
                )
                return
            }
            WifiEnvironmentSample.NoSignal -> {
                showEnvironmentAction(
                    generation = generation,
                    session = currentSession.session,
                    message = "No usable WiFi environment was found. Check WiFi and try again.",
                    action = EnvironmentCheckAction.RETRY_SCAN,
                )
                return
            }
            is WifiEnvironmentSample.Ready -> sample.observations
        }
        // A Ready sample with no observations is handled like NoSignal.
        if (observations.isEmpty()) {
            showEnvironmentAction(
                generation = generation,
                session = currentSession.session,
                message = "No usable WiFi environment was found. Check WiFi and try again.",
                action = EnvironmentCheckAction.RETRY_SCAN,
            )
            return
        }

        val heartbeat = try {
            tokenManager.authorizedRequest { token ->
                api.heartbeat(
                    bearer = token,
                    appVersionCode = appVersionCode,
                    wifi = observations,
                )
            }
        } catch (failure: TvAuthTransportException.Http) {
            if (failure.isTeachingSessionEnded) {
                // restartAfterSessionEnded cancels the running workflow, so it runs in a separate
                // coroutine under the action mutex, and only if this workflow is still current.
                scope.launch {
                    actionMutex.withLock {
                        if (isCurrent(generation)) restartAfterSessionEnded()
                    }
                }
            } else {
                // Other HTTP failures ask for a new login; exception types not caught here
                // propagate to the workflow runner.
                showEnvironmentAction(
                    generation = generation,
                    session = currentSession.session,
                    message = failure.tvVisibleMessage("This TV could not verify the classroom environment."),
                    action = EnvironmentCheckAction.RELOGIN,
                )
            }
            return
        } catch (failure: TvAuthTransportException.Network) {
            showEnvironmentAction(
                generation = generation,
                session = currentSession.session,
                message = "Network unavailable. Check the network and try again.",
                action = EnvironmentCheckAction.RETRY_SCAN,
            )
            return
        }
        if (!isCurrent(generation)) return
        // Publish the server's minimum version before the session becomes authenticated.
        publishMinSupportedVersion(heartbeat.minSupportedVersionCode)
        // The heartbeat's session and flags replace those from the earlier lookup, and the
        // heartbeat loop starts with its fence flag.
        completeAuthentication(
            CurrentSessionResult(
                session = heartbeat.session,
                watermarkEnabled = heartbeat.watermarkEnabled,
                watermarkLogoUrl = heartbeat.watermarkLogoUrl,
                wifiFenceRequired = heartbeat.wifiFenceRequired,
            ),
        )
    }

    private fun showEnvironmentAction(
        generation: Long,
        session: SessionSummary,
        message: String,
        action: EnvironmentCheckAction,
    ) {
        // Stale workflows return without touching state.
        if (!isCurrent(generation)) return
        retryAction = RetryAction.EnvironmentCheck
        publish(
            TvAuthState.EnvironmentCheck(
                session = session,
                message = message,
                action = action,
            ),
        )
    }

    /**
     * Performs no generation check itself; callers check isCurrent before calling it.
     */
    private fun completeAuthentication(currentSession: CurrentSessionResult) {
        val session = currentSession.session
        synchronized(stateLock) {
            latestSession = session
            mutableWatermarkEnabled.value = currentSession.watermarkEnabled
            mutableWatermarkLogoUrl.value = currentSession.watermarkLogoUrl
            mutableState.value = TvAuthState.Authenticated(session)
        }
        retryAction = null
        logAuth(
            level = 1,
            event = "auth.session_started",
            attrs = mapOf(
                "sessionId" to session.sessionId,
                "teacherId" to session.teacherId,
                "campusId" to session.campusId,
            ),
        )
        // Started last, so the loop begins after the session and watermark values are in place.
        startHeartbeat(initialWifiFenceRequired = currentSession.wifiFenceRequired)
    }

    /**
     * Starts the heartbeat loop for the authenticated session. Manual checks arrive through
     * [sessionCheckRequests]; the loop stops once its heartbeat generation is replaced.
     */
    private fun startHeartbeat(
        initialWifiFenceRequired: Boolean,
    ) = synchronized(stateLock) {
        // The loop and stopCurrentHeartbeatAndRun compare against this value; an older loop that
        // is still running sees a mismatch and stops writing state.
        val generation = heartbeatGeneration.incrementAndGet()
        // CONFLATED keeps at most one pending check, so repeated checkSessionNow calls while the
        // loop is busy produce a single extra check.
        val checkRequests = Channel<Unit>(Channel.CONFLATED)
        sessionCheckRequests = checkRequests
        heartbeatJob = scope.launch {
            startHeartbeatLoop(initialWifiFenceRequired, checkRequests, generation)
        }
    }

    /**
     * Returns true once a manual check finds no current session and false when the ordinary
     * heartbeat interval elapses.
     */
    internal suspend fun classEndedWhileWaiting(
        delayMillis: Long,
        checkRequests: ReceiveChannel<Unit>,
    ): Boolean = withTimeoutOrNull(delayMillis, ClassEndWatcher(checkRequests, this)) ?: false

    internal suspend fun currentSessionWhenReachable(): CurrentSessionResult? {
        var failureCount = 0
        while (true) {
            try {
                // Returns null when the server has no session. Network failures are retried
                // without limit after 1 s, 2 s, 4 s, 8 s, then 15 s each; other failures
                // propagate.
                return tokenManager.authorizedRequest { token -> api.currentSession(token) }
            } catch (_: TvAuthTransportException.Network) {
                delay(networkBackoffMillis(failureCount))
                failureCount += 1
            }
        }
    }

    /** Publishes the server's minimum version and persists it whenever it changes. */
    internal fun publishMinSupportedVersion(value: Int) {
        // The store is written only on a change, and the new value replaces the old one even when
        // it is lower.
        if (mutableMinSupportedVersionCode.value == value) return
        mutableMinSupportedVersionCode.value = value
        minSupportedVersionStore.write(value)
    }

    /** Stops the heartbeat and ends the class so a required update can take over. */
    internal fun endClassForForcedUpdate(generation: Long, session: SessionSummary) {
        stopCurrentHeartbeatAndRun(generation) {
            cancelWorkflow()
            publish(TvAuthState.Loading)
            // Recorded as an EndClass retry, so a transient failure ends the same session again on
            // retry.
            launchWorkflow(RetryAction.EndClass(session), ForcedUpdateEndClass(this, session))
        }
    }

    /** Stops the heartbeat and restarts device activation pairing. */
    internal fun beginActivationFromBackground(generation: Long) {
        stopCurrentHeartbeatAndRun(generation) {
            cancelWorkflow()
            // The token and latestSession are dropped because the device credentials were reset.
            tokenManager.invalidateToken()
            latestSession = null
            publish(TvAuthState.Loading)
            val action = RetryAction.Pairing(
                purpose = PairingPurpose.DEVICE_ACTIVATION,
                previousSession = null,
            )
            launchWorkflow(action, ActivationAfterReset(this))
        }
    }

    internal fun showDeviceBlockedFromBackground(generation: Long, message: String) {
        stopCurrentHeartbeatAndRun(generation) {
            cancelWorkflow()
            latestSession = null
            tokenManager.invalidateToken()
            // The log identity returns to anonymous along with the token and session.
            syncLogIdentity(null)
            retryAction = null
            logAuth(
                level = 2,
                event = "auth.device_blocked",
                message = message,
            )
            publish(TvAuthState.DeviceBlocked(message))
        }
    }

    internal fun restartAfterSessionEnded() {
        // Logged before restartStartup, which clears latestSession, so the ended session's id is
        // still available.
        logAuth(
            level = 1,
            event = "auth.session_ended_by_server",
            errorCode = TvSessionErrorCode.SESSION_ENDED,
            attrs = mapOf("sessionId" to synchronized(stateLock) { latestSession?.sessionId }),
        )
        restartStartup()
    }

    /** Stops the heartbeat and shows an offline state that retries from startup. */
    internal fun handleBackgroundFailure(generation: Long, failure: Throwable) {
        stopCurrentHeartbeatAndRun(generation) {
            cancelWorkflow()
            logAuth(
                level = 2,
                event = "auth.heartbeat.failed",
                errorCode = failure.toErrorCode(),
            )
            // Retrying from this Offline state reruns full startup.
            publishOffline(RetryAction.Start, failure.userMessage())
        }
    }

    /**
     * Stops the heartbeat and shows an environment failure for the latest session, or an
     * offline state when there is no session.
     */
    internal fun showEnvironmentFailureFromBackground(generation: Long, message: String) {
        stopCurrentHeartbeatAndRun(generation) {
            cancelWorkflow()
            val session = latestSession
            if (session == null) {
                publishOffline(RetryAction.Start, message)
            } else {
                retryAction = RetryAction.EnvironmentCheck
                publish(
                    TvAuthState.EnvironmentCheck(
                        session = session,
                        message = message,
                        action = EnvironmentCheckAction.RELOGIN,
                    ),
                )
            }
        }
    }

    /**
     * Runs in a new coroutine, so the calling heartbeat loop can return while the action waits for
     * actionMutex. The action runs only if this heartbeat is still current, so repeated calls for
     * one generation run it once.
     */
    internal fun stopCurrentHeartbeatAndRun(generation: Long, action: () -> Unit) {
        scope.launch {
            actionMutex.withLock {
                synchronized(stateLock) {
                    if (!closed.get() && heartbeatGeneration.get() == generation) {
                        // Bumping the generation marks this loop as stopped; the job reference is
                        // dropped without cancelling, since each caller in the loop returns right
                        // after queuing this.
                        heartbeatGeneration.incrementAndGet()
                        heartbeatJob = null
                        action()
                    }
                }
            }
        }
    }

    /**
     * Unlike the background variant, this replaces a blank message with DEFAULT_BLOCKED_MESSAGE.
     */
    internal fun showDeviceBlocked(generation: Long, message: String) {
        if (!isCurrent(generation)) return
        cancelHeartbeat()
        latestSession = null
        tokenManager.invalidateToken()
        syncLogIdentity(null)
        retryAction = null
        publish(TvAuthState.DeviceBlocked(message.ifBlank { DEFAULT_BLOCKED_MESSAGE }))
    }

    internal fun handleFailure(generation: Long, action: RetryAction, failure: Throwable) {
        // Blocked-device HTTP errors go to DeviceBlocked whatever step failed.
        if (failure is TvAuthTransportException.Http && failure.isDeviceBlocked()) {
            showDeviceBlocked(
                generation,
                failure.tvVisibleMessage(DEFAULT_BLOCKED_MESSAGE),
            )
            return
        }
        // A transient failure keeps the failed step for retry, so a transient end-class failure
        // retries the end-class call; anything else retries from startup.
        val recoveredAction = if (failure.isTransient) action else RetryAction.Start
        synchronized(stateLock) {
            // The check, the log and the Offline write share one lock hold, so a stale workflow
            // neither logs nor publishes.
            if (!isCurrent(generation)) return
            logAuth(
                level = 2,
                event = action.failureEvent(),
                errorCode = failure.toErrorCode(),
            )
            publishOffline(recoveredAction, failure.userMessage())
        }
    }

    private fun publishOffline(action: RetryAction, message: String) {
        // Sets retryAction and the Offline state in the same lock hold.
        synchronized(stateLock) {
            retryAction = action
            mutableState.value = TvAuthState.Offline(message)
        }
    }

    private fun publish(next: TvAuthState) {
        // The early return skips the lock after close; the second check inside the lock catches a
        // close that lands in between.
        if (closed.get()) return
        synchronized(stateLock) {
            if (!closed.get()) mutableState.value = next
        }
    }

    private fun cancelWorkflow() {
        // The generation is bumped before cancelling, so the old coroutine's isCurrent checks fail
        // even before cancellation reaches it.
        invalidateWorkflow()
        workflowJob?.cancel()
        workflowJob = null
    }

    internal fun cancelHeartbeat() = synchronized(stateLock) {
        // Bumping the heartbeat generation makes a loop that is mid-request drop its result, even
        // before cancellation is delivered.
        heartbeatGeneration.incrementAndGet()
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /** Bumps the workflow generation so older workflows stop changing visible state. */
    private fun invalidateWorkflow() {
        workflowGeneration.incrementAndGet()
    }

    /**
     * Current only while the repository is open and no newer workflow has been launched or
     * invalidated.
     */
    internal fun isCurrent(generation: Long): Boolean =
        !closed.get() && workflowGeneration.get() == generation

    internal fun logAuth(
        level: Int,
        event: String,
        message: String? = null,
        errorCode: String? = null,
        attrs: Map<String, Any?>? = null,
    ) {
        // Does nothing when no logger was supplied.
        logger?.log(
            level = level,
            category = "auth",
            event = event,
            message = message,
            errorCode = errorCode,
            attrs = attrs,
        )
    }

    internal fun logKeystoreFailure(failure: CredentialResetRequired) {
        // Reports the underlying keystore cause's message and class name, using unknown when there
        // is no cause.
        val cause = failure.cause
        logAuth(
            level = TvLogger.LEVEL_ERROR,
            event = "auth.keystore_failed",
            message = cause?.message,
            errorCode = cause?.javaClass?.simpleName ?: "unknown",
        )
    }

}

/**
 * Delay between heartbeats when no WiFi fence is required: 600 000 ms.
 */
internal const val BACKGROUND_HEARTBEAT_INTERVAL_MILLIS = 10 * 60 * 1_000L
/**
 * Delay when the fence is required: 60 000 ms, a tenth of the background interval.
 */
internal const val FENCED_HEARTBEAT_INTERVAL_MILLIS = 60 * 1_000L
