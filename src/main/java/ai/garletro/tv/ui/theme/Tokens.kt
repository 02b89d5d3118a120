/*
 * Colors are ARGB hex values with alpha in the top byte, so 0xFF is fully opaque; spacing and
 * radius are in dp.
 */
package ai.garletro.tv.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Design tokens for color, spacing and shape.
object Tokens {
    // --- Surfaces ---
    val bgDeep = Color(0xFF0A0A0A)
    val bgBase = Color(0xFF121314)
    val bgSurface = Color(0xFF1A1B1D)
    val bgRaised = Color(0xFF242528)

    // --- Text ---
    val textPrimary = Color(0xFFFAFAF9)
    val textBody = Color(0xFFD4D4D3)
    val textSecondary = Color(0xFFA3A3A3)
    val textMuted = Color(0xFF737373)
    val textInverse = Color(0xFF151617)

    // Watermark ink: neutral gray at 16% opacity.
    val watermarkInk = Color(0xFF808080).copy(alpha = 0.16f)

    // --- Brand ---
    val brand = Color(0xFFFFBE98)
    /**
     * Same RGB as brand, with alpha 0x26 = 38/255, about 15%.
     */
    val brandSubtle = Color(0x26FFBE98)

    // --- Interaction ---
    val brandFocus = Color(0x80FFBE98)

    // --- Dividers ---
    val border = Color(0x14FFFFFF)
    /**
     * White at alpha 0x24 = 36/255, about 14%, against border's 0x14 = 20/255, about 8%.
     */
    val borderStrong = Color(0x24FFFFFF)

    // --- Overlays ---
    val bgOverlay = Color(0xE6000000)

    // --- Status ---
    val success = Color(0xFF4ECB71)
    val danger = Color(0xFFFF6B6B)

    // --- Spacing ---
    val screenPaddingH = 48.dp
    val screenPaddingV = 32.dp
    val rowGap = 32.dp
    val cardGap = 16.dp

    // --- Shape ---
    val radius = 12.dp
}
