/*
 * Opens a PDF file on its own single daemon thread and renders pages to bitmaps that fill a given
 * viewport width, with optional zoom and pan. open creates the executor and its dispatcher, builds
 * the renderer on that thread and hands all three to the session. renderPage and the deferred part
 * of close run on that same thread, so the renderer and the render counters are touched by one
 * thread only. Errors come back as a null bitmap or a failed Result, and describeFailure turns an
 * open error into a user-facing line.
 */
package ai.garletro.tv.data.pdf

import ai.garletro.tv.logging.TvLogger
import ai.garletro.tv.logging.TvLogging
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * 一次打开中的 PDF：包装系统 [PdfRenderer]，单线程渲染。
 *
 * PdfRenderer 不可多线程并发访问——本类的所有渲染入口都在同一个单线程调度器上
 * 串行执行。
 */
class PdfSession private constructor(
    private val renderer: PdfRenderer,
    private val dispatcher: CoroutineDispatcher,
    private val executor: ExecutorService,
    private val logger: TvLogger,
) : Closeable {

    val pageCount: Int get() = renderer.pageCount

    // dispatcher 是单线程的，无需同步。
    private var renderCount = 0
    private var renderTotalMs = 0L
    /**
     * Set on the caller's thread in close and read both before and after the switch to the render
     * thread.
     */
    private var closed = false

    /**
     * 把第 [index] 页渲成铺满 [viewportWidth] 的位图。
     *
     * [zoom] 在铺满宽度的基础上放大；[panX]/[panY] ∈0..1 是可见视口左上角在
     * "放大后页面"溢出范围里的相对位置——渲染时平移矩阵，溢出部分自然被裁掉。
     *
     * 会话已关闭、页码越界或渲染失败时返回 null，不向上抛。
     */
    suspend fun renderPage(
        index: Int,
        viewportWidth: Int,
        viewportHeight: Int? = null,
        zoom: Float = 1f,
        panX: Float = 0.5f,
        panY: Float = 0.5f,
    ): Bitmap? = if (closed) null else withContext(dispatcher) {
        // A close issued while this call waited for the thread makes it return null here instead
        // of rendering.
        if (closed) return@withContext null
        if (index !in 0 until renderer.pageCount) return@withContext null
        val renderStart = SystemClock.elapsedRealtime()
        var page: PdfRenderer.Page? = null
        // 渲染中的任何 Throwable 都只记日志并返回 null；页面总会关闭，关闭失败不影响结果。
        val result: Bitmap? = try {
            page = renderer.openPage(index)
            // Example: a 612-point-wide page in a 1224-pixel viewport gives baseScale 2; with no
            // viewportHeight, a 792-point-tall page gets a bitmap height of 1584.
            val baseScale = viewportWidth.toFloat() / page.width
            val height = viewportHeight
                ?: (page.height * baseScale).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(
                viewportWidth, height,
                Bitmap.Config.ARGB_8888,
            )
            // 先整幅填白，PDF 中透明的留白区域显示为白色。
            bitmap.eraseColor(Color.WHITE)
            // zoom 是"相对铺满宽度"的倍率：实际缩放 = baseScale * zoom。
            val scale = baseScale * zoom
            val scaledW = page.width * scale
            val scaledH = page.height * scale
            // 放大后页面超出视口的溢出量；pan 把可见左上角映射进溢出范围。
            val overflowX = (scaledW - viewportWidth).coerceAtLeast(0f)
            val overflowY = (scaledH - height).coerceAtLeast(0f)
            val matrix = Matrix().apply {
                setScale(scale, scale)
                // The translation is applied after the scale, so the offset is in bitmap pixels
                // rather than page points.
                postTranslate(-overflowX * panX, -overflowY * panY)
            }
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        } catch (t: Throwable) {
            Log.w(TAG, "渲染第 ${index + 1} 页失败", t)
            null
        } finally {
            runCatching { page?.close() }
        }
        // Failed renders are timed and counted too; the early returns for a closed session or a
        // bad index are not.
        val elapsed = SystemClock.elapsedRealtime() - renderStart
        renderCount += 1
        renderTotalMs += elapsed
        if (elapsed >= SLOW_RENDER_THRESHOLD_MS) {
            logger.log(
                2, "player", "player.pdf_slow_render",
                durationMs = elapsed,
                attrs = mapOf("pageIndex" to index),
            )
        }
        result
    }

    override fun close() {
        // 幂等：PdfRenderer.close 重复调用会抛异常。
        if (closed) return
        closed = true
        // runCatching covers execute and shutdown, so a scheduling error here is not thrown to the
        // caller.
        runCatching {
            // 渲染汇总与 renderer.close() 都排进渲染线程，在已排队的渲染之后执行。
            executor.execute {
                if (renderCount > 0) {
                    logger.log(
                        1, "player", "player.pdf_render_summary",
                        durationMs = renderTotalMs,
                        attrs = mapOf("renderCount" to renderCount, "pageCount" to pageCount),
                    )
                }
                runCatching { renderer.close() }
            }
            executor.shutdown()
        }
    }

    companion object {
        private const val TAG = "PdfSession"
        private const val SLOW_RENDER_THRESHOLD_MS = 500L

        /**
         * 在新建的单线程渲染调度器上打开 [file]。
         *
         * 失败时返回 failure，并关闭渲染线程。
         */
        suspend fun open(
            file: File,
            logger: TvLogger = TvLogging.logger,
        ): Result<PdfSession> {
            // A daemon thread does not keep the process alive if a session is never closed.
            val executor = Executors.newSingleThreadExecutor { r ->
                Thread(r, "pdf-render").apply { isDaemon = true }
            }
            val dispatcher = executor.asCoroutineDispatcher()
            val openStart = SystemClock.elapsedRealtime()
            // Running on the new thread ensures the renderer is created on the same thread that
            // later renders and closes it.
            return withContext(dispatcher) {
                val result = runCatching {
                    val pfd = ParcelFileDescriptor.open(
                        file, ParcelFileDescriptor.MODE_READ_ONLY,
                    )
                    // A renderer that fails to open the document (password, corrupt file) doesn't
                    // take the descriptor, so it is closed here before the failure goes on.
                    val renderer = try { PdfRenderer(pfd) } catch (t: Throwable) { pfd.close(); throw t }
                    PdfSession(renderer, dispatcher, executor, logger)
                }
                result.onSuccess { session ->
                    logger.log(
                        1, "player", "player.pdf_opened",
                        durationMs = SystemClock.elapsedRealtime() - openStart,
                        attrs = mapOf("pageCount" to session.pageCount),
                    )
                }
                // On failure the dispatcher is not handed to any session, so shutting the executor
                // down here is the only release of its thread.
                result.onFailure { t ->
                    // open 失败时既没有 PdfSession，也不会有人 close，executor 会永久
                    // 泄漏——必须在这就 shutdown。
                    executor.shutdown()
                    Log.w(TAG, "打开 PDF 失败: ${file.name}", t)
                    logger.log(
                        2, "player", "player.pdf_open_failed",
                        durationMs = SystemClock.elapsedRealtime() - openStart,
                        errorCode = t.javaClass.simpleName,
                    )
                }
            }
        }

        /**
         * 一行面向用户的失败说明，只解释原因，不暴露具体错误。
         * SecurityException 来自加密文档。
         */
        fun describeFailure(t: Throwable): String = when (t) {
            is SecurityException -> "This courseware is password-protected. Please provide a version without a password."
            else -> "Can't open the courseware. The file may be corrupted."
        }
    }
}
