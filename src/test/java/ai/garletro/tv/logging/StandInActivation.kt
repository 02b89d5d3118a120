package ai.garletro.tv.logging

import ai.garletro.tv.auth.DeviceSecret
import backend.BackendStandIn
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Activates a device holding [secret] with the stand-in, its teacher approving the code, and returns its id. */
internal fun BackendStandIn.activateDevice(secret: String, fingerprint: String): Int {
    // Only the secret's SHA-256 hash is sent with the activation request.
    val pairing = postData(
        "tv-auth/pairings",
        """{"purpose":"device_activation","fingerprint":"$fingerprint","proposedSecretHash":"${DeviceSecret.sha256(secret)}"}""",
    )
    // The code is approved directly, as a teacher would after scanning.
    approve(pairing["userCode"].asString)
    // A single poll after approval returns the new device's id.
    return postData("tv-auth/pairings/poll", """{"deviceCode":"${pairing["deviceCode"].asString}"}""")["deviceId"].asInt
}

/** Posts [json] to the stand-in's API and returns the reply's data. */
internal fun BackendStandIn.postData(path: String, json: String): JsonObject {
    val request = Request.Builder().url("$origin/api/v1/$path").post(json.toRequestBody("application/json".toMediaType())).build()
    // A new client per call. A reply without a body or a "data" object throws.
    return OkHttpClient().newCall(request).execute()
        .use { JsonParser.parseString(it.body!!.string()).asJsonObject["data"].asJsonObject }
}
