/*
 * Builds a TvAuthApi from a strict Gson, a Retrofit instance rooted at a validated /api/v1/ base
 * URL, and a call factory that tags device-token requests before handing them to the supplied
 * OkHttpClient. The public create always applies release rules, so only HTTPS origins pass. The
 * internal overload can allow http for debug builds. One Gson instance serves both the Retrofit
 * converter and RetrofitTvAuthApi, so both decode with the same adapters.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.logging.markAsLogInternal
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.Strictness
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URI
import java.net.URISyntaxException

object TvAuthApiFactory {
    fun create(baseUrl: String, client: OkHttpClient): TvAuthApi =
        create(baseUrl, client, debugBuild = false)

    internal fun create(
        baseUrl: String,
        client: OkHttpClient,
        debugBuild: Boolean,
    ): TvAuthApi {
        val gson = envelopeGson()
        val wireApi = retrofit(baseUrl, debugBuild, client, gson).create(TvAuthWireApi::class.java)
        return RetrofitTvAuthApi(wireApi, gson)
    }

    internal fun retrofit(
        baseUrl: String,
        debugBuild: Boolean,
        client: OkHttpClient,
        gson: Gson = envelopeGson(),
    ): Retrofit {
        val apiBaseUrl = canonicalApiBaseUrl(baseUrl, debugBuild)
        return Retrofit.Builder()
            .baseUrl(apiBaseUrl)
            .callFactory(client.deviceTokenTaggingCallFactory())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    // Device-token requests are tagged so that logging treats them as internal.
    private fun OkHttpClient.deviceTokenTaggingCallFactory(): Call.Factory {
        val client = this
        return object : Call.Factory {
            override fun newCall(request: Request): Call {
                // encodedPath excludes the query, so a device-token request is tagged whatever its
                // query string, and a path such as /api/v1/tv-auth/device-token matches by suffix.
                val tagged = if (request.url.encodedPath.endsWith(DEVICE_TOKEN_PATH)) {
                    request.newBuilder().markAsLogInternal().build()
                } else {
                    request
                }
                return client.newCall(tagged)
            }
        }
    }

    /**
     * STRICT strictness makes Gson reject JSON that is not standard, rather than accepting lenient
     * input.
     */
    private fun envelopeGson(): Gson =
        GsonBuilder()
            .setStrictness(Strictness.STRICT)
            .registerTypeAdapterFactory(PairingPollTypeAdapterFactory)
            .registerTypeAdapterFactory(ApiEnvelopeTypeAdapterFactory)
            .create()

    private const val DEVICE_TOKEN_PATH = "/tv-auth/device-token"

    /**
     * Accepts only a bare origin made of a scheme, a host and an optional port. It returns that
     * origin with the path /api/v1/ and throws IllegalArgumentException on any rule it breaks.
     */
    internal fun canonicalApiBaseUrl(origin: String, debugBuild: Boolean): HttpUrl {
        // Whitespace anywhere, including a trailing newline, is rejected before any parsing.
        require(origin.isNotBlank() && origin == origin.trim() && origin.none(Char::isWhitespace)) {
            "TV API origin must not be blank or contain whitespace"
        }
        val parsed = origin.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("TV API origin must be a valid HTTP URL")
        // The origin must also parse as a java.net.URI; the later checks require OkHttp and URI to
        // agree on host, user info, path, query and fragment.
        val uri =
            try {
                URI(origin)
            } catch (error: URISyntaxException) {
                throw IllegalArgumentException("TV API origin must be a valid HTTP URL", error)
            }
        // http is accepted only when debugBuild is true; any other scheme always fails.
        require(parsed.scheme == "https" || (debugBuild && parsed.scheme == "http")) {
            "Production TV API must use HTTPS"
        }
        require(!uri.isOpaque && !uri.host.isNullOrBlank() && parsed.host.isNotBlank()) {
            "TV API origin must include a valid host"
        }
        require(parsed.encodedUsername.isEmpty() && parsed.encodedPassword.isEmpty() && uri.rawUserInfo == null) {
            "TV API origin must not include user information"
        }
        // Both an empty path and a lone "/" are allowed; an origin with a path such as "/x" fails.
        require((uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") && parsed.encodedPath == "/") {
            "TV API origin must not include a path"
        }
        require(uri.rawQuery == null && parsed.query == null) {
            "TV API origin must not include a query"
        }
        require(uri.rawFragment == null && parsed.fragment == null) {
            "TV API origin must not include a fragment"
        }
        // Resolving the relative "api/v1/" against the root gives a base that ends in "/", which
        // Retrofit requires of a base URL.
        return requireNotNull(
            parsed.newBuilder()
                .encodedPath("/")
                .query(null)
                .fragment(null)
                .build()
                .resolve("api/v1/")
        )
    }
}
