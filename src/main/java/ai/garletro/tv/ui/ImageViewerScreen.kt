/*
 * Shows one remote image full screen on a TV by opening a URL connection, decoding the stream into
 * a Bitmap and fitting it to the screen. The IO-dispatched effect writes either bitmap or error,
 * and the when block reads them to choose between an error message, the image and a loading
 * message. A fixed exit hint is drawn on top of that choice. Focus is requested once on the root
 * Box so that its preview key handler sees Back presses and calls onExit.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.KeyEvent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

// Full-screen image viewer. The screen fetches the bytes itself (off the main
// thread), decodes them, and scales the result to fit the screen. Back exits.
@Composable
fun ImageViewerScreen(url: String, title: String, onExit: () -> Unit) {
    // Keyed on url, so a new url starts from the loading state, not the last image or error.
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    var error by remember(url) { mutableStateOf<String?>(null) }
    // Not keyed on url, so the same requester and its focus survive a url change.
    val focusRequester = remember { FocusRequester() }

    // Runs once per distinct url, including the first composition.
    LaunchedEffect(url) { TvLogging.logger.log(1, "player", "player.image_open") }

    // Fetch + decode once per URL. The network read and decode both block, so
    // they run on IO; the resulting state is set from there as well.
    LaunchedEffect(url) {
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection().apply {
                    // Both values are milliseconds: 15 s to connect and 30 s per blocking read,
                    // not a limit on the whole download.
                    connectTimeout = 15_000
                    readTimeout = 30_000
                }
                // decodeStream yields null when the bytes are not a decodable image, and use
                // closes the stream whether decoding succeeds or throws.
                val decoded = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                // Exactly one of the two states is set per successful read, so the screen leaves
                // the loading state either way.
                if (decoded != null) bitmap = decoded else error = "Unrecognized image format"
            } catch (e: Exception) {
                // Bad URLs, timeouts and IO failures all end here, and the exception's own detail
                // is dropped.
                error = "Failed to load the image. Check the network and try again."
            }
        }
    }

    // Any exception from requestFocus is swallowed, leaving the screen unfocused rather than
    // crashing.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.bgDeep)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent {
                // Only key-down is matched, so one press calls onExit once; returning true
                // consumes Back, while false lets every other key continue.
                if (it.type == KeyEventType.KeyDown && it.key.nativeKeyCode == KeyEvent.KEYCODE_BACK) {
                    onExit(); true
                } else false
            },
        contentAlignment = Alignment.Center,
    ) {
        // Error is checked first, so it wins if both were set; with neither set the loading
        // message shows.
        when {
            error != null -> Message(heading = error!!, detail = title)
            bitmap != null -> Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            else -> Message(heading = "Loading image…", detail = title)
        }

        // Declared after the content, so it is drawn over the image.
        Text(
            text = "Back to exit",
            color = Tokens.textPrimary,
            fontSize = TextSize.caption,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = Tokens.screenPaddingV)
                .background(Tokens.bgOverlay, RoundedCornerShape(Tokens.radius))
                .padding(horizontal = 20.dp, vertical = 10.dp),
        )
    }
}

/**
 * Used for both the loading and error states, with the image title as the smaller second line.
 */
@Composable
private fun Message(heading: String, detail: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = heading, color = Tokens.textBody, fontSize = TextSize.title)
        Text(text = detail, color = Tokens.textMuted, fontSize = TextSize.body, modifier = Modifier.padding(top = 12.dp))
    }
}
