/*
 * Turns WebView navigation and load events into viewer callbacks, reporting each outcome at most
 * once. One failure slot is shared by main-frame errors, viewer error pages and renderer loss, so
 * the first of these wins and suppresses a later document-visible report. Subresource failures
 * become diagnostics, deduplicated by error key. Main-frame navigation is limited to URLs that
 * isOfficeViewerDocument accepts.
 */
package ai.garletro.tv.ui

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class PptWebViewClient(
    private val onViewerDocumentVisible: () -> Unit,
    private val onFailed: (Int) -> Unit,
    private val onRendererGone: (Boolean) -> Unit,
    private val onDiagnostic: (String, Map<String, Any?>) -> Unit,
    private val onViewerRejected: () -> Unit
) : WebViewClient() {
    private var documentVisibleReported = false
    private var failureReported = false
    private var rejectedReported = false
    private val reportedDiagnostics = mutableSetOf<String>()

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Subframe navigations proceed untouched; for the main frame, returning true cancels loads
        // of URLs that are not viewer documents.
        if (!request.isForMainFrame) return false

        return !isOfficeViewerDocument(request.url.toString())
    }

    /**
     * Called from both commit-visible and finished, so whichever fires first reports and the flags
     * stop repeats.
     */
    private fun reportVisibleDocument(url: String) {
        when {
            isOfficeViewerErrorPage(url) && !rejectedReported -> {
                rejectedReported = true
                reportFailureOnce(onViewerRejected)
            }
            isOfficeViewerDocument(url) && !documentVisibleReported && !failureReported -> {
                documentVisibleReported = true
                onViewerDocumentVisible()
            }
        }
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        reportVisibleDocument(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        reportVisibleDocument(url)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        if (request.isForMainFrame) {
            // A main-frame error takes the failure slot with the WebView error code.
            reportFailureOnce { onFailed(error.errorCode) }
        } else {
            // Keyed by code, so three failing resources with the same code produce one diagnostic.
            reportDiagnosticOnce(
                key = "RESOURCE_${error.errorCode}",
                errorCode = pptErrorCodeName(error.errorCode),
                request = request
            )
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        if (request.isForMainFrame) {
            reportFailureOnce { onFailed(errorResponse.statusCode) }
        } else if (errorResponse.statusCode >= 400) {
            reportDiagnosticOnce(
                key = "HTTP_${errorResponse.statusCode}",
                errorCode = pptErrorCodeName(errorResponse.statusCode),
                request = request
            )
        }
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        (view as? PptWebView)?.disposeViewer()
        // Returning true marks the crash as handled so the app is not killed; the dead WebView is
        // disposed before the failure is reported.
        reportFailureOnce { onRendererGone(detail.didCrash()) }
        return true
    }

    private fun reportFailureOnce(report: () -> Unit) {
        if (failureReported) return
        failureReported = true
        report()
    }

    private fun reportDiagnosticOnce(
        key: String,
        errorCode: String,
        request: WebResourceRequest
    ) {
        // add returns false for a key already seen, which skips the report.
        if (!reportedDiagnostics.add(key)) return
        onDiagnostic(
            errorCode,
            mapOf(
                "mainFrame" to request.isForMainFrame,
                "host" to (request.url.host ?: "unknown")
            )
        )
    }
}
