package ai.garletro.tv.logging

/**
 * A main-thread watchdog driven by external calls to [tick].
 *
 * At most one probe is outstanding at a time; a blocked probe is reported by the next tick at or after
 * [thresholdMs] of probe age — bounded by tick cadence, not triggered at the exact threshold instant —
 * and at most once per blocked streak (the streak clears only when the pong lands).
 *
 * [post] enqueues work on the watched thread, the pong `Runnable` it posts is acknowledged when it runs,
 * [uptime] supplies the current time in milliseconds, and [onBlocked] reports a newly-detected stall with
 * its blocked duration. The default threshold is 5000 ms.
 */
class MainThreadWatchdog(
    private val post: (Runnable) -> Unit,
    private val uptime: () -> Long,
    private val thresholdMs: Long = 5000L,
    private val onBlocked: (blockedMs: Long) -> Unit,
) {
    private var activeToken: Long = NO_PROBE
    private var baselineUptime: Long = 0L
    private var reportedThisStreak: Boolean = false
    private var nextToken: Long = 1L
    private var paused: Boolean = false

    fun tick() {
        var pending: Runnable? = null
        var pendingToken: Long = NO_PROBE
        val blockedMs: Long
        // Callbacks run outside the lock so a slow onBlocked or post cannot hold it against ack.
        synchronized(this) {
            // While paused no probes are sent.
            if (paused) return
            if (activeToken != NO_PROBE) {
                val waited = uptime() - baselineUptime
                // Reports once per streak; later ticks during the same stall fall through to
                // return.
                if (waited >= thresholdMs && !reportedThisStreak) {
                    reportedThisStreak = true
                    blockedMs = waited
                } else {
                    return // outstanding probe: never pile a second pong on the queue
                }
            } else {
                // Tokens start at 1 because 0 means no probe; a stale ack from a dropped probe
                // cannot clear a newer one.
                val token = nextToken++
                activeToken = token
                baselineUptime = uptime()
                reportedThisStreak = false
                pendingToken = token
                pending = Runnable { ack(token) }
                blockedMs = -1L
            }
        }
        if (blockedMs >= 0L) {
            try {
                onBlocked(blockedMs)
            } catch (t: Throwable) {
            }
        }
        pending?.let {
            try {
                post(it)
            } catch (t: Throwable) {
                // A failed post would leave a probe that never acks, so it is cleared unless
                // another probe replaced it.
                synchronized(this) { if (activeToken == pendingToken) activeToken = NO_PROBE }
            }
        }
    }

    /** Stops probing until [resume] is called. */
    fun pause() {
        synchronized(this) { paused = true }
    }

    /** Resumes probing; any outstanding probe is dropped so the next [tick] arms a fresh one. */
    fun resume() {
        synchronized(this) {
            paused = false
            // Drops the outstanding probe so time spent paused is not counted as blocking.
            activeToken = NO_PROBE
        }
    }

    private fun ack(token: Long) {
        synchronized(this) {
            if (activeToken == token) activeToken = NO_PROBE
        }
    }

    private companion object {
        const val NO_PROBE = 0L
    }
}
