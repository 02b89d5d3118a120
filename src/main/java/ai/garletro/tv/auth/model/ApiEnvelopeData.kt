/*
 * Separates an absent data field from an explicit null and a real value.
 */
package ai.garletro.tv.auth.model

sealed interface ApiEnvelopeData<out T> {
    data object Missing : ApiEnvelopeData<Nothing>
    data object ExplicitNull : ApiEnvelopeData<Nothing>
    data class Value<T>(val value: T) : ApiEnvelopeData<T>
}
