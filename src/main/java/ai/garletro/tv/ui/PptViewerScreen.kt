/*
 * Shows a remote presentation by loading it in a WebView through the Office online embed endpoint,
 * then either reports that a real frame is visible or asks for a fallback. PptViewerScreen routes
 * the WebView's events into a gate: presentation rendered, main-frame failure, renderer gone and
 * viewer error page. The gate either marks the frame visible and raises onRealFrameVisible, or
 * passes on a PptFallbackReason. The view is remembered per url and disposed through
 * DisposableEffect, and callbacks are read through rememberUpdatedState so newer lambdas apply
 * without rebuilding it. The helpers build and classify viewer URLs, name error codes, log
 * diagnostics with device details, map remote keys to page keys and test a sampled frame for a
 * rendered status-bar band.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.KeyEvent as AndroidKeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLEncoder

@Composable
fun PptViewerScreen(
    url: String,
    onRealFrameVisible: () -> Unit,
    onFallbackRequested: (PptFallbackReason) -> Unit
) {
    // Both flags are keyed on url, so a new url hides the frame again and lets the hint show once
    // more.
    var realFrameVisible by remember(url) { mutableStateOf(false) }
    var hintVisible by remember(url) { mutableStateOf(true) }
    // The gate and the view are kept per url, so they read these holders at call time to reach the
    // caller's latest lambdas rather than those from the first composition.
    val currentOnRealFrameVisible = rememberUpdatedState(onRealFrameVisible)
    val currentOnFallbackRequested = rememberUpdatedState(onFallbackRequested)
    // The gate is rebuilt only when url changes; its first lambda handles a real frame and its
    // second a fallback reason.
    val gate = remember(url) {
        PptViewerEventGate(
            {
                realFrameVisible = true
                currentOnRealFrameVisible.value.invoke()
            },
            { reason -> currentOnFallbackRequested.value.invoke(reason) }
        )
    }
    // Each failure path logs a named diagnostic before handing its reason to the gate, while
    // onLoaded goes straight to the gate.
    val webView = rememberPptWebView(
        url = url,
        callbacks = PptViewerCallbacks(
            onLoaded = gate::reportRealFrameVisible,
            onFailed = { errorCode ->
                reportPptDiagnostic(pptErrorCodeName(errorCode), mapOf("mainFrame" to true))
                gate.reportFallback(PptFallbackReason.TopLevelError)
            },
            onRendererGone = { didCrash ->
                reportPptDiagnostic(if (didCrash) "RENDERER_CRASH" else "RENDERER_KILLED", emptyMap())
                gate.reportFallback(PptFallbackReason.RendererGone)
            },
            onDiagnostic = ::reportPptDiagnostic,
            onViewerRejected = { gate.reportFallback(PptFallbackReason.ViewerErrorPage) }
        )
    )
    // This effect restarts whenever realFrameVisible changes, which cancels any pending delay;
    // once it is true, the hint hides after 6000 ms.
    LaunchedEffect(url, realFrameVisible) {
        if (realFrameVisible) {
            delay(HINT_VISIBLE_MS)
            hintVisible = false
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Tokens.bgDeep),
        contentAlignment = Alignment.Center
    ) {
        // AndroidView runs its factory once, so it is keyed on the view: a new url's view replaces
        // the disposed one.
        key(webView) { AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize()) }
        // The hint shows only between the first real frame and the end of the timeout.
        if (realFrameVisible && hintVisible) {
            Text(
                text = "Arrow keys to turn pages   ·   Back to exit",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = Tokens.screenPaddingV)
                    .background(Tokens.bgOverlay, RoundedCornerShape(Tokens.radius))
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                color = Tokens.textPrimary,
                fontSize = TextSize.caption
            )
        }
    }
}

private const val HINT_VISIBLE_MS = 6000L

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun rememberPptWebView(url: String, callbacks: PptViewerCallbacks): WebView {
    val context = LocalContext.current
    val currentCallbacks = rememberUpdatedState(callbacks)
    // The view is built once per url, so settings and loadUrl run once; a new url builds a new
    // view, and the DisposableEffect keyed on the old view disposes it.
    val view = remember(url) {
        PptWebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Script and DOM storage are on for the hosted viewer page, while zoom, local file and
            // content access, and geolocation are off.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                setSupportZoom(false)
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                mediaPlaybackRequiresUserGesture = true
            }
            // setRendererPriorityPolicy needs API 26; passing true waives the important priority
            // while the view is not visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
            }
            isFocusable = true
            isFocusableInTouchMode = true
            // Focus is requested through post so it runs on a later pass of the UI thread instead
            // of during construction.
            post { requestFocus() }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            // Paging is switched on only once the presentation is reported rendered, and onLoaded
            // fires then.
            onPresentationRendered = {
                pagingEnabled = true
                currentCallbacks.value.onLoaded()
            }
            // The client's lambdas read currentCallbacks when they run; the first argument is this
            // view's startRenderProbe.
            webViewClient = PptWebViewClient(
                this::startRenderProbe,
                { errorCode -> currentCallbacks.value.onFailed(errorCode) },
                { didCrash -> currentCallbacks.value.onRendererGone(didCrash) },
                { errorCode, attrs -> currentCallbacks.value.onDiagnostic(errorCode, attrs) },
                { currentCallbacks.value.onViewerRejected() }
            )
            webChromeClient = PptWebChromeClient { errorCode, attrs ->
                currentCallbacks.value.onDiagnostic(errorCode, attrs)
            }
            // The file url is wrapped in the embed endpoint, so the WebView loads the viewer page,
            // not the file itself.
            loadUrl(officeEmbedUrl(url))
        }
    }
    DisposableEffect(view) {
        onDispose { view.disposeViewer() }
    }
    return view
}

private const val OFFICE_EMBED_ENDPOINT = "https://view.officeapps.live.com/op/embed.aspx?src="
private const val OFFICE_VIEWER_HOST = "view.officeapps.live.com"
private const val OFFICE_VIEWER_ERROR_PATH = "/op/errorpage.htm"

fun officeEmbedUrl(fileUrl: String): String {
    val encoded = try {
        URLEncoder.encode(fileUrl, "UTF-8")
    } catch (e: UnsupportedEncodingException) {
        throw AssertionError(e)
    }
    return OFFICE_EMBED_ENDPOINT + encoded
}

fun isOfficeViewerDocument(url: String): Boolean {
    // A malformed URI yields a null host, and comparing null with a non-null host gives false.
    val host = runCatching { URI(url).host }.getOrNull()
    return host.equals(OFFICE_VIEWER_HOST, ignoreCase = true)
}

/**
 * The path must match exactly and with case, while any query string is ignored.
 */
