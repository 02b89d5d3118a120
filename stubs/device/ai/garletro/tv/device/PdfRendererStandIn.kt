// Device stand-in (not part of the app): Robolectric has no renderer behind android.graphics.pdf.
// PdfRenderer; these shadows hand page count, page sizes and drawing on to Apache PDFBox. Register
// with @Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class]) in tests
// and in the start, never in the app.
package ai.garletro.tv.device

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject
    private lateinit var real: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    internal lateinit var document: PDDocument
    internal val renderer by lazy { PDFRenderer(document) }
    private var closed = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // Read from the start of the descriptor without closing it: the renderer owns it until close().
        val bytes = FileInputStream(input.fileDescriptor).let { stream ->
            stream.channel.position(0)
            stream.readBytes()
        }
        document = try {
            Loader.loadPDF(bytes)
        } catch (e: org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException) {
            throw SecurityException("password required or incorrect password", e)
        } catch (e: IOException) {
            throw IOException("file not in PDF format or corrupted", e)
        }
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        check(!closed) { "Already closed" }
        // Unlike PdfRenderer, which throws while another page is still open, this opens a page
        // regardless.
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        check(!closed) { "Already closed" }
        closed = true
        document.close()
        input.close()
    }

    @Implementation
    protected fun finalize() = Unit

    @Implements(PdfRenderer.Page::class)
    class PageStandIn {
        private lateinit var owner: PdfRendererStandIn
        private var index = 0
        private var closed = false

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            owner = Shadow.extract(renderer)
            this.index = index
        }

        private val box get() = owner.document.getPage(index).cropBox
        private val rotated get() = owner.document.getPage(index).rotation % 180 != 0

        @Implementation
        protected fun getIndex(): Int = index

        /** Width in points (1/72 inch), as PdfRenderer reports it. */
        @Implementation
        protected fun getWidth(): Int = (if (rotated) box.height else box.width).toInt()

        @Implementation
        protected fun getHeight(): Int = (if (rotated) box.width else box.height).toInt()

        /**
         * Draws the page onto [destination]: [transform] maps page points to bitmap pixels (null
         * fits the page to the bitmap), [destClip] limits the drawn area (null is the whole bitmap).
         */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            // renderMode is ignored and the bitmap's config is not checked; PdfRenderer rejects
            // bitmaps that are not ARGB_8888 and unknown modes.
            check(!closed) { "Already closed" }
            val w = destination.width
            val h = destination.height
            // The page is drawn on a transparent layer, then over the bitmap's existing pixels.
            val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val g = layer.createGraphics()
            g.background = java.awt.Color(0, 0, 0, 0)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            destClip?.let { g.clipRect(it.left, it.top, it.width(), it.height()) }
            if (transform != null) {
                val v = FloatArray(9).also { transform.getValues(it) }
                g.transform(AffineTransform(
                    v[Matrix.MSCALE_X].toDouble(), v[Matrix.MSKEW_Y].toDouble(),
                    v[Matrix.MSKEW_X].toDouble(), v[Matrix.MSCALE_Y].toDouble(),
                    v[Matrix.MTRANS_X].toDouble(), v[Matrix.MTRANS_Y].toDouble(),
                ))
                owner.renderer.renderPageToGraphics(index, g)
            } else {
                // With no transform, this fits the page to the whole bitmap; PdfRenderer fits it
                // to destClip when one is given.
                owner.renderer.renderPageToGraphics(index, g, w / getWidth().toFloat(), h / getHeight().toFloat())
            }
            g.dispose()
            val pixels = IntArray(w * h)
            destination.getPixels(pixels, 0, w, 0, 0, w, h)
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, w, h, pixels, 0, w)
            image.createGraphics().apply { drawImage(layer, 0, 0, null); dispose() }
            image.getRGB(0, 0, w, h, pixels, 0, w)
            destination.setPixels(pixels, 0, w, 0, 0, w, h)
        }

        @Implementation
        protected fun close() {
            check(!closed) { "Already closed" }
            closed = true
        }

        @Implementation
        protected fun finalize() = Unit
    }
}
