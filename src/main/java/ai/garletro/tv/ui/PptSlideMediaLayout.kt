/*
 * Maps a slide media rectangle from a 1920x1080 slide canvas into pixel bounds inside a box,
 * keeping the slide's aspect ratio and centring it.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.data.course.PptMediaRect
import kotlin.math.min
import kotlin.math.roundToInt

internal fun overlayFrame(
    rect: PptMediaRect,
    boxWidth: Int,
    boxHeight: Int,
): OverlayFrame {
    // A box with no area gets an empty frame, which also avoids a zero scale.
    if (boxWidth <= 0 || boxHeight <= 0) {
        return OverlayFrame(x = 0, y = 0, width = 0, height = 0)
    }

    // Slide coordinates use a 1920x1080 canvas, letterboxed into the box.
    val scale = min(
        boxWidth.toFloat() / 1920f,
        boxHeight.toFloat() / 1080f,
    )
    val scaledSlideWidth = 1920f * scale
    val scaledSlideHeight = 1080f * scale
    // Centres the scaled slide. For example, a 1280x1080 box gives a scale of 0.667, a 1280x720
    // slide and contentTop 180, so a rect at (960,540) lands at (640,540).
    val contentLeft = (boxWidth - scaledSlideWidth) / 2f
    val contentTop = (boxHeight - scaledSlideHeight) / 2f

    return OverlayFrame(
        x = (contentLeft + rect.x * scale).roundToInt(),
        y = (contentTop + rect.y * scale).roundToInt(),
        width = (rect.w * scale).roundToInt().coerceAtLeast(1),
        height = (rect.h * scale).roundToInt().coerceAtLeast(1),
    )
}
