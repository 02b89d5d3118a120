/*
 * Connects the logging pieces into one process-wide singleton: init installs the crash handler and
 * records the startup synchronously, then queues a fixed sequence of setup steps on the single
 * tv-log worker thread. Most collaborators are lazy properties that read appContext or each other,
 * so they are built on first use after init has set the context. For example, logger only pulls in
 * the settings poller and the urgent trigger when it logs. After setup, a coroutine loop on the
 * same worker uploads, polls settings, runs collect commands, sends one snapshot and samples
 * runtime, then sleeps for the delay that nextUploadDelayMs derives from the upload outcome.
 * Failures are turned into selfcheck events or swallowed rather than reaching the app.
 */
package ai.garletro.tv.logging

import ai.garletro.tv.auth.AndroidKeystoreCredentialStore
import ai.garletro.tv.auth.DeviceCredentialStore
import ai.garletro.tv.auth.DeviceFingerprintProvider
import ai.garletro.tv.auth.DeviceTokenManager
import ai.garletro.tv.auth.TvAuthApi
import ai.garletro.tv.auth.TvAuthApiFactory
import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.time.Clock
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** `onTrimMemory` [level]의 안정적 이름이다. */
fun trimMemoryLevelName(level: Int): String =
  when (level) {
    TRIM_MEMORY_RUNNING_MODERATE -> "running_moderate"
    TRIM_MEMORY_RUNNING_LOW -> "running_low"
    TRIM_MEMORY_RUNNING_CRITICAL -> "running_critical"
    TRIM_MEMORY_UI_HIDDEN -> "ui_hidden"
    TRIM_MEMORY_BACKGROUND -> "background"
    TRIM_MEMORY_MODERATE -> "moderate"
    // Any level outside these seven constants falls through to the else branch, so for example 42
    // becomes "unknown_42" instead of failing.
    TRIM_MEMORY_COMPLETE -> "complete"
    else -> "unknown_$level"
  }

// 수동 수집 번들의 reason 과 허용되는 번들 reason 목록.
const val COLLECT_BUNDLE_REASON = "manual"
/**
 * COLLECT_BUNDLE_REASON "manual" is one of these four reasons. In this file it is the only reason
 * used, for logcat collect bundles.
 */
val VALID_BUNDLE_REASONS = setOf("crash", "anr", "manual", "exit_info")

/** 다음 업로드를 곧바로 이어 갈 때의 지연. */
private const val IMMEDIATE_NEXT_MS = 1_000L

/**
 * [UploadOutcome]에 따라 다음 업로드까지의 지연을 정한다 — 보낸 것이 있는 [UploadOutcome.Done]과
 * [UploadOutcome.Busy]는 곧바로, [UploadOutcome.Retry]는 지정된 지연 후, 나머지는 일반 주기로.
 */
fun nextUploadDelayMs(
  outcome: UploadOutcome,
  intervalMs: Long,
): Long =
  when (outcome) {
    is UploadOutcome.Done -> if (outcome.sent + outcome.deadLettered <= 0) intervalMs else IMMEDIATE_NEXT_MS
    is UploadOutcome.Retry -> outcome.afterMs
    // Idle waits the full interval, just like a Done that moved nothing. With intervalMs 60000,
    // Done(0, 0) gives 60000, Done(3, 0) or Done(0, 1) gives 1000, and Retry(15000) gives 15000
    // whatever the interval is.
    UploadOutcome.Idle -> intervalMs
    // Busy means another flush held the pass, so the next attempt comes after only 1000 ms instead
    // of a full interval.
    UploadOutcome.Busy -> IMMEDIATE_NEXT_MS
  }

/**
 * 급송 트리거를 다시 무장할지 정한다. [UploadOutcome.Busy]일 때만 true 다.
 */
fun shouldRearmUrgent(outcome: UploadOutcome): Boolean =
  when (outcome) {
    // Only Busy re-arms, because then the flush never ran. Done, Idle and Retry all mean this pass
    // did reach the uploader.
    UploadOutcome.Busy -> true
    is UploadOutcome.Done, UploadOutcome.Idle, is UploadOutcome.Retry -> false
  }

