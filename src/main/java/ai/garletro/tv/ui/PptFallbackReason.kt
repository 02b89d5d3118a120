/*
 * Reasons for falling back from PPT playback, each paired with a log string.
 */
package ai.garletro.tv.ui

enum class PptFallbackReason(val logValue: String) {
    Timeout("timeout"),
    TopLevelError("top_level_error"),
    ViewerErrorPage("viewer_error_page"),
    RendererGone("renderer_gone"),
}
