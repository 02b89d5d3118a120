// Device stand-in (not part of the app): a mounted, removable USB volume whose directory is a given
// folder, added to Robolectric's ShadowStorageManager (the READ_EXTERNAL_STORAGE permission is the
// start's or the test's to grant). Installed by the start and by tests, never by the app.
package ai.garletro.tv.device

import android.app.Application
import android.content.Context
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

object UsbDriveStandIn {
    /** Shows [folder] as a USB drive labelled [description]; call before the activity starts. */
    fun install(folder: File, description: String = "USB drive") {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val volume = StorageVolumeBuilder(
            "usb-${folder.name}", folder.absoluteFile, description,
            UserHandle.getUserHandleForUid(android.os.Process.myUid()), Environment.MEDIA_MOUNTED,
        ).setIsRemovable(true).setIsPrimary(false).setIsEmulated(false).build()
        shadowOf(app.getSystemService(Context.STORAGE_SERVICE) as StorageManager).addStorageVolume(volume)
    }
}
