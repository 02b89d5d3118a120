/*
 * Hands a downloaded APK to the platform PackageInstaller so this app can update itself.
 * canInstall gates on API level and the unknown-sources permission, and
 * unknownSourcesSettingsIntent opens the page that grants that permission. install runs on the IO
 * dispatcher: it checks the permission and the file, creates a session, streams the file into it
 * and commits with a broadcast PendingIntent. Any failure becomes Rejected with a reason.
 * Submitted only means the commit was handed over, and the outcome arrives later through the
 * INSTALL_STATUS_ACTION broadcast.
 */
package ai.garletro.tv.data.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidApkInstaller(private val context: Context) : ApkInstaller {

    override fun canInstall(): Boolean {
        // The API check runs first so canRequestPackageInstalls, which was added in API 26, is
        // never called on older devices.
        if (!isSelfUpdateSupportedOnThisDevice()) return false
        return context.packageManager.canRequestPackageInstalls()
    }

    override fun unknownSourcesSettingsIntent(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse(unknownSourcesUriString(context.packageName)),
        )

    override suspend fun install(
        apk: File,
        expectedVersionCode: Int,
    ): InstallSubmitResult = withContext(Dispatchers.IO) {
        if (!canInstall()) {
            return@withContext InstallSubmitResult.Rejected("Install permission not granted")
        }
        // A missing or empty file is rejected before any framework call.
        if (!apk.isFile || apk.length() == 0L) {
            return@withContext InstallSubmitResult.Rejected("Installation package missing or empty")
        }
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            setAppPackageName(context.packageName)
            // The declared size matches the length later passed to openWrite.
            setSize(apk.length())
        }
        // Creating the session is itself a framework call that can throw. Report that as a
        // rejection instead of a raw exception.
        val sessionId = try {
            packageInstaller.createSession(params)
        } catch (e: Exception) {
            return@withContext InstallSubmitResult.Rejected(
                installFailureReason("Failed to create the install session", e),
            )
        }
        try {
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite("magibox-$expectedVersionCode", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flush to storage before committing.
                    session.fsync(out)
                }
                // Tag the status callback with our action and package.
                val callback = Intent(INSTALL_STATUS_ACTION).setPackage(context.packageName)
                // Using the version code as the request code gives each version its own
                // PendingIntent. FLAG_MUTABLE on API 31+ lets the framework add status extras to
                // the broadcast.
                val pending = PendingIntent.getBroadcast(
                    context,
                    expectedVersionCode,
                    callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            PendingIntent.FLAG_MUTABLE else 0),
                )
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            // Don't leave a half-built session behind.
            runCatching { packageInstaller.abandonSession(sessionId) }
            // installFailureReason rethrows cancellation, so a cancelled coroutine propagates
            // instead of returning Rejected, after the session was already abandoned.
            return@withContext InstallSubmitResult.Rejected(
                installFailureReason("Failed to write the install session", e),
            )
        }
        InstallSubmitResult.Submitted
    }
}
