/*
 * Retrofit contract for the TV auth backend, covering pairing, device token issue, the session
 * calls (current, heartbeat, end) and the course catalog. Each call returns the raw Response
 * wrapping an ApiEnvelope, so callers must check the HTTP status and unwrap the envelope
 * themselves.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.ApiEnvelope
import ai.garletro.tv.auth.model.CreatePairingRequest
import ai.garletro.tv.auth.model.DeviceTokenDto
import ai.garletro.tv.auth.model.DeviceTokenRequest
import ai.garletro.tv.auth.model.HeartbeatRequest
import ai.garletro.tv.auth.model.PairingDisplayDto
import ai.garletro.tv.auth.model.PairingPollDto
import ai.garletro.tv.auth.model.PollPairingRequest
import ai.garletro.tv.auth.model.SessionDto
import ai.garletro.tv.data.course.CourseCatalogDto
import ai.garletro.tv.data.course.CourseDetailDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal interface TvAuthWireApi {
    /**
     * The bearer may be null, and Retrofit leaves out the Authorization header when it is.
     */
    @POST("tv-auth/pairings")
    suspend fun createPairing(
        @Header("Authorization") bearer: String?,
        @Body body: CreatePairingRequest,
    ): Response<ApiEnvelope<PairingDisplayDto>>

    /**
     * Sends no Authorization header, so the request body alone identifies the pairing.
     */
    @POST("tv-auth/pairings/poll")
    suspend fun poll(
        @Body body: PollPairingRequest,
    ): Response<ApiEnvelope<PairingPollDto>>

    @POST("tv-auth/device-token")
    suspend fun issueDeviceToken(
        @Body body: DeviceTokenRequest,
    ): Response<ApiEnvelope<DeviceTokenDto>>

    @GET("tv-auth/session/current")
    suspend fun currentSession(
        @Header("Authorization") bearer: String,
    ): Response<ApiEnvelope<SessionDto>>

    @POST("tv-auth/session/heartbeat")
    suspend fun heartbeat(
        @Header("Authorization") bearer: String,
        @Body body: HeartbeatRequest,
    ): Response<ApiEnvelope<SessionDto>>

    /**
     * The envelope's payload is typed Any?, so callers can rely only on its status and not on any
     * data.
     */
    @POST("tv-auth/session/end")
    suspend fun endSession(
        @Header("Authorization") bearer: String,
    ): Response<ApiEnvelope<Any?>>

    @GET("tv-auth/courses")
    suspend fun listCourses(
        @Header("Authorization") bearer: String,
    ): Response<ApiEnvelope<CourseCatalogDto>>

    /**
     * Retrofit puts courseId into the {id} path segment.
     */
    @GET("tv-auth/courses/{id}")
    suspend fun courseDetail(
        @Header("Authorization") bearer: String,
        @Path("id") courseId: Int,
    ): Response<ApiEnvelope<CourseDetailDto>>
}
