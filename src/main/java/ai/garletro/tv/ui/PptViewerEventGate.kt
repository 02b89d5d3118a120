/*
 * Forwards at most one real-frame event and one fallback request; once a fallback has been
 * reported, later real frames are dropped.
 */
package ai.garletro.tv.ui

class PptViewerEventGate(
    private val onRealFrameVisible: () -> Unit,
    private val onFallbackRequested: (PptFallbackReason) -> Unit
) {
    private var realFrameReported = false
    private var fallbackReported = false

    fun reportRealFrameVisible() {
        if (realFrameReported || fallbackReported) return
        realFrameReported = true
        onRealFrameVisible()
    }

    fun reportFallback(reason: PptFallbackReason) {
        if (fallbackReported) return
        fallbackReported = true
        onFallbackRequested(reason)
    }
}
