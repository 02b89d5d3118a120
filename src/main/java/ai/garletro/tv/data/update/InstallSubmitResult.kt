/*
 * Result of an install submission: Submitted, or Rejected with a reason.
 */
package ai.garletro.tv.data.update

sealed interface InstallSubmitResult {
    data object Submitted : InstallSubmitResult

    data class Rejected(val reason: String) : InstallSubmitResult
}
