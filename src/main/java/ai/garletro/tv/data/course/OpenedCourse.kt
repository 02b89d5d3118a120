/*
 * Describes a course ready to show: video and image by URL with a title, a PDF as a local file,
 * and a PPT through a playback source.
 */
package ai.garletro.tv.data.course

import java.io.File

sealed interface OpenedCourse {
    data class Video(
        val url: String,
        val title: String,
    ) : OpenedCourse

    data class Image(
        val url: String,
        val title: String,
    ) : OpenedCourse

    data class Pdf(
        val file: File,
    ) : OpenedCourse

    data class Ppt(
        val source: PptPlaybackSource,
    ) : OpenedCourse
}
