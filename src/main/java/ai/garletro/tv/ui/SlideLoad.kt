package ai.garletro.tv.ui

/**
 * Pairs a page index with its attempt number.
 */
private data class SlideLoad(
    val pageIndex: Int,
    val attempt: Int,
)
