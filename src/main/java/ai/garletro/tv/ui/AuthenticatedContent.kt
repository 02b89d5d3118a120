package ai.garletro.tv.ui

import ai.garletro.tv.data.MediaItem
import ai.garletro.tv.data.MediaKind
import ai.garletro.tv.data.UsbRepository
import ai.garletro.tv.data.UsbVolume
import ai.garletro.tv.data.course.CourseLoadException
import ai.garletro.tv.data.course.OpenedCourse
import ai.garletro.tv.data.course.PptPlaybackSource
import ai.garletro.tv.data.course.SignedUrlExpiredException
import ai.garletro.tv.data.course.UnsupportedCourseTypeException
import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.course.CatalogUiState
import ai.garletro.tv.ui.course.CourseListScreen
import ai.garletro.tv.ui.course.CourseViewModel
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Button
import androidx.tv.material3.Text

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Milliseconds the one-shot courseware notice stays visible before auto-dismissing. */
private const val NOTICE_VISIBLE_MS = 8L * 1_000L

/**
 * Authenticated-shell content switcher. A top bar of two buttons switches between [ContentSource.API]
 * (online courseware from the catalog) and [ContentSource.USB] (local media) within one shell; USB's
 * storage permission is gated by [onRequestStorage] / [storageGranted]. Selecting a course dispatches to
 * [onPlayVideo] / [onOpenPdf] / [onOpenPpt] / [onOpenImage].
 */
@Composable
fun AuthenticatedContent(
    courseViewModel: CourseViewModel,
    storageGranted: Boolean,
    onRequestStorage: () -> Unit = {},
    onPlayVideo: (url: String, title: String) -> Unit,
    onOpenPdf: (file: File) -> Unit,
    onOpenPpt: (source: PptPlaybackSource) -> Unit,
    onOpenImage: (url: String, title: String) -> Unit,
) {
    // Which page the user is on. API is the default (no runtime permission needed); USB is gated
    // behind the storage prompt below.
    var source by remember { mutableStateOf(ContentSource.API) }

    // Consume a storage-permission grant: once storageGranted turns true after a request was made,
    // switch to the USB page.
    var usbRequested by remember { mutableStateOf(false) }
    // Keyed on both values: the request flag set before the prompt plus a later grant triggers the
    // switch once, and resetting the flag prevents an unrelated grant from forcing the USB page.
    LaunchedEffect(storageGranted, usbRequested) {
        if (usbRequested && storageGranted) {
            source = ContentSource.USB
            usbRequested = false
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Top bar: two buttons; the selected source's label wears the brand color.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Tokens.bgBase)
                    .padding(horizontal = Tokens.screenPaddingH, vertical = Tokens.cardGap),
            horizontalArrangement = Arrangement.spacedBy(Tokens.cardGap),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = { source = ContentSource.API }) {
                Text(
                    "Online courses",
                    color = if (source == ContentSource.API) Tokens.brand else Tokens.textSecondary,
                )
            }
            Button(
                onClick = {
                    if (storageGranted) {
                        source = ContentSource.USB
                    } else {
                        // Set before requesting so the grant, which arrives asynchronously via
                        // storageGranted, can be matched to this tap.
                        usbRequested = true
                        onRequestStorage()
                    }
                },
            ) {
                Text(
                    "USB courseware",
                    color = if (source == ContentSource.USB) Tokens.brand else Tokens.textSecondary,
                )
            }
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (source) {
                ContentSource.API ->
                    ApiContent(
                        courseViewModel = courseViewModel,
                        onPlayVideo = onPlayVideo,
                        onOpenPdf = onOpenPdf,
                        onOpenPpt = onOpenPpt,
                        onOpenImage = onOpenImage,
                    )
                // Switching away removes UsbContent from composition, so its remembered volume,
                // stack and open reader are lost and rebuilt on return.
                ContentSource.USB -> UsbContent(storageGranted = storageGranted)
            }
        }
    }
}

/**
 * The API page: the online course list plus the "opening courseware" / error notice overlaid at the
 * bottom.
 */
