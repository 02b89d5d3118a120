/*
 * Shows a full-screen slide deck on a TV and turns pages from remote key presses. Key codes become
 * commands, and navigation replaces the SlideLoad state (page index plus retry attempt), which
 * rebuilds the image request and the AsyncImage. A successful load marks the page visible, calls
 * prefetchCurrentWindow and reports the 1-based page; a second failure reports a terminal error
 * once per page. Media overlays are drawn only after the current page's image has loaded and the
 * box has a size. Per-deck state is keyed on course id, file id and version, so a new deck starts
 * fresh on its first page.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.data.course.PptPlaybackSource
import ai.garletro.tv.data.course.PptSlideImageLoader
import ai.garletro.tv.data.course.PptSlides
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * The hint hides this many milliseconds after each deck opens.
 */
private const val SLIDE_HINT_VISIBLE_MS = 6_000L

@Composable
fun PptSlideViewerScreen(
    source: PptPlaybackSource,
    slideImageLoader: PptSlideImageLoader,
    onExit: () -> Unit,
    onPageChanged: (Int) -> Unit = {},
    onTerminalError: (Int, String) -> Unit,
) {
    // Throws IllegalArgumentException when the source has no slides, so callers must open this
    // screen only for decks that have them.
    val slides = requireNotNull(source.slides) { "PPT fallback slides are unavailable" }
    val focusRequester = remember { FocusRequester() }
    val slideLoadState = remember(source.courseId, slides.fileId, slides.version) {
        mutableStateOf(SlideLoad(0, 0))
    }
    // A value of -1 means no page image has been confirmed yet; it is compared with load.pageIndex
    // to decide whether overlays or the loading text appear.
    val visiblePage = remember(source.courseId, slides.fileId, slides.version) { mutableIntStateOf(-1) }
    // Holds the page already reported as failed, so onTerminalError fires at most once per page
    // until navigation clears it.
    val terminalErrorPage = remember(source.courseId, slides.fileId, slides.version) { mutableIntStateOf(-1) }
    val hintVisible = remember(source.courseId, slides.fileId, slides.version) { mutableStateOf(true) }
    // Unlike visiblePage, this is not cleared on navigation, so it still holds the last page that
    // loaded.
    val loadedPage = remember(source.courseId, slides.fileId, slides.version) { mutableIntStateOf(-1) }

    BackHandler(onBack = onExit)
    // Focus is requested so that onPreviewKeyEvent on the Box receives remote keys.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    LaunchedEffect(source.courseId, slides.fileId, slides.version) {
        delay(SLIDE_HINT_VISIBLE_MS)
        hintVisible.value = false
    }
    val load = slideLoadState.value
    // This is recomputed only when the page changes, so it reads the previously loaded page;
    // moving from index 2 to index 3 looks up the cached key for index 2. While it is non-null,
    // the loading text stays hidden.
    val loadedKey = remember(source.courseId, slides.fileId, slides.version, load.pageIndex) {
        loadedPage.intValue.takeIf { it >= 0 }?.let { slideImageLoader.cachedSlideKey(source, it) }
    }
    // Because attempt is a key, raising it from 0 to 1 builds a fresh request for the same page,
    // which is how the retry happens.
    val request = remember(source.courseId, slides.fileId, slides.version, load.pageIndex, load.attempt) {
        slideImageLoader.request(source, load.pageIndex, loadedKey)
    }
    // Media descriptors use 1-based page numbers, so page index 0 matches page 1.
    val currentMedia = remember(slides, load.pageIndex) {
        slides.media.filter { it.page == load.pageIndex + 1 }
    }
    // Any non-looping media on the page waits for OK before it plays.
    val pageHasVideo = currentMedia.any { !it.loop }
    // This resets to paused on every page change.
    val mediaPlaying = remember(source.courseId, slides.fileId, slides.version, load.pageIndex) {
        mutableStateOf(false)
    }
    // The size is zero until the first layout, and overlays are skipped until then.
    val viewerSize = remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.bgDeep)
            .testTag("ppt-slide-viewer")
            .onSizeChanged { viewerSize.value = it }
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Returning false leaves the key unconsumed for other handlers.
                when (val command = pptSlideCommand(event.nativeKeyEvent.keyCode)) {
                    PptSlideCommand.Ignore -> false
                    // OK is consumed only on pages with non-looping media; otherwise it passes
                    // through.
                    PptSlideCommand.PlayPause ->
                        if (pageHasVideo) {
                            mediaPlaying.value = !mediaPlaying.value
                            true
                        } else {
                            false
                        }
                    else -> {
                        // Every remaining command, Exit included, is consumed.
                        navigateSlides(
                            onExit = onExit,
                            slides = slides,
                            slideLoadState = slideLoadState,
                            visiblePage = visiblePage,
                            terminalErrorPage = terminalErrorPage,
                            command = command,
                        )
                        true
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Keying on load recreates the image for each page or attempt, so each callback captures
        // the load that started it.
        key(load) {
            AsyncImage(
                model = request,
                contentDescription = "PPT page ${load.pageIndex + 1}",
                imageLoader = slideImageLoader.imageLoader,
                modifier = Modifier.fillMaxSize(),
                onSuccess = { _ ->
                    if (load == slideLoadState.value && visiblePage.intValue != load.pageIndex) {
                        // This runs only for the current load and only once per page; stale
                        // callbacks from an earlier page are ignored.
                        visiblePage.intValue = load.pageIndex
                        loadedPage.intValue = load.pageIndex
                        slideImageLoader.prefetchCurrentWindow(source, load.pageIndex)
                        onPageChanged(load.pageIndex + 1)
                    }
                },
                onError = { result ->
                    if (load == slideLoadState.value) {
                        // The first failure triggers one retry by bumping attempt; only a failure
                        // on attempt 1 is reported.
                        if (load.attempt == 0) {
                            slideLoadState.value = load.copy(attempt = 1)
                        } else if (terminalErrorPage.intValue != load.pageIndex) {
                            // The page is recorded before reporting, so repeated error callbacks
                            // for the same page do not report again.
                            terminalErrorPage.intValue = load.pageIndex
                            // The error code is the throwable's simple class name, or
                            // "IMAGE_LOAD_FAILED" when that name is blank, as it is for anonymous
                            // classes.
                            onTerminalError(
                                load.pageIndex + 1,
                                result.result.throwable.javaClass.simpleName
                                    .ifBlank { null }
                                    ?: "IMAGE_LOAD_FAILED",
                            )
                        }
                    }
                },
                contentScale = ContentScale.Fit,
            )
        }
        // Overlays wait until the current page image has succeeded and the box has been measured.
        if (visiblePage.intValue == load.pageIndex && viewerSize.value.width > 0) {
            val density = LocalDensity.current
            currentMedia.forEach { descriptor ->
                key(descriptor.page, descriptor.index, descriptor.url) {
                    // The frame is in pixels: offset uses it directly, while size converts width
                    // and height to dp through the current density.
                    val frame = overlayFrame(
                        rect = descriptor.rect,
                        boxWidth = viewerSize.value.width,
                        boxHeight = viewerSize.value.height,
                    )
                    // Looping media always plays; other media follows the OK toggle.
                    val shouldPlay = descriptor.loop || mediaPlaying.value
                    PptSlideMediaOverlay(
                        descriptor = descriptor,
                        playing = shouldPlay,
                        modifier = Modifier
                            .offset { IntOffset(frame.x, frame.y) }
                            .size(with(density) { frame.width.toDp() }, with(density) { frame.height.toDp() })
                            .testTag("ppt-media-${descriptor.page}-${descriptor.index}"),
                    )
                }
            }
        }
        // The loading text shows only while the page is unconfirmed and no earlier page has loaded
        // to fill the screen.
        if (visiblePage.intValue != load.pageIndex && loadedKey == null) {
            Text(
                text = "Loading fallback pages",
                modifier = Modifier.align(Alignment.Center),
                color = Tokens.textSecondary,
                fontSize = TextSize.body,
            )
        }
        // The counter shows the 1-based page over slideCount, for example "1/12" on the first
        // page.
        Text(
            text = "${load.pageIndex + 1}/${slides.slideCount}",
            modifier = Modifier.align(Alignment.BottomEnd).background(Tokens.bgOverlay).padding(16.dp, 8.dp),
            color = Tokens.textPrimary,
            fontSize = TextSize.body,
        )
        if (hintVisible.value) {
            val hint = if (pageHasVideo) {
                "OK to play video · Arrow keys to turn pages · Back to exit"
            } else {
                "Arrow keys to turn pages · Back to exit"
            }
            Text(
                text = hint,
                modifier = Modifier.align(Alignment.TopCenter).background(Tokens.bgOverlay).padding(16.dp, 8.dp),
                color = Tokens.textSecondary,
                fontSize = TextSize.caption,
            )
        }
    }
}

/**
 * Exit calls onExit without changing state; any other command moves the page through moveSlide.
 */
private fun navigateSlides(
    onExit: () -> Unit,
    slides: PptSlides,
    slideLoadState: MutableState<SlideLoad>,
    visiblePage: MutableIntState,
    terminalErrorPage: MutableIntState,
    command: PptSlideCommand,
) {
    if (command == PptSlideCommand.Exit) { onExit(); return }
    val target = moveSlide(slideLoadState.value.pageIndex, slides.slideCount, command)
    // When the target equals the current page (for example, at either end of the deck), nothing
    // changes and no reload starts.
    if (target != slideLoadState.value.pageIndex) {
        // Clearing both markers hides the old overlays and lets the new page report its own
        // terminal error; attempt restarts at 0.
        visiblePage.intValue = -1
        terminalErrorPage.intValue = -1
        slideLoadState.value = SlideLoad(target, 0)
    }
}
