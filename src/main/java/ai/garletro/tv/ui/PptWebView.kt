/*
 * Hosts a presentation viewer in a WebView. It turns remote page keys into synthetic input and
 * probes the screen until a real presentation frame appears. startRenderProbe posts renderProbe.
 * On API 26+ that uses PixelCopy of the composited window, and otherwise it draws the view into a
 * small sample bitmap. Either path tests the pixels with hasRenderedPresentationFrame, then calls
 * onPresentationRendered or retries after RENDER_PROBE_INTERVAL_MS. Key handling swallows mapped
 * keys, then either wakes the viewer with a tap or focuses its frame by script and replays the
 * key. disposeViewer ends probing and destroys the view, and later probe starts are ignored.
 */
package ai.garletro.tv.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Consumes the remote's page keys itself; they only turn pages while
 * [pagingEnabled] is set.
 */
internal class PptWebView(context: Context) : WebView(context) {
    /**
     * While false, mapped page keys are still swallowed but turn nothing.
     */
    var pagingEnabled = false
    /**
     * Set on the first page press and never reset, so only that press takes the wake-tap path.
     */
    private var viewerAwake = false
    private var disposed = false

    /**
     * True from startRenderProbe until a frame is found or the view is disposed; every queued step
     * checks it first.
     */
    private var probing = false
    /**
     * Keeps at most one PixelCopy request outstanding; it is cleared in the listener or when the
     * request throws.
     */
    private var pixelCopyPending = false
    /**
     * PixelCopy results are delivered here, on the same thread as the rest of the probe state.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var renderBitmap: Bitmap? = null
    private val renderPixels = IntArray(RENDER_SAMPLE_WIDTH * RENDER_SAMPLE_HEIGHT)
    var onPresentationRendered: () -> Unit = {}

    fun startRenderProbe() {
        if (probing || disposed) return
        probing = true
        post(renderProbe)
    }

    // Polls until a real presentation frame is visible, preferring a composited copy on API 26+.
    private val renderProbe = object : Runnable {
        override fun run() {
            if (!probing || disposed) return
            // A queued copy ends this tick, and its listener decides whether to repost; otherwise
            // the canvas draw runs now.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requestCompositedFrame()) return
            if (hasRenderedFrameFromViewCanvas()) {
                probing = false
                onPresentationRendered()
            } else {
                postDelayed(this, RENDER_PROBE_INTERVAL_MS)
            }
        }
    }

    private fun requestCompositedFrame(): Boolean {
        // Returning false sends the caller to the canvas path, including while an earlier copy is
        // still pending.
        if (pixelCopyPending || !isAttachedToWindow || width <= 0 || height <= 0) return false
        val activity = context.findActivity() ?: return false
        val bitmap = renderBitmap()
        val location = IntArray(2)
        // PixelCopy takes window coordinates, so the view's rectangle is built from its offset in
        // the window.
        getLocationInWindow(location)
        val bounds = Rect(
            location[0],
            location[1],
            location[0] + width,
            location[1] + height
        )
        // Set before the request, so a probe tick arriving first cannot queue a second copy.
        pixelCopyPending = true
        // If the request throws, the pending flag is reset and false lets the caller try the
        // canvas draw in the same tick.
        return runCatching {
            PixelCopy.request(
                activity.window,
                bounds,
                bitmap,
                PixelCopy.OnPixelCopyFinishedListener { result ->
                    pixelCopyPending = false
                    // A copy that finishes after disposal or after a found frame is dropped here,
                    // before the bitmap released in disposeViewer is read.
                    if (!probing || disposed) return@OnPixelCopyFinishedListener
                    if (result == PixelCopy.SUCCESS && bitmapHasRenderedPresentation(bitmap)) {
                        probing = false
                        onPresentationRendered()
                    } else {
                        postDelayed(renderProbe, RENDER_PROBE_INTERVAL_MS)
                    }
                },
                mainHandler
            )
        }.fold(
            onSuccess = { true },
            onFailure = { pixelCopyPending = false; false }
        )
    }

    private fun hasRenderedFrameFromViewCanvas(): Boolean {
        if (width <= 0 || height <= 0) return false
        val bitmap = renderBitmap()
        // Cleared first, so pixels left from an earlier sample cannot pass the check.
        bitmap.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)
        // Shrinks the whole view into the sample; for example, a 1920x1080 view drawn into a
        // bitmap one tenth its size scales by 0.1 on each axis.
        canvas.scale(bitmap.width.toFloat() / width, bitmap.height.toFloat() / height)
        draw(canvas)
        return bitmapHasRenderedPresentation(bitmap)
    }

    /**
     * Created at the sample size on first use and reused by later probes until disposeViewer
     * recycles it.
     */
    private fun renderBitmap(): Bitmap =
        renderBitmap ?: Bitmap.createBitmap(RENDER_SAMPLE_WIDTH, RENDER_SAMPLE_HEIGHT, Bitmap.Config.ARGB_8888)
            .also { renderBitmap = it }

