/*
 * Shows the TV app's top-level screen for the current authentication state and draws the update
 * prompt on top of it. TvRoot collects state from the auth and update view models. It passes
 * update eligibility and the minimum supported version code to the update view model, and it
 * clears the course cache whenever the device is not authenticated. TvRootContent picks one screen
 * for each auth state and logs each change of screen kind. While the update overlay is visible,
 * nothing beneath it can take focus, and the offline screen waits until the overlay is gone before
 * moving focus to its retry button.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.auth.EnvironmentCheckAction
import ai.garletro.tv.auth.TvAuthState
import ai.garletro.tv.auth.TvAuthViewModel
import ai.garletro.tv.data.course.PptSlideImageLoader
import ai.garletro.tv.data.update.isUpdateEligible
import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.course.CourseViewModel
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import ai.garletro.tv.ui.update.UpdatePrompt
import ai.garletro.tv.ui.update.UpdateViewModel
import ai.garletro.tv.ui.update.isUpdateOverlayVisible
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Button
import androidx.tv.material3.Text

/**
 * Takes the view models and host-supplied callbacks for permission requests and settings screens;
 * storageGranted is passed through unchanged to the authenticated home screen.
 */
@Composable
fun TvRoot(
    viewModel: TvAuthViewModel,
    courseViewModel: CourseViewModel,
    pptSlideImageLoader: PptSlideImageLoader,
    updateViewModel: UpdateViewModel,
    storageGranted: Boolean,
    onRequestWifiPermission: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onRequestStoragePermission: () -> Unit,
    onOpenUnknownSourcesSettings: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val updateState by updateViewModel.state.collectAsStateWithLifecycle()
    val isAuthenticated = state is TvAuthState.Authenticated
    // Keyed on the boolean, so it runs on first composition and on each flip. It clears the cache
    // at start-up when not yet authenticated, and again each time authentication is lost, e.g.
    // Authenticated to Offline. It does not run on moves between two non-authenticated states such
    // as Loading to Pairing.
    LaunchedEffect(isAuthenticated) {
        if (!isAuthenticated) courseViewModel.clearCache()
    }
    // Eligibility is recomputed on each recomposition, but the effect below reaches the update
    // view model only on the initial value and on each change of the boolean.
    val eligible = isUpdateEligible(state)
    LaunchedEffect(eligible) { updateViewModel.onEligibilityChanged(eligible) }
    val minSupported by viewModel.minSupportedVersionCode.collectAsStateWithLifecycle()
    // Sends the minimum supported version code once at first composition and again for each
    // distinct value.
    LaunchedEffect(minSupported) {
        updateViewModel.onMinSupportedVersionChanged(minSupported)
    }
    val watermarkEnabled by viewModel.watermarkEnabled.collectAsStateWithLifecycle()
    val watermarkLogoUrl by viewModel.watermarkLogoUrl.collectAsStateWithLifecycle()
    // Derived from the update state and used twice: to turn off focus for the content box below,
    // and to tell OfflineScreen when it may take focus.
    val overlayVisible = isUpdateOverlayVisible(updateState)
    Box(Modifier.fillMaxSize()) {
        // The screen stays behind the update overlay but must not take focus
        // while the overlay is showing. Otherwise each focus target keeps its own canFocus, so a
        // scrolling list or grid stays a group that focus passes into.
        Box(
            Modifier
                .fillMaxSize()
                .focusProperties { if (overlayVisible) canFocus = false },
        ) {
            // Receives the state value and method references rather than the auth view model
            // itself; the callbacks it does not receive here default to no-ops.
            TvRootContent(
                state = state,
                courseViewModel = courseViewModel,
                pptSlideImageLoader = pptSlideImageLoader,
                storageGranted = storageGranted,
                watermarkEnabled = watermarkEnabled,
                watermarkLogoUrl = watermarkLogoUrl,
                onRetry = viewModel::retry,
                onTeacherSwitch = viewModel::startTeacherSwitch,
                onCancelTeacherSwitch = viewModel::cancelTeacherSwitch,
                onEndClass = viewModel::endClass,
                onRetryEnvironmentCheck = viewModel::retryEnvironmentCheck,
                onRestartAfterEnvironmentFailure = viewModel::restartAfterEnvironmentFailure,
                onRequestWifiPermission = onRequestWifiPermission,
                onOpenLocationSettings = onOpenLocationSettings,
                onRequestStoragePermission = onRequestStoragePermission,
                overlayVisible = overlayVisible,
            )
        }
        // Declared after the content box, so Box draws the prompt above the screen.
        UpdatePrompt(
            state = updateState,
            onConfirm = updateViewModel::startDownload,
            onDismiss = updateViewModel::dismiss,
            onOpenSettings = onOpenUnknownSourcesSettings,
        )
    }
}

