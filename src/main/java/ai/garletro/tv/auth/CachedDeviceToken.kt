package ai.garletro.tv.auth

internal data class CachedDeviceToken(
    val value: String,
    val expiresAtMillis: Long,
) {
    /**
     * Carries the raw token value in the header text, so this string must not be logged.
     */
    fun bearer(): String = "Bearer $value"

    // A token expiring within the next 30 seconds counts as no longer usable.
    fun isUsable(nowMillis: Long): Boolean = expiresAtMillis - TOKEN_REFRESH_LEEWAY_MILLIS > nowMillis
}
