// The start's application (not part of the app): ProvidersFirstApplication, with the app's storage
// put back from the --data folder before the app's own onCreate, as a TV keeps it across restarts.
// TvStart writes it back there when the start quits.
package ai.garletro.tv.start

import ai.garletro.tv.device.ProvidersFirstApplication
import android.app.QueuedWork
import java.io.File

class StartApplication : ProvidersFirstApplication() {
    override fun onCreate() {
        // Runs before super.onCreate, so the app's own start already sees its kept storage. The
        // first run has no folder and starts empty.
        kept()?.takeIf { it.isDirectory }?.copyRecursively(dataDir, overwrite = true)
        super.onCreate()
    }

    /** Writes the app's storage (its files, shared preferences, databases, caches) to the --data folder, if given. */
    fun keep(): File? {
        // Null when no --data folder was given.
        val kept = kept() ?: return null
        // SharedPreferences' apply() writes still queued.
        QueuedWork.waitToFinish()
        // Cleared first, so files the app has deleted do not linger in the kept copy.
        kept.deleteRecursively()
        dataDir.copyRecursively(kept)
        // Robolectric's own temporary files, not the app's.
        File(kept, "cache/tmp").deleteRecursively()
        return kept
    }

    /**
     * The app's storage goes into an "app" folder inside the --data folder.
     */
    private fun kept(): File? = System.getProperty("tv.start.data")?.let { File(it, "app") }
}
