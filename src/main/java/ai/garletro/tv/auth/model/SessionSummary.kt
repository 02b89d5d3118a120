package ai.garletro.tv.auth.model

/** Active-session snapshot with the connected teacher's info. */
data class SessionSummary(
    val sessionId: Int,
    val deviceId: Int,
    val campusId: Int,
    val franchiseeName: String,
    val teacherId: Int,
    val teacherName: String,
    val expiresAt: String,
)
