package ai.garletro.tv.auth

/**
 * Lists the four follow-up actions an environment check can request.
 */
enum class EnvironmentCheckAction {
    REQUEST_PERMISSION,
    OPEN_LOCATION_SETTINGS,
    RETRY_SCAN,
    RELOGIN,
}
