package ai.garletro.tv.data.course

data class PptSlideMediaRectDto(
    val x: Int?,
    val y: Int?,
    val w: Int?,
    val h: Int?,
)
