/*
 * Plays one media URI fullscreen with an ExoPlayer and a custom overlay driven by remote keys. The
 * player is created once and released when the screen leaves composition; a listener feeds playing
 * state, readiness and stall timing into a VideoPlaybackStats and logs them. Key presses toggle
 * playback, seek by a fixed step, or just wake the overlay, and each wake restarts a timer that
 * hides the overlay while playback runs. While the overlay shows, a polling loop copies position
 * and duration into state for the progress bar and time text.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * The overlay hides this long after the last wake, but only while playing; when paused it stays
 * up.
 */
private const val CONTROLS_HIDE_MS = 4_000L
/**
 * Seek distance per left/right press; the hint text in Controls says 10s, so both must change
 * together.
 */
private const val SEEK_STEP_MS = 10_000L

/**
 * Fullscreen Media3 player for local files.
 */
@Composable
fun VideoPlayerScreen(file: File, onExit: () -> Unit) {
    // Reuses the URI overload with a file: URI string and the file name as the title.
    VideoPlayerScreen(uri = file.toURI().toString(), title = file.name, onExit = onExit)
}

/**
 * Owns the player for its whole lifetime: it builds the player, listens to it, renders it and
 * releases it on dispose.
 */
@Composable
fun VideoPlayerScreen(uri: String, title: String, onExit: () -> Unit) {
    val context = LocalContext.current
    val requester = remember { FocusRequester() }
    val stats = remember { VideoPlaybackStats() }
    // Captured once, at first composition; the started and ready events measure from here, so
    // their durations include preparation.
    val prepareStartedElapsed = remember { SystemClock.elapsedRealtime() }

    // remember keeps a single player across recompositions; playback starts as soon as it is
    // prepared, and only the DisposableEffect below releases it.
    val player = remember {
        ExoPlayer.Builder(context).build().also { exo ->
            exo.setMediaItem(MediaItem.fromUri(uri))
            exo.prepare()
            exo.playWhenReady = true
        }
    }

    // Starts true to match playWhenReady, so the auto-hide timer runs from the first frame.
    var isPlaying by remember { mutableStateOf(true) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    var controlsVisible by remember { mutableStateOf(true) }
    // Used only as a key of the auto-hide effect; incrementing it restarts the timer even when the
    // controls are already visible.
    var wakeToken by remember { mutableIntStateOf(0) }
    var errorText by remember { mutableStateOf<String?>(null) }

    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                // The flag makes the started event fire once per screen, not again on every resume
                // after a pause.
                if (playing && !stats.playStartLogged) {
                    stats.playStartLogged = true
                    TvLogging.logger.log(
                        1,
                        "player",
                        "player.video_started",
                        durationMs = SystemClock.elapsedRealtime() - prepareStartedElapsed,
                    )
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        if (!stats.reachedReady) {
                            stats.reachedReady = true
                            TvLogging.logger.log(
                                1,
                                "player",
                                "player.video_ready",
                                durationMs = SystemClock.elapsedRealtime() - prepareStartedElapsed,
                            )
                        }
                        // A stall counts only once buffering ends in READY; for example, buffering
                        // at 12000 ms elapsed and ready at 12800 adds 1 to the count and 800 to
                        // the total.
                        stats.stallStartedElapsed?.let { stallStartedElapsed ->
                            stats.stallStartedElapsed = null
                            stats.stallCount += 1
                            stats.stallTotalMs += SystemClock.elapsedRealtime() - stallStartedElapsed
                        }
                    }
                    Player.STATE_BUFFERING -> {
                        // Buffering before the first READY is the initial load, not a stall; the
                        // null check keeps the first start time when BUFFERING is reported again.
                        if (stats.reachedReady && stats.stallStartedElapsed == null) {
                            stats.stallStartedElapsed = SystemClock.elapsedRealtime()
                        }
                    }
                }
            }

            override fun onPlayerError(e: PlaybackException) {
                errorText = "This video can't be played. The format may not be supported."
                // Decoder init failures get their own event name and all other errors share one,
                // while the on-screen message is the same for both.
                val event = if (e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
                    "player.decoder_init_failed"
                } else {
                    "player.video_error"
                }
                TvLogging.logger.log(
                    3,
                    "player",
                    event,
                    errorCode = e.errorCodeName,
                )
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // Close any stall interval still open when the screen is disposed.
            stats.stallStartedElapsed?.let { stallStartedElapsed ->
                stats.stallCount += 1
                stats.stallTotalMs += SystemClock.elapsedRealtime() - stallStartedElapsed
            }
            // The summary is skipped for a session with no stalls.
            if (stats.stallCount > 0) {
                TvLogging.logger.log(
                    1,
                    "player",
                    "player.video_stall_summary",
                    durationMs = stats.stallTotalMs,
                    attrs = mapOf("stallCount" to stats.stallCount),
                )
            }
            // Released last, after the listener is removed and the summary is logged; the player
            // can't be used afterwards.
            player.release()
        }
    }

    // Polls only while the overlay shows; hiding it ends the loop. Raw values can be negative,
    // such as C.TIME_UNSET while the duration is unknown, and they are clamped to 0 so the bar and
    // time text show zero.
    LaunchedEffect(controlsVisible) {
        while (controlsVisible) {
            position = player.currentPosition.coerceAtLeast(0L)
            duration = player.duration.coerceAtLeast(0L)
            delay(500)
        }
    }

    // A wake or a change in playing state cancels the pending delay and starts it again; a
    // relaunch while paused does nothing, so paused controls stay visible.
    LaunchedEffect(wakeToken, isPlaying) {
        if (controlsVisible && isPlaying) {
            delay(CONTROLS_HIDE_MS)
            controlsVisible = false
        }
    }

    // Wrapped so that an exception from requestFocus, such as when the requester is not attached
    // yet, doesn't crash the screen.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }

    // Shows the controls and restarts the auto-hide timer.
    fun wake() {
        controlsVisible = true
        wakeToken++
    }

    // focusRequester plus focusable let this Box hold focus and receive remote keys;
    // onPreviewKeyEvent sees each key before any children do, and returning true consumes it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.bgDeep)
            .focusRequester(requester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                TvLogging.logger.log(
                    0,
                    "input",
                    "input.key",
                    attrs = mapOf(
                        "keyCode" to event.key.nativeKeyCode,
                        "page" to "video_player",
                    ),
                )
                // Unhandled keys return false so they pass on to other handlers.
                when (event.key.nativeKeyCode) {
                    // Only notifies the caller; the player is released when the caller removes
                    // this screen from composition.
                    KeyEvent.KEYCODE_BACK -> { onExit(); true }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        // Decides from the player's live state rather than the isPlaying snapshot,
                        // which may lag; onIsPlayingChanged then updates the overlay.
                        if (player.isPlaying) player.pause() else player.play()
                        wake(); true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                        // An unknown duration (C.TIME_UNSET, e.g. while loading) sets no upper bound.
                        val end = player.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
                        // The target is clamped to the end; for example, 95000 with a 100000
                        // duration targets 105000 and seeks to 100000.
                        player.seekTo((player.currentPosition + SEEK_STEP_MS).coerceAtMost(end))
                        // Updated at once so the bar moves before the next poll tick.
                        position = player.currentPosition
                        wake(); true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        // The target is clamped at zero; at 4000 ms, a rewind seeks to 0.
                        player.seekTo((player.currentPosition - SEEK_STEP_MS).coerceAtLeast(0L))
                        position = player.currentPosition
                        wake(); true
                    }
                    // Up and Down only show the overlay and restart its timer.
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        wake(); true
                    }
                    else -> false
                }
            },
    ) {
        // The factory runs once; the view's built-in controller is off, so Controls is the only
        // overlay, and FIT keeps the aspect ratio inside the screen.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Nothing resets errorText, so the message stays until the screen is left.
        errorText?.let {
            Text(
                it,
                modifier = Modifier.align(Alignment.Center),
                color = Tokens.danger,
                fontSize = TextSize.title,
            )
        }

        if (controlsVisible) {
            Controls(
                title = title,
                isPlaying = isPlaying,
                positionMs = position,
                durationMs = duration,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

@Composable
private fun Controls(
    title: String,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Tokens.bgOverlay)
            .padding(horizontal = Tokens.screenPaddingH, vertical = Tokens.screenPaddingV),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Tokens.textPrimary, fontSize = TextSize.body)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Tokens.borderStrong),
        ) {
            // Progress fraction: 30000 of 120000 gives 0.25; a zero duration gives 0 and avoids
            // dividing by zero, and coerceIn keeps the fill inside the track.
            val frac = if (durationMs > 0) (positionMs.toFloat() / durationMs.toFloat()) else 0f
            Box(
                modifier = Modifier
                    .fillMaxWidth(frac.coerceIn(0f, 1f))
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Tokens.brand),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "${formatTime(positionMs)} / ${formatTime(durationMs)}",
                color = Tokens.textSecondary,
                fontSize = TextSize.caption,
            )
            // The hint follows the playing state, so it flips as soon as onIsPlayingChanged fires.
            Text(
                text = if (isPlaying) "OK to pause   ·   Left/Right to skip 10s"
                else "Paused   ·   OK to resume",
                color = Tokens.textMuted,
                fontSize = TextSize.caption,
            )
        }
    }
}

private fun formatTime(ms: Long): String {
    // Zero, and negative values such as an unknown duration, show as 00:00.
    if (ms <= 0) return "00:00"
    // Milliseconds are truncated and minutes never roll into hours: 125999 ms gives 02:05, and
    // 3700 s gives 61:40.
    val total = TimeUnit.MILLISECONDS.toSeconds(ms)
    val m = total / 60
    val s = total % 60
    return "%02d:%02d".format(m, s)
}
