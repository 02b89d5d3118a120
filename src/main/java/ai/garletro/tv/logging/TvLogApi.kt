/*
 * Defines the suspend contract for calls to the TV log service, plus a formatter that turns its
 * HTTP errors into log text.
 */
package ai.garletro.tv.logging

import okhttp3.MediaType.Companion.toMediaType

interface TvLogApi {
    suspend fun createBundle(
        bearer: String,
        body: CreateBundleRequest,
    ): BundleTicket

    suspend fun bindSession(
        bearer: String?,
        body: BindSessionRequest,
    )

    suspend fun settings(bearer: String): DeviceLogConfig

    suspend fun postSnapshot(
        bearer: String,
        snapshot: DeviceSnapshot,
    )

    /**
     * Takes the events already gzip-compressed, and both bearer and fingerprint may be null.
     */
    suspend fun postEvents(
        bearer: String?,
        fingerprint: String?,
        gzipBody: ByteArray,
    ): IngestResult

    suspend fun completeBundle(
        bearer: String,
        bundleToken: String,
    )
}

/**
 * The gzip-compressed events body is sent under this JSON media type; its Content-Encoding header
 * marks the compression.
 */
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * A Retryable error with null status is labelled network, so the message timeout reads "TV log API
 * retryable error (network): timeout". There is no else branch, so each new error subtype needs a
 * case here.
 */
internal fun TvLogHttpError.describe(): String = when (this) {
    is TvLogHttpError.Permanent -> "TV log API permanent error ($status): $message"
    is TvLogHttpError.Retryable -> "TV log API retryable error (${status ?: "network"}): $message"
    TvLogHttpError.Unauthorized -> "TV log API unauthorized"
}
