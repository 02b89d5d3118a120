/*
 * Public failure saying device activation must be completed again, with optional cause.
 */
package ai.garletro.tv.auth

class CredentialResetRequired(
    cause: Throwable? = null,
) : IllegalStateException("Device activation must be completed again", cause)
