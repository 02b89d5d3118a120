/*
 * Draws one header row: the sub-package name in body text, then its progress as a muted caption,
 * so a progress of 40 shows as "40%". Both texts are vertically centred and spaced by
 * Tokens.cardGap, which also pads the row on every side.
 */
package ai.garletro.tv.ui.course

import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.tv.material3.Text

/**
 * A sub-package's name followed by its progress in percent, above its row of course cards.
 */
@Composable
internal fun SubPackageHeader(name: String, progress: Int) {
    Row(
        modifier = Modifier.padding(horizontal = Tokens.cardGap, vertical = Tokens.cardGap),
        horizontalArrangement = Arrangement.spacedBy(Tokens.cardGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, color = Tokens.textBody, fontSize = TextSize.body)
        Text("$progress%", color = Tokens.textMuted, fontSize = TextSize.caption)
    }
}
