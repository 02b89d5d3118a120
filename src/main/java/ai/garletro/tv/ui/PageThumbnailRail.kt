/*
 * Shows a fixed-width side panel that lists every page of a PDF session as a two-column grid of
 * thumbnail cards, and reports the picked page through onPick with its zero-based index.
 * PageThumbnailRail scrolls the grid to the current page once, then builds one ThumbnailCard per
 * page index. Each card renders its own bitmap asynchronously through session.renderPage and shows
 * the page number until that bitmap arrives. The card for the current page requests focus when it
 * enters composition, so D-pad navigation starts from it.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.data.pdf.PdfSession
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text

/**
 * Width passed to session.renderPage for every thumbnail; on screen the bitmap is scaled to fit
 * its card's box.
 */
private const val THUMB_WIDTH = 200

@Composable
fun PageThumbnailRail(
    session: PdfSession,
    currentPage: Int,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val gridState = rememberLazyGridState()
    // Keyed on Unit, so this scrolls only on first composition and later changes to currentPage do
    // not move the grid; coerceAtLeast(0) turns a negative page such as -1 into item 0.
    LaunchedEffect(Unit) { gridState.scrollToItem(currentPage.coerceAtLeast(0)) }

    Column(
        modifier = modifier
            .width(260.dp)
            .fillMaxHeight()
            .background(Tokens.bgSurface)
            .padding(Tokens.cardGap),
    ) {
        Text(
            "Select a page",
            color = Tokens.textSecondary,
            fontSize = TextSize.caption,
            modifier = Modifier.padding(bottom = Tokens.cardGap),
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = gridState,
            verticalArrangement = Arrangement.spacedBy(Tokens.cardGap),
            horizontalArrangement = Arrangement.spacedBy(Tokens.cardGap),
        ) {
            // Items are identified by position only; indices are zero-based while every label
            // shows index + 1.
            items((0 until session.pageCount).toList()) { index ->
                ThumbnailCard(
                    session = session,
                    index = index,
                    isCurrent = index == currentPage,
                    onClick = { onPick(index) },
                )
            }
        }
    }
}

@Composable
private fun ThumbnailCard(
    session: PdfSession,
    index: Int,
    isCurrent: Boolean,
    onClick: () -> Unit,
) {
    // Keyed on index, so a card given a new page renders again; the value stays null until
    // renderPage returns, and rendering restarts if the card leaves and re-enters composition.
    val thumb by produceState<Bitmap?>(initialValue = null, key1 = index) {
        value = session.renderPage(index, THUMB_WIDTH)
    }
    val requester = remember { FocusRequester() }
    if (isCurrent) {
        // Runs each time the current card enters composition; runCatching drops any exception
        // requestFocus raises, such as when the requester is not yet attached.
        LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    }
    var focused by remember { mutableStateOf(false) }

    Card(
        onClick = onClick,
        colors = CardDefaults.colors(
            containerColor = when {
                // Focus is checked before current, so a focused current card uses bgRaised and is
                // marked only by its border, while an unfocused current card gets brandSubtle.
                focused -> Tokens.bgRaised
                isCurrent -> Tokens.brandSubtle
                else -> Tokens.bgRaised
            },
        ),
        shape = CardDefaults.shape(RoundedCornerShape(Tokens.radius)),
        modifier = Modifier
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .fillMaxWidth()
            .padding(bottom = Tokens.cardGap)
            .border(
                width = if (focused) 3.dp else 0.dp,
                color = if (focused) Tokens.brand else Color.Transparent,
                shape = RoundedCornerShape(Tokens.radius),
            ),
    ) {
        Column {
            // The fixed aspect ratio keeps grid rows the same height whether or not the bitmap has
            // loaded; pages of other shapes are letterboxed by ContentScale.Fit.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.70665085f) // A4 portrait
                    .background(Tokens.bgBase),
                contentAlignment = Alignment.Center,
            ) {
                // Until the bitmap arrives, or if renderPage yields null, the box shows the
                // one-based number, so index 0 shows "1".
                thumb?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } ?: Text(
                    "${index + 1}",
                    color = Tokens.textMuted,
                    fontSize = TextSize.body,
                )
            }
            // The caption repeats the number below the image and is tinted brand only for the
            // current page.
            Text(
                "${index + 1}",
                color = if (isCurrent) Tokens.brand else Tokens.textMuted,
                fontSize = TextSize.caption,
                modifier = Modifier.padding(8.dp),
            )
        }
    }
}
