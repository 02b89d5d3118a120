package ai.garletro.tv.logging

/**
 * 一次会话的上传绑定元数据。
 */
data class SessionBinding(
    /** 服务端分配的会话标识。 */
    val sessionId: String,
    /** 上传 schema 版本。 */
    val schemaVersion: Int,
    /** 客户端 versionCode。 */
    val appVersionCode: Int,
    /** 会话开始时间。 */
    val startedAt: String,
    /** 设备指纹；可为 null。 */
    val fingerprint: String?,
    /** 是否为匿名会话。 */
    val anonymous: Boolean,
)
