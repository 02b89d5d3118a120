/*
 * Receives PackageInstaller session broadcasts, classifies each with classifyInstallStatus, and
 * reports the result through onOutcome. For a pending-user-action status, it starts the system
 * confirmation activity and reports nothing; the final result comes in a later broadcast. It
 * reports a Failed outcome only if that activity cannot be found or started.
 */
package ai.garletro.tv.data.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat

/**
 * Translates `PackageInstaller.STATUS_*` into [InstallStatusOutcome].
 *
 * `STATUS_PENDING_USER_ACTION` carries `Intent.EXTRA_INTENT`, which is launched
 * to show the system's install confirmation screen; if that fails, a
 * [InstallStatusOutcome.Failed] is reported instead.
 */
class InstallStatusReceiver(private val onOutcome: (InstallStatusOutcome) -> Unit) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are dropped before any extras are read.
        if (intent.action != INSTALL_STATUS_ACTION) return
        // A missing status extra falls back to Int.MIN_VALUE, which matches none of the mapped
        // statuses, so it is classified as Failed.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            UNKNOWN_STATUS,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val outcome = classifyInstallStatus(status, message)
        if (outcome is InstallStatusOutcome.PendingUserAction) {
            val confirmIntent: Intent? =
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
            if (confirmIntent != null) {
                // Starting an activity from a non-Activity context requires NEW_TASK.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If the launch succeeds, nothing is reported here.
                val error = runCatching { context.startActivity(confirmIntent) }.exceptionOrNull()
                if (error != null) {
                    onOutcome(
                        InstallStatusOutcome.Failed(
                            "Couldn't open the install confirmation screen: ${error.message}",
                        ),
                    )
                }
            } else {
                onOutcome(
                    InstallStatusOutcome.Failed(
                        "The system did not return an install confirmation screen",
                    ),
                )
            }
            // PendingUserAction is never passed to onOutcome.
            return
        }
        onOutcome(outcome)
    }

    private companion object {
        /** Sentinel used when the system omits the [PackageInstaller.EXTRA_STATUS] extra. */
        const val UNKNOWN_STATUS: Int = Int.MIN_VALUE
    }
}
