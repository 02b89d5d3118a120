/*
 * Gson factory that handles only ApiEnvelope types and builds an ApiEnvelopeTypeAdapter from the
 * adapter Gson resolves for the envelope's single type argument. A raw ApiEnvelope without generic
 * information throws IllegalArgumentException; any other type returns null, so Gson tries its
 * other factories.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.ApiEnvelope
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType

internal object ApiEnvelopeTypeAdapterFactory : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != ApiEnvelope::class.java) return null
        val parameterizedType = type.type as? ParameterizedType
            ?: throw IllegalArgumentException("ApiEnvelope must retain its generic data type")
        val argumentType = parameterizedType.actualTypeArguments.single()
        val dataAdapter = gson.getAdapter(TypeToken.get(argumentType))
        return ApiEnvelopeTypeAdapter(dataAdapter) as TypeAdapter<T>
    }
}
