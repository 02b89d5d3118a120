/*
 * Forwards only the first JavaScript console error as a JS_CONSOLE_ERROR diagnostic with its line
 * number, and leaves every message to the default handling.
 */
package ai.garletro.tv.ui

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

internal class PptWebChromeClient(
    private val onDiagnostic: (String, Map<String, Any?>) -> Unit
) : WebChromeClient() {
    private var consoleErrorReported = false

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (!consoleErrorReported &&
            consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR
        ) {
            consoleErrorReported = true
            onDiagnostic(
                "JS_CONSOLE_ERROR",
                mapOf("line" to consoleMessage.lineNumber())
            )
        }
        // The base result is returned, so the one-time report does not change how any message is
        // handled.
        return super.onConsoleMessage(consoleMessage)
    }
}
