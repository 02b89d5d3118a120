/*
 * Holds a page index and attempt; equality compares both fields.
 */
package ai.garletro.tv.ui

internal data class SlideLoad(
    val pageIndex: Int,
    val attempt: Int,
)
