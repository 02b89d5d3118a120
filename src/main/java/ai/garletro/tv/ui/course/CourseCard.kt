/*
 * Renders one course as a 240 dp TV card: a title clipped to two lines, then a caption built from
 * the upper-cased type with Completed and Locked tags appended. Focus is tracked in local state
 * from onFocusChanged, and that state picks the border width and colour and the container colour,
 * so the focused card stands out from its row.
 */
package ai.garletro.tv.ui.course

import ai.garletro.tv.data.course.CourseItem
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text

/**
 * One course in a sub-package row: its title, type and state. The focused card wears the brand
 * border.
 */
@Composable
internal fun CourseCard(item: CourseItem, onClick: () -> Unit, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    // One shape is shared by the border and the card, so the 3 dp outline follows the card's
    // rounded corners.
    val shape = RoundedCornerShape(Tokens.radius)

    // An unfocused card keeps a zero-width transparent border rather than dropping the modifier,
    // so the chain is the same in both states and only its values change.
    Card(
        onClick = onClick,
        modifier = modifier
            .width(240.dp)
            .onFocusChanged { focused = it.isFocused }
            .border(
                width = if (focused) 3.dp else 0.dp,
                color = if (focused) Tokens.brand else Color.Transparent,
                shape = shape,
            ),
        colors = CardDefaults.colors(
            containerColor = if (focused) Tokens.bgRaised else Tokens.bgSurface,
        ),
        shape = CardDefaults.shape(shape = shape),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                item.title,
                color = Tokens.textPrimary,
                fontSize = TextSize.body,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = buildString {
                    // For example, a completed and locked item of type pdf reads "PDF  ·
                    // Completed  ·  Locked"; completion alone also switches the caption to the
                    // success colour, while a locked-only item stays muted.
                    append(item.type.uppercase())
                    if (item.isCompleted) append("  ·  Completed")
                    if (item.isLocked) append("  ·  Locked")
                },
                color = if (item.isCompleted) Tokens.success else Tokens.textMuted,
                fontSize = TextSize.caption,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
