// Device stand-in (not part of the app): the device's Settings.Secure.ANDROID_ID, which Robolectric
// leaves unset (the app derives its device fingerprint from it). Installed by the start and by
// tests, never by the app.
package ai.garletro.tv.device

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider

object AndroidIdStandIn {
    /** Sets ANDROID_ID; the same id gives the same device fingerprint (the same device to the backend). */
    fun install(androidId: String = "5ca1ab1e0ddba11") {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A device refuses this write from apps lacking WRITE_SECURE_SETTINGS.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    }
}
