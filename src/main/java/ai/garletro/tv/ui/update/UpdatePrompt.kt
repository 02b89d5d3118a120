/*
 * Draws a full-screen modal overlay for the app-update flow, choosing its message and buttons from
 * the current UpdateState. The caller owns both the state and the three callbacks: this composable
 * only reads the state and reports button presses through onConfirm, onDismiss and onOpenSettings.
 * One FocusRequester is attached to the primary button of whichever state is shown, so the D-pad
 * starts on that button.
 */
package ai.garletro.tv.ui.update

import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.tv.material3.Button
import androidx.tv.material3.Text

@Composable
fun UpdatePrompt(
    state: UpdateState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // While hidden, nothing below is composed. The remembered FocusRequester therefore leaves
    // composition, and a fresh one is created when the overlay reappears.
    if (!isUpdateOverlayVisible(state)) return
    val focusRequester = remember { FocusRequester() }
    // Keyed on the state's class rather than the state itself. A Downloading state with a new
    // bytesDownloaded value keeps the same class, so focus is requested again only when the kind
    // of state changes. runCatching absorbs the exception requestFocus throws when no composed
    // node uses the requester, as in Downloading and ReadyToInstall.
    LaunchedEffect(state::class) {
        runCatching { focusRequester.requestFocus() }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            // Swallow taps on the dim backdrop so they don't reach the content
            // layer behind it.
            .pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = Tokens.screenPaddingH,
                vertical = Tokens.screenPaddingV,
            ),
            verticalArrangement = Arrangement.spacedBy(Tokens.rowGap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The when covers every UpdateState case, so adding a new state forces this screen to
            // decide what it shows.
            when (state) {
                is UpdateState.Available -> {
                    Text(
                        "New version ${state.manifest.versionName} available",
                        color = Tokens.textPrimary,
                        fontSize = TextSize.title,
                    )
                    // Release notes are optional; when they are null, no body text is shown and
                    // the buttons sit directly under the title.
                    state.manifest.releaseNotes?.let {
                        Text(it, color = Tokens.textSecondary, fontSize = TextSize.body)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Tokens.rowGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Focus starts on Update, so pressing OK right away confirms rather than
                        // postpones.
                        Button(onClick = onConfirm, modifier = Modifier.focusRequester(focusRequester)) { Text("Update") }
                        Button(onClick = onDismiss) { Text("Later") }
                    }
                }
                is UpdateState.Required -> {
                    Text(
                        "You must update to ${state.manifest.versionName} to continue",
                        color = Tokens.textPrimary,
                        fontSize = TextSize.title,
                    )
                    state.manifest.releaseNotes?.let {
                        Text(it, color = Tokens.textSecondary, fontSize = TextSize.body)
                    }
                    // This is the only button in the Required case and there is no Later option,
                    // so onConfirm is the only way forward from this state.
                    Button(onClick = onConfirm, modifier = Modifier.focusRequester(focusRequester)) { Text("Update now") }
                }
                is UpdateState.Downloading -> {
                    // The value is multiplied before dividing so integer division keeps precision.
                    // For example, 12,500,000 of 50,000,000 bytes gives 1,250,000,000 / 50,000,000
                    // = 25. coerceIn keeps the shown value between 0 and 100 even if the byte
                    // count overshoots the manifest size.
                    val percent = (state.bytesDownloaded * 100 / state.manifest.sizeBytes).coerceIn(0, 100)
                    Text("Downloading new version $percent%", color = Tokens.textPrimary, fontSize = TextSize.title)
                }
                is UpdateState.ReadyToInstall -> {
                    Text("Preparing to install…", color = Tokens.textPrimary, fontSize = TextSize.title)
                }
                is UpdateState.AwaitingUserConfirm -> {
                    Text("Confirm the installation on the TV", color = Tokens.textPrimary, fontSize = TextSize.title)
                    Text(
                        "If no install confirmation appears on the TV, press the button below to exit and try again later",
                        color = Tokens.textSecondary,
                        fontSize = TextSize.body,
                    )
                    // Exit routes to onDismiss, which is the only action offered while the
                    // installer confirmation is pending.
                    Button(onClick = onDismiss, modifier = Modifier.focusRequester(focusRequester)) { Text("Exit") }
                }
                is UpdateState.PermissionRequired -> {
                    Text("Permission needed to install apps", color = Tokens.textPrimary, fontSize = TextSize.title)
                    Text(
                        "In the next settings screen, enable \"Allow apps from this source\", then press Back to return here",
                        color = Tokens.textSecondary,
                        fontSize = TextSize.body,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Tokens.rowGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(onClick = onOpenSettings, modifier = Modifier.focusRequester(focusRequester)) {
                            Text("Open settings")
                        }
                        // A required update hides Later, leaving Open settings as the only choice.
                        if (!state.required) {
                            Button(onClick = onDismiss) { Text("Later") }
                        }
                    }
                }
                is UpdateState.Failed -> {
                    Text("Update failed", color = Tokens.textPrimary, fontSize = TextSize.title)
                    Text(state.message, color = Tokens.textSecondary, fontSize = TextSize.body)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Tokens.rowGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Retry reuses onConfirm, so the caller decides what confirming means when
                        // the state is Failed.
                        Button(onClick = onConfirm, modifier = Modifier.focusRequester(focusRequester)) {
                            Text("Retry")
                        }
                        if (!state.required) {
                            Button(onClick = onDismiss) { Text("Later") }
                        }
                    }
                }
                // These states render an empty column inside the backdrop; they are listed only so
                // the when stays exhaustive.
                UpdateState.Idle, UpdateState.Checking -> Unit
            }
        }
    }
}
