/*
 * Computes the next PPT playback state from the current state and one event, starting from
 * OpeningViewer. The viewer path goes OpeningViewer to Viewer when a real frame shows. The
 * fallback path goes OpeningFallback to Fallback when the first slide shows. A fallback failure
 * from either fallback state ends in TerminalError, which keeps the failing page and error code.
 */
package ai.garletro.tv.ui

fun initialPptPlaybackState(): PptPlaybackState = PptPlaybackState.OpeningViewer

fun reducePptPlayback(
    state: PptPlaybackState,
    event: PptPlaybackEvent,
): PptPlaybackState {
    return when (state) {
        is PptPlaybackState.TerminalError -> state
        is PptPlaybackState.Fallback ->
            when (event) {
                is PptPlaybackEvent.FallbackFailed ->
                    PptPlaybackState.TerminalError(
                        reason = state.reason,
                        page = event.page,
                        errorCode = event.errorCode,
                    )
                else -> state
            }
        is PptPlaybackState.OpeningFallback ->
            when (event) {
                is PptPlaybackEvent.FirstSlideVisible ->
                    PptPlaybackState.Fallback(state.reason, event.page)
                is PptPlaybackEvent.FallbackFailed ->
                    PptPlaybackState.TerminalError(
                        reason = state.reason,
                        page = event.page,
                        errorCode = event.errorCode,
                    )
                else -> state
            }
        PptPlaybackState.Viewer ->
            when {
                // Once the viewer is showing, only a RendererGone fallback request leaves it;
                // requests with any other reason are dropped.
                event is PptPlaybackEvent.FallbackRequested &&
                    event.reason == PptFallbackReason.RendererGone ->
                    PptPlaybackState.OpeningFallback(event.reason)
                else -> state
            }
        PptPlaybackState.OpeningViewer ->
            when {
                event == PptPlaybackEvent.RealFrameVisible -> PptPlaybackState.Viewer
                // While the viewer is still opening, a fallback request with any reason switches
                // to the fallback path.
                event is PptPlaybackEvent.FallbackRequested ->
                    PptPlaybackState.OpeningFallback(event.reason)
                else -> state
            }
    }
}
