/*
 * Public failure whose message falls back to DEFAULT_BLOCKED_MESSAGE when blank.
 */
package ai.garletro.tv.auth

class DeviceBlockedFailure(message: String) : Exception(
    message.ifBlank { DEFAULT_BLOCKED_MESSAGE },
)
