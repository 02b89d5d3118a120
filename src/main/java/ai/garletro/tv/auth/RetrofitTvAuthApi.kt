/*
 * Adapts the Retrofit wire interface to TvAuthApi. Each public method passes a wire call and an
 * extractor to the shared request helper. The helper checks HTTP status, requires a non-null
 * envelope body, validates it, and only then lets the extractor map the data to a domain result.
 * Every failure leaves request as a TvAuthTransportException subtype, except coroutine
 * cancellation, which is rethrown untouched. Non-success responses become Http exceptions whose
 * message and fields come from a Gson-parsed error envelope when one can be read.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.ApiEnvelope
import ai.garletro.tv.auth.model.ApiErrorEnvelope
import ai.garletro.tv.auth.model.CreatePairingRequest
import ai.garletro.tv.auth.model.CurrentSessionResult
import ai.garletro.tv.auth.model.DeviceTokenDto
import ai.garletro.tv.auth.model.DeviceTokenRequest
import ai.garletro.tv.auth.model.HeartbeatRequest
import ai.garletro.tv.auth.model.HeartbeatResult
import ai.garletro.tv.auth.model.PairingDisplay
import ai.garletro.tv.auth.model.PairingDisplayDto
import ai.garletro.tv.auth.model.PairingPollDto
import ai.garletro.tv.auth.model.PairingPollResult
import ai.garletro.tv.auth.model.PollPairingRequest
import ai.garletro.tv.auth.model.SessionDto
import ai.garletro.tv.auth.model.WifiObservationDto
import ai.garletro.tv.data.course.CourseCatalog
import ai.garletro.tv.data.course.CourseCatalogDto
import ai.garletro.tv.data.course.CourseDetail
import ai.garletro.tv.data.course.CourseDetailDto

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException

import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException

import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response

/** Maps wire envelopes to domain models and normalizes Retrofit/Gson errors once. */
internal class RetrofitTvAuthApi(
    private val wire: TvAuthWireApi,
    private val gson: Gson
) : TvAuthApi {

    override suspend fun createPairing(body: CreatePairingRequest, bearer: String?): PairingDisplay =
        request({ wire.createPairing(bearer, body) }) {
            // The pairing display is validated before conversion, so a malformed payload surfaces
            // as InvalidResponse instead of reaching the domain model.
            it.requireData().validatePairingDisplay().toDomain()
        }

    override suspend fun poll(body: PollPairingRequest): PairingPollResult =
        request({ wire.poll(body) }) { it.requireData().toPairingPollResult() }

    override suspend fun issueDeviceToken(body: DeviceTokenRequest): DeviceTokenDto =
        request({ wire.issueDeviceToken(body) }) { it.requireData().validateDeviceToken() }

    /**
     * Uses optionalCurrentSession instead of requireData, and it is the only call here whose
     * result type allows null.
     */
    override suspend fun currentSession(bearer: String): CurrentSessionResult? =
        request({ wire.currentSession(bearer) }) { it.optionalCurrentSession() }

    override suspend fun heartbeat(
        bearer: String,
        appVersionCode: Int,
        wifi: List<WifiObservationDto>?
    ): HeartbeatResult = request({
        wire.heartbeat(
            bearer,
            HeartbeatRequest(appVersionCode, wifi)
        )
    }) { envelope ->
        val session = envelope.requireData().validateSession()
        // When the server omits minSupportedVersionCode it becomes 0. The watermark and Wi-Fi
        // fence flags fall back through their OrDefault helpers.
        HeartbeatResult(
            session = session.toDomain(),
            minSupportedVersionCode = session.minSupportedVersionCode ?: 0,
            watermarkEnabled = session.watermarkEnabledOrDefault(),
            watermarkLogoUrl = session.watermarkLogoUrl,
            wifiFenceRequired = session.wifiFenceRequiredOrDefault()
        )
    }

    override suspend fun endSession(bearer: String) {
        // The result is discarded, but requireData still runs, so an envelope without data fails
        // this call.
        request({ wire.endSession(bearer) }) { it.requireData() }
    }

    override suspend fun listCourses(bearer: String): CourseCatalog =
        request({ wire.listCourses(bearer) }) { it.requireData().toDomain() }

    override suspend fun courseDetail(bearer: String, courseId: Int): CourseDetail =
        request({ wire.courseDetail(bearer, courseId) }) { it.requireData().toDomain() }

    /**
     * Shared pipeline for every endpoint: call, then status check, then body presence, then
     * envelope validation, then extraction. Any exception from these steps is mapped by the catch
     * chain below.
     */
    private suspend fun <T, R> request(
        call: suspend () -> Response<ApiEnvelope<T>>,
        extract: (ApiEnvelope<T>) -> R
    ): R = try {
        val response = call()
        // The one-argument overload builds the Http exception with no cause. It is rethrown
        // unchanged by the TvAuthTransportException clause.
        if (!response.isSuccessful) throw mapHttpError(response)
        val envelope = response.body()
            ?: throw WireProtocolException("TV API returned an empty success body")
        envelope.validateEnvelope()
        extract(envelope)
    } catch (error: CancellationException) {
        throw error
    } catch (error: TvAuthTransportException) {
        throw error
    } catch (error: HttpException) {
        throw mapHttpError(error.response(), error.code(), cause = error)
    } catch (error: WireProtocolException) {
        throw TvAuthTransportException.InvalidResponse(error.message.orEmpty(), error)
    } catch (error: JsonParseException) {
        throw TvAuthTransportException.InvalidResponse("TV API returned invalid JSON", error)
    } catch (error: MalformedJsonException) {
        throw TvAuthTransportException.InvalidResponse("TV API returned malformed JSON", error)
    } catch (error: EOFException) {
        throw TvAuthTransportException.InvalidResponse(
            "TV API returned an empty or truncated JSON body",
            error
        )
    } catch (error: IOException) {
        throw TvAuthTransportException.Network(error)
    }

    private fun mapHttpError(response: Response<*>): TvAuthTransportException.Http =
        mapHttpError(response, response.code(), cause = null)

    private fun mapHttpError(
        response: Response<*>?,
        statusCode: Int,
        cause: Throwable?
    ): TvAuthTransportException.Http {
        // use closes the error body. An unparsable or unreadable body yields null, so the Http
        // exception is still built.
        val errorEnvelope = response?.errorBody()?.use { body ->
            try {
                gson.fromJson(body.charStream(), ApiErrorEnvelope::class.java)
            } catch (_: JsonParseException) {
                null
            } catch (_: IOException) {
                null
            }
        }
        return TvAuthTransportException.Http(
            statusCode = statusCode,
            serverMessage = errorEnvelope?.message?.takeIf { it.isNotBlank() }
                ?: "HTTP $statusCode",
            errors = errorEnvelope?.errors,
            code = errorEnvelope?.code,
            path = errorEnvelope?.path,
            cause = cause
        )
    }
}
