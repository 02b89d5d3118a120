package ai.garletro.tv.data.update

import android.content.Intent
import java.io.File

/**
 * Installs a verified APK through `PackageInstaller`. `install` commits a session with an
 * `IntentSender` for the install status broadcast and returns [InstallSubmitResult.Submitted] once
 * the commit was handed to the framework; the actual install outcome arrives through that broadcast.
 */
interface ApkInstaller {
    /** True only when the device supports self-update (API 26+) and this package may request
     * package installs.
     *
     * @return whether an install can be submitted right now.
     */
    fun canInstall(): Boolean

    /** Stages the APK into a `PackageInstaller` session and commits it. Returns
     * [InstallSubmitResult.Submitted] once the commit was made, or
     * [InstallSubmitResult.Rejected] with a reason when a precondition or session step fails.
     *
     * @param apk the APK file to install.
     * @param expectedVersionCode the manifest `versionCode`, used in the session name and callback.
     */
    suspend fun install(apk: File, expectedVersionCode: Int): InstallSubmitResult

    /** Deep link to this package's "install unknown apps" page, for the permission affordance.
     *
     * @return the settings intent (data `package:<id>`).
     */
    fun unknownSourcesSettingsIntent(): Intent
}
