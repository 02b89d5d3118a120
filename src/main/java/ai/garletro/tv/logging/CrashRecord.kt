package ai.garletro.tv.logging

// 崩溃记录 JSON（occurredAt / elapsedRealtimeMs / stack），跨进程重启保留；
// 字段可空，读取时逐项校验。
internal data class CrashRecord(
    val occurredAt: String?,
    val elapsedRealtimeMs: Long?,
    val stack: String?,
)
