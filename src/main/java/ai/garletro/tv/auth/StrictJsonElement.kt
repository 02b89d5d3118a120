/*
 * Builds a Gson JsonElement tree by recursing into arrays and objects. Field names are tracked
 * separately for each object, so a repeated name at any depth raises JsonParseException while the
 * same name in sibling objects is allowed.
 */
package ai.garletro.tv.auth

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LazilyParsedNumber
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

// Reads one JSON value, rejecting objects that repeat a field name.
internal fun JsonReader.readStrictJsonElement(): JsonElement = when (peek()) {
    JsonToken.BEGIN_ARRAY -> JsonArray().also { array ->
        beginArray()
        while (hasNext()) array.add(readStrictJsonElement())
        endArray()
    }

    JsonToken.BEGIN_OBJECT -> JsonObject().also { jsonObject ->
        val names = mutableSetOf<String>()
        beginObject()
        while (hasNext()) {
            val name = nextName()
            if (!names.add(name)) throw JsonParseException("TV API JSON contains duplicate field $name")
            jsonObject.add(name, readStrictJsonElement())
        }
        endObject()
    }

    JsonToken.STRING -> JsonPrimitive(nextString())
    // Keeps each number as its source text, so values like 12345678901234567890 or 1.10 reach the
    // data adapter without being rounded or reformatted.
    JsonToken.NUMBER -> JsonPrimitive(LazilyParsedNumber(nextString()))
    JsonToken.BOOLEAN -> JsonPrimitive(nextBoolean())
    JsonToken.NULL -> {
        nextNull()
        JsonNull.INSTANCE
    }

    else -> throw JsonParseException("TV API JSON contains an unexpected token")
}
