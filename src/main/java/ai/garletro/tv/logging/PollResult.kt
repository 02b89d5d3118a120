package ai.garletro.tv.logging

/** 控制通道一次轮询的结果。 */
internal sealed class PollResult {
    /** 已应用：新的最低级别 [minLevel]，以及可选的采集命令 [collect]。 */
    data class Applied(val minLevel: Int, val collect: CollectCommand?) : PollResult()

    /** 忙碌，本次轮询未应用任何内容。 */
    data object Busy : PollResult()

    /** 轮询失败，[reason] 为失败原因。 */
    data class Failed(val reason: String) : PollResult()
}
