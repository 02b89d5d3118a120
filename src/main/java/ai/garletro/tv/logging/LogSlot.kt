package ai.garletro.tv.logging

/**
 * 取槽拍下的不可变会话快照 + 该事件序号：**绑定状态与 seq 同一次取出，不可能被另一会话撕裂**。
 */
public data class LogSlot(
    public val session: SessionBinding,
    public val seq: Long,
)
