/*
 * Turns a non-blank payload into a square QR code image and shows it in Compose. QrCodeImage
 * caches the bitmap per payload and size, renderQrCode gets the module grid from qrCodeMatrix and
 * paints one ARGB pixel per cell, and qrPixelCount validates size before anything is allocated.
 */
package ai.garletro.tv.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun QrCodeImage(
    payload: String,
    sizePx: Int,
    modifier: Modifier = Modifier,
    contentDescription: String = "TV login QR code",
) {
    // Rendering reruns only when payload or sizePx changes; an IllegalArgumentException from
    // validation propagates out of composition.
    val bitmap = remember(payload, sizePx) { renderQrCode(payload, sizePx) }
    Image(
        bitmap = bitmap,
        contentDescription = contentDescription,
        modifier = modifier,
    )
}

fun renderQrCode(payload: String, sizePx: Int): ImageBitmap {
    val matrix = qrCodeMatrix(payload, sizePx)
    val pixels = IntArray(qrPixelCount(sizePx))
    for (y in 0 until sizePx) {
        val row = y * sizePx
        for (x in 0 until sizePx) {
            // BitMatrix is read column first; set cells become opaque black, others opaque white.
            pixels[row + x] = if (matrix[x, y]) BLACK else WHITE
        }
    }
    val bitmap = Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
    return bitmap.asImageBitmap()
}

fun qrCodeMatrix(payload: String, sizePx: Int): BitMatrix {
    require(payload.isNotBlank()) { "QR payload must not be blank" }
    // Called only for its checks, so bad sizes fail before encoding.
    qrPixelCount(sizePx)
    val matrix = QRCodeWriter().encode(
        payload,
        BarcodeFormat.QR_CODE,
        sizePx,
        sizePx,
        mapOf(EncodeHintType.MARGIN to 2),
    )
    // The encoder can return a matrix larger than requested when the payload needs more modules,
    // so that case is rejected rather than cropped.
    require(matrix.width == sizePx && matrix.height == sizePx) {
        "QR payload does not fit the requested dimensions"
    }
    return matrix
}

fun qrPixelCount(sizePx: Int): Int =
    try {
        Math.multiplyExact(sizePx, sizePx)
    } catch (e: ArithmeticException) {
        throw IllegalArgumentException("QR pixel count exceeds the allocation budget", e)
    }.also { pixelCount ->
        require(pixelCount in 1..MAX_QR_PIXELS) {
            "QR pixel count exceeds the allocation budget"
        }
        // Example: -5 squares to 25 and passes the area check, so only this range check rejects
        // it; 100 also fails here.
        require(sizePx in MIN_QR_SIZE_PX..MAX_QR_SIZE_PX) {
            "QR size must be between $MIN_QR_SIZE_PX and $MAX_QR_SIZE_PX pixels"
        }
    }

const val MIN_QR_SIZE_PX = 128
const val MAX_QR_SIZE_PX = 1024
private const val MAX_QR_PIXELS = 1024 * 1024
private const val BLACK = 0xFF000000.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()
