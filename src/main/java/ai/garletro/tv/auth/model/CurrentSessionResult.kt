/*
 * Session summary together with watermark settings and the Wi-Fi fence requirement.
 */
package ai.garletro.tv.auth.model

data class CurrentSessionResult(
    val session: SessionSummary,
    val watermarkEnabled: Boolean,
    val watermarkLogoUrl: String? = null,
    val wifiFenceRequired: Boolean,
)