/**
 * [TvLogger] 的进程级 holder：单例、懒加载。
 *
 * [init] 同步只做三件事：安装未捕获异常 handler（[CrashHandler]）、记录启动并判定安全模式
 * （[StartupRecovery]）、把其余初始化排进 worker 线程异步执行（[initAsync]）。
 * [init] 幂等；任何异常都被吞掉，不影响应用。
 */
object TvLogging {

    /**
     * Everything lives under filesDir/tv-logs. The crash and tmp subdirectories and the
     * crash-count and exit-cursor files sit inside it.
     */
    private const val LOG_DIR_NAME = "tv-logs"
    private const val CRASH_DIR_NAME = "crash"
    private const val TEMP_DIR_NAME = "tmp"
    private const val CRASH_COUNT_FILE_NAME = "crash-count.txt"
    private const val EXIT_CURSOR_FILE_NAME = "exit-cursor.txt"
    /**
     * Runtime sampling and settings polling are each throttled to at most once per 300000 ms (five
     * minutes) of elapsed realtime, however often the cycle runs.
     */
    private const val RUNTIME_SAMPLE_INTERVAL_MS = 300_000L
    private const val SETTINGS_INTERVAL_MS = 300_000L
    /**
     * Snapshot sending stops after five counted attempts, and counted attempts are spaced at least
     * 60000 ms apart.
     */
    private const val SNAPSHOT_MAX_ATTEMPTS = 5
    private const val SNAPSHOT_RETRY_INTERVAL_MS = 60_000L
    /**
     * The watchdog ticks every 2000 ms on its own executor, so work queued on worker cannot delay
     * a tick.
     */
    private const val WATCHDOG_TICK_MS = 2_000L

    /** 启动后经过这段时间进程仍存活，即标记为稳定启动。 */
    private const val STABLE_CHECK_DELAY_MS = 70_000L

