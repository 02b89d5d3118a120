package ai.garletro.tv.data.update

import android.os.Build
import java.util.concurrent.CancellationException

/** Action of the install status broadcast set on the commit callback intent. */
internal const val INSTALL_STATUS_ACTION = "ai.garletro.tv.INSTALL_STATUS"

/** Capability gate for the whole self-update feature, based on the device API level.
 *
 * @return true on API 26+.
 */
internal fun isSelfUpdateSupportedOnThisDevice(): Boolean =
    isSelfUpdateSupported(Build.VERSION.SDK_INT)

/** Pure SDK-int mapping kept separate from the device read.
 *
 * @param sdkInt the device API level
 * @return true at or above API 26.
 */
internal fun isSelfUpdateSupported(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.O

/** Deep-link URI for this package's "install unknown apps" settings page.
 *
 * @param packageName this app's application id
 * @return the `package:<id>` uri string.
 */
internal fun unknownSourcesUriString(packageName: String): String = "package:$packageName"

/** Human-readable reason for a failed staging step. Rethrows cancellation so that a cancelled
 * `install()` is not turned into a rejection.
 *
 * @param prefix what was being attempted
 * @param error the captured throwable
 * @return the surfaceable failure string.
 */
internal fun installFailureReason(prefix: String, error: Throwable): String {
    // Rethrown so that coroutine cancellation propagates instead of being reported as a failed
    // step.
    if (error is CancellationException) throw error
    // Falls back to the class name when the exception has no message, e.g. "Failed to create the
    // install session: IOException".
    return "$prefix: ${error.message ?: error.javaClass.simpleName}"
}
