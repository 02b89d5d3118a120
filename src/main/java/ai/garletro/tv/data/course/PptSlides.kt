/*
 * Domain model of a slide deck, with one URL list and optional media entries.
 */
package ai.garletro.tv.data.course

data class PptSlides(
  val fileId: Int,
  val version: Int,
  val slideCount: Int,
  val width: Int,
  val height: Int,
  val urls: List<String>,
  val media: List<PptSlideMedia> = emptyList(),
)
