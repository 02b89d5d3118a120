/*
 * Measures each OkHttp call through EventListener callbacks and logs one "network.request" entry
 * when the call ends. callStart puts a CallState into a concurrent map keyed by the Call. Later
 * callbacks fill in timings, byte counts and status on that entry. callEnd or callFailed then hand
 * it to emit, which removes and logs it.
 */
package ai.garletro.tv.logging

import java.util.concurrent.ConcurrentHashMap
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Response

class LoggingEventListener(
    private val logger: TvLogger,
) : EventListener() {

    /**
     * Entries live from callStart until emit or canceled removes them.
     */
    private val states = ConcurrentHashMap<Call, CallState>()

    override fun callStart(call: Call) {
        safely {
            // Requests flagged isLogInternal get no entry, so every later callback finds null and
            // nothing is logged for them.
            if (!call.request().isLogInternal()) {
                states[call] = CallState(startNanos = System.nanoTime())
            }
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        safely {
            states[call]?.apply {
                dnsStartNanos = System.nanoTime()
            }
        }
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        safely {
            states[call]?.apply {
                dnsStartNanos?.let { dnsMs = elapsedMs(it) }
            }
        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        safely {
            states[call]?.apply {
                connectAttempts += 1
                connectStartNanos = System.nanoTime()
                // Clearing tlsMs on each attempt keeps only the latest attempt's TLS time.
                tlsMs = null
            }
        }
    }

    override fun secureConnectStart(call: Call) {
        safely {
            states[call]?.apply {
                secureStartNanos = System.nanoTime()
            }
        }
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        safely {
            states[call]?.apply {
                secureStartNanos?.let { tlsMs = elapsedMs(it) }
            }
        }
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
    ) {
        safely {
            states[call]?.apply {
                connectStartNanos?.let {
                    val totalMs = elapsedMs(it)
                    // TLS runs inside the connect span, so it is subtracted: 120 ms total with 80
                    // ms of TLS gives 40, floored at 0.
                    connectMs = (totalMs - (tlsMs ?: 0L)).coerceAtLeast(0)
                }
            }
        }
    }

    override fun requestHeadersStart(call: Call) {
        safely {
            states[call]?.apply {
                requestHeadersStartNanos = System.nanoTime()
            }
        }
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        safely {
            states[call]?.apply {
                sentBytes = byteCount
            }
        }
    }

    override fun responseHeadersStart(call: Call) {
        safely {
            states[call]?.apply {
                requestHeadersStartNanos?.let {
                    // Measured from the start of the request headers, so upload time and server
                    // time are included.
                    ttfbMs = elapsedMs(it)
                }
            }
        }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        safely {
            states[call]?.apply {
                status = response.code
            }
        }
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        safely {
            states[call]?.apply {
                receivedBytes = byteCount
            }
        }
    }

    override fun callEnd(call: Call) {
        safely { emit(call) }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        safely {
            states[call]?.apply {
                // Only the exception's simple class name is kept.
                errorType = ioe::class.java.simpleName
            }
            emit(call)
        }
    }

    override fun canceled(call: Call) {
        // Drops the entry without logging it, so a later callEnd or callFailed for this call emits
        // nothing.
        safely { states.remove(call) }
    }

    private fun emit(call: Call) {
        // Removing the entry first means each call is logged at most once.
        val state = states.remove(call) ?: return
        // Level 2 on any recorded error or on a status of 400 and up, such as 404; a missing
        // status with no error counts as 0 and gives level 1.
        val level =
            if (state.errorType == null && (state.status ?: 0) < 400) 1
            else 2
        // For connectRetryCount, three connectStart calls give 2, and none, as on a reused
        // connection, gives 0.
        logger.log(
            level = level,
            category = "network",
            event = "network.request",
            durationMs = elapsedMs(state.startNanos),
            attrs = mapOf(
                "path" to templatePath(call.request().url),
                "status" to state.status,
                "sentBytes" to state.sentBytes,
                "receivedBytes" to state.receivedBytes,
                "connectRetryCount" to (state.connectAttempts - 1).coerceAtLeast(0),
                "errorType" to state.errorType,
                "dnsMs" to state.dnsMs,
                "connectMs" to state.connectMs,
                "tlsMs" to state.tlsMs,
                "ttfbMs" to state.ttfbMs,
            ),
        )
    }

    /**
     * Integer division truncates, so 1,999,999 ns gives 1 ms.
     */
    private fun elapsedMs(startNanos: Long): Long =
        (System.nanoTime() - startNanos) / 1_000_000L

    /**
     * Nullable timings stay null when their phase never ran, as dnsMs does when no lookup happens.
     */
    private class CallState(val startNanos: Long) {
        var status: Int? = null
        var sentBytes: Long = 0
        var receivedBytes: Long = 0
        var connectAttempts: Int = 0
        var errorType: String? = null

        var dnsStartNanos: Long? = null
        var connectStartNanos: Long? = null
        var secureStartNanos: Long? = null
        var requestHeadersStartNanos: Long? = null

        var dnsMs: Long? = null
        var connectMs: Long? = null
        var tlsMs: Long? = null
        var ttfbMs: Long? = null
    }

    private companion object {
        val NUMERIC_SEGMENT = Regex("^[0-9]+$")

        /**
         * All-digit segments become {id}, so /users/42/items gives /users/{id}/items; the empty
         * leading segment keeps the slash.
         */
        fun templatePath(url: HttpUrl): String =
            url.encodedPath.split('/').joinToString("/") { segment ->
                if (NUMERIC_SEGMENT.matches(segment)) "{id}" else segment
            }

        /**
         * runCatching catches every Throwable, so failures in the listener or the logger never
         * reach the OkHttp call.
         */
        inline fun safely(block: () -> Unit) {
            runCatching(block)
        }
    }
}
