/*
 * Draws the USB-drive browser: a top bar with the drive name and folder path, then either a
 * message or a five-column grid of cards for the current listing. BrowseScreen chooses the body,
 * FileGrid lays out the cards and moves focus into the grid when a new listing appears, and
 * FileCard draws one item. Each card keeps its own focus flag, which drives its scale, border and
 * colour. The icon and tint come from two lookups keyed by the item's kind.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.R
import ai.garletro.tv.data.MediaItem
import ai.garletro.tv.data.MediaKind
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import java.io.File

/**
 * The single browse surface: a grid of big cards for folders, videos and PDFs under a top bar.
 *
 * <p>Each card shows an icon for its kind. When no USB drive is present, or the folder has
 * nothing to list, a large message is shown instead of the grid.
 */
@Composable
fun BrowseScreen(
    usbDriveName: String?,
    breadcrumb: List<File>,
    items: List<MediaItem>,
    onOpen: (MediaItem) -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Tokens.bgDeep)
            .padding(horizontal = Tokens.screenPaddingH, vertical = Tokens.screenPaddingV),
    ) {
        // The top bar is drawn in every state, so the drive name and path stay visible above the
        // message or the grid.
        TopBar(usbDriveName, breadcrumb)

        // The drive check comes first: with no drive, the no-drive message wins even when items is
        // also empty.
        when {
            usbDriveName == null ->
                EmptyState(
                    "No USB drive detected",
                    "Plug a USB drive into the TV's USB port, then press OK to refresh",
                )
            items.isEmpty() ->
                EmptyState(
                    "This folder is empty",
                    "Only videos and PDFs are shown; other file types are not listed",
                )
            else -> FileGrid(items, breadcrumb.lastOrNull()?.absolutePath ?: "", onOpen)
        }
    }
}

@Composable
private fun TopBar(usbDriveName: String?, breadcrumb: List<File>) {
    Column(Modifier.padding(bottom = Tokens.rowGap)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "MagiBox Classroom",
                color = Tokens.brand,
                fontSize = TextSize.title,
            )
            Text(
                text = if (usbDriveName != null) "USB drive: $usbDriveName" else "No USB drive",
                color = if (usbDriveName != null) Tokens.textSecondary else Tokens.textMuted,
                fontSize = TextSize.caption,
            )
        }
        // The path has one folder name per breadcrumb entry, for example [USB, Lessons, Week1]
        // gives "USB › Lessons › Week1". It is cut to one line with an ellipsis, so long paths
        // lose their end.
        if (breadcrumb.isNotEmpty()) {
            // The current folder as a path.
            Text(
                text = breadcrumb.joinToString("  \u203a  ") { it.name },
                color = Tokens.textMuted,
                fontSize = TextSize.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

@Composable
private fun FileGrid(
    items: List<MediaItem>,
    folderPath: String,
    onOpen: (MediaItem) -> Unit,
) {
    // This is remembered so the same requester stays attached to the grid across recompositions.
    val gridFocus = remember { FocusRequester() }

    // Move focus into the grid after the first frame whenever a different listing is shown.
    LaunchedEffect(items.firstOrNull()?.file?.absolutePath) {
        // An empty list has no cell that could take focus.
        if (items.isEmpty()) return@LaunchedEffect
        // Waiting one frame lets the grid be laid out and its requester attached before focus is
        // requested.
        withFrameNanos { }
        // Any exception from requestFocus is swallowed, so a failed request leaves focus where it
        // was instead of crashing.
        runCatching { gridFocus.requestFocus() }
    }

    // The effect above is keyed only on the first item's path. Two listings that begin with the
    // same file do not re-run it. focusRestorer sends focus back to the last focused card when the
    // user returns to the grid.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        contentPadding = PaddingValues(bottom = Tokens.screenPaddingV),
        verticalArrangement = Arrangement.spacedBy(Tokens.cardGap),
        horizontalArrangement = Arrangement.spacedBy(Tokens.cardGap),
        modifier = Modifier
            .focusRequester(gridFocus)
            .focusRestorer(),
    ) {
        // Keys are absolute paths, so two items in one listing must not share a path.
        items(items, key = { it.file.absolutePath }) { item ->
            FileCard(
                item = item,
                onClick = { onOpen(item) },
            )
        }
    }
}

@Composable
private fun FileCard(item: MediaItem, onClick: () -> Unit) {
    // This flag is per card and is set only by onFocusChanged below. It drives the scale, border
    // and colours together.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Tokens.radius)

    Card(
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            // Scale up the focused card.
            .graphicsLayer {
                // Scaling in graphicsLayer changes only drawing, not layout, so neighbouring cards
                // do not shift. A 300dp-wide card is drawn about 324dp wide.
                val scale = if (focused) 1.08f else 1f
                scaleX = scale
                scaleY = scale
            }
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
        // The tile sits above the text, so the icon always takes the top 16:9 of the card whatever
        // the name's length.
        Column {
            // A 16:9 tile holding the icon for the item's kind.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(Tokens.bgBase),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative: the name text below says what the item is.
                Icon(
                    painter = painterResource(iconFor(item.kind)),
                    contentDescription = null,
                    tint = tintFor(item.kind),
                    modifier = Modifier
                        .padding(24.dp)
                        .fillMaxSize(),
                )
            }
            Column(Modifier.padding(16.dp)) {
                // The name may wrap to two lines before it is ellipsized. The subtitle has no line
                // limit.
                Text(
                    item.name,
                    color = Tokens.textPrimary,
                    fontSize = TextSize.body,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = item.subtitle,
                    color = Tokens.textMuted,
                    fontSize = TextSize.caption,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * With no else branch, each MediaKind must have a case here, so a new kind needs an icon added
 * before it compiles.
 */
private fun iconFor(kind: MediaKind): Int = when (kind) {
    MediaKind.FOLDER -> R.drawable.ic_folder
    MediaKind.VIDEO -> R.drawable.ic_play
    MediaKind.PDF -> R.drawable.ic_pdf
}

/**
 * Folders get the brand colour to stand apart. Videos and PDFs share the plain body colour and
 * differ only by icon.
 */
private fun tintFor(kind: MediaKind): Color = when (kind) {
    MediaKind.FOLDER -> Tokens.brand
    MediaKind.VIDEO -> Tokens.textBody
    MediaKind.PDF -> Tokens.textBody
}

/**
 * The two empty states both render a large title plus a short instruction, centered.
 */
@Composable
private fun EmptyState(title: String, message: String) {
    // In the screen's Column this fills the space left under the top bar, so the message is
    // centred in the body area.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                title,
                color = Tokens.textBody,
                fontSize = TextSize.title,
            )
            Text(
                message,
                color = Tokens.textMuted,
                fontSize = TextSize.body,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}