/**
 * Holds no state of its own apart from the logging effect: everything shown comes from state and
 * the flags passed in, and every user action leaves through a callback.
 */
@Composable
fun TvRootContent(
    state: TvAuthState,
    courseViewModel: CourseViewModel,
    pptSlideImageLoader: PptSlideImageLoader,
    storageGranted: Boolean,
    watermarkEnabled: Boolean,
    watermarkLogoUrl: String?,
    onRetry: () -> Unit,
    onTeacherSwitch: () -> Unit,
    onCancelTeacherSwitch: () -> Unit,
    onEndClass: () -> Unit,
    onRetryEnvironmentCheck: () -> Unit = {},
    onRestartAfterEnvironmentFailure: () -> Unit = {},
    onRequestWifiPermission: () -> Unit = {},
    onOpenLocationSettings: () -> Unit = {},
    onRequestStoragePermission: () -> Unit = {},
    overlayVisible: Boolean = false,
) {
    // Keyed on the screen name rather than the state itself, so one log entry is written per
    // change of screen kind. An Offline state replaced by another Offline with a different message
    // logs nothing new.
    LaunchedEffect(state.screenName()) {
        TvLogging.logger.log(
            level = 1,
            category = "lifecycle",
            event = "lifecycle.screen_shown",
            attrs = mapOf("screen" to state.screenName()),
        )
    }

    // Each auth state maps to one screen; Loading and DeviceBlocked share StatusScreen, and only
    // OfflineScreen receives overlayVisible.
    when (state) {
        TvAuthState.Loading -> StatusScreen("Connecting to MagiBox", "Please wait")
        is TvAuthState.Pairing -> PairingScreen(state, onCancelTeacherSwitch)
        is TvAuthState.Authenticated ->
            SessionHomeScreen(
                session = state.session,
                courseViewModel = courseViewModel,
                pptSlideImageLoader = pptSlideImageLoader,
                storageGranted = storageGranted,
                showWatermark = watermarkEnabled,
                watermarkLogoUrl = watermarkLogoUrl,
                onTeacherSwitch = onTeacherSwitch,
                onEndClass = onEndClass,
                onRequestStoragePermission = onRequestStoragePermission,
            )
        is TvAuthState.EnvironmentCheck ->
            EnvironmentCheckScreen(
                check = state,
                onRequestWifiPermission = onRequestWifiPermission,
                onOpenLocationSettings = onOpenLocationSettings,
                onRetryScan = onRetryEnvironmentCheck,
                onRelogin = onRestartAfterEnvironmentFailure,
            )
        is TvAuthState.Offline -> OfflineScreen(state, overlayVisible, onRetry)
        is TvAuthState.DeviceBlocked ->
            StatusScreen("Device unavailable", state.message)
    }
}

