/*
 * Wraps content in the TV Material theme with a dark color scheme whose roles come from Tokens;
 * roles not passed keep darkColorScheme defaults.
 */
package ai.garletro.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

@Composable
fun MagiBoxTvTheme(content: @Composable () -> Unit) {
    // Content drawn on the brand primary color uses textInverse, the near-black text color.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Tokens.brand,
            onPrimary = Tokens.textInverse,
            background = Tokens.bgDeep,
            onBackground = Tokens.textPrimary,
            surface = Tokens.bgSurface,
            onSurface = Tokens.textPrimary,
            surfaceVariant = Tokens.bgRaised,
            error = Tokens.danger,
            border = Tokens.border,
        ),
        content = content,
    )
}
