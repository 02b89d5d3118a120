package ai.garletro.tv.logging

/**
 * dump 的不可变结果。
 *
 * 两态穷举：`Success` 携带实际写入的字节数；`Unavailable` 表示没有可用的 dump。
 */
sealed class DumpResult {
    /** dump 已写入，`bytesWritten` 为写入的字节数。 */
    data class Success(val bytesWritten: Long) : DumpResult()

    /** 没有可用的 dump 时返回。 */
    data object Unavailable : DumpResult()
}