fun isOfficeViewerErrorPage(url: String): Boolean =
    isOfficeViewerDocument(url) && runCatching { URI(url).path }.getOrNull() == OFFICE_VIEWER_ERROR_PATH

/** Translate a [WebViewClient] error code or an HTTP status into a stable diagnostic name. */
fun pptErrorCodeName(errorCode: Int): String = when (errorCode) {
    // WebViewClient error constants are negative, so an unmatched negative code becomes WEBVIEW_
    // plus its number, and a non-negative code is treated as HTTP, e.g. 404 gives HTTP_404.
    WebViewClient.ERROR_HOST_LOOKUP -> "HOST_LOOKUP"
    WebViewClient.ERROR_CONNECT -> "CONNECT"
    WebViewClient.ERROR_TIMEOUT -> "TIMEOUT"
    WebViewClient.ERROR_IO -> "IO"
    WebViewClient.ERROR_UNSUPPORTED_SCHEME -> "UNSUPPORTED_SCHEME"
    WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "SSL_HANDSHAKE"
    else -> if (errorCode >= 0) "HTTP_$errorCode" else "WEBVIEW_$errorCode"
}

/** Report a PowerPoint viewer diagnostic to the player log, with device and WebView details added. */
internal fun reportPptDiagnostic(errorCode: String, attrs: Map<String, Any?>) {
    // The caller's attrs come after the device attrs in the map sum, so on a shared key the
    // caller's value wins.
    TvLogging.logger.log(
        level = 2,
        category = "player",
        event = "player.ppt_diagnostic",
        errorCode = errorCode,
        attrs = pptDiagnosticAttrs() + attrs
    )
}

