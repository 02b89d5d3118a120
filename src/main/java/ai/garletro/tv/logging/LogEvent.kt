package ai.garletro.tv.logging

/**
 * 单条结构化日志事件。
 */
data class LogEvent(
    val seq: Long,
    val occurredAt: String,
    val elapsedRealtimeMs: Long,
    val level: Int,
    val category: String,
    val event: String,
    val message: String? = null,
    val durationMs: Long? = null,
    val errorCode: String? = null,
    /** 可选扁平 `Map<String, Any?>`，默认 `null`。 */
    val attrs: Map<String, Any?>? = null,
)
