/*
 * Holds the error code strings that the backend returns for TV session failures.
 */
package ai.garletro.tv.auth

internal object TvSessionErrorCode {
    /**
     * TvAuthTransportException.Http.isTeachingSessionEnded compares the response code against this
     * value.
     */
    const val SESSION_ENDED = "TV_SESSION_ENDED"
    const val WIFI_ENVIRONMENT_CHANGED = "TV_WIFI_ENVIRONMENT_CHANGED"
    const val WIFI_ENVIRONMENT_UNVERIFIED = "TV_WIFI_ENVIRONMENT_UNVERIFIED"
}
