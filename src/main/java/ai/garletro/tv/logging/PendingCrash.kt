/*
 * Holds a crash's time string, elapsed-realtime milliseconds and stack text.
 */
package ai.garletro.tv.logging

data class PendingCrash(
    val occurredAt: String,
    val elapsedRealtimeMs: Long,
    val stack: String,
)
