package ai.garletro.tv.data.course

/**
 * Page is 1-based and the rect is in 1920x1080 slide coordinates.
 */
data class PptSlideMedia(
    val page: Int,
    val index: Int,
    val loop: Boolean,
    val rect: PptMediaRect,
    val url: String,
)