    private fun bitmapHasRenderedPresentation(bitmap: Bitmap): Boolean {
        // Fills renderPixels row by row with stride RENDER_SAMPLE_WIDTH, so the buffer is reused
        // instead of allocated per probe.
        bitmap.getPixels(renderPixels, 0, RENDER_SAMPLE_WIDTH, 0, 0, RENDER_SAMPLE_WIDTH, RENDER_SAMPLE_HEIGHT)
        return hasRenderedPresentationFrame(renderPixels, RENDER_SAMPLE_WIDTH, RENDER_SAMPLE_HEIGHT)
    }

    fun disposeViewer() {
        // Repeated calls do nothing.
        if (disposed) return
        disposed = true
        probing = false
        pixelCopyPending = false
        // Probing is stopped and queued ticks removed before the bitmap is recycled.
        removeCallbacks(renderProbe)
        renderBitmap?.recycle()
        renderBitmap = null
        // The page is stopped and blanked, the view is detached from its parent, and only then is
        // the WebView destroyed.
        stopLoading()
        loadUrl("about:blank")
        (parent as? ViewGroup)?.removeView(this)
        destroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val pageKey = PAGE_KEY_FOR_REMOTE_KEY[event.keyCode]
        if (pageKey != null) {
            // Both the down and the up of a mapped key are consumed, and only a down while paging
            // is enabled acts, so each press turns once.
            if (event.action == KeyEvent.ACTION_DOWN && pagingEnabled) turnPage(pageKey)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The first press only wakes the viewer with a center tap (a page-up key is
     * then replayed twice). Later presses focus the viewer's iframe and replay
     * the page key into it.
     */
    private fun turnPage(pageKey: Int) {
        // A first page-down press is used up by the wake tap and is not replayed.
        if (!viewerAwake) {
            viewerAwake = true
            dispatchWakeTap()
            if (pageKey == KeyEvent.KEYCODE_PAGE_UP) postDelayed({ repeat(2) { dispatchPageKey(pageKey) } }, 120)
            return
        }
        // The script result is not awaited; the key follows FRAME_FOCUS_TO_KEY_DELAY_MS later, so
        // focus can move first.
        evaluateJavascript(
            FOCUS_VIEWER_FRAME_JS,
            null
        )
        postDelayed({ dispatchPageKey(pageKey) }, FRAME_FOCUS_TO_KEY_DELAY_MS)
    }

    private fun dispatchWakeTap() {
        // The tap point scales with the view's current size, so it lands at the same relative spot
        // on any screen.
        val x = width * WAKE_TAP_X_FRACTION
        val y = height * WAKE_TAP_Y_FRACTION
        val time = SystemClock.uptimeMillis()
        dispatchTouch(MotionEvent.ACTION_DOWN, time, time, x, y)
        // Both events share the down time and the up follows 1 ms later, so the pair forms one
        // complete tap.
        dispatchTouch(MotionEvent.ACTION_UP, time, time + 1, x, y)
    }

    private fun dispatchTouch(action: Int, downAt: Long, at: Long, x: Float, y: Float) {
        // The event is taken from the pool by obtain, marked as touchscreen input, and returned
        // with recycle after dispatch.
        MotionEvent.obtain(downAt, at, action, x, y, 0).run {
            source = InputDevice.SOURCE_TOUCHSCREEN
            dispatchTouchEvent(this)
            recycle()
        }
    }

    private fun dispatchPageKey(keyCode: Int) {
        val time = SystemClock.uptimeMillis()
        // Calling super skips this class's key mapping, so the synthesized keys reach the page
        // instead of being swallowed again.
        super.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD))
        super.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD))
    }
}
