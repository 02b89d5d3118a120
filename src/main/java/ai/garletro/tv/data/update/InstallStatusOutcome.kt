package ai.garletro.tv.data.update

/** Terminal outcome of one PackageInstaller session. */
sealed interface InstallStatusOutcome {
    /**
     * Reported only for STATUS_SUCCESS; the receiver never emits PendingUserAction itself.
     */
    data object Succeeded : InstallStatusOutcome

    /** Carries a user-facing message and, when known, the raw status code. */
    data class Failed(val message: String, val statusCode: Int? = null) : InstallStatusOutcome

    /** The system is showing the confirm dialog; wait for the next callback. */
    data object PendingUserAction : InstallStatusOutcome
}
