/*
 * Converts the pairing poll payload between JSON and the PairingPollDto variants, and rejects
 * anything that does not match. write emits a status string, and for Approved it adds deviceId and
 * an optional teachingSessionId. read accepts only an object whose fields are known and not
 * repeated, and collects them in any order. Once the object is closed, it picks the variant from
 * status and checks which IDs that status allows. Every deviation throws JsonParseException
 * instead of falling back to a default.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.PairingPollDto
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal object PairingPollTypeAdapter : TypeAdapter<PairingPollDto>() {
    /**
     * The first digit must be 1-9, which rules out zero, a sign, a fraction and an exponent; e.g.
     * "42" matches, while "0", "-3" and "4.5" do not.
     */
    private val positiveDecimalInt = Regex("[1-9][0-9]*")

    override fun write(writer: JsonWriter, value: PairingPollDto) {
        writer.beginObject()
        when (value) {
            PairingPollDto.AuthorizationPending -> writer.name("status").value("authorization_pending")
            PairingPollDto.Denied -> writer.name("status").value("denied")
            PairingPollDto.Expired -> writer.name("status").value("expired")
            is PairingPollDto.Approved -> {
                writer.name("status").value("approved")
                writer.name("deviceId").value(value.deviceId)
                value.teachingSessionId?.let { writer.name("teachingSessionId").value(it) }
            }
        }
        writer.endObject()
    }

    override fun read(reader: JsonReader): PairingPollDto {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) throw JsonParseException("TV API poll data must be a JSON object")
        var status: String? = null
        var deviceId: Int? = null
        var teachingSessionId: Int? = null
        val seen = mutableSetOf<String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // A repeated key is rejected because the later value would otherwise silently replace
            // the earlier one.
            if (!seen.add(name)) throw JsonParseException("TV API poll data contains duplicate $name")
            when (name) {
                "status" -> {
                    if (reader.peek() != JsonToken.STRING) throw JsonParseException("TV API poll status must be a string")
                    status = reader.nextString()
                }
                "deviceId" -> deviceId = reader.readPositiveDecimalInt("deviceId")
                "teachingSessionId" -> teachingSessionId = reader.readPositiveDecimalInt("teachingSessionId")
                else -> throw JsonParseException("TV API poll data contains unknown field $name")
            }
        }
        reader.endObject()
        // Status is judged only after the whole object is read, so a deviceId that arrives before
        // status is still accepted.
        return when (status ?: throw JsonParseException("TV API poll data is missing status")) {
            "authorization_pending" -> {
                seen.verifyNoIds()
                PairingPollDto.AuthorizationPending
            }
            "denied" -> {
                seen.verifyNoIds()
                PairingPollDto.Denied
            }
            "expired" -> {
                seen.verifyNoIds()
                PairingPollDto.Expired
            }
            "approved" -> {
                // Approved requires deviceId; teachingSessionId stays optional and becomes null
                // when the key is absent.
                if ("deviceId" !in seen) throw JsonParseException("TV API approved poll data is missing deviceId")
                PairingPollDto.Approved(deviceId ?: throw JsonParseException("TV API approved poll data has an invalid deviceId"), teachingSessionId)
            }
            else -> throw JsonParseException("TV API poll data has an unknown status")
        }
    }

    private fun JsonReader.readPositiveDecimalInt(field: String): Int {
        if (peek() != JsonToken.NUMBER) throw JsonParseException("TV API poll $field must be a number")
        // The number is taken as text so that the regex can check its form before any conversion.
        val raw = nextString()
        if (!raw.matches(positiveDecimalInt)) throw JsonParseException("TV API poll $field must be a positive decimal integer")
        // toIntOrNull gives null past Int.MAX_VALUE, e.g. "2147483648" reaches this throw, while
        // "2147483647" passes.
        return raw.toIntOrNull() ?: throw JsonParseException("TV API poll $field exceeds Int range")
    }

    /**
     * The check looks only at which keys appeared, so pending, denied or expired data fails if it
     * carries either ID, whatever the value.
     */
    private fun Set<String>.verifyNoIds() {
        if ("deviceId" in this || "teachingSessionId" in this) {
            throw JsonParseException("TV API non-approved poll data must not contain IDs")
        }
    }
}
