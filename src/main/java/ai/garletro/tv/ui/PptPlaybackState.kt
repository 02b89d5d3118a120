/*
 * The states that reducePptPlayback moves between; the fallback states carry the reason so that it
 * survives until an error is reported.
 */
package ai.garletro.tv.ui

sealed interface PptPlaybackState {
    data object OpeningViewer : PptPlaybackState

    data object Viewer : PptPlaybackState

    data class OpeningFallback(val reason: PptFallbackReason) : PptPlaybackState

    data class Fallback(
        val reason: PptFallbackReason,
        val startPage: Int,
    ) : PptPlaybackState

    data class TerminalError(
        val reason: PptFallbackReason,
        val page: Int,
        val errorCode: String,
    ) : PptPlaybackState
}
