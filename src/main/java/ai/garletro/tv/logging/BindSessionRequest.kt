package ai.garletro.tv.logging

/**
 * Request body that binds a logging session to this installation.
 */
data class BindSessionRequest(
    val sessionId: String,
    val schemaVersion: Int,
    val appVersionCode: Int,
    val startedAt: String,
    val clockSkewMs: Long? = null,
    val fingerprint: String? = null,
)
