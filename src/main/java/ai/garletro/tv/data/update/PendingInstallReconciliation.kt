package ai.garletro.tv.data.update

/** An install older than this is treated as stale. */
const val PENDING_INSTALL_TTL_MILLIS: Long = 24L * 60L * 60L * 1000L

/**
 * Determines what a cold launch should conclude about the most recent in-app
 * install attempt, by comparing the persisted [pending] record against the
 * version that is actually running ([currentVersionCode]).
 */
fun reconcileInstall(pending: PendingInstall?, currentVersionCode: Int, nowMillis: Long): InstallOutcome = when {
    // A missing record yields None before any time or version check. A clock set back makes the
    // age negative, which stays within the TTL.
    pending == null -> InstallOutcome.None
    // Strictly greater: a record exactly 24h old still counts, so 86,400,000 ms passes and
    // 86,400,001 ms is None.
    nowMillis - pending.submittedAtMillis > PENDING_INSTALL_TTL_MILLIS -> InstallOutcome.None
    // At or above the requested version counts as success, so a later manual upgrade also reads as
    // Succeeded.
    currentVersionCode >= pending.versionCode -> InstallOutcome.Succeeded
    else -> InstallOutcome.FailedOrCancelled
}
