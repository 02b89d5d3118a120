/*
 * Sorts failed TV API calls into three closed cases: network failure, HTTP error reply, or
 * malformed response. Callers can branch on the case and still reach the underlying cause.
 */
package ai.garletro.tv.auth

import java.io.IOException

sealed class TvAuthTransportException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    class Network(cause: IOException) : TvAuthTransportException(
        message = "Unable to reach the TV API",
        cause = cause,
    )

    /**
     * The exception message is serverMessage itself.
     */
    class Http(
        val statusCode: Int,
        val serverMessage: String,
        val errors: List<String>?,
        val code: String?,
        val path: String?,
        cause: Throwable?,
    ) : TvAuthTransportException(serverMessage, cause)

    class InvalidResponse(message: String, cause: Throwable? = null) : TvAuthTransportException(
        message = message,
        cause = cause,
    )
}
