/*
 * Holds one ingest outcome: accepted Long values and rejected events.
 */
package ai.garletro.tv.logging

data class IngestResult(
    val accepted: List<Long>,
    val rejected: List<RejectedEvent>,
)
