package ai.garletro.tv.data

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.annotation.RequiresApi
import java.io.File

/**
 * Discovers USB volumes and indexes their files with direct java.io.File access.
 *
 * Only video and PDF files (by extension) are surfaced — any other file type is
 * ignored. Folders are kept only when they contain a media file within
 * [SCAN_DEPTH] levels below them.
 */
object UsbRepository {

    /**
     * Matched against the lowercased extension, so entries must stay lowercase.
     */
    private val VIDEO_EXT =
        setOf("mp4", "mkv", "mov", "avi", "webm", "m4v", "3gp", "ts")
    /**
     * Compared with the lowercased extension.
     */
    private const val PDF_EXT = "pdf"

    /** Max depth when checking whether a folder eventually contains media. */
    private const val SCAN_DEPTH = 3

    /** Lists all mounted, readable removable/USB volumes. Requires API 24+. */
    fun listVolumes(context: Context): List<UsbVolume> {
        // Below API 24 no volumes are reported at all.
        if (!supportsStorageVolumes(Build.VERSION.SDK_INT)) return emptyList()
        return Api24Volumes.list(context)
    }

    /**
     * Lists [dir]'s direct children that are either a playable media file or a
     * folder that contains one within [SCAN_DEPTH] levels.
     */
    fun listItems(dir: File): List<MediaItem> =
        dir.listFiles()
            ?.asSequence()
            ?.filter { isVisible(it) }
            ?.mapNotNull { child ->
                val kind = kindOf(child) ?: return@mapNotNull null
                // Raw listFiles count; unreadable folders give 0.
                val childCount = if (kind == MediaKind.FOLDER) child.listFiles()?.size ?: 0 else 0
                // Folders carry no size, so their subtitle uses childCount instead.
                val sizeBytes = if (kind == MediaKind.FOLDER) 0L else child.length()
                MediaItem(child, kind, childCount, sizeBytes)
            }
            ?.sortedWith(
                compareBy<MediaItem> { it.kind != MediaKind.FOLDER }
                    .thenBy { it.name.lowercase() },
            )
            ?.toList()
            ?: emptyList()

    /** Hidden entries never count; a folder counts if it holds media within [SCAN_DEPTH] levels; a file counts if it's media. */
    fun isVisible(f: File): Boolean =
        if (f.isHidden || f.name.startsWith(".")) false
        else if (f.isDirectory) hasContent(f, SCAN_DEPTH)
        else kindOf(f) != null

    /**
     * Depth 3 means the folder, its children and grandchildren are searched; deeper media is not
     * found.
     */
    private fun hasContent(dir: File, depth: Int): Boolean {
        if (depth <= 0) return false
        // Unreadable directories count as empty and are hidden.
        val children = dir.listFiles() ?: return false
        return children.any { child ->
            if (child.isHidden || child.name.startsWith(".")) return@any false
            // Recurses with one less level, so depth 0 stops without listing.
            if (child.isDirectory) hasContent(child, depth - 1)
            else kindOf(child) != null
        }
    }

    /**
     * Any directory is a folder here; visibility decides whether it is kept.
     */
    private fun kindOf(f: File): MediaKind? =
        when {
            f.isDirectory -> MediaKind.FOLDER
            f.extension.lowercase() in VIDEO_EXT -> MediaKind.VIDEO
            f.extension.lowercase() == PDF_EXT -> MediaKind.PDF
            else -> null
        }

    /**
     * Kept separate from Build.VERSION so the check can be tested with a given level.
     */
    internal fun supportsStorageVolumes(sdkInt: Int): Boolean = sdkInt >= 24

    /** StorageManager.getStorageVolumes (API 24+); the volume path comes from getDirectory on API 30+, else from the hidden getPath via reflection. */
    @RequiresApi(24)
    private object Api24Volumes {
        /**
         * Returns an empty list when the storage service is unavailable.
         */
        fun list(context: Context): List<UsbVolume> {
            val sm = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
                ?: return emptyList()
            return sm.storageVolumes
                .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
                .mapNotNull { vol ->
                    val dir = volumeDir(vol) ?: return@mapNotNull null
                    // Mounted but unreadable volumes are dropped so browsing never starts on them.
                    if (!dir.canRead()) return@mapNotNull null
                    // Falls back to the directory name when the volume has no description.
                    UsbVolume(dir, vol.getDescription(context) ?: dir.name)
                }
        }

        /**
         * Reflection failures or a missing path yield null, skipping the volume.
         */
        @RequiresApi(24)
        private fun volumeDir(vol: StorageVolume): File? = runCatching {
            // directory is null for volumes without a mounted path.
            if (Build.VERSION.SDK_INT >= 30) vol.directory
            else (StorageVolume::class.java.getMethod("getPath").invoke(vol) as? String)?.let { File(it) }
        }.getOrNull()
    }
}