@Composable
private fun EnvironmentCheckScreen(
    check: TvAuthState.EnvironmentCheck,
    onRequestWifiPermission: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onRetryScan: () -> Unit,
    onRelogin: () -> Unit,
) {
    // Remembered so the same requester stays attached to the action button across recompositions.
    val actionFocusRequester = remember { FocusRequester() }
    val action = check.action
    // Keyed on the action, so focus is requested when the screen first shows an action and again
    // whenever the action changes, e.g. REQUEST_PERMISSION to RETRY_SCAN.
    LaunchedEffect(action) {
        if (check.action != null) {
            // The button carrying this requester exists only when action is non-null. requestFocus
            // throws if the requester is not attached to a node, and runCatching discards that
            // failure instead of letting it escape the effect.
            runCatching { actionFocusRequester.requestFocus() }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.bgDeep)
            .padding(horizontal = Tokens.screenPaddingH, vertical = Tokens.screenPaddingV),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Verifying classroom environment",
            color = Tokens.textPrimary,
            fontSize = TextSize.title,
        )
        Text(
            check.message,
            color = Tokens.textSecondary,
            fontSize = TextSize.body,
            modifier = Modifier.padding(top = Tokens.cardGap),
        )
        if (action != null) {
            // Label and click handler are chosen from the same enum value, so they stay paired.
            // RETRY_SCAN shows "Scan again" and calls onRetryScan, which TvRootContent wires to
            // the auth view model's retryEnvironmentCheck.
            val label = when (action) {
                EnvironmentCheckAction.REQUEST_PERMISSION -> "Allow WiFi scan"
                EnvironmentCheckAction.OPEN_LOCATION_SETTINGS -> "Open location settings"
                EnvironmentCheckAction.RETRY_SCAN -> "Scan again"
                EnvironmentCheckAction.RELOGIN -> "Log in again"
            }
            val onClick = when (action) {
                EnvironmentCheckAction.REQUEST_PERMISSION -> onRequestWifiPermission
                EnvironmentCheckAction.OPEN_LOCATION_SETTINGS -> onOpenLocationSettings
                EnvironmentCheckAction.RETRY_SCAN -> onRetryScan
                EnvironmentCheckAction.RELOGIN -> onRelogin
            }
            Button(
                onClick = onClick,
                modifier = Modifier
                    .padding(top = Tokens.rowGap)
                    .focusRequester(actionFocusRequester),
            ) { Text(label) }
        }
    }
}

@Composable
private fun OfflineScreen(
    offline: TvAuthState.Offline,
    overlayVisible: Boolean,
    onRetry: () -> Unit,
) {
    val retryFocusRequester = remember { FocusRequester() }
    // Also runs on first composition, so with no overlay the Retry button takes focus as soon as
    // the screen appears. It reruns when the overlay closes (true to false) and nothing is
    // requested when it opens.
    LaunchedEffect(overlayVisible) {
        // Claim focus only once no update overlay is showing; while it is,
        // content behind it cannot take focus.
        if (!overlayVisible) {
            // Discards the exception requestFocus throws when the requester is not yet attached.
            runCatching { retryFocusRequester.requestFocus() }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Tokens.bgDeep).padding(horizontal = Tokens.screenPaddingH, vertical = Tokens.screenPaddingV),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Can't connect right now", color = Tokens.textPrimary, fontSize = TextSize.title)
        Text(offline.message, color = Tokens.textSecondary, fontSize = TextSize.body, modifier = Modifier.padding(top = Tokens.cardGap))
        // Retry is the only focusable element on this screen, which is why focus is moved here.
        Button(
            onClick = onRetry,
            modifier = Modifier
                .padding(top = Tokens.rowGap)
                .focusRequester(retryFocusRequester),
        ) { Text("Retry") }
    }
}

/**
 * Shows only a title and a message, with no focus target; used for Loading and DeviceBlocked.
 */
@Composable
private fun StatusScreen(title: String, message: String) {
    Box(
        Modifier.fillMaxSize().background(Tokens.bgDeep).padding(horizontal = Tokens.screenPaddingH, vertical = Tokens.screenPaddingV),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Tokens.textPrimary, fontSize = TextSize.title)
            Text(message, color = Tokens.textSecondary, fontSize = TextSize.body, modifier = Modifier.padding(top = Tokens.cardGap))
        }
    }
}

/**
 * Fixed lowercase snake_case identifiers, used both as the "screen" log attribute and as the
 * LaunchedEffect key in TvRootContent. A new auth state needs a branch here as well as in
 * TvRootContent.
 */
fun TvAuthState.screenName(): String =
    when (this) {
        TvAuthState.Loading -> "loading"
        is TvAuthState.Pairing -> "pairing"
        is TvAuthState.Authenticated -> "authenticated"
        is TvAuthState.EnvironmentCheck -> "environment_check"
        is TvAuthState.Offline -> "offline"
        is TvAuthState.DeviceBlocked -> "device_blocked"
    }
