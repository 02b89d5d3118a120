/*
 * Bundles a session summary with a minimum version, watermark settings and a Wi-Fi fence flag.
 */
package ai.garletro.tv.auth.model

data class HeartbeatResult(
    val session: SessionSummary,
    val minSupportedVersionCode: Int,
    val watermarkEnabled: Boolean,
    val watermarkLogoUrl: String? = null,
    val wifiFenceRequired: Boolean,
)
