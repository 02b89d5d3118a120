/*
 * Signals an unreadable stored credential record, with a message and optional cause.
 */
package ai.garletro.tv.auth

internal class CorruptCredentialRecord(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
