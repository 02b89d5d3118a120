/*
 * Flags an HTTP transport failure whose error code reports that the teaching session has ended.
 */
package ai.garletro.tv.auth

internal val TvAuthTransportException.Http.isTeachingSessionEnded: Boolean
    get() = code == TvSessionErrorCode.SESSION_ENDED
