/*
 * Overlays a class identification watermark: an optional faint logo scaled to fit the whole box,
 * then a canvas that repeats one pre-measured text label in a grid rotated by a fixed angle about
 * the box center. classWatermarkLabel builds the label string, ClassWatermark draws it, and the
 * private constants at the end set opacity, angle, spacing and text style.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.hypot

const val CLASS_WATERMARK_TAG = "class-watermark"

/** Joins the non-empty parts as "<franchisee> · <teacher> · TV #<id>". */
fun classWatermarkLabel(franchiseeName: String, teacherName: String, deviceId: Int): String =
    listOf(franchiseeName.trim(), teacherName.trim(), "TV #$deviceId").filter(String::isNotEmpty).joinToString(WATERMARK_SEPARATOR)

@Composable
fun ClassWatermark(label: String, logoUrl: String? = null, modifier: Modifier = Modifier) {
    val textMeasurer = rememberTextMeasurer()
    // The label is measured once per label and measurer, and that one layout is reused for every
    // tile and sets the tile spacing.
    val textLayout = remember(label, textMeasurer) { textMeasurer.measure(label, WATERMARK_TEXT_STYLE) }
    Box(modifier = modifier.fillMaxSize().testTag(CLASS_WATERMARK_TAG)) {
        // A null or blank URL skips the logo and leaves only the text tiles.
        if (!logoUrl.isNullOrBlank()) {
            AsyncImage(
                model = logoUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                alpha = LOGO_ALPHA,
            )
        }
        Canvas(Modifier.fillMaxSize()) {
            val tileWidth = textLayout.size.width + WATERMARK_GAP_X.toPx()
            val tileHeight = textLayout.size.height + WATERMARK_GAP_Y.toPx()
            // The grid covers a square as wide as the box diagonal, centered on the box, so the
            // rotated tiles still reach every corner; for 1920x1080 px the diagonal is about 2203,
            // so tiles start near (-141, -561).
            val diagonal = hypot(size.width.toDouble(), size.height.toDouble()).toFloat()
            val center = Offset(size.width / 2f, size.height / 2f)
            val startX = center.x - diagonal / 2f
            val startY = center.y - diagonal / 2f
            val contentSize = drawContext.size
            // The canvas is saved before rotating, and both the canvas and the original draw size
            // are restored in finally, so the rotation cannot affect later drawing even if drawing
            // throws.
            drawContext.canvas.save()
            try {
                drawContext.transform.rotate(WATERMARK_ANGLE_DEGREES, center)
                var y = startY
                while (y < startY + diagonal) {
                    var x = startX
                    while (x < startX + diagonal) {
                        drawText(textLayout, topLeft = Offset(x, y))
                        // Each tile steps by the text width plus the horizontal gap, and each row
                        // steps by the text height plus the vertical gap.
                        x += tileWidth
                    }
                    y += tileHeight
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = contentSize
            }
        }
    }
}

private const val LOGO_ALPHA = 0.14f
private const val WATERMARK_ANGLE_DEGREES = -24f
private val WATERMARK_GAP_X = 96.dp
private val WATERMARK_GAP_Y = 128.dp
/**
 * The separator classWatermarkLabel puts between the parts of the label.
 */
private const val WATERMARK_SEPARATOR = " · "

private val WATERMARK_TEXT_STYLE = TextStyle(
    color = Tokens.watermarkInk,
    fontSize = TextSize.caption,
)
