/*
 * Course deck to play: its title, viewer URL and optional fallback slide images.
 */
package ai.garletro.tv.data.course

data class PptPlaybackSource(
    val courseId: Int,
    val fileId: Int?,
    val title: String,
    val viewerUrl: String,
    val slides: PptSlides?,
)
