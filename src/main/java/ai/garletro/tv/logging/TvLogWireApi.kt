/*
 * Declares suspend Retrofit calls for settings, session binding, gzip event ingestion, device
 * snapshots and a two-call bundle create/complete flow. Each call returns the raw Response, so the
 * caller decides how to read the status code and the envelope.
 */
package ai.garletro.tv.logging

import ai.garletro.tv.auth.model.ApiEnvelope
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * `/tv-logs` 엔드포인트의 Retrofit 인터페이스. 응답은 모두 `ApiEnvelope<T>` 형태로 선언한다.
 *
 * bearer 는 `Authorization` 헤더로 전달한다.
 * [postEvents]의 본문은 gzip 으로 압축된 상태로 넘겨지며 `Content-Encoding: gzip` 헤더를 붙인다.
 */
interface TvLogWireApi {
  @GET("tv-logs/settings")
  suspend fun settings(
    @Header("Authorization") bearer: String,
  ): Response<ApiEnvelope<DeviceLogConfig>>

  /**
   * The bearer is nullable here and in postEvents. Retrofit leaves out a header whose value is
   * null, so these two calls can go out with no Authorization header at all.
   */
  @POST("tv-logs/sessions")
  suspend fun bindSession(
    @Header("Authorization") bearer: String?,
    @Body body: BindSessionRequest,
  ): Response<ApiEnvelope<Any?>>

  /**
   * The fixed header only labels the body. The RequestBody passed in must already be
   * gzip-compressed, or the server gets a mislabeled stream.
   */
  @Headers("Content-Encoding: gzip")
  @POST("tv-logs/events")
  suspend fun postEvents(
    @Header("Authorization") bearer: String?,
    @Body body: RequestBody,
  ): Response<ApiEnvelope<IngestResult>>

  @POST("tv-logs/snapshot")
  suspend fun postSnapshot(
    @Header("Authorization") bearer: String,
    @Body body: DeviceSnapshot,
  ): Response<ApiEnvelope<Any?>>

  @POST("tv-logs/bundles")
  suspend fun createBundle(
    @Header("Authorization") bearer: String,
    @Body body: CreateBundleRequest,
  ): Response<ApiEnvelope<BundleTicket>>

  /**
   * Retrofit URL-encodes bundleToken by default before placing it in the {token} path segment.
   */
  @POST("tv-logs/bundles/{token}/complete")
  suspend fun completeBundle(
    @Header("Authorization") bearer: String,
    @Path("token") bundleToken: String,
  ): Response<ApiEnvelope<Any?>>
}
