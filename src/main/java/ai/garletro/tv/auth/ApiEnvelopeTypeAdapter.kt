/*
 * Gson adapter for ApiEnvelope that accepts only a JSON object whose fields are success, data and
 * timestamp. success must be a boolean and timestamp a string, and both are required. data is
 * optional and keeps three states, so an absent field and an explicit null stay distinct. The data
 * value is first read into a tree with duplicate-name checks and then converted by the element
 * adapter supplied by the factory. Unknown or repeated fields and trailing content raise
 * JsonParseException, and writing mirrors the same shape.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.ApiEnvelope
import ai.garletro.tv.auth.model.ApiEnvelopeData
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class ApiEnvelopeTypeAdapter(
    private val dataAdapter: TypeAdapter<*>,
) : TypeAdapter<ApiEnvelope<Any?>>() {
    override fun read(reader: JsonReader): ApiEnvelope<Any?> {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            throw JsonParseException("TV API envelope must be a JSON object")
        }

        var success: Boolean? = null
        var data: ApiEnvelopeData<Any?> = ApiEnvelopeData.Missing
        var timestamp: String? = null
        val names = mutableSetOf<String>()

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // Checks only the envelope's own fields; duplicates nested inside data are caught by
            // readStrictJsonElement.
            if (!names.add(name)) throw JsonParseException("TV API envelope contains duplicate $name")
            when (name) {
                "success" -> {
                    if (reader.peek() != JsonToken.BOOLEAN) {
                        throw JsonParseException("TV API envelope success must be a boolean")
                    }
                    success = reader.nextBoolean()
                }

                "data" -> {
                    // Reading a tree first lets the duplicate check finish before dataAdapter
                    // runs; a JSON null becomes ExplicitNull and is never passed to the adapter.
                    val element = reader.readStrictJsonElement()
                    data = if (element.isJsonNull) {
                        ApiEnvelopeData.ExplicitNull
                    } else {
                        ApiEnvelopeData.Value(dataAdapter.fromJsonTree(element))
                    }
                }

                "timestamp" -> {
                    if (reader.peek() != JsonToken.STRING) {
                        throw JsonParseException("TV API envelope timestamp must be a string")
                    }
                    timestamp = reader.nextString()
                }

                else -> throw JsonParseException("TV API envelope contains unknown field $name")
            }
        }
        reader.endObject()
        // Peeking after the object rejects any second top-level value following the envelope.
        if (reader.peek() != JsonToken.END_DOCUMENT) {
            throw JsonParseException("TV API JSON document was not fully consumed")
        }

        return ApiEnvelope(
            success = success ?: throw JsonParseException("TV API envelope is missing success"),
            data = data,
            timestamp = timestamp ?: throw JsonParseException("TV API envelope is missing timestamp"),
        )
    }

    override fun write(writer: JsonWriter, value: ApiEnvelope<Any?>) {
        writer.beginObject()
        writer.name("success").value(value.success)
        when (val data = value.data) {
            // Missing writes no data field, so reading and then writing an envelope keeps the
            // field absent.
            ApiEnvelopeData.Missing -> Unit
            ApiEnvelopeData.ExplicitNull -> writer.name("data").nullValue()
            is ApiEnvelopeData.Value -> {
                writer.name("data")
                @Suppress("UNCHECKED_CAST")
                (dataAdapter as TypeAdapter<Any?>).write(writer, data.value)
            }
        }
        writer.name("timestamp").value(value.timestamp)
        writer.endObject()
    }
}
