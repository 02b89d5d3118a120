/*
 * Checks decoded TV API envelopes and payload DTOs and maps them to domain results, throwing
 * WireProtocolException whenever a rule fails. validateEnvelope checks the outer fields.
 * requireData or optionalCurrentSession then unwraps data, separating an absent property, an
 * explicit null and a value. The DTO validators return their receiver so they can be chained.
 * isTransient separately sorts transport failures into transient and non-transient.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.ApiEnvelope
import ai.garletro.tv.auth.model.ApiEnvelopeData
import ai.garletro.tv.auth.model.CurrentSessionResult
import ai.garletro.tv.auth.model.DeviceTokenDto
import ai.garletro.tv.auth.model.PairingDisplayDto
import ai.garletro.tv.auth.model.PairingPollDto
import ai.garletro.tv.auth.model.PairingPollResult
import ai.garletro.tv.auth.model.SessionDto

/**
 * Network and InvalidResponse failures are transient; HTTP failures only at status 500 or above,
 * so 503 gives true and 404 gives false; any other throwable gives false.
 */
val Throwable.isTransient: Boolean
    get() = when (this) {
        is TvAuthTransportException.Network,
        is TvAuthTransportException.InvalidResponse,
        -> true
        is TvAuthTransportException.Http -> statusCode >= 500
        else -> false
    }

internal fun ApiEnvelope<*>.validateEnvelope() {
    // A null success fails just as false does; only an explicit true passes.
    if (success != true) {
        throw WireProtocolException("TV API returned an unsuccessful success envelope")
    }
    timestamp.requiredText("timestamp")
    // Only an absent data property fails here; explicit null passes so optionalCurrentSession can
    // read it as no session.
    if (data == ApiEnvelopeData.Missing) {
        throw WireProtocolException("TV API response is missing the data property")
    }
}

/**
 * Absent data, explicit null and a Value wrapping null all throw, so the returned T is never null.
 */
internal fun <T> ApiEnvelope<T>.requireData(): T = when (val dataValue = data) {
    ApiEnvelopeData.Missing -> throw WireProtocolException("TV API response is missing the data property")
    ApiEnvelopeData.ExplicitNull -> throw WireProtocolException("TV API response data must not be null")
    is ApiEnvelopeData.Value -> dataValue.value ?: throw WireProtocolException("TV API response data must not be null")
}

/**
 * Explicit null data means there is no current session and yields null, while an absent property
 * or a Value holding null still throws; a present session is validated before its fields are
 * mapped.
 */
internal fun ApiEnvelope<SessionDto>.optionalCurrentSession(): CurrentSessionResult? = when (val dataValue = data) {
    ApiEnvelopeData.Missing -> throw WireProtocolException("TV API response is missing the data property")
    ApiEnvelopeData.ExplicitNull -> null
    is ApiEnvelopeData.Value -> {
        val session = dataValue.value?.validateSession()
            ?: throw WireProtocolException("TV API response data must not be null")
        CurrentSessionResult(
            session = session.toDomain(),
            watermarkEnabled = session.watermarkEnabledOrDefault(),
            watermarkLogoUrl = session.watermarkLogoUrl,
            wifiFenceRequired = session.wifiFenceRequiredOrDefault(),
        )
    }
}

internal fun PairingDisplayDto.validatePairingDisplay(): PairingDisplayDto {
    deviceCode.requiredText("deviceCode")
    // matches needs the whole string to be six ASCII digits, so "042917" passes but "42917" and
    // "04291A" fail.
    userCode.requiredText("userCode").also { value ->
        if (!value.matches(Regex("[0-9]{6}"))) {
            throw WireProtocolException("TV API response has an invalid userCode")
        }
    }
    verificationUri.requiredText("verificationUri")
    verificationUriComplete.requiredText("verificationUriComplete")
    // Zero or negative durations fail, so an expiresIn of 0 is rejected.
    expiresIn.requirePositive("expiresIn")
    pollInterval.requirePositive("pollInterval")
    return this
}

/**
 * A pure mapping; the Approved ids are copied over without range checks.
 */
internal fun PairingPollDto.toPairingPollResult(): PairingPollResult = when (this) {
    PairingPollDto.AuthorizationPending -> PairingPollResult.AuthorizationPending
    PairingPollDto.Denied -> PairingPollResult.Denied
    PairingPollDto.Expired -> PairingPollResult.Expired
    is PairingPollDto.Approved -> PairingPollResult.Approved(
        deviceId = deviceId,
        teachingSessionId = teachingSessionId,
    )
}

internal fun DeviceTokenDto.validateDeviceToken(): DeviceTokenDto {
    accessToken.requiredText("accessToken")
    expiresIn.requirePositive("expiresIn")
    return this
}

internal fun SessionDto.validateSession(): SessionDto {
    sessionId.requirePositive("sessionId")
    deviceId.requirePositive("deviceId")
    campusId.requirePositive("campusId")
    teacherId.requirePositive("teacherId")
    teacherName.requiredText("teacherName")
    expiresAt.requiredText("expiresAt")
    return this
}

/**
 * Null, empty and whitespace-only values fail; a non-blank value is returned as is, without
 * trimming.
 */
private fun String?.requiredText(field: String): String = this?.takeIf(String::isNotBlank)
    ?: throw WireProtocolException("TV API response is missing $field")

private fun Int.requirePositive(field: String) {
    if (this <= 0) {
        throw WireProtocolException("TV API response has an invalid $field")
    }
}
