/*
 * Plays one slide's media in a PlayerView. The ExoPlayer is built and prepared once per
 * descriptor.url, its playWhenReady follows [playing], and it is released when it leaves
 * composition or when a new URL builds a new player.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.data.course.PptSlideMedia
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * Plays one slide media item inside its frame; looping media repeats, and [playing] starts or
 * pauses it.
 */
@Composable
fun PptSlideMediaOverlay(
    descriptor: PptSlideMedia,
    playing: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on the URL alone, so a changed loop flag with the same URL keeps the repeat mode set
    // here.
    val player = remember(descriptor.url) {
        ExoPlayer.Builder(context).build().also { exo ->
            exo.setMediaItem(MediaItem.fromUri(descriptor.url))
            exo.repeatMode = if (descriptor.loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            exo.prepare()
        }
    }
    LaunchedEffect(player, playing) { player.playWhenReady = playing }
    // Keyed on the player, so the player made for an earlier URL is released once a new one
    // replaces it.
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                // With the controller hidden, playback is driven only by [playing].
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        },
        modifier = modifier,
    )
}
