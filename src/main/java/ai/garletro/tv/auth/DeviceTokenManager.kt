/*
 * Keeps one cached device bearer token and issues a new one from the stored device credentials
 * when it is missing or unusable. It also wraps API calls so that an HTTP 401 triggers a single
 * refresh and retry. Token lookup and refresh both run under one mutex, so concurrent callers wait
 * for a single issuance. A blocked-device response, or a 401 on the retry or during issuance,
 * becomes DeviceBlockedFailure. That failure carries the server's visible message or the default.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.DeviceTokenRequest
import ai.garletro.tv.logging.TvLogger
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceTokenManager internal constructor(
    private val api: TvAuthApi,
    private val credentials: DeviceCredentialStore,
    private val clock: Clock,
    private val logger: TvLogger? = null,
) {
    private val tokenMutex = Mutex()

    /**
     * Written only by issueDeviceToken while the mutex is held; invalidateToken clears it without
     * taking the lock.
     */
    private var cachedToken: CachedDeviceToken? = null

    suspend fun <T> authorizedRequest(request: suspend (String) -> T): T {
        val token = deviceToken()
        return try {
            request(token.bearer())
        } catch (failure: TvAuthTransportException.Http) {
            if (failure.isDeviceBlocked()) {
                throw DeviceBlockedFailure(failure.tvVisibleMessage(DEFAULT_BLOCKED_MESSAGE))
            }
            // Only a 401 earns a refresh; any other HTTP failure propagates unchanged.
            if (failure.statusCode != HTTP_UNAUTHORIZED) throw failure

            logger?.log(
                1,
                "auth",
                "auth.token_expired",
            )

            // Passing the rejected value lets refreshDeviceToken reuse a token that another caller
            // already replaced, instead of issuing again.
            val refreshed = refreshDeviceToken(rejectedToken = token.value)
            try {
                request(refreshed.bearer())
            } catch (retryFailure: TvAuthTransportException.Http) {
                // A 401 right after a fresh token is treated as a blocked device and is never
                // retried a second time.
                if (
                    retryFailure.statusCode == HTTP_UNAUTHORIZED ||
                    retryFailure.isDeviceBlocked()
                ) {
                    throw DeviceBlockedFailure(
                        retryFailure.tvVisibleMessage(DEFAULT_BLOCKED_MESSAGE),
                    )
                }
                throw retryFailure
            }
        }
    }

    suspend fun bearerOrNull(): String? =
        try {
            deviceToken().bearer()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            null
        }

    /**
     * The next deviceToken or refresh call sees null and issues a new token.
     */
    fun invalidateToken() {
        cachedToken = null
    }

    private suspend fun deviceToken(): CachedDeviceToken =
        tokenMutex.withLock {
            val cached = cachedToken
            if (cached != null && cached.isUsable(clock.millis())) {
                cached
            } else {
                issueDeviceToken()
            }
        }

    // Another caller may already have replaced the rejected token; reuse it if it is still valid.
    private suspend fun refreshDeviceToken(rejectedToken: String): CachedDeviceToken =
        tokenMutex.withLock {
            val cached = cachedToken
            if (
                cached == null ||
                cached.value == rejectedToken ||
                !cached.isUsable(clock.millis())
            ) {
                issueDeviceToken()
            } else {
                cached
            }
        }

    private suspend fun issueDeviceToken(): CachedDeviceToken {
        val credential = credentials.loadOrCreate()
        // Without a device id no token can be requested, so the caller is told to reset
        // credentials.
        val deviceId = credential.deviceId
            ?: throw CredentialResetRequired()
        return try {
            val response = api.issueDeviceToken(
                DeviceTokenRequest(
                    deviceId = deviceId,
                    secret = credential.secret,
                ),
            )
            logger?.log(
                1,
                "auth",
                "auth.token_issued",
            )
            CachedDeviceToken(
                value = response.accessToken,
                expiresAtMillis = clock.millis() + response.expiresIn.secondsToMillis(),
            ).also { cachedToken = it }
        } catch (failure: TvAuthTransportException.Http) {
            logger?.log(
                2,
                "auth",
                "auth.token_issue_failed",
                errorCode = failure.code ?: "http_${failure.statusCode}",
            )
            // During issuance a 401 means the stored credential was rejected, so it is reported as
            // blocked rather than thrown as a plain HTTP failure.
            if (failure.statusCode == HTTP_UNAUTHORIZED || failure.isDeviceBlocked()) {
                throw DeviceBlockedFailure(
                    failure.tvVisibleMessage(DEFAULT_BLOCKED_MESSAGE),
                )
            }
            throw failure
        }
    }
}
