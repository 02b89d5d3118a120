package ai.garletro.tv.logging

/**
 * Every call takes the bearer token explicitly rather than holding it.
 */
interface TvLogApi {
    suspend fun createBundle(
        bearer: String,
        body: CreateBundleRequest,
    ): BundleTicket

    suspend fun bindSession(
        bearer: String,
        body: BindSessionRequest,
    )

    suspend fun settings(bearer: String): DeviceLogConfig

    suspend fun postSnapshot(
        bearer: String,
        snapshot: DeviceSnapshot,
    )

    /**
     * The body arrives already gzip-compressed, and the fingerprint travels alongside it.
     */
    suspend fun postEvents(
        bearer: String,
        fingerprint: String,
        gzipBody: ByteArray,
    ): IngestResult

    suspend fun completeBundle(
        bearer: String,
        bundleToken: String,
    )
}
