/*
 * Failed response details: status code, message, optional errors and code, request path.
 */
package ai.garletro.tv.auth.model

data class ApiErrorEnvelope(
    val success: Boolean,
    val statusCode: Int,
    val message: String,
    val errors: List<String>? = null,
    val code: String? = null,
    val timestamp: String,
    val path: String,
)
