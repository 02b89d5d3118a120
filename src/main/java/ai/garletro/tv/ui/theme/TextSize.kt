package ai.garletro.tv.ui.theme

import androidx.compose.ui.unit.sp

// Type scale. All sp.
object TextSize {
    /**
     * Sizes step down by 12, 8 and 4 sp; keep display largest so it reads at TV viewing distance.
     */
    val display = 40.sp
    val title = 28.sp
    val body = 20.sp
    val caption = 16.sp
}
