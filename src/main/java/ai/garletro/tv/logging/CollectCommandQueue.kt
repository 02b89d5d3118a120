/*
 * Holds at most one CollectCommand with a deadline on the injected elapsed clock. Callers poll
 * next and then report the outcome with settle or fail. next never removes a live command, so
 * until one of those is called the same command keeps coming back.
 */
package ai.garletro.tv.logging

class CollectCommandQueue(
    private val elapsed: () -> Long,
    private val maxAttempts: Int = 4,
) {
    private var entry: Entry? = null

    fun submit(command: CollectCommand) {
        // A newer command replaces any pending one and restarts its attempts. Negative lifetimes
        // clamp to zero, so they expire at once. For example, expiresInSec 30 at elapsed 1000
        // gives a deadline of 31000.
        entry = Entry(command, elapsed() + command.expiresInSec.coerceAtLeast(0) * 1000)
    }

    fun next(): CollectCommand? {
        val current = entry ?: return null
        if (elapsed() >= current.deadlineElapsedMs) {
            entry = null
            return null
        }
        return current.command
    }

    fun settle() {
        entry = null
    }

    fun fail(): Boolean {
        val current = entry ?: return false
        current.attempts += 1
        // With maxAttempts 4, the first three fails return true and the fourth drops the entry. A
        // passed deadline drops it sooner.
        val retry = current.attempts < maxAttempts && elapsed() < current.deadlineElapsedMs
        if (!retry) {
            entry = null
        }
        return retry
    }

    private class Entry(
        val command: CollectCommand,
        val deadlineElapsedMs: Long,
    ) {
        var attempts = 0
    }
}
