package ai.garletro.tv.logging

import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * Passes every byte on to [out] and counts them in [count].
 */
class CountingOutputStream(out: OutputStream) : FilterOutputStream(out) {
    var count: Long = 0L
        private set

    override fun write(b: Int) {
        out.write(b)
        count++
    }

    /**
     * Without this, FilterOutputStream passes arrays byte by byte through write(Int). Here they
     * are passed whole.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        count += len
    }
}