@Composable
private fun ApiContent(
    courseViewModel: CourseViewModel,
    onPlayVideo: (url: String, title: String) -> Unit,
    onOpenPdf: (file: File) -> Unit,
    onOpenPpt: (source: PptPlaybackSource) -> Unit,
    onOpenImage: (url: String, title: String) -> Unit,
) {
    val catalogState by courseViewModel.catalogState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // A one-shot notice (null = hidden) shown over the page: "Opening courseware…" right after a tap
    // and an error message when opening fails, so a selection is never a dead click. Re-entry is
    // guarded by `opening` (no double-tap open).
    var notice by remember { mutableStateOf<String?>(null) }
    var opening by remember { mutableStateOf(false) }

    // Auto-dismiss the notice a few seconds after it appears, whichever it carries. `notice` is the key,
    // so a new notice restarts the timer.
    LaunchedEffect(notice) {
        if (notice != null) {
            // If notice changes while waiting, this effect is cancelled and relaunched, so an
            // error arriving mid-countdown gets a full eight seconds.
            delay(NOTICE_VISIBLE_MS)
            notice = null
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Load the catalog on first entry if it hasn't been requested yet.
        LaunchedEffect(Unit) {
            // Only Idle triggers a load; a catalog already loading, loaded or failed is left
            // alone, so re-entering the API page does not refetch.
            if (catalogState is CatalogUiState.Idle) courseViewModel.loadCatalog()
        }

        // Each opened course type routes to its host callback.
        CourseListScreen(
            state = catalogState,
            onCourseSelected = { course ->
                if (!opening) {
                    opening = true
                    // Setting notice restarts the dismiss effect, since notice is its key; a
                    // notice set again to the same text does not restart the timer.
                    notice = "Opening courseware…"
                    scope.launch {
                        try {
                            // openCourse runs on the composition's scope, so leaving this page
                            // cancels it; the finally below still clears opening, so a cancelled
                            // open never leaves taps blocked.
                            val result = courseViewModel.openCourse(course.id)
                            result.onSuccess { opened ->
                                notice = null // don't let a stale opening/error message linger over the player
                                when (opened) {
                                    is OpenedCourse.Video -> onPlayVideo(opened.url, opened.title)
                                    is OpenedCourse.Pdf -> onOpenPdf(opened.file)
                                    is OpenedCourse.Ppt -> onOpenPpt(opened.source)
                                    is OpenedCourse.Image -> onOpenImage(opened.url, opened.title)
                                }
                            }
                            result.onFailure { error ->
                                // Log unsupported course types, which would otherwise only show as a notice.
                                if (error is UnsupportedCourseTypeException) {
                                    TvLogging.logger.log(
                                        2,
                                        "course",
                                        "course.unsupported_type",
                                        attrs = mapOf("type" to error.type),
                                    )
                                }
                                // May be null for a CourseLoadException without a message, which
                                // hides the notice entirely rather than showing an empty overlay.
                                notice = courseOpenFailureMessage(error)
                            }
                        } finally {
                            // Cleared in finally rather than after onSuccess/onFailure, so an
                            // exception thrown by a host callback still re-enables selection
                            // instead of locking the list until the page is recreated.
                            opening = false
                        }
                    }
                }
            },
            onRetry = { courseViewModel.loadCatalog() },
        )

        // A one-shot notice: "Opening courseware…" while opening, or an error message when opening
        // fails. Bottom-centered on a rounded overlay background.
        notice?.let {
            Text(
                text = it,
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = Tokens.screenPaddingV)
                        .background(Tokens.bgOverlay, RoundedCornerShape(Tokens.radius))
                        .padding(horizontal = 24.dp, vertical = 14.dp),
                color = Tokens.textPrimary,
                fontSize = TextSize.body,
            )
        }
    }
}

/**
 * Maps a course-open failure to the on-screen notice text.
 */
fun courseOpenFailureMessage(error: Throwable): String? =
    when (error) {
        // The signed URL expired: selecting the item again retries.
        is SignedUrlExpiredException -> "The courseware link has expired. Select the courseware again to retry."
        // A course load failure carries its own message.
        is CourseLoadException -> error.message
        // Any other failure: point at the network and the retry gesture.
        else -> "Failed to open the courseware. Check the network, then select it again to retry."
    }

/**
 * The USB page: read-only browsing of an attached USB storage volume. Reuses [BrowseScreen] for the
 * listing and routes PDF/Video files to the full-screen [PdfReaderScreen]/[VideoPlayerScreen].
 */
@Composable
private fun UsbContent(storageGranted: Boolean) {
    val context = LocalContext.current

    // The first detected volume plus the folder backstack (root → …), the current folder's items,
    // and at most one full-screen reader.
    var volume by remember { mutableStateOf<UsbVolume?>(null) }
    var stack by remember { mutableStateOf<List<File>>(emptyList()) }
    var items by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var pdfFile by remember { mutableStateOf<File?>(null) }
    var videoFile by remember { mutableStateOf<File?>(null) }

    // On entry (and once permission is held) detect the attached storage root(s) and seed the stack
    // with the first one's root folder.
    LaunchedEffect(storageGranted) {
        // Without permission nothing is probed; the page shows an empty listing until
        // storageGranted turns true and this effect reruns.
        if (!storageGranted) return@LaunchedEffect
        // Volume detection does disk I/O; keep it off the main thread.
        val firstVolume = withContext(Dispatchers.IO) { UsbRepository.listVolumes(context).firstOrNull() }
        volume = firstVolume
        // With no volume found the stack is empty, so the listing effect below returns early and
        // items stays as it was.
        stack = firstVolume?.let { listOf(it.root) } ?: emptyList()
    }
    // Reload the folder listing whenever the stack changes, off the main thread.
    LaunchedEffect(stack) {
        // An empty stack leaves the previous items in place rather than clearing them.
        val folder = stack.lastOrNull() ?: return@LaunchedEffect
        // A new stack assignment cancels a listing still in flight, so a slow folder cannot
        // overwrite the listing of a newer one.
        items = withContext(Dispatchers.IO) { UsbRepository.listItems(folder) }
    }

    // While browsing below the root with no reader up, system Back goes up one folder.
    BackHandler(enabled = pdfFile == null && videoFile == null && stack.size > 1) {
        stack = stack.dropLast(1)
    }

    // Early return drops BrowseScreen from composition while a reader is up; the reader's onExit
    // only nulls the file, so stack and items survive and browsing resumes where it was.
    pdfFile?.let { f ->
        PdfReaderScreen(file = f, onExit = { pdfFile = null })
        return
    }
    videoFile?.let { f ->
        VideoPlayerScreen(file = f, onExit = { videoFile = null })
        return
    }

    BrowseScreen(
        usbDriveName = volume?.label,
        breadcrumb = stack,
        items = items,
        onOpen = { item ->
            when (item.kind) {
                // A new list instance is assigned rather than mutated, which is what makes the
                // stack-keyed effect reload the listing.
                MediaKind.FOLDER -> stack = stack + item.file
                MediaKind.PDF -> pdfFile = item.file
                MediaKind.VIDEO -> videoFile = item.file
            }
        },
    )
}
