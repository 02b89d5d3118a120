/*
 * Plugs the poll adapter into Gson by handing back the shared singleton when the raw type is
 * exactly PairingPollDto, and null otherwise, so that Gson falls back to its other adapters.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.PairingPollDto
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

object PairingPollTypeAdapterFactory : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? =
        if (type.rawType == PairingPollDto::class.java) PairingPollTypeAdapter as TypeAdapter<T> else null
}
