package ai.garletro.tv.ui

/**
 * Mutable playback counters: readiness and start flags, stall start, count and total.
 */
internal class VideoPlaybackStats {
    var reachedReady: Boolean = false
    var playStartLogged: Boolean = false
    var stallStartedElapsed: Long? = null
    var stallCount: Int = 0
    var stallTotalMs: Long = 0L
}
