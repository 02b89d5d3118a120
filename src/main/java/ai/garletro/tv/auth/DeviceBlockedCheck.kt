/*
 * Decides whether an HTTP transport failure means the device is blocked. It first looks for an
 * exact match of the uppercased error code in a fixed set, then searches the uppercased server
 * message for any marker substring.
 */
package ai.garletro.tv.auth

import java.util.Locale

const val DEFAULT_BLOCKED_MESSAGE =
    "This TV device has been disabled. Please contact the administrator."

internal const val HTTP_UNAUTHORIZED = 401
internal const val TOKEN_REFRESH_LEEWAY_MILLIS: Long = 30_000

private val DEVICE_BLOCKED_CODES = setOf(
    "DEVICE_BLOCKED",
    "DEVICE_DISABLED",
    "TV_DEVICE_BLOCKED",
    "TV_DEVICE_DISABLED",
)

private val DEVICE_BLOCKED_MARKERS = listOf(
    "BLOCKED",
    "DISABLED",
    "\u5df2\u7981\u7528",
    "\u8bbe\u5907\u4e0d\u53ef\u7528",
)

internal fun TvAuthTransportException.Http.isDeviceBlocked(): Boolean {
    // A null code becomes empty and matches no entry, so the message check decides.
    if (code.orEmpty().uppercase(Locale.ROOT) in DEVICE_BLOCKED_CODES) return true
    val message = serverMessage.uppercase(Locale.ROOT)
    return DEVICE_BLOCKED_MARKERS.any(message::contains)
}
