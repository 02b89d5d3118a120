package ai.garletro.tv.data.update

import android.content.pm.PackageInstaller

/**
 * Known codes take priority over the system message, so these texts replace whatever the system
 * returned.
 */
private val INSTALL_FAILURE_MESSAGES: Map<Int, String> = mapOf(
    PackageInstaller.STATUS_FAILURE_ABORTED to "Installation cancelled",
    PackageInstaller.STATUS_FAILURE_BLOCKED to "The system blocked this installation",
    PackageInstaller.STATUS_FAILURE_CONFLICT to "Conflicts with an installed app; installation failed",
    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to "The package is incompatible with this device",
    PackageInstaller.STATUS_FAILURE_INVALID to "Invalid installation package",
    PackageInstaller.STATUS_FAILURE_STORAGE to "Not enough storage on the TV to install",
)

/**
 * Pure mapping of `PackageInstaller.STATUS_*` to [InstallStatusOutcome].
 *
 * - `STATUS_SUCCESS` → [InstallStatusOutcome.Succeeded]
 * - `STATUS_PENDING_USER_ACTION` → [InstallStatusOutcome.PendingUserAction]
 *   (the receiver launches the confirm intent)
 * - Any other status → [InstallStatusOutcome.Failed] with a user-facing
 *   `message`: a known failure text, else the system message, else a generic one.
 */
fun classifyInstallStatus(status: Int, statusMessage: String?): InstallStatusOutcome = when (status) {
    // Only these two statuses avoid Failed. Every other code, including generic STATUS_FAILURE and
    // codes missing from the map, takes the else branch.
    PackageInstaller.STATUS_SUCCESS -> InstallStatusOutcome.Succeeded
    // PendingUserAction carries no message, so statusMessage is ignored for this status.
    PackageInstaller.STATUS_PENDING_USER_ACTION -> InstallStatusOutcome.PendingUserAction
    else -> {
        // Example: an unknown status 99 with message "disk" gives "Installation failed: disk";
        // with a blank or null message it gives "Installation failed".
        val message = INSTALL_FAILURE_MESSAGES[status]
            ?: statusMessage?.takeIf { it.isNotBlank() }?.let { "Installation failed: $it" }
            ?: "Installation failed"
        // The raw status is kept even when a friendly message was chosen, so callers can still
        // branch on it.
        InstallStatusOutcome.Failed(message, statusCode = status)
    }
}
