// A small replacement for androidx.tv:tv-material, which no registry here serves. It holds only
// what the app calls and hands on to androidx.compose.material3: buttons and cards take D-pad
// focus, show it with a border, and click on DPAD_CENTER and ENTER (Compose's clickable).
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults as Material3CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Button as Material3Button
import androidx.compose.material3.Card as Material3Card
import androidx.compose.material3.Icon as Material3Icon
import androidx.compose.material3.MaterialTheme as Material3Theme
import androidx.compose.material3.Text as Material3Text
import androidx.compose.material3.darkColorScheme as material3DarkColorScheme

/**
 * Button and Card each remember one MutableInteractionSource and pass it to the material3 call, so
 * the focus state they collect from it is material3's own; that state picks the border and, for
 * Button, the colours, while the other composables pass their arguments straight on.
 */
private val FocusBorderWidth = 3.dp

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    Material3Text(text = text, modifier = modifier, color = color, fontSize = fontSize, overflow = overflow, maxLines = maxLines)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val colors = Material3Theme.colorScheme
    Material3Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) colors.primary else colors.surfaceVariant,
            contentColor = if (focused) colors.onPrimary else colors.onSurface,
        ),
        border = if (focused) BorderStroke(FocusBorderWidth, colors.onSurface) else null,
        interactionSource = interactionSource,
        content = content,
    )
}

class CardColors internal constructor(internal val containerColor: Color)

class CardShape internal constructor(internal val shape: Shape)

/**
 * In this stub, colors and shape take a single value with no focused or pressed variants, unlike
 * tv-material's CardDefaults, which also accepts focused and pressed colours and shapes.
 */
object CardDefaults {
    fun colors(containerColor: Color): CardColors = CardColors(containerColor)

    fun shape(shape: Shape): CardShape = CardShape(shape)
}

@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: CardColors = CardDefaults.colors(Material3Theme.colorScheme.surfaceVariant),
    shape: CardShape = CardDefaults.shape(Material3Theme.shapes.medium),
    content: @Composable ColumnScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    Material3Card(
        onClick = onClick,
        modifier = modifier,
        shape = shape.shape,
        colors = Material3CardDefaults.cardColors(containerColor = colors.containerColor),
        border = if (focused) BorderStroke(FocusBorderWidth, Material3Theme.colorScheme.primary) else null,
        interactionSource = interactionSource,
        content = content,
    )
}

@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    Material3Icon(painter = painter, contentDescription = contentDescription, modifier = modifier, tint = tint)
}

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    Material3Theme(colorScheme = colorScheme, content = content)
}

/** The roles the app sets; [border] maps to material3's outline. */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    error: Color,
    border: Color,
): ColorScheme = material3DarkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    surfaceVariant = surfaceVariant,
    error = error,
    outline = border,
)
