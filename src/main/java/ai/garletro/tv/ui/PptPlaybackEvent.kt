/*
 * PPT playback events: a frame or first slide shown, fallback requested with a reason, or fallback
 * failed with a page and code.
 */
package ai.garletro.tv.ui

sealed interface PptPlaybackEvent {
    data object RealFrameVisible : PptPlaybackEvent

    data class FirstSlideVisible(val page: Int) : PptPlaybackEvent

    data class FallbackRequested(val reason: PptFallbackReason) : PptPlaybackEvent

    data class FallbackFailed(val page: Int, val errorCode: String) : PptPlaybackEvent
}
