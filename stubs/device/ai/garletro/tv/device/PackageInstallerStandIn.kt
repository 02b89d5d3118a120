// Device stand-in (not part of the app): PackageInstaller.Session as the system has it, for
// Robolectric, whose own session reports a status (an empty one) as soon as it is committed. Here
// commit keeps the status receiver, and the status comes later from whoever plays the installer
// (the start's `install` command, a test). The written bytes are kept. Register with
// @Config(shadows = [PackageInstallerStandIn::class]) in tests and in the start, never in the app.
package ai.garletro.tv.device

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class PackageInstallerStandIn : ShadowPackageInstaller.ShadowSession() {
    val written = ByteArrayOutputStream()
    var statusReceiver: IntentSender? = null

    /**
     * Every name shares this one stream, and offset and length are ignored; a real session writes
     * each name as its own file.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        this.statusReceiver = statusReceiver
    }

    companion object {
        /** The stand-in behind session [sessionId] of [context]'s package installer. */
        fun of(context: Context, sessionId: Int): PackageInstallerStandIn =
            Shadow.extract(context.packageManager.packageInstaller.openSession(sessionId))

        /** Sends the installer's status broadcast for session [sessionId] to the receiver it was committed with. */
        fun report(context: Context, sessionId: Int, status: Int, message: String? = null) =
            of(context, sessionId).statusReceiver!!.sendIntent(
                context, 0,
                Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId).putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message),
                null, null,
            )
    }
}
