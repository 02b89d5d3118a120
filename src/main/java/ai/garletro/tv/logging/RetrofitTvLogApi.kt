/*
 * Creates a TvLogApi from a Retrofit-generated TvLogWireApi wrapped in TvLogApiClient. Each
 * request goes through a Call.Factory that rebuilds it with markAsLogInternal before handing it to
 * the caller's OkHttpClient. One strict Gson with the ApiEnvelope adapter is used both by the
 * converter and by the wrapper.
 */
package ai.garletro.tv.logging

import ai.garletro.tv.auth.ApiEnvelopeTypeAdapterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.Strictness
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * [TvLogApi] 的 Retrofit 接线：带 `ApiEnvelope` 适配的 Gson，
 * 以及给每条请求打上日志内部标记的 Call.Factory。
 */
object RetrofitTvLogApi {

    fun create(baseUrl: String, client: OkHttpClient): TvLogApi {
        val gson = envelopeGson()
        val tagged = logInternalTaggingCallFactory(client)
        val wire = Retrofit.Builder()
            .baseUrl(baseUrl)
            // 复用调用方的 OkHttpClient，并把所有日志请求标记为内部请求。
            .callFactory(tagged)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(TvLogWireApi::class.java)
        // The wrapper receives the same Gson instance that the Retrofit converter uses.
        return TvLogApiClient(wire, gson)
    }

    /** 委托给 [client]；每条请求在发出前都标记为日志内部请求。 */
    private fun logInternalTaggingCallFactory(client: OkHttpClient): Call.Factory =
        object : Call.Factory {
            // newBuilder copies the request, so the tag is set on a new Request and the caller's
            // original is left as it was.
            override fun newCall(request: Request): Call =
                client.newCall(request.newBuilder().markAsLogInternal().build())
        }

    /** 严格解析 + ApiEnvelope 适配。 */
    private fun envelopeGson(): Gson = GsonBuilder()
        .setStrictness(Strictness.STRICT)
        .registerTypeAdapterFactory(ApiEnvelopeTypeAdapterFactory)
        .create()
}
