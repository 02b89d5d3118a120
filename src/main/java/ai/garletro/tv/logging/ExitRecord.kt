package ai.garletro.tv.logging

/**
 * 单条进程退出记录，纯数据。
 *
 * @property pid 退出进程的 pid。
 * @property timestampMs 退出时间，epoch millis。
 * @property reason 退出原因。
 * @property description 退出描述，可能为空。
 */
data class ExitRecord(
    val pid: Int,
    val timestampMs: Long,
    val reason: String,
    val description: String?,
)
