package ai.garletro.tv.ui

/**
 * A media frame in the viewer's pixels, as laid out by overlayFrame.
 */
data class OverlayFrame(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
