/*
 * Immutable command with a request id, a kind string and a lifetime in seconds, which
 * CollectCommandQueue turns into a deadline.
 */
package ai.garletro.tv.logging

data class CollectCommand(
    val requestId: String,
    val kind: String,
    val expiresInSec: Long,
)
