/*
 * Turns a raw slide-deck payload into PptSlides and returns null as soon as any field fails
 * validation, so callers get a whole deck or none.
 */
package ai.garletro.tv.data.course

data class PptSlidesDto(
  val fileId: Int,
  val version: Int,
  val slideCount: Int,
  val width: Int,
  val height: Int,
  val urls: List<String>?,
  val media: List<PptSlideMediaDto>? = null,
) {
  fun toDomain(): PptSlides? {
    val safeUrls = urls ?: return null
    // Rejects zero or negative numbers, and a URL count that differs from slideCount: for example,
    // 3 URLs with slideCount 4 yields null.
    if (
      fileId <= 0 ||
      version <= 0 ||
      slideCount <= 0 ||
      width <= 0 ||
      height <= 0 ||
      safeUrls.size != slideCount
    ) {
      return null
    }
    if (safeUrls.any { it.isBlank() }) return null
    val safeMedia = media ?: emptyList()
    val mappedMedia = safeMedia.mapNotNull { it?.toDomain(slideCount) }
    return PptSlides(
      fileId = fileId,
      version = version,
      slideCount = slideCount,
      width = width,
      height = height,
      urls = safeUrls,
      media = mappedMedia,
    )
  }
}
