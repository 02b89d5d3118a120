package ai.garletro.tv.data

import java.io.File

/** A single entry inside a volume or folder. */
data class MediaItem(
    val file: File,
    val kind: MediaKind,
    private val childCount: Int = 0,
    private val sizeBytes: Long = 0L,
) {
    /** The on-disk file name, used for display. */
    val name: String get() = file.name

    /**
     * Folders show their raw child count, files their formatted size.
     */
    val subtitle: String
        get() = when (kind) {
            // Counts every direct child, including hidden and non-media entries.
            MediaKind.FOLDER -> if (childCount == 1) "1 item" else "$childCount items"
            else -> formatSize(sizeBytes)
        }
}
