// A stand-in for the app's backend (not the real server): the small media files it serves, made
// here so that no binaries need committing: a PDF written by hand, PNG images drawn with java.awt,
// a short H.264 MP4 of uncompressed (I_PCM) frames, and the update's APK bytes.
package backend

import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal object Media {
    /** A PDF of [pages] A4-landscape pages, each with the title, its page number and a bar. */
    fun pdf(title: String, pages: Int): ByteArray {
        val safe = title.map { if (it.code in 32..126 && it !in "()\\") it else '?' }.joinToString("")
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${(0 until pages).joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count $pages >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        for (page in 1..pages) {
            val content = "0.2 0.5 0.9 rg 72 120 ${page * 140} 50 re f\n" +
                "BT /F1 36 Tf 0 0 0 rg 72 450 Td ($safe) Tj /F1 24 Tf 0 -60 Td (Page $page of $pages) Tj ET"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * (page - 1)} 0 R >>"
            objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** A PNG of a coloured card with [number] drawn large (no fonts needed: a 3x5 digit bitmap). */
    fun png(width: Int, height: Int, number: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        val hue = (number * 0.17f) % 1f
        g.color = Color.getHSBColor(hue, 0.35f, 0.95f)
        g.fillRect(0, 0, width, height)
        g.color = Color.getHSBColor(hue, 0.8f, 0.45f)
        g.fillRect(0, height * 7 / 8, width, height / 8)
        drawDigits(g, number.toString(), width / 12, height / 8, height / 10)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private val DIGITS = listOf(
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
    )

    private fun drawDigits(g: Graphics2D, text: String, x0: Int, y0: Int, cell: Int) {
        text.forEachIndexed { n, ch ->
            val bits = DIGITS[ch - '0']
            for (i in bits.indices) if (bits[i] == '1') {
                g.fillRect(x0 + n * 4 * cell + (i % 3) * cell, y0 + (i / 3) * cell, cell, cell)
            }
        }
    }

    /**
     * An MP4 (H.264 Constrained Baseline, 32x32, one frame per second) whose frames are single
     * I_PCM pictures: valid H.264 without an encoder. Each second shows another flat colour.
     */
    fun mp4(seconds: Int): ByteArray {
        val sps = nal(0x67) { u(66, 8); u(0xC0, 8); u(10, 8); ue(0); ue(0); ue(2); ue(1); u(0, 1); ue(1); ue(1); u(1, 1); u(1, 1); u(0, 1); u(0, 1) }
        val pps = nal(0x68) { ue(0); ue(0); u(0, 1); u(0, 1); ue(0); ue(0); ue(0); u(0, 1); u(0, 2); se(0); se(0); se(0); u(1, 1); u(0, 1); u(0, 1) }
        val frames = (0 until seconds).map { f ->
            nal(0x65) {
                ue(0); ue(7); ue(0); u(0, 4); ue(f % 2); u(0, 1); u(0, 1); se(0); ue(1)
                repeat(4) {
                    ue(25) // mb_type I_PCM
                    align()
                    repeat(256) { u(60 + 40 * (f % 4), 8) }
                    repeat(64) { u(90 + 50 * (f % 3), 8) }
                    repeat(64) { u(200 - 40 * (f % 3), 8) }
                }
            }
        }
        val samples = frames.map { byteArrayOf(0, 0, (it.size shr 8).toByte(), it.size.toByte()) + it }
        val ftyp = box("ftyp", ascii("isom") + int(512) + ascii("isomiso2avc1mp41"))
        fun moov(dataOffset: Int): ByteArray {
            val ms = seconds * 1000
            val matrix = listOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).map(::int).reduce(ByteArray::plus)
            val avcC = box("avcC", byteArrayOf(1, 66, 0xC0.toByte(), 10, 0xFF.toByte(), 0xE1.toByte()) +
                short(sps.size) + sps + byteArrayOf(1) + short(pps.size) + pps)
            val avc1 = box("avc1", ByteArray(6) + short(1) + ByteArray(16) + short(32) + short(32) +
                int(0x480000) + int(0x480000) + int(0) + short(1) + ByteArray(32) + short(0x18) + short(0xFFFF) + avcC)
            val stbl = box("stbl", full("stsd", int(1) + avc1) + full("stts", int(1) + int(seconds) + int(1000)) +
                full("stsc", int(1) + int(1) + int(seconds) + int(1)) +
                full("stsz", int(0) + int(seconds) + samples.map { int(it.size) }.reduce(ByteArray::plus)) +
                full("stco", int(1) + int(dataOffset)))
            val minf = box("minf", full("vmhd", ByteArray(8), flags = 1) +
                box("dinf", full("dref", int(1) + full("url ", ByteArray(0), flags = 1))) + stbl)
            val mdia = box("mdia", full("mdhd", int(0) + int(0) + int(1000) + int(ms) + short(0x55C4) + short(0)) +
                full("hdlr", int(0) + ascii("vide") + ByteArray(12) + ascii("VideoHandler") + ByteArray(1)) + minf)
            val tkhd = full("tkhd", int(0) + int(0) + int(1) + int(0) + int(ms) + ByteArray(16) + matrix +
                int(32 shl 16) + int(32 shl 16), flags = 3)
            val mvhd = full("mvhd", int(0) + int(0) + int(1000) + int(ms) + int(0x10000) + short(0x100) +
                ByteArray(10) + matrix + ByteArray(24) + int(2))
            return box("moov", mvhd + box("trak", tkhd + mdia))
        }
        val moovSize = moov(0).size
        return ftyp + moov(ftyp.size + moovSize + 8) + box("mdat", samples.reduce(ByteArray::plus))
    }

    /** The update's APK: plain bytes of [size], repeating a line that names the version. */
    fun apk(versionName: String, versionCode: Int, size: Int): ByteArray {
        val line = "Backend stand-in APK $versionName ($versionCode), not an installable app\n".toByteArray()
        return ByteArray(size) { line[it % line.size] }
    }

    private fun ascii(s: String) = s.toByteArray(Charsets.US_ASCII)
    private fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun short(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun box(type: String, body: ByteArray) = int(body.size + 8) + ascii(type) + body
    private fun full(type: String, body: ByteArray, flags: Int = 0) = box(type, int(flags) + body)

    /** Bit writer for one NAL unit: header byte, RBSP, stop bit, then emulation prevention. */
    private class Bits {
        val out = ByteArrayOutputStream()
        var cur = 0
        var n = 0
        fun u(v: Int, bits: Int) {
            for (i in bits - 1 downTo 0) {
                cur = (cur shl 1) or ((v shr i) and 1)
                if (++n == 8) { out.write(cur); cur = 0; n = 0 }
            }
        }
        fun ue(v: Int) {
            val len = 32 - Integer.numberOfLeadingZeros(v + 1)
            u(0, len - 1); u(v + 1, len)
        }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        fun align() { while (n != 0) u(0, 1) }
    }

    private fun nal(header: Int, body: Bits.() -> Unit): ByteArray {
        val bits = Bits().apply { body(); u(1, 1); align() }
        val out = ByteArrayOutputStream().apply { write(header) }
        var zeros = 0
        for (b in bits.out.toByteArray()) {
            if (zeros >= 2 && (b.toInt() and 0xFF) <= 3) { out.write(3); zeros = 0 }
            out.write(b.toInt())
            zeros = if (b.toInt() == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }
}

