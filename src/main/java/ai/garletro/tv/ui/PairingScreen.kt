/*
 * Draws the TV pairing screen for a `TvAuthState.Pairing` state as two equal halves: a QR code
 * built from the state's display on the left, and pairing text on the right. The text column shows
 * a title, an instruction, the grouped user code and a countdown. When `previousSession` is set, a
 * notice and a cancel button are added, and a keyed effect moves focus to that button. Private
 * helpers turn the pairing purpose into text and seconds into `mm:ss`.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.auth.TvAuthState
import ai.garletro.tv.auth.model.PairingPurpose
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.tv.material3.Button
import androidx.tv.material3.Text

@Composable
fun PairingScreen(
    state: TvAuthState.Pairing,
    onCancelTeacherSwitch: () -> Unit
) {
    // Remembered so the same requester survives recomposition, because the effect below and the
    // button's modifier must refer to one instance.
    val cancelFocus = remember { FocusRequester() }
    // Keyed on the session id, so focus is requested again only when a different previous session
    // appears. `runCatching` absorbs the exception `requestFocus` throws when the requester is not
    // yet attached to a node.
    LaunchedEffect(state.previousSession?.sessionId) {
        if (state.previousSession != null) {
            runCatching { cancelFocus.requestFocus() }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.bgDeep)
            .padding(horizontal = Tokens.screenPaddingH, vertical = Tokens.screenPaddingV),
        horizontalArrangement = Arrangement.spacedBy(Tokens.rowGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each half gets `weight(1f)`. The constraints give this half's width and height so the QR
        // code can be sized as a square that fits the smaller side.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // QR side in pixels, kept between 128 and 1024
            val qrSizePx = with(LocalDensity.current) { minOf(maxWidth, maxHeight).roundToPx() }
            // Clamps the fitted size so very small or very large layouts still get a bounded
            // bitmap size.
            val qrSize = qrSizePx.coerceIn(MIN_QR_SIZE_PX, MAX_QR_SIZE_PX)
            Box(
                modifier = Modifier
                    .background(Color.White, RoundedCornerShape(Tokens.radius))
                    .padding(Tokens.cardGap),
                contentAlignment = Alignment.Center
            ) {
                // The same pixel count sets both the bitmap size and the layout size, converted
                // back to dp, so the image is not scaled.
                QrCodeImage(
                    payload = state.display.qrPayload(),
                    sizePx = qrSize,
                    modifier = Modifier.size(with(LocalDensity.current) { qrSize.toDp() })
                )
            }
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = purposeTitle(state),
                fontSize = TextSize.title,
                color = Tokens.brand
            )
            Text(
                text = purposeInstruction(state.purpose),
                fontSize = TextSize.body,
                color = Tokens.textBody,
                modifier = Modifier.padding(top = Tokens.cardGap)
            )
            Text(
                text = groupPairingCode(state.display.userCode),
                fontSize = TextSize.display,
                color = Tokens.textPrimary,
                modifier = Modifier.padding(top = Tokens.rowGap)
            )
            // The remaining time comes from the state on each recomposition; this line only
            // formats it.
            Text(
                text = "Pairing code expires in ${
                    formatCountdown(state.remainingSeconds)
                }  ·  v1.5.5",
                fontSize = TextSize.caption,
                color = Tokens.textSecondary,
                modifier = Modifier.padding(top = Tokens.cardGap)
            )
            // This block renders only while a previous session exists, which is also the only case
            // in which the effect above requests focus on this button.
            state.previousSession?.let { session ->
                Text(
                    text = "Teacher ${session.teacherName} is still in class",
                    fontSize = TextSize.body,
                    color = Tokens.textSecondary,
                    modifier = Modifier.padding(top = Tokens.rowGap)
                )
                Button(
                    onClick = onCancelTeacherSwitch,
                    modifier = Modifier
                        .padding(top = Tokens.cardGap)
                        .focusRequester(cancelFocus)
                ) {
                    Text("Cancel teacher switch")
                }
            }
        }
    }
}

/**
 * Splits the code into groups of three. For example, "ABCDEFGH" becomes "ABC DEF GH", and an empty
 * code gives an empty string.
 */
fun groupPairingCode(userCode: String): String = userCode.chunked(3).joinToString(" ")

private fun purposeTitle(state: TvAuthState.Pairing): String = when (state.purpose) {
    PairingPurpose.DEVICE_ACTIVATION -> "Activate this TV"
    // Teacher login is titled as a switch when another teacher's session is still present;
    // otherwise it is a plain sign-in.
    PairingPurpose.TEACHER_LOGIN -> if (state.previousSession == null) {
        "Teacher sign-in"
    } else {
        "Switch teacher"
    }
}

private fun purposeInstruction(purpose: PairingPurpose): String = when (purpose) {
    PairingPurpose.DEVICE_ACTIVATION -> "Ask the campus admin to scan and confirm the campus and classroom"
    PairingPurpose.TEACHER_LOGIN -> "Scan to sign in, or enter the pairing code on the phone web page"
}

/**
 * Negative input shows as "00:00", and 125 gives "02:05". Minutes are not capped, so 6000 gives
 * "100:00".
 */
private fun formatCountdown(remainingSeconds: Int): String {
    val seconds = remainingSeconds.coerceAtLeast(0)
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}
