package ai.garletro.tv.logging

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

private const val DEFAULT_UPLOAD_INTERVAL_MS = 60_000L

/**
 * Each poll() stores the server's collect command, upload interval and level. effectiveMinLevel(),
 * pendingCollect() and uploadIntervalMs() only read that state.
 */
class SettingsPoller(
    private val api: TvLogApi,
    private val tokenProvider: suspend () -> String?,
    private val elapsed: () -> Long,
    private val maxVerboseMs: Long = 86_400_000L,
    private val minUploadIntervalMs: Long = 10_000L,
    private val maxUploadIntervalMs: Long = 3_600_000L,
) {
    // poll() 写、effectiveMinLevel() 读，可能跨线程，故用 @Volatile。
    @Volatile private var baseMinLevel: Int = 1
    /**
     * Null means no VERBOSE lease. Otherwise it is a deadline measured on the elapsed() clock.
     */
    @Volatile private var verboseDeadlineElapsedMs: Long? = null

    @Volatile private var latestCollect: CollectCommand? = null
    /**
     * The requestId last returned by pendingCollect(), so a repeated command is handed out only
     * once.
     */
    @Volatile private var dispatchedRequestId: String? = null
    /** 未下发时为 [DEFAULT_UPLOAD_INTERVAL_MS]；下发后经钳制生效。 */
    @Volatile private var appliedUploadIntervalMs: Long = DEFAULT_UPLOAD_INTERVAL_MS

    /**
     * Guards only poll(). The reader methods never take it.
     */
    private val mutex = Mutex()

    /** 已有 poll() 在进行中时直接返回 Busy，不等待。 */
    internal suspend fun poll(): PollResult {
        // tryLock fails while another poll holds the lock, so concurrent callers get Busy rather
        // than queueing.
        if (!mutex.tryLock()) return PollResult.Busy
        return try {
            pollLocked()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of turning
            // into Failed.
            throw e
        } catch (e: Throwable) {
            PollResult.Failed(e.message ?: "轮询失败")
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun pollLocked(): PollResult {
        val token = tokenProvider() ?: return PollResult.Failed("拿不到 token")
        val config = try {
            api.settings(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return PollResult.Failed(e.message ?: "轮询失败")
        }
        // The collect command and interval are stored before minLevel is validated, so an unknown
        // level still updates them.
        latestCollect = config.collect
        applyUploadInterval(config.uploadIntervalSec)
        return when (val level = logLevelFromName(config.minLevel)) {
            null -> PollResult.Failed("未知 minLevel: ${config.minLevel}")
            else -> {
                applyLevel(config, level)
                PollResult.Applied(level, config.collect)
            }
        }
    }

    /** 租约未到期返回 VERBOSE(0)；否则返回 base。 */
    fun effectiveMinLevel(): Int {
        val deadline = verboseDeadlineElapsedMs
        // Once elapsed() reaches the deadline, the lease has lapsed and the base level applies.
        return if (deadline != null && elapsed() < deadline) 0 else baseMinLevel
    }

    /**
     * 返回并标记：本次 poll 收到的最新 collect 指令尚未被分发（requestId 变化了）。
     */
    fun pendingCollect(): CollectCommand? {
        val command = latestCollect ?: return null
        if (command.requestId == dispatchedRequestId) return null
        dispatchedRequestId = command.requestId
        return command
    }

    /** 当前生效的云端上传间隔。 */
    fun uploadIntervalMs(): Long = appliedUploadIntervalMs

    private fun applyUploadInterval(uploadIntervalSec: Long) {
        // Bounds are converted to seconds before clamping. With the defaults, 5 becomes 10_000 ms
        // and 7200 becomes 3_600_000 ms.
        appliedUploadIntervalMs = uploadIntervalSec
            .coerceIn(
                minUploadIntervalMs / 1000L,
                maxUploadIntervalMs / 1000L,
            ) * 1000L
    }

    /**
     * 把服务端下发的 level 应用到本地状态。verbose_lease_sec > 0 →
     * VERBOSE 租约；否则只重置 base。
     */
    private fun applyLevel(config: DeviceLogConfig, parsedLevel: Int) {
        // A lease of 300 sec gives 300_000 ms. Negative values clamp to 0, which means no lease.
        val leaseMs = config.verboseLeaseSec.coerceIn(0L, maxVerboseMs / 1000L) * 1000L
        verboseDeadlineElapsedMs = if (leaseMs > 0L) elapsed() + leaseMs else null
        // During a lease the parsed level is not stored as base.
        if (leaseMs <= 0L) baseMinLevel = parsedLevel
    }
}
