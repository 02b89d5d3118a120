/*
 * Groups five viewer callbacks into one value, so they can be passed along and compared together.
 */
package ai.garletro.tv.ui

internal data class PptViewerCallbacks(
    val onLoaded: () -> Unit,
    val onFailed: (Int) -> Unit,
    val onRendererGone: (Boolean) -> Unit,
    val onDiagnostic: (String, Map<String, Any?>) -> Unit,
    val onViewerRejected: () -> Unit
)
