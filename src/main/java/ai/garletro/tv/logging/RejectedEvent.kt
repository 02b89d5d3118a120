package ai.garletro.tv.logging

/** 一条被服务端拒绝的事件：只记键，不持载荷。 */
data class RejectedEvent(
    val seq: Long,
    /** 事件在批内的索引；无索引为 null。 */
    val index: Int?,
    val code: String,
    /** 是否为不可重试的拒绝：`true` → 永久拒绝；`false` → 可重试。 */
    val permanent: Boolean,
)
