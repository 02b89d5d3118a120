/*
 * Generic success response that wraps its payload with a timestamp.
 */
package ai.garletro.tv.auth.model

data class ApiEnvelope<T>(
    val success: Boolean,
    val data: ApiEnvelopeData<T>,
    val timestamp: String,
)