    /**
     * One daemon thread runs async init, scheduled tasks and, through the scope's dispatcher,
     * every coroutine launched here. These never run in parallel, though coroutines can interleave
     * at suspension points. Being a daemon, the thread does not keep the JVM alive.
     */
    private val worker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "tv-log").apply { isDaemon = true } }
    private val watchdogExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "tv-log-watchdog").apply { isDaemon = true } }

    /** 上传循环的宿主 scope：单线程 dispatcher + supervisor（子协程失败不殃及他人）。 */
    private val scope = CoroutineScope(
        SupervisorJob() + worker.asCoroutineDispatcher() + CoroutineExceptionHandler { _, _ -> },
    )

    private val clock: () -> Long = System::currentTimeMillis

    /**
     * Wall-clock time (clock) is used only for timestamps. Every interval and throttle uses
     * elapsed, which is monotonic and unaffected by wall-clock changes.
     */
    private val elapsed: () -> Long = SystemClock::elapsedRealtime

    /**
     * Assigned first thing in init. Reading any lazy property below that touches appContext before
     * then throws UninitializedPropertyAccessException.
     */
    internal lateinit var appContext: Context
        private set

    /**
     * The flag is set before the try block, so an init that throws is never retried by a later
     * call.
     */
    @Volatile
    private var initialized = false

    /**
     * Decided synchronously in init from recordStartup(). Other code can read it but only init
     * writes it.
     */
    @Volatile
    var safeMode = false
        private set

    /**
     * These throttle timestamps are elapsed-realtime milliseconds. Null means the step has never
     * run, so the first cycle always runs it.
     */
    private var lastRuntimeSampleElapsed: Long? = null
    private var lastSettingsPollElapsed: Long? = null
    private var lastSnapshotAttemptElapsed: Long? = null
    /**
     * snapshotAttempts counts only attempts that had a token. snapshotSent ends snapshot sending
     * for the rest of the process.
     */
    private var snapshotAttempts = 0
    private var snapshotSent = false

    /**
     * These are lazy because they derive from appContext.filesDir, which is not available until
     * init.
     */
    private val logDir by lazy { File(appContext.filesDir, LOG_DIR_NAME) }
    private val crashDir by lazy { File(logDir, CRASH_DIR_NAME) }
    private val tempDir by lazy { File(logDir, TEMP_DIR_NAME) }
    private val crashCountFile by lazy { File(logDir, CRASH_COUNT_FILE_NAME) }
    private val exitCursorFile by lazy { File(logDir, EXIT_CURSOR_FILE_NAME) }

    private val store by lazy { LogStore(logDir) }

    /**
     * Startup counts are persisted in crashCountFile, so the safe-mode decision spans process
     * restarts.
     */
    private val startupRecovery by lazy { StartupRecovery(crashCountFile, clock) }

    /**
     * OkHttp asks the factory once per call, and every call gets the same LoggingEventListener.
     * Because the listener wraps logger, it is resolved when the first request starts, not when
     * the client is built.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().eventListenerFactory { eventListener }.build()
    }

    private val eventListener by lazy { LoggingEventListener(logger) }

    /**
     * The origin can be overridden with the tv.api.origin system property. Otherwise the built-in
     * default is used.
     */
    private val apiOrigin = System.getProperty("tv.api.origin", "https://dev-api.tvservice.example")

    val authApi: TvAuthApi by lazy { TvAuthApiFactory.create(apiOrigin, httpClient) }

    internal val credentials: DeviceCredentialStore by lazy { AndroidKeystoreCredentialStore(appContext) }

    val tokenManager: DeviceTokenManager by lazy {
        // tokenManager logs through logger, so building it also builds logger if that has not
        // happened yet.
        DeviceTokenManager(authApi, credentials, Clock.systemUTC(), logger)
    }

    val session: LogSession by lazy {
        // The fingerprint lambda is stored, not called, so appContext is read only when LogSession
        // invokes it.
        LogSession(10505, clock, { DeviceFingerprintProvider.read(appContext) })
    }

    /**
     * The minLevel and onAppended lambdas resolve poller and urgentUpload on each call. Building
     * logger therefore does not build them, and logger already exists by the time poller's chain
     * reaches httpClient's listener.
     */
    val logger: TvLogger by lazy {
        TvLogger(
            store,
            session,
            clock,
            elapsed,
            { appContext.filesDir.usableSpace },
            { poller.effectiveMinLevel() },
            { level -> urgentUpload.onAppended(level) },
        )
    }

    internal val urgentUpload: UrgentUploadTrigger by lazy {
        // The trigger decides when to fire. This scheduler only runs flushUrgent on worker after
        // the requested delay.
        UrgentUploadTrigger { delayMs -> worker.schedule({ flushUrgent() }, delayMs, TimeUnit.MILLISECONDS) }
    }

    private val logApi: TvLogApi by lazy {
        // The log API base URL is derived from the same origin as authApi and shares httpClient,
        // so log traffic is also reported to the event listener.
        val baseUrl = TvAuthApiFactory.canonicalApiBaseUrl(apiOrigin, false)
        RetrofitTvLogApi.create(baseUrl.toString(), httpClient)
    }

    /**
     * Yields null when no bearer is available. sendSnapshotOnce treats null as "skip without
     * counting an attempt".
     */
    private val tokenProvider: suspend () -> String? = { tokenManager.bearerOrNull() }

    val uploader: LogUploader by lazy {
        LogUploader(
            store,
            logApi,
            tokenProvider,
            tempDir,
            droppedCountsProvider = { sessionId ->
                // 只有当前 session 才带上本进程的丢弃计数
                if (sessionId == session.currentSessionId()) logger.droppedCounts() else emptyMap()
            },
            onInternalError = { error ->
                selfcheck("selfcheck.upload_error", message = error.message ?: error.javaClass.simpleName)
            },
        )
    }

    internal val poller: SettingsPoller by lazy { SettingsPoller(logApi, tokenProvider, elapsed) }

    /**
     * Commands run through Runtime.exec, and when logcat cannot be read the reason is recorded as
     * a selfcheck event instead of an error reaching the caller.
     */
    private val processLogDump by lazy {
        ProcessLogDump(
            { command -> Runtime.getRuntime().exec(command.toTypedArray()) },
            onUnavailable = { reason -> selfcheck("selfcheck.logcat_unavailable", message = reason) },
        )
    }

    private val bundleUploader by lazy {
        BundleUploader(logApi, httpClient, processLogDump, tempDir, tokenProvider)
    }

    private val snapshotCollector by lazy {
        DeviceSnapshotCollector(AndroidSnapshotSource(appContext), 10505, "1.5.5", clock, elapsed)
    }

    private val collectQueue by lazy { CollectCommandQueue(elapsed) }

    /**
     * On API 24 and above this is the OS-reported process start. On older devices it is the first
     * time this lazy is read, so uptimeMs there counts from the first runtime sample.
     */
    private val processStartElapsed by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) android.os.Process.getStartElapsedRealtime() else elapsed()
    }

    fun init(application: Application) {
        // 幂等：重复调用直接短路。
        if (initialized) return
        initialized = true
        try {
            // This must come first: crashDir and startupRecovery below are lazies that read
            // appContext.
            appContext = application.applicationContext

            // 同步部分只安装崩溃 handler、记录启动；其余初始化交给 worker 线程。
            val crashHandler = CrashHandler(
                crashDir = crashDir,
                elapsed = elapsed,
                clock = clock,
                previous = Thread.getDefaultUncaughtExceptionHandler(),
            )
            // The previous default handler is passed in, and the new one is installed before any
            // async work, so a crash during the remaining setup is still captured.
            Thread.setDefaultUncaughtExceptionHandler(crashHandler)
            // Runs on the calling thread, so safeMode is settled by the time init returns.
            safeMode = startupRecovery.recordStartup()
            // Everything else is queued on worker, and init returns without waiting for it.
            worker.execute { initAsync(application, crashHandler) }
        } catch (_: Throwable) {
            // fail-open：日志初始化失败不影响应用。
        }
    }

    private fun initAsync(application: Application, crashHandler: CrashHandler) {
        try {
            runInitSteps(application, crashHandler)
        } catch (_: Throwable) {
            // fail-open：step() 已兜住每步异常，此处兜住其余异常。
        }
    }

    /** 按顺序执行初始化步骤：每步只记自己的失败，不阻断后续步骤。 */
    private fun runInitSteps(application: Application, crashHandler: CrashHandler) {
        // Directories are created first because later steps write into logDir and tempDir.
        step("dirs") {
            logDir.mkdirs()
            tempDir.mkdirs()
        }
        // Identity is set before the replay steps, which append through session.
        step("identity") { syncIdentityFromCredentials() }
        // Store recovery finishes before any step below appends to the store.
        step("recover") { recoverStore() }
        step("replay-crashes") { replayPendingCrashes() }
        // Preallocation happens only after the previous process's crash files have been replayed
        // and deleted.
        step("preallocate-crash") { crashHandler.preallocate() }
        step("replay-exits") { replayExitEvents() }
        step("safe-mode") { reportSafeMode() }
        step("watchdog") { startWatchdog(application) }
        step("trim-memory") { registerTrimMemoryCallback(application) }
        // The upload loop starts only after all earlier steps, so its first pass sees replayed
        // crash and exit events.
        step("cycle") { startCycle() }
        // 另排一次后台上传任务作为兜底。
        step("work-backstop") { enqueueUpload(appContext) }
        step("network-restore") { registerNetworkRestoreCallback(application) }
        // The stable timer is scheduled last, so its 70000 ms run from here rather than from
        // process start.
        step("stable-timer") { scheduleStableCheck() }
    }

    /**
     * 执行单个初始化步骤；失败只记 `selfcheck.init_failed` 自检。
     * 自检本身再包 `runCatching`：自检写失败也只能静默。
     */
    private fun step(name: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            // A failing selfcheck is wrapped in runCatching so one step's failure can never stop
            // the steps after it. Level 3 equals TvLogger.LEVEL_ERROR, so this entry survives the
            // low-disk gate but can still fall below the poller's minLevel.
            runCatching { selfcheck("selfcheck.init_failed", level = 3, message = "$name: ${t.message ?: t.javaClass.simpleName}") }
        }
    }

    // ---------- 存储恢复 ----------

    private fun recoverStore() {
        val report = store.recoverOnStart()
        // A clean recovery (0 truncated, 0 quarantined) writes nothing. One truncated segment
        // produces a single selfcheck that carries both counts.
        if (report.truncatedSegments == 0 && report.quarantined == 0) return
        selfcheck(
            "selfcheck.store_recovered",
            attrs = mapOf(
                "truncatedSegments" to report.truncatedSegments,
                "quarantined" to report.quarantined,
            ),
        )
    }

    /** 启动身份对齐：以凭据库中的设备 ID 为准，没有则为匿名身份。 */
    private fun syncIdentityFromCredentials() {
        val deviceId = credentials.peekDeviceId()
        // A null device ID maps to Anonymous, so the session always gets an identity before
        // anything is replayed.
        session.onIdentityChanged(if (deviceId == null) LogIdentity.Anonymous else LogIdentity.Device(deviceId))
    }

    /** 把上次进程遗留的崩溃记录写入 store：先写入，后删文件。 */
    private fun replayPendingCrashes() {
        // The file list is taken before reading. Only those files are deleted, and only after
        // every entry has been appended. If an append throws, the loop stops, nothing is deleted,
        // and the records stay for the next start.
        val files = crashRecordFiles(crashDir)
        if (files.isEmpty()) return
        // Every replayed entry receives the same elapsed value taken once here.
        val nowMs = elapsed()
        val entries = pendingCrashes(crashDir)
        for (entry in entries) {
            store.appendAllocated(session) { slot -> entry.toEvent(slot.seq, nowMs) }
        }
        for (file in files) file.delete()
    }

    /** 读取进程退出记录并写入 store，然后提交退出游标。 */
    private fun replayExitEvents() {
        val events = collectExitEvents(AndroidExitInfoSource(appContext), exitCursorFile, session, elapsed)
        if (events.isEmpty()) return
        for (event in events) {
            store.appendAllocated(session) { slot -> event.copy(seq = slot.seq) }
        }
        // The cursor is committed only after all events have been appended. If an append throws,
        // the cursor stays put and those exit records are read again next start.
        commitExitCursor(exitCursorFile, events)
    }

    private fun reportSafeMode() {
        if (!safeMode) return
        selfcheck(
            "selfcheck.safe_mode",
            message = "最近 10 分钟内启动次数达到阈值，本次跳过更新检查",
        )
    }

    // ---------- 看门狗 ----------

    private fun startWatchdog(application: Application) {
        val looper = Looper.getMainLooper()
        val mainHandler = Handler(looper)
        // The main thread is captured here so the blocked callback can dump its stack trace
        // without being on it. The dump is cut to MESSAGE_MAX_BYTES UTF-8 bytes, and at level 2 it
        // is skipped when disk is low.
        val mainThread = looper.thread
        val watchdog = MainThreadWatchdog(
            post = mainHandler::post,
            uptime = { SystemClock.uptimeMillis() },
            onBlocked = { blockedMs ->
                logger.log(
                    2,
                    "runtime",
                    "runtime.main_thread_blocked",
                    truncateUtf8Bytes(mainThread.stackTrace.joinToString("\n"), MESSAGE_MAX_BYTES),
                    blockedMs,
                )
            },
        )
        // A fixed delay waits 2000 ms after each tick finishes. runCatching matters because a
        // scheduled executor suppresses all later runs of a task that throws.
        watchdogExecutor.scheduleWithFixedDelay(
            { runCatching { watchdog.tick() } },
            WATCHDOG_TICK_MS,
            WATCHDOG_TICK_MS,
            TimeUnit.MILLISECONDS,
        )
        // Foreground tracking pauses the watchdog while no activity is started, so background idle
        // time is not reported as a blocked main thread.
        application.registerActivityLifecycleCallbacks(ForegroundWatcher(watchdog))
    }

    /** 网络恢复时排一次后台上传任务。 */
    private fun registerNetworkRestoreCallback(application: Application) {
        // If the service is unavailable, registration is skipped silently.
        val cm = application.getSystemService(ConnectivityManager::class.java) ?: return
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            object : ConnectivityManager.NetworkCallback() {
                // This fires for each network that becomes available, and each one queues another
                // background upload.
                override fun onAvailable(network: Network) {
                    enqueueUpload(appContext)
                }
            },
        )
    }

    /** 记录系统的内存回收通知。 */
    private fun registerTrimMemoryCallback(application: Application) {
        application.registerComponentCallbacks(object : ComponentCallbacks2 {
            // Each trim notification becomes a level 2 event that carries both the raw level and
            // its stable name.
            override fun onTrimMemory(level: Int) {
                logger.log(
                    level = 2,
                    category = "runtime",
                    event = "runtime.trim_memory",
                    attrs = mapOf("level" to level, "levelName" to trimMemoryLevelName(level)),
                )
            }

            // Only trim-memory levels are logged, so the other callbacks are intentional no-ops.
            override fun onConfigurationChanged(newConfig: Configuration) = Unit

            override fun onLowMemory() = Unit
        })
    }

    /** 启动一段时间后进程仍存活，即标记为稳定启动。 */
    private fun scheduleStableCheck() {
        worker.schedule(
            { runCatching { startupRecovery.markStable() } },
            STABLE_CHECK_DELAY_MS,
            TimeUnit.MILLISECONDS,
        )
    }

    // ---------- 上传循环 ----------

    private fun startCycle() {
        scope.launch {
            while (isActive) {
                // runCycle's return value sets the sleep. If a pass throws, the poller's current
                // upload interval is used instead.
                val delayMs = try {
                    runCycle()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope ends the loop instead
                    // of being recorded as a cycle error.
                    throw e
                } catch (e: Throwable) {
                    // 单轮失败只记自检，循环继续。
                    selfcheck("selfcheck.cycle_error", message = e.message ?: e.javaClass.simpleName)
                    poller.uploadIntervalMs()
                }
                // delay suspends instead of blocking, so the worker thread stays free for
                // flushUrgent and scheduled tasks between passes.
                delay(delayMs)
            }
        }
    }

    /** 一轮循环：上传、拉取设置、处理采集命令、发送快照、采样运行状态；返回到下一轮的延迟。 */
    internal suspend fun runCycle(): Long {
        // Uploading comes first, and its outcome alone decides the delay. If any later step
        // throws, this value is lost and startCycle falls back to the poller interval.
        val delayMs = uploadOnce()
        pollSettings()
        runPendingCollect()
        sendSnapshotOnce()
        // 运行状态采样有自己的节流，不与上传周期耦合。
        sampleRuntimeOnce()
        return delayMs
    }

    private fun sampleRuntimeOnce() {
        val elapsedNow = elapsed()
        val last = lastRuntimeSampleElapsed
        // With a 300000 ms interval, a cycle at 120000 ms after a sample at 0 returns early, and a
        // cycle at 300000 ms samples again.
        if (last != null && elapsedNow - last < RUNTIME_SAMPLE_INTERVAL_MS) return
        lastRuntimeSampleElapsed = elapsedNow
        val runtime = Runtime.getRuntime()
        logger.log(
            level = 1,
            category = "runtime",
            event = "runtime.sample",
            attrs = mapOf(
                "javaHeapUsedBytes" to (runtime.totalMemory() - runtime.freeMemory()),
                "javaHeapMaxBytes" to runtime.maxMemory(),
                "nativeHeapAllocatedBytes" to Debug.getNativeHeapAllocatedSize(),
                "availableStorageBytes" to appContext.filesDir.usableSpace,
                "networkType" to classifyNetworkType(readNetworkQuery(appContext)),
                "uptimeMs" to (elapsedNow - processStartElapsed),
            ),
        )
    }

    private suspend fun uploadOnce(): Long {
        val result = uploader.uploadOnce()
        // The interval is read from the poller on every pass, so an interval received through
        // settings takes effect on the next cycle.
        return nextUploadDelayMs(result, poller.uploadIntervalMs())
    }

    /** 紧急上传：立即跑一轮上传，必要时重新武装触发器。 */
    private fun flushUrgent() {
        // The trigger is notified before the upload launches. Afterwards only a Busy result
        // re-arms it, and runCatching keeps a failed flush from escaping the scope.
        urgentUpload.onFlush()
        scope.launch {
            runCatching {
                val result = uploader.uploadOnce()
                if (shouldRearmUrgent(result)) urgentUpload.arm()
            }
        }
    }

    /** 节流在调用方：间隔内不重复拉取设置。 */
    private suspend fun pollSettings() {
        val currentElapsed = elapsed()
        val last = lastSettingsPollElapsed
        if (last != null && currentElapsed - last < SETTINGS_INTERVAL_MS) return
        // The timestamp is stored before poll() runs, so a poll that throws still waits the full
        // 300000 ms before the next try.
        lastSettingsPollElapsed = currentElapsed
        poller.poll()
    }

    // ---------- 采集命令 ----------

    /**
     * 取出一条采集命令并执行；完成或跳过即结案，失败交给 [CollectCommandQueue] 决定是否重试。
     */
    private suspend fun runPendingCollect() {
        // A command the poller has pending is handed to the queue on each pass. The queue then
        // yields at most one command to run now.
        poller.pendingCollect()?.let(collectQueue::submit)
        val command = collectQueue.next() ?: return
        // Unsupported kinds are settled rather than failed, so they are never retried.
        if (command.kind != "logcat") {
            // 只支持 logcat 采集。
            collectQueue.settle()
            selfcheck("selfcheck.collect_unsupported_kind", message = "客户端只支持 logcat 采集，收到的指令是 \"${command.kind}\"")
            return
        }
        // The bundle uses the current session, the fixed "manual" reason and the command's
        // requestId.
        val result = bundleUploader.upload(session.currentSessionId(), COLLECT_BUNDLE_REASON, command.requestId)
        when (result) {
            is BundleResult.Done -> collectQueue.settle()
            BundleResult.Skipped -> collectQueue.settle()
            is BundleResult.Failed -> if (!collectQueue.fail()) {
                selfcheck("selfcheck.collect_gave_up", message = result.reason)
            }
        }
    }

    /**
     * 本进程至多成功发送一份设备快照；两次尝试间有冷却窗，且尝试次数有上限。
     * 没有 token 时直接跳过，不计入尝试。
     */
    private suspend fun sendSnapshotOnce() {
        // Once SNAPSHOT_MAX_ATTEMPTS (5) attempts are counted, snapshots stop for the life of the
        // process, even if none succeeded.
        if (snapshotSent || snapshotAttempts >= SNAPSHOT_MAX_ATTEMPTS) return
        val nowMs = elapsed()
        val last = lastSnapshotAttemptElapsed
        if (last != null && nowMs - last < SNAPSHOT_RETRY_INTERVAL_MS) return
        // A missing token returns before the timestamp and counter are updated, so it neither
        // starts the cooldown nor uses one of the five attempts.
        val token = tokenProvider() ?: return
        lastSnapshotAttemptElapsed = nowMs
        // The attempt is counted before the request, so a failing attempt still counts. Five
        // failures spaced 60000 ms apart end snapshot sending.
        snapshotAttempts++
        try {
            val payload = snapshotCollector.collect(session.currentSessionId())
            logApi.postSnapshot(token, payload)
            // This is reached only if collecting and posting return without throwing.
            snapshotSent = true
        } catch (e: TvLogHttpException) {
            // Only TvLogHttpException is handled here. Any other throwable propagates to
            // startCycle and is recorded as a cycle error.
            selfcheck("selfcheck.snapshot_failed", message = e.message)
        }
    }

    /** 自检事件：category 固定为 selfcheck。 */
    private fun selfcheck(eventKey: String, level: Int = 2, message: String? = null, attrs: Map<String, Any?>? = null) {
        // The default level 2 is below TvLogger.LEVEL_ERROR, so most selfchecks are dropped while
        // disk space is low.
        logger.log(level = level, category = "selfcheck", event = eventKey, message = message, attrs = attrs)
    }

    /**
     * 按已启动的 Activity 计数：0→1 恢复看门狗并记前台，1→0 暂停看门狗并记后台。
     */
    private class ForegroundWatcher(private val watchdog: MainThreadWatchdog) : Application.ActivityLifecycleCallbacks {
        private var startedActivities = 0

        override fun onActivityStarted(activity: Activity) {
            // The post-increment compares the old count, so only the transition from 0 to 1
            // resumes the watchdog and logs foreground.
            if (startedActivities++ == 0) {
                watchdog.resume()
                logger.log(level = 1, category = "lifecycle", event = "lifecycle.foreground")
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // The count is clamped at zero because callbacks are registered during async init. A
            // stop can arrive for an activity whose start was never counted.
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            if (startedActivities == 0) {
                watchdog.pause()
                logger.log(level = 1, category = "lifecycle", event = "lifecycle.background")
            }
        }

        /**
         * Only started/stopped transitions matter for foreground tracking, so these callbacks do
         * nothing.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityResumed(activity: Activity) = Unit

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }
}
