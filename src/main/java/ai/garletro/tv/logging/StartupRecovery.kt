package ai.garletro.tv.logging

import java.io.File

/**
 * Decides whether this startup should enter safe mode, based on a small local file of recent
 * startup timestamps.
 */
class StartupRecovery(
    private val crashCountFile: File,
    private val clock: () -> Long,
    private val crashWindowMs: Long = 10 * 60 * 1000L,
    private val threshold: Int = 3,
    private val stableRunMs: Long = 60 * 1000L,
) {
    fun shouldEnterSafeMode(): Boolean = timestampsWithinWindow(clock()).size >= threshold

    /**
     * Records a startup attempt and returns whether this startup should be safe-mode gated. The
     * stored timestamps are already pruned to the crash window after this call.
     */
    fun recordStartup(): Boolean {
        val now = clock()
        // The current startup is appended after pruning, so with threshold 3 two startups in the
        // window make this one gated.
        val timestamps = timestampsWithinWindow(now) + now
        writeTimestamps(timestamps)
        return timestamps.size >= threshold
    }

    fun markStable() {
        val now = clock()
        val latestCrashAt = readTimestamps().maxOrNull() ?: return
        // Clears history only once the latest recorded startup is at least stableRunMs old;
        // earlier calls leave it intact.
        if (now - latestCrashAt >= stableRunMs) {
            writeTimestamps(emptyList())
        }
    }

    private fun timestampsWithinWindow(now: Long): List<Long> =
        readTimestamps().filter { now - it <= crashWindowMs }

    private fun readTimestamps(): List<Long> =
        if (crashCountFile.exists()) {
            // Blank or non-numeric lines are skipped rather than failing the read.
            crashCountFile.readLines().mapNotNull { it.trim().toLongOrNull() }
        } else {
            emptyList()
        }

    private fun writeTimestamps(timestamps: List<Long>) {
        crashCountFile.parentFile?.mkdirs()
        // One timestamp per line; an empty list writes an empty file.
        crashCountFile.writeText(timestamps.joinToString(separator = "") { "$it\n" })
    }
}