private fun pptDiagnosticAttrs(): Map<String, Any> {
    // getCurrentWebViewPackage needs API 26 and may return null, which is logged as "unknown".
    val webViewVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WebView.getCurrentWebViewPackage()?.versionName ?: "unknown"
    } else {
        "pre-26"
    }
    // renderMode is a fixed string, not a measured value.
    return mapOf(
        "sdk" to Build.VERSION.SDK_INT,
        "abi" to (Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"),
        "renderMode" to "hardware",
        "webView" to webViewVersion
    )
}

/**
 * The loop walks baseContext through wrappers until it finds an Activity; it returns null if the
 * chain ends in a context that is not a wrapper.
 */
internal fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Remote D-pad and confirm keys mapped onto PageUp/PageDown key codes. */
internal val PAGE_KEY_FOR_REMOTE_KEY = mapOf(
    AndroidKeyEvent.KEYCODE_DPAD_RIGHT to AndroidKeyEvent.KEYCODE_PAGE_DOWN,
    AndroidKeyEvent.KEYCODE_DPAD_DOWN to AndroidKeyEvent.KEYCODE_PAGE_DOWN,
    AndroidKeyEvent.KEYCODE_DPAD_CENTER to AndroidKeyEvent.KEYCODE_PAGE_DOWN,
    AndroidKeyEvent.KEYCODE_ENTER to AndroidKeyEvent.KEYCODE_PAGE_DOWN,
    AndroidKeyEvent.KEYCODE_DPAD_LEFT to AndroidKeyEvent.KEYCODE_PAGE_UP,
    AndroidKeyEvent.KEYCODE_DPAD_UP to AndroidKeyEvent.KEYCODE_PAGE_UP
)

internal const val WAKE_TAP_X_FRACTION = 0.5f
internal const val WAKE_TAP_Y_FRACTION = 0.45f
/**
 * The script focuses the content window of the element with id 'wacframe', if that element exists,
 * and returns nothing.
 */
internal const val FOCUS_VIEWER_FRAME_JS = "(function(){var f=document.getElementById('wacframe');if(f&&f.contentWindow){f.contentWindow.focus();}})()"
internal const val FRAME_FOCUS_TO_KEY_DELAY_MS = 120L
internal const val RENDER_PROBE_INTERVAL_MS = 500L
internal const val RENDER_SAMPLE_WIDTH = 128
internal const val RENDER_SAMPLE_HEIGHT = 72
private const val STATUS_BAR_START_FRACTION = 0.92f
private const val STATUS_BAR_ACCENT_LUMINANCE = 110
private const val MIN_DARK_STATUS_BAR_FRACTION = 0.30f
private const val MIN_STATUS_BAR_ACCENT_FRACTION = 0.01f

/**
 * Checks whether the bottom status-bar band of a sampled frame looks rendered:
 * mostly dark opaque pixels with a small share of bright accent pixels.
 */
fun hasRenderedPresentationFrame(pixels: IntArray, width: Int, height: Int): Boolean {
    // Zero or negative sizes, or an array too short for width times height, count as not rendered.
    if (width <= 0 || height <= 0 || pixels.size < width * height) return false
    // For a height of 72, 72 × 0.92 = 66.24 truncates to 66, so rows 66 to 71 are sampled: 6 rows
    // × 128 = 768 pixels.
    val firstStatusRow = (height * STATUS_BAR_START_FRACTION).toInt().coerceIn(0, height - 1)
    var dark = 0
    var accent = 0
    var sampled = 0
    for (index in 0 until width * height) {
        val pixel = pixels[index]
        val alpha = pixel ushr 24 and 0xff
        val red = pixel ushr 16 and 0xff
        val green = pixel ushr 8 and 0xff
        val blue = pixel and 0xff
        // Pixels above the band are skipped here, after their channels have already been unpacked.
        if (index < firstStatusRow * width) continue
        sampled++
        val luminance = (red * 299 + green * 587 + blue * 114) / 1_000
        // An opaque pixel with luminance from 111 to 169 counts as both dark and accent.
        if (alpha >= 192 && luminance < 170) dark++
        if (alpha >= 192 && luminance > STATUS_BAR_ACCENT_LUMINANCE) accent++
    }
    // With 768 sampled pixels this needs at least 231 dark pixels (30%) and at least 8 accent
    // pixels (1%).
    return dark >= sampled * MIN_DARK_STATUS_BAR_FRACTION &&
        accent >= sampled * MIN_STATUS_BAR_ACCENT_FRACTION
}
