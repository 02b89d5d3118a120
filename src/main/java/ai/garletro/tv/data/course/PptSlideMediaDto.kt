/*
 * Turns a loosely typed media entry into PptSlideMedia. It returns null instead of failing when
 * any field is missing or invalid.
 */
package ai.garletro.tv.data.course

data class PptSlideMediaDto(
    val page: Int?,
    val index: Int?,
    val kind: String?,
    val loop: Boolean?,
    val rect: PptSlideMediaRectDto?,
    val url: String?,
) {
    fun toDomain(slideCount: Int): PptSlideMedia? {
        val itemPage = page ?: return null
        val itemIndex = index ?: return null
        val itemRect = rect ?: return null
        val x = itemRect.x ?: return null
        val y = itemRect.y ?: return null
        val width = itemRect.w ?: return null
        val height = itemRect.h ?: return null
        val itemUrl = url?.takeIf { it.isNotBlank() } ?: return null
        // Pages are one-based, so with slideCount 0 every entry is rejected.
        if (itemPage !in 1..slideCount || itemIndex < 1) return null
        // Only video and gif are kept; when loop is absent, gifs loop and videos do not.
        if (kind != "video" && kind != "gif") return null
        // The rect has to lie within a 1920x1080 slide.
        if (x < 0 || y < 0 || width < 1 || height < 1) return null
        // x 1800 with width 200 reaches 2000, so that entry is rejected.
        if (x + width > 1920 || y + height > 1080) return null
        return PptSlideMedia(
            page = itemPage,
            index = itemIndex,
            loop = loop ?: (kind == "gif"),
            rect = PptMediaRect(x, y, width, height),
            url = itemUrl,
        )
    }
}
