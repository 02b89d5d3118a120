/*
 * Wraps a log wire API so that each endpoint call either returns the data inside its response
 * envelope or throws a TvLogHttpException. Every public method goes through request. It runs the
 * call and maps non-2xx responses through mapHttpError and classify. It then checks the envelope
 * with validateEnvelope and passes it to requireData. Transport, parsing and envelope-shape
 * failures all become one of the TvLogHttpError kinds, so callers handle a single exception type.
 */
package ai.garletro.tv.logging

import ai.garletro.tv.auth.model.ApiEnvelope
import ai.garletro.tv.auth.model.ApiEnvelopeData
import ai.garletro.tv.auth.model.ApiErrorEnvelope
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import retrofit2.Response

internal class TvLogApiClient(
    private val wire: TvLogWireApi,
    private val gson: Gson
) : TvLogApi {
    /**
     * Even though nothing is returned, the envelope must still carry non-null data, or the call
     * fails as a protocol error.
     */
    override suspend fun bindSession(bearer: String?, body: BindSessionRequest) {
        request({ wire.bindSession(bearer, body) }, { requireData(it) })
    }

    override suspend fun postEvents(
        bearer: String?,
        fingerprint: String?,
        gzipBody: ByteArray
    ): IngestResult {
        return request(
            call = { wire.postEvents(bearer, gzipBody.toRequestBody(JSON_MEDIA_TYPE)) },
            success = { requireData(it) }
        )
    }

    override suspend fun postSnapshot(bearer: String, snapshot: DeviceSnapshot) {
        request({ wire.postSnapshot(bearer, snapshot) }, { requireData(it) })
    }

    override suspend fun settings(bearer: String): DeviceLogConfig {
        return request({ wire.settings(bearer) }, success = { requireData(it) })
    }

    override suspend fun createBundle(
        bearer: String,
        body: CreateBundleRequest
    ): BundleTicket {
        return request({ wire.createBundle(bearer, body) }, success = { requireData(it) })
    }

    override suspend fun completeBundle(bearer: String, bundleToken: String) {
        request({ wire.completeBundle(bearer, bundleToken) }, { requireData(it) })
    }

    private suspend fun <T, R> request(
        call: suspend () -> Response<ApiEnvelope<T>>,
        success: (ApiEnvelope<T>) -> R
    ): R {
        return try {
            val response = call()
            if (!response.isSuccessful) throw mapHttpError(response)
            val envelope = response.body() ?: throw protocolError(
                "TV log API returned an empty success body"
            )
            validateEnvelope(envelope)
            success(envelope)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: TvLogHttpException) {
            throw cause
        } catch (cause: HttpException) {
            // A thrown HttpException carries the response, so it is mapped the same way as an
            // unsuccessful Response.
            throw mapHttpError(cause.response(), cause.code())
        } catch (cause: JsonParseException) {
            throw protocolError("TV log API returned invalid JSON")
        } catch (cause: MalformedJsonException) {
            throw protocolError("TV log API returned malformed JSON")
        } catch (cause: EOFException) {
            throw protocolError("TV log API returned an empty or truncated JSON body")
        } catch (cause: IOException) {
            // Any other I/O failure is treated as retryable with no status code, using the
            // exception message or a fixed fallback text.
            throw TvLogHttpException(
                TvLogHttpError.Retryable(null, cause.message ?: "网络不可达")
            )
        }
    }

    private fun mapHttpError(response: Response<*>): TvLogHttpException {
        return mapHttpError(response, response.code())
    }

    private fun mapHttpError(response: Response<*>?, statusCode: Int): TvLogHttpException {
        // The use call closes the error body, and an unparsable or unreadable body yields null, so
        // the status code alone then drives classification.
        val envelope = response?.errorBody()?.use { body ->
            try {
                gson.fromJson(body.charStream(), ApiErrorEnvelope::class.java)
            } catch (_: JsonParseException) {
                null
            } catch (_: IOException) {
                null
            }
        }
        // For example, a 404 with a blank or absent message becomes "HTTP 404".
        val message = envelope?.message?.takeIf { it.isNotBlank() } ?: "HTTP $statusCode"
        return TvLogHttpException(classify(statusCode, message))
    }

    private fun classify(status: Int, message: String): TvLogHttpError {
        // A 401 maps to Unauthorized and drops the message; 429 and any status of 500 or above,
        // such as 503, are Retryable; everything else, such as 400 or 404, is Permanent.
        return when {
            status == 401 -> TvLogHttpError.Unauthorized
            status == 429 || status >= 500 -> TvLogHttpError.Retryable(status, message)
            else -> TvLogHttpError.Permanent(status, message)
        }
    }

    private fun protocolError(message: String): TvLogHttpException {
        // Protocol violations are reported as retryable with a null status, the same shape as a
        // transport failure.
        return TvLogHttpException(TvLogHttpError.Retryable(null, message))
    }

    private fun validateEnvelope(envelope: ApiEnvelope<*>) {
        // A 2xx response can still be rejected here when success is false, the timestamp is blank
        // or data is absent.
        if (!envelope.success) {
            throw protocolError("TV log API returned an unsuccessful success envelope")
        }
        if (envelope.timestamp.isBlank()) {
            throw protocolError("TV log API response is missing timestamp")
        }
        if (envelope.data == ApiEnvelopeData.Missing) {
            throw protocolError("TV log API response is missing the data property")
        }
    }

    private fun <T> requireData(envelope: ApiEnvelope<T>): T {
        return when (val data = envelope.data) {
            ApiEnvelopeData.Missing -> throw protocolError(
                "TV log API response is missing the data property"
            )

            ApiEnvelopeData.ExplicitNull -> throw protocolError(
                "TV log API response data must not be null"
            )

            is ApiEnvelopeData.Value -> data.value ?: throw protocolError(
                "TV log API response data must not be null"
            )
        }
    }
}
