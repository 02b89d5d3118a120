package ai.garletro.tv.auth

/**
 * Private to this file, so it cannot be thrown or caught by name elsewhere.
 */
private class WireProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)
