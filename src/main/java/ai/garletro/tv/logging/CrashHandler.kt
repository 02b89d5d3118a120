/*
 * Records only the first uncaught exception as a JSON crash file, then always hands the exception
 * to the previous handler. Calling preallocate beforehand leaves a zero-filled reserve file in
 * place. writeCrash overwrites that file, trims it to the JSON length and renames it to a
 * crash-<nanoTime>.json name, which crashRecordFiles later finds. The rename moves the reserve
 * file away, so a later preallocate call rebuilds it.
 */
package ai.garletro.tv.logging

import com.google.gson.Gson
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

// 未捕获异常 → 崩溃记录（stackTraceToString 截断 ≤32KB）。落盘经预分配占位文件
// （reserve.bin）原地覆写后改名成终态文件，正常退出恒不触发。
class CrashHandler(
    private val crashDir: File,
    private val elapsed: () -> Long,
    private val clock: () -> Long,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    private val gson = Gson()
    /**
     * Flips only once, so crashes on other threads after the first skip writing but still reach
     * the previous handler.
     */
    private val written = AtomicBoolean(false)
    private val reserveFile = File(crashDir, RESERVE_NAME)

    // 提前占位：占位文件已足量时跳过。
    fun preallocate() {
        crashDir.mkdirs()
        // The file is filled only when it is short. After a crash rename, its length reads as zero
        // and it is rebuilt.
        if (reserveFile.length() >= RESERVE_BYTES) return
        RandomAccessFile(reserveFile, "rw").use {
            it.write(ByteArray(RESERVE_BYTES))
            // Forces the zeros to storage before returning.
            it.fd.sync()
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            if (written.compareAndSet(false, true)) {
                writeCrash(throwable)
            }
        } catch (_: Throwable) {
            // 落盘失败静默：Handler 不向外传递任何异常，避免抢走原系统路径。
        } finally {
            // 系统错误路径完全交还原默认行为。
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun writeCrash(throwable: Throwable) {
        val record = CrashRecord(
            occurredAt = formatLogTimestamp(clock()),
            elapsedRealtimeMs = elapsed(),
            stack = truncateUtf8Bytes(
                throwable.stackTraceToString(),
                CRASH_STACK_MAX_BYTES,
            ),
        )
        val bytes = gson.toJson(record).toByteArray(Charsets.UTF_8)
        crashDir.mkdirs()
        // 原地覆写预分配占位文件。
        RandomAccessFile(reserveFile, "rw").use {
            it.seek(0)
            it.write(bytes)
            // Cuts off the leftover zero bytes past the JSON. A record longer than the reserve
            // just grows the file.
            it.setLength(bytes.size.toLong())
        }
        val target = File(crashDir, "$CRASH_PREFIX${System.nanoTime()}$CRASH_SUFFIX")
        // A failed rename throws, and uncaughtException swallows it, which leaves the record in
        // reserve.bin, where crashRecordFiles does not look.
        if (!reserveFile.renameTo(target)) {
            throw IllegalStateException("崩溃记录改名失败：${reserveFile.name}")
        }
    }

}
