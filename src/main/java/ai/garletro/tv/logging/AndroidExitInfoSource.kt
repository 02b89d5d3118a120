package ai.garletro.tv.logging

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/**
 * Reads the OS's own "why did we die?" ledger via the API-30
 * `ActivityManager.getHistoricalProcessExitReasons`.
 *
 * Below API 30 we return an empty list so callers can treat crash
 * records uniformly without branching.
 *
 * A failing or null `getHistoricalProcessExitReasons` call is
 * treated like an empty list.
 */
class AndroidExitInfoSource(
    private val context: Context,
) : ExitInfoSource {

    override fun recentExits(): List<ExitRecord> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()
        val raw = runCatching {
            // A null package name, pid 0 and maxNum 0 together ask for all recorded exits of this
            // app's own package with no count limit.
            activityManager.getHistoricalProcessExitReasons(
                /* pkgName = */ null,
                /* pid = */ 0,
                /* maxNum = */ 0,
            )
        }.getOrNull() ?: return emptyList()
        // The timestamp is wall-clock epoch milliseconds as reported by the OS, unlike the
        // elapsed-realtime values used elsewhere.
        return raw.map { info ->
            ExitRecord(
                pid = info.pid,
                timestampMs = info.timestamp,
                reason = exitReasonName(info.reason),
                description = info.description,
            )
        }
    }
}

/** Symbolic name for an [ApplicationExitInfo#getReason]; falls back
 *  to the raw code formatted as `UNKNOWN(<code>)` for reasons this
 *  mapping does not know. */
fun exitReasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
    ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
    ApplicationExitInfo.REASON_CRASH -> "CRASH"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
    ApplicationExitInfo.REASON_ANR -> "ANR"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
    ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
    ApplicationExitInfo.REASON_OTHER -> "OTHER"
    // Reasons added in later API levels.
    ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
    else -> "UNKNOWN($reason)"
}
