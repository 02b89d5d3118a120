package ai.garletro.tv.data.course

/**
 * A media frame in 1920x1080 slide coordinates.
 */
data class PptMediaRect(
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
)
