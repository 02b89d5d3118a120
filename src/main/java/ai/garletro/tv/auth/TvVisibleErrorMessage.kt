/*
 * Turns an HTTP transport failure into the sentence shown on the TV. Known server error codes
 * choose a fixed message. Several blocked and disabled codes share one message. When the code is
 * null or unknown, the HTTP status picks the message, and the caller's fallback covers the rest.
 */
package ai.garletro.tv.auth

/** Maps an HTTP failure to the message shown on the TV, by error code first and then by status. */
internal fun TvAuthTransportException.Http.tvVisibleMessage(
    fallback: String = "Failed to connect to the service. Please try again later.",
): String {
    // Codes are matched as exact strings, so any code outside this list falls through to the
    // status check.
    return when (code) {
        "CAMPUS_SERVICE_EXPIRED" -> "This campus service has expired. Please contact head office."
        "DEVICE_DISABLED" -> "This TV device has been disabled. Please contact the administrator."
        // The campus has reached its registered-device limit.
        "DEVICE_QUOTA_EXCEEDED" ->
            "This campus has reached its TV device limit. Please contact head office."
        "TV_SESSION_ENDED" -> "This class has ended. Returning to teacher sign-in\u2026"
        "TV_DEVICE_BLOCKED", "DEVICE_BLOCKED", "TV_DEVICE_DISABLED" ->
            "This TV device has been disabled. Please contact the administrator."
        "TV_WIFI_ENVIRONMENT_CHANGED" ->
            "This TV is outside its registered classroom network environment. If the campus router changed, contact head office to re-register this TV."
        "TV_WIFI_ENVIRONMENT_UNVERIFIED" ->
            "This TV could not verify the classroom WiFi environment. Allow WiFi scanning, turn on Location, then log in again."
        else -> when (statusCode) {
            // Reached only when the code matched none above, including null. Status 503 gives the
            // temporarily unavailable message, and a status such as 418 returns the fallback.
            401 -> "This TV session has expired. Please log in again."
            402 -> "This campus service has expired. Please contact head office."
            403 -> "This TV is not authorized for this action. Please contact the administrator."
            404 -> "This TV request is no longer available. Please try again."
            409 -> "This TV request has changed. Please try again."
            429 -> "Too many attempts. Wait a minute, then try again."
            in 500..599 -> "The service is temporarily unavailable. Please try again later."
            else -> fallback
        }
    }
}
