package ai.garletro.tv.auth.model

/**
 * One reading of the device's WiFi context.
 *
 * The cases are kept apart so callers can tell a refused permission, disabled
 * location services and missing signal from one another.
 */
sealed interface WifiEnvironmentSample {
    /**
     * A successful scan. [observations] may still be empty.
     */
    data class Ready(val observations: List<WifiObservationDto>) : WifiEnvironmentSample

    /**
     * The required permission isn't granted.
     */
    data object PermissionRequired : WifiEnvironmentSample

    /**
     * System location services are off.
     */
    data object LocationServicesDisabled : WifiEnvironmentSample

    /**
     * No usable signal was reported.
     */
    data object NoSignal : WifiEnvironmentSample
}
