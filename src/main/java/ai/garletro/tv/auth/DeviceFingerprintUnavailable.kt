package ai.garletro.tv.auth

/**
 * Thrown when the Android id or package name is blank.
 */
class DeviceFingerprintUnavailable : IllegalStateException("This TV does not expose a stable Android device identifier")
