/*
 * Plays a PPT on the TV by first showing an online viewer surface and, when that surface asks for
 * fallback or a deadline passes, letting the reducer move to pre-rendered slide images, with an
 * error message as the last state. Every viewer callback, slide callback and timer becomes a
 * PptPlaybackEvent handed to dispatch. Dispatch runs reducePptPlayback on the shared MutableState
 * and, only when the result differs, stores it and logs the transition with the time since the
 * state holder was created. The composable then draws whichever surface matches the current state.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.data.course.PptPlaybackSource
import ai.garletro.tv.data.course.PptSlideImageLoader
import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens

import android.os.SystemClock

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import kotlinx.coroutines.delay

/**
 * Default viewer slot, adapting PptViewerScreen to the lambda shape PptPlaybackScreen takes, so
 * callers can pass another surface while the two callbacks stay wired the same way.
 */
private val defaultPptViewerSurface: @Composable (
    viewUrl: String,
    onFirstFrameVisible: () -> Unit,
    onFallbackRequested: (PptFallbackReason) -> Unit
) -> Unit = { viewUrl, onFirstFrameVisible, onFallbackRequested ->
    PptViewerScreen(viewUrl, onFirstFrameVisible, onFallbackRequested)
}

@Composable
fun PptPlaybackScreen(
    source: PptPlaybackSource,
    slideImageLoader: PptSlideImageLoader,
    teachingSessionId: Int,
    teacherId: Int,
    onExit: () -> Unit,
    viewerSurface: @Composable (
        viewUrl: String,
        onFirstFrameVisible: () -> Unit,
        onFallbackRequested: (PptFallbackReason) -> Unit
    ) -> Unit = defaultPptViewerSurface
) {
    // A fresh holder, starting from initialPptPlaybackState, is created whenever the course, file,
    // viewer URL or slide version changes; the start time and the deadline effect are keyed on
    // this holder, so they restart with it.
    val state = remember(
        source.courseId,
        source.fileId,
        source.viewerUrl,
        source.slides?.version
    ) {
        mutableStateOf(initialPptPlaybackState())
    }
    // Reference point for durationMs in every log line; elapsedRealtime is monotonic, so
    // wall-clock changes do not skew the measured time.
    val startedElapsedMs = remember(state) { SystemClock.elapsedRealtime() }
    BackHandler(onBack = onExit)

    // Ask for the slide fallback once the viewer deadline has passed.
    LaunchedEffect(state) {
        // Waits 15 s from holder creation; if the screen leaves composition first, the coroutine
        // is cancelled and nothing is sent. If the reducer returns the same state for this event,
        // dispatch drops it without logging.
        delay(PPT_VIEWER_DEADLINE_MS)
        dispatch(
            state = state,
            source = source,
            teachingSessionId = teachingSessionId,
            teacherId = teacherId,
            startedElapsedMs = startedElapsedMs,
            event = PptPlaybackEvent.FallbackRequested(PptFallbackReason.Timeout)
        )
    }
    // Re-runs on each state change. The fallback branch below draws nothing when slides is null,
    // so without this effect the screen would sit blank in OpeningFallback; instead the failure is
    // reported to the reducer, with page 1 as the failing page.
    LaunchedEffect(state.value, source.slides) {
        if (state.value is PptPlaybackState.OpeningFallback && source.slides == null) {
            dispatch(
                state = state,
                source = source,
                teachingSessionId = teachingSessionId,
                teacherId = teacherId,
                startedElapsedMs = startedElapsedMs,
                event = PptPlaybackEvent.FallbackFailed(1, "SLIDES_UNAVAILABLE")
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.bgDeep),
        contentAlignment = Alignment.Center
    ) {
        when (val playbackState = state.value) {
            PptPlaybackState.OpeningViewer,
            PptPlaybackState.Viewer -> {
                // Both opening and loaded viewer states share this branch, so moving between them
                // keeps the same surface. Its two callbacks become RealFrameVisible and
                // FallbackRequested events.
                viewerSurface(
                    source.viewerUrl,
                    {
                        dispatch(
                            state = state,
                            source = source,
                            teachingSessionId = teachingSessionId,
                            teacherId = teacherId,
                            startedElapsedMs = startedElapsedMs,
                            event = PptPlaybackEvent.RealFrameVisible
                        )
                    },
                    { reason ->
                        dispatch(
                            state = state,
                            source = source,
                            teachingSessionId = teachingSessionId,
                            teacherId = teacherId,
                            startedElapsedMs = startedElapsedMs,
                            event = PptPlaybackEvent.FallbackRequested(reason)
                        )
                    }
                )
            }

            is PptPlaybackState.OpeningFallback,
            is PptPlaybackState.Fallback -> {
                // Each page change is sent as FirstSlideVisible; repeats that leave the state
                // equal are discarded in dispatch, so only the first one that changes the state is
                // logged.
                source.slides?.let { slides ->
                    PptSlideViewerScreen(
                        source = source,
                        slideImageLoader = slideImageLoader,
                        onExit = onExit,
                        onPageChanged = { page ->
                            dispatch(
                                state = state,
                                source = source,
                                teachingSessionId = teachingSessionId,
                                teacherId = teacherId,
                                startedElapsedMs = startedElapsedMs,
                                event = PptPlaybackEvent.FirstSlideVisible(page)
                            )
                        },
                        onTerminalError = { page, code ->
                            dispatch(
                                state = state,
                                source = source,
                                teachingSessionId = teachingSessionId,
                                teacherId = teacherId,
                                startedElapsedMs = startedElapsedMs,
                                event = PptPlaybackEvent.FallbackFailed(page, code)
                            )
                        }
                    )
                }
            }

            is PptPlaybackState.TerminalError -> {
                // The course title is repeated under the fixed error text so the user can see
                // which file failed.
                PlaybackMessage(PPT_TERMINAL_ERROR_MESSAGE, "${source.title}   ·   Back to exit")
            }
        }

        // Drawn after the surface inside the Box, so this loading text lies on top of the viewer
        // while it loads underneath.
        if (state.value == PptPlaybackState.OpeningViewer) {
            PlaybackMessage("Opening PPT…", "The first open takes a few seconds. Please wait.")
        }
    }
}

/**
 * Single path for all state changes: reduce, compare with the previous value, store, then log. The
 * equality check stops duplicate or late events from writing state or repeating log lines.
 * Example: a transition 4 s after the holder was created logs durationMs 4000.
 */
private fun dispatch(
    state: MutableState<PptPlaybackState>,
    source: PptPlaybackSource,
    teachingSessionId: Int,
    teacherId: Int,
    startedElapsedMs: Long,
    event: PptPlaybackEvent
) {
    val previous = state.value
    val next = reducePptPlayback(previous, event)
    if (next == previous) return
    state.value = next
    val durationMs = SystemClock.elapsedRealtime() - startedElapsedMs
    logPptTransition(previous, next, source, teachingSessionId, teacherId, durationMs)
}

private fun logPptTransition(
    previous: PptPlaybackState,
    next: PptPlaybackState,
    source: PptPlaybackSource,
    teachingSessionId: Int,
    teacherId: Int,
    durationMs: Long
) {
    val fields = pptBaseLogAttrs(source, teachingSessionId, teacherId)
    // Branch order matters: only the OpeningViewer to Viewer step logs a viewer load, and any
    // other move into Viewer or into OpeningViewer logs nothing.
    when {
        previous == PptPlaybackState.OpeningViewer && next == PptPlaybackState.Viewer -> {
            TvLogging.logger.log(
                1,
                "player",
                "player.ppt_viewer_loaded",
                durationMs = durationMs,
                attrs = fields
            )
        }
        // The first argument is the log level: 2 (warn) for fallback starts and failures, 1 (info)
        // for successful loads.
        next is PptPlaybackState.OpeningFallback -> {
            TvLogging.logger.log(
                2,
                "player",
                "player.ppt_fallback_started",
                durationMs = durationMs,
                attrs = fields + mapOf("reason" to next.reason.logValue)
            )
        }
        next is PptPlaybackState.Fallback -> {
            TvLogging.logger.log(
                1,
                "player",
                "player.ppt_fallback_loaded",
                durationMs = durationMs,
                attrs = fields + mapOf(
                    "reason" to next.reason.logValue,
                    "startPage" to next.startPage,
                    "renderVersion" to source.slides?.version
                )
            )
        }
        // The failing page is logged under the same startPage key that the fallback-loaded event
        // uses, so both events can be read side by side.
        next is PptPlaybackState.TerminalError -> {
            TvLogging.logger.log(
                2,
                "player",
                "player.ppt_fallback_failed",
                durationMs = durationMs,
                errorCode = next.errorCode,
                attrs = fields + mapOf(
                    "reason" to next.reason.logValue,
                    "startPage" to next.page,
                    "renderVersion" to source.slides?.version
                )
            )
        }
    }
}

/**
 * linkedMapOf keeps the keys in this order. Callers add fields with +, which builds a new map in
 * which the right-hand side wins on a duplicate key.
 */
internal fun pptBaseLogAttrs(
    source: PptPlaybackSource,
    teachingSessionId: Int,
    teacherId: Int
): Map<String, Any?> = linkedMapOf(
    "courseId" to source.courseId,
    "fileId" to source.fileId,
    "teachingSessionId" to teachingSessionId,
    "teacherId" to teacherId
)

/**
 * Centered two-line message: a large title and a muted subtitle 12 dp below it.
 */
@Composable
private fun PlaybackMessage(title: String, subtitle: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = Tokens.textBody, fontSize = TextSize.title)
        Text(
            subtitle,
            color = Tokens.textMuted,
            fontSize = TextSize.body,
            modifier = Modifier.padding(top = 12.dp)
        )
    }
}

/**
 * 15 000 ms, that is 15 seconds, before the timeout fallback request is dispatched.
 */
internal const val PPT_VIEWER_DEADLINE_MS: Long = 15_000
/**
 * Shown as the title in the TerminalError state, above the course title and the back hint.
 */
internal const val PPT_TERMINAL_ERROR_MESSAGE: String =
    "Online PPT preview failed and fallback pages are unavailable. Contact the academic staff."
