package ai.garletro.tv.data.update

/** What a completed install commit means for the app's own update state.
 *
 * @property None no install outcome to report
 * @property Succeeded the install succeeded
 * @property FailedOrCancelled the install failed or was cancelled
 */
sealed interface InstallOutcome {
    /**
     * Used when there is nothing to report, as opposed to a failure.
     */
    data object None : InstallOutcome

    data object Succeeded : InstallOutcome

    data object FailedOrCancelled : InstallOutcome
}
