package ai.garletro.tv.auth.model

import androidx.annotation.Keep

/**
 * Backend session payload.
 */
@Keep
data class SessionDto(
    val sessionId: Int,
    val deviceId: Int,
    val campusId: Int,
    val franchiseeName: String? = null,
    val teacherId: Int,
    val teacherName: String,
    val expiresAt: String,
    val minSupportedVersionCode: Int? = null,
    val watermarkEnabled: Boolean? = null,
    val watermarkLogoUrl: String? = null,
    val wifiFenceRequired: Boolean? = null,
) {
    /**
     * Maps to the display snapshot only; version, watermark and WiFi-fence fields are dropped
     * here, so callers needing them must read this DTO. A null franchiseeName becomes an empty
     * string, so the summary never carries null.
     */
    fun toDomain(): SessionSummary = SessionSummary(
        sessionId = sessionId,
        deviceId = deviceId,
        campusId = campusId,
        franchiseeName = franchiseeName.orEmpty(),
        teacherId = teacherId,
        teacherName = teacherName,
        expiresAt = expiresAt,
    )

    /**
     * Effective watermark flag. A missing value defaults **on**.
     */
    fun watermarkEnabledOrDefault(): Boolean = watermarkEnabled ?: true

    /**
     * Effective WiFi-fence flag. A missing value defaults **on**, so it never
     * silently disables the fence.
     */
    fun wifiFenceRequiredOrDefault(): Boolean = wifiFenceRequired ?: true
}
