package ai.garletro.tv.auth

/**
 * Five minutes: 5 * 60 * 1000 = 300000 ms.
 */
internal const val HEARTBEAT_INTERVAL_MILLIS = 5 * 60 * 1000L

private const val COUNTDOWN_TICK_MILLIS = 1_000L

private val NETWORK_BACKOFF_MILLIS = longArrayOf(
    1_000L,
    2_000L,
    4_000L,
    8_000L,
    15_000L,
)

/**
 * Throws ArithmeticException on overflow instead of wrapping to a wrong delay.
 */
internal fun Int.secondsToMillis(): Long = Math.multiplyExact(toLong(), 1_000L)

/**
 * Counts past the table reuse the last entry, e.g. failureCount 7 gives 15000 ms. A negative count
 * throws.
 */
internal fun networkBackoffMillis(failureCount: Int): Long {
    return NETWORK_BACKOFF_MILLIS[failureCount.coerceAtMost(NETWORK_BACKOFF_MILLIS.lastIndex)]
}

/**
 * Prefers the server error code, else "http_" plus status, e.g. "http_503".
 */
internal fun Throwable.toErrorCode(): String {
    return when (this) {
        is TvAuthTransportException.Http -> code ?: "http_$statusCode"
        else -> javaClass.simpleName
    }
}

internal fun RetryAction.failureEvent(): String {
    return when (this) {
        RetryAction.Start -> "auth.session_start_failed"
        is RetryAction.Pairing -> "auth.pairing.request_failed"
        is RetryAction.EndClass -> "auth.end_class_failed"
        RetryAction.EnvironmentCheck -> "auth.environment_check_failed"
    }
}

internal fun Throwable.userMessage(): String {
    return when (this) {
        is TvAuthTransportException.Network ->
            "Network unavailable. Check the network and try again."
        is TvAuthTransportException.InvalidResponse ->
            "Unexpected server response. Please try again later."
        is TvAuthTransportException.Http ->
            tvVisibleMessage()
        // Device identity failures get their own message instead of the generic fallback.
        is DeviceFingerprintUnavailable ->
            "Can't read the TV device identity. Please contact the administrator."
        else -> "Failed to connect to the service. Please try again later."
    }
}
