/*
 * Keeps a file of recent startup timestamps to decide whether to enter safe mode, and turns
 * process exits that have not been reported yet into lifecycle log events. Each startup calls
 * recordStartup, which drops stale entries and appends the current time. markStable later clears
 * the file once the latest startup is old enough. collectExitEvents skips exits whose
 * pid:timestamp key is already in the cursor file, and commitExitCursor appends the keys of a
 * delivered batch so that later calls skip them.
 */
package ai.garletro.tv.logging

import java.io.File
import java.time.Instant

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
    /**
     * Only reads the file and never adds the current startup. With threshold 3 and two entries
     * inside the window, this returns false, while recordStartup would return true.
     */
    fun shouldEnterSafeMode(): Boolean = timestampsWithinWindow(clock()).size >= threshold

    /**
     * Records a startup attempt and returns whether this startup should be safe-mode gated. The
     * stored timestamps are already pruned to the crash window after this call.
     */
    fun recordStartup(): Boolean {
        val now = clock()
        // Dropping entries outside the window before appending keeps the file small. With the
        // defaults, only startups from the last 10 minutes count.
        val timestamps = timestampsWithinWindow(now) + now
        writeTimestamps(timestamps)
        return timestamps.size >= threshold
    }

    fun markStable() {
        val now = clock()
        // Clears only when the newest stored startup is at least stableRunMs (60 s by default)
        // old, and does nothing when the file is missing or empty.
        val latestCrashAt = readTimestamps().maxOrNull() ?: return
        if (now - latestCrashAt >= stableRunMs) {
            writeTimestamps(emptyList())
        }
    }

    private fun timestampsWithinWindow(now: Long): List<Long> =
        readTimestamps().filter { now - it <= crashWindowMs }

    private fun readTimestamps(): List<Long> =
        if (crashCountFile.exists()) {
            // Lines that do not parse as a Long are skipped silently.
            crashCountFile.readLines().mapNotNull { it.trim().toLongOrNull() }
        } else {
            emptyList()
        }

    private fun writeTimestamps(timestamps: List<Long>) {
        crashCountFile.parentFile?.mkdirs()
        // Rewrites the whole file, one timestamp per line.
        crashCountFile.writeText(timestamps.joinToString(separator = "") { "$it\n" })
    }
}

private const val EXIT_EVENT_NAME = "process.exit"
private val ERROR_REASONS = setOf("CRASH", "CRASH_NATIVE", "ANR")
private val INFO_REASONS = setOf("EXIT_SELF", "USER_REQUESTED", "USER_STOPPED", "PACKAGE_UPDATED", "PACKAGE_STATE_CHANGE", "PERMISSION_CHANGE")

/**
 * Crashes and ANRs map to 3, expected exits map to 1, and any other reason maps to 2.
 */
fun exitEventLevel(reason: String): Int =
    when {
        reason in ERROR_REASONS -> 3
        reason in INFO_REASONS -> 1
        else -> 2
    }

/** 把游标文件中尚未记录的进程退出记录，按时间从早到晚转成 process.exit 事件。 */
fun collectExitEvents(source: ExitInfoSource, cursorFile: File, sessionProvider: SessionProvider, elapsed: () -> Long): List<LogEvent> {
    val seen = readReportedKeys(cursorFile)
    // Every event in the batch shares this one elapsed value, while occurredAt carries each exit's
    // own time.
    val emitAt = elapsed()
    return source.recentExits()
        .filter { exitKeyOf(it.pid, it.timestampMs) !in seen }
        .sortedBy { it.timestampMs }
        .map { record ->
            val slot = sessionProvider.nextSlot()
            LogEvent(
                seq = slot.seq,
                occurredAt = formatLogTimestamp(record.timestampMs),
                elapsedRealtimeMs = emitAt,
                level = exitEventLevel(record.reason),
                category = "lifecycle",
                event = EXIT_EVENT_NAME,
                attrs = mapOf(
                    "previousPid" to record.pid,
                    "reason" to record.reason,
                    "description" to record.description,
                ),
            )
        }
}

/** 把这批事件中 process.exit 的（pid，时间）键追加到游标文件——下次冷启动不再重复把同一条死讯报一遍。 */
fun commitExitCursor(cursorFile: File, events: List<LogEvent>) {
    val keys = events.filter { it.event == EXIT_EVENT_NAME }.map { it.exitKeyOf() }
    // An empty batch leaves the cursor file untouched.
    if (keys.isEmpty()) return
    cursorFile.parentFile?.mkdirs()
    cursorFile.appendText(keys.joinToString("") { "$it\n" })
}

private fun exitKeyOf(pid: Int, timestampMs: Long) = "$pid:$timestampMs"

private fun LogEvent.exitKeyOf(): String {
    // Relies on previousPid being the Number that collectExitEvents stored.
    val previousPid = (attrs?.get("previousPid") as Number).toInt()
    val timestampMs = Instant.parse(occurredAt).toEpochMilli()
    return exitKeyOf(previousPid, timestampMs)
}

private fun readReportedKeys(file: File): Set<String> =
    if (file.exists()) file.readLines().filter { it.isNotBlank() }.toSet() else emptySet()
