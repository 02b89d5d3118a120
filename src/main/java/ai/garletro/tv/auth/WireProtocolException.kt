/*
 * Defines an internal Exception subclass that carries a message and an optional cause.
 */
package ai.garletro.tv.auth

internal class WireProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)
