package ai.garletro.tv.ui

import ai.garletro.tv.data.pdf.PdfSession
import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.delay

private const val RENDER_WIDTH = 1080 // px
private const val PAGE_DEBOUNCE_MS = 120L
/**
 * Pan values run from 0 to 1, so four presses move from one edge to the other (0 → 0.25 → 0.5 →
 * 0.75 → 1).
 */
private const val PAN_STEP = 0.25f // fraction of width/height per D-pad press while zoomed

// Zoom ladder: tap Menu/Zoom-in to step 100% → 150% → 200%.
private val ZOOM_STEPS = listOf(1.0f, 1.5f, 2.0f)

/**
 * Reads an on-device PDF, rendering whole pages. The D-pad arrows step pages;
 * Menu/Zoom-in steps the zoom ladder 100 → 150 → 200% and, zoomed, the arrow
 * keys pan. Back steps out of zoom first, then closes. A thumbnail rail opens
 * on OK/Enter.
 */
@Composable
fun PdfReaderScreen(file: File, onExit: () -> Unit) {
    var session by remember { mutableStateOf<PdfSession?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var pageIndex by remember { mutableIntStateOf(0) }
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var railOpen by remember { mutableStateOf(false) }
    // The key whose press opened the rail, until its release.
    var railOpenedByKey by remember { mutableStateOf<Int?>(null) }

    // Zoom ladder (kept across pages) + D-pad pan.
    var zoomStep by remember { mutableIntStateOf(0) } // index into ZOOM_STEPS
    var panX by remember { mutableFloatStateOf(0f) }
    var panY by remember { mutableFloatStateOf(0f) }
    // Derived on every recomposition from zoomStep, so zoom and zoomed always agree with the
    // ladder index.
    val zoom = ZOOM_STEPS[zoomStep]
    val zoomed = zoom > 1f
    // Returns to 100% and clears the pan, so the next zoom-in starts from the top-left.
    fun resetView() {
        zoomStep = 0
        panX = 0f
        panY = 0f
    }

    // In-memory cache of whole-page bitmaps for the current session.
    val pageCache = remember { mutableStateMapOf<Int, Bitmap>() }

    val focusRequester = remember { FocusRequester() }
    // Focus comes back to the reader before the rail's focused card leaves, or it would leave the
    // reader with the card.
    fun closeRail() {
        focusRequester.requestFocus()
        railOpen = false
    }

    // Close the session when this composable leaves the tree.
    DisposableEffect(file.absolutePath) {
        // Reads the session at dispose time, so it closes whichever session the open effect last
        // stored.
        onDispose { session?.close() }
    }

    // Open the PDF.
    LaunchedEffect(file.absolutePath) {
        PdfSession.open(file)
            .onSuccess {
                // Clears any earlier error, so the error message gives way once a session is open.
                session = it
                error = null
            }
            .onFailure { error = PdfSession.describeFailure(it) }
    }

    // Debounced render for the current page (and neighbour prefetch when not zoomed).
    LaunchedEffect(session, pageIndex, zoomStep, panX, panY) {
        val s = session ?: return@LaunchedEffect
        // Zoomed renders depend on pan and zoom, so only unzoomed pages are read from the cache.
        val cached = if (!zoomed) pageCache[pageIndex] else null
        if (cached != null) {
            bitmap = cached
        } else {
            // A new page, zoom or pan value restarts this effect and cancels the delay, so fast
            // key presses render only the page they stop on.
            delay(PAGE_DEBOUNCE_MS)
            val bmp = s.renderPage(
                index = pageIndex,
                viewportWidth = RENDER_WIDTH,
                viewportHeight = if (zoomed) 607 else null,
                zoom = zoom,
                panX = panX,
                panY = panY,
            )
            // Only unzoomed renders go into the cache, so a cache hit is always a whole page at
            // 100%.
            if (bmp != null && !zoomed) pageCache[pageIndex] = bmp
            bitmap = bmp
        }
        // Prefetch and eviction are skipped while zoomed, so the cached neighbours stay as they
        // were.
        if (zoomed) return@LaunchedEffect // no prefetch while zoomed
        // Prefetch a page each way.
        for (neighbour in listOf(pageIndex - 1, pageIndex + 1)) {
            // The range check drops -1 on the first page and pageCount on the last, so edge pages
            // prefetch only one neighbour.
            if (neighbour in 0 until s.pageCount && pageCache[neighbour] == null) {
                s.renderPage(neighbour, RENDER_WIDTH)?.let { pageCache[neighbour] = it }
            }
        }
        // Evict pages outside the ±1 window.
        pageCache.keys.filter { abs(it - pageIndex) > 1 }
            .forEach { pageCache.remove(it) }
    }

    // requestFocus throws if the requester is not yet attached; a failure here only leaves the
    // screen unfocused.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.bgDeep)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                // The release of the press that opened the rail is consumed, so it never reaches
                // the rail's newly focused card, which would pick that page and close the rail.
                if (event.type == KeyEventType.KeyUp && event.key.nativeKeyCode == railOpenedByKey) {
                    railOpenedByKey = null
                    return@onPreviewKeyEvent true
                }
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Logged before any handling, so keys the rail goes on to handle are logged too.
                val code = event.key.nativeKeyCode
                TvLogging.logger.log(
                    0,
                    "input",
                    "input.key",
                    attrs = mapOf("keyCode" to code, "page" to "pdf_reader"),
                )
                // While the rail is open, Back only closes it, and every other key is left
                // unconsumed for the rail.
                if (railOpen) {
                    if (code == KeyEvent.KEYCODE_BACK) {
                        closeRail()
                        return@onPreviewKeyEvent true
                    }
                    return@onPreviewKeyEvent false // let the rail handle other keys
                }
                // With no session, count is 0, so Down and Right never move past page 0.
                val count = session?.pageCount ?: 0
                when (code) {
                    // Back leaves zoom first and exits only from 100%.
                    KeyEvent.KEYCODE_BACK -> if (zoomed) resetView() else onExit()
                    // The rail opens only with a session and at 100%, so it never sits over a
                    // zoomed page.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                        if (session != null && !zoomed) {
                            railOpen = true
                            railOpenedByKey = code
                        }
                    // Tap Menu/Zoom-in to step 100 → 150 → 200% (and back).
                    KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_ZOOM_IN -> {
                        // Wraps from 200% back to 100%. The pan is reset because an offset from
                        // the old zoom level may not suit the new one.
                        zoomStep = (zoomStep + 1) % ZOOM_STEPS.size
                        panX = 0f
                        panY = 0f
                    }
                    // Up/Down pan while zoomed, otherwise step pages.
                    KeyEvent.KEYCODE_DPAD_UP -> when {
                        // Clamped to 0..1 in both directions, so extra presses at an edge leave
                        // the pan unchanged.
                        zoomed -> panY = (panY - PAN_STEP).coerceAtLeast(0f)
                        pageIndex > 0 -> pageIndex--
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> when {
                        zoomed -> panY = (panY + PAN_STEP).coerceAtMost(1f)
                        pageIndex < count - 1 -> pageIndex++
                    }
                    // Left/Right pan while zoomed, else page.
                    KeyEvent.KEYCODE_DPAD_LEFT -> when {
                        zoomed -> panX = (panX - PAN_STEP).coerceAtLeast(0f)
                        pageIndex > 0 -> pageIndex--
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> when {
                        zoomed -> panX = (panX + PAN_STEP).coerceAtMost(1f)
                        pageIndex < count - 1 -> pageIndex++
                    }
                    else -> return@onPreviewKeyEvent false
                }
                // Every branch above consumes the key, even one that changes nothing, like Up on
                // the first page.
                true
            },
        contentAlignment = Alignment.Center,
    ) {
        when {
            // An error is shown ahead of any bitmap, so a failed open never shows a stale page.
            error != null -> Message(error!!, file.name)
            bitmap != null -> Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            else -> Message("Opening courseware…", file.name)
        }

        // Page indicator + D-pad hint strip.
        session?.let { s ->
            Text(
                text = buildString {
                    // pageIndex is 0-based, so page index 0 of 12 reads "1 / 12".
                    append("${pageIndex + 1} / ${s.pageCount}")
                    if (zoomed) {
                        // For example, zoom 1.5 shows as "150%".
                        append("   ·   ${(zoom * 100).toInt()}%   ·   Arrow keys to pan")
                    } else if (!railOpen) {
                        append("   ·   OK to select page   ·   Menu to zoom")
                    }
                },
                color = if (zoomed) Tokens.brand else Tokens.textPrimary,
                fontSize = TextSize.caption,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = Tokens.screenPaddingV)
                    .background(Tokens.bgOverlay, RoundedCornerShape(Tokens.radius))
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            )

            // The rail is only built inside the session block, so it can only appear once a PDF is
            // open.
            if (railOpen) {
                PageThumbnailRail(
                    session = s,
                    currentPage = pageIndex,
                    onPick = {
                        pageIndex = it
                        closeRail()
                    },
                    modifier = Modifier.align(Alignment.CenterStart),
                )
            }
        }
    }
}

@Composable
private fun Message(text: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = Tokens.textBody, fontSize = TextSize.title)
        Text(
            subtitle,
            color = Tokens.textMuted,
            fontSize = TextSize.body,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
