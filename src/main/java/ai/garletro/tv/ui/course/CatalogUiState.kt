/*
 * Models the course catalog screen as four exclusive states, so an exhaustive `when` over
 * CatalogUiState must cover Idle, Loading, Loaded and Error.
 */
package ai.garletro.tv.ui.course

import ai.garletro.tv.data.course.CourseCatalog

/**
 * 目录加载状态 —— sealed interface。Loaded 持有 [CourseCatalog]，
 * Error 携带文案及是否可重试。
 */
sealed interface CatalogUiState {
    data object Idle : CatalogUiState

    data object Loading : CatalogUiState

    data class Loaded(
        val catalog: CourseCatalog,
    ) : CatalogUiState

    data class Error(
        val message: String,
        val retryable: Boolean,
    ) : CatalogUiState
}
