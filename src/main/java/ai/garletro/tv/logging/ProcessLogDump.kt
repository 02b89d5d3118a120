package ai.garletro.tv.logging

import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

/**
 * 以注入的 [exec] 跑 `logcat -d`，把 stdout **流式** 写入目标文件。
 *
 * 设计：
 *  1. **命令固定为 `logcat -d`**，不传用户输入。
 *  2. **流式写盘**：[copyBounded] 以 8 KB 缓冲 ([COPY_BUFFER_BYTES]) 读取，
 *     累计达 [maxBytes] 即停；**绝不整段入内存**。
 *  3. **超时**：写盘在 worker 线程中进行，调用方只 [Thread.join]([timeoutMs])；超时即
 *     `Process.destroyForcibly()`（Oreo 以下 `destroy()`）、删除部分文件、
 *     调用 [onUnavailable]、返回 [DumpResult.Unavailable]。绝不无限等。
 *  4. **[Process] 为 `null`** → `onUnavailable(reason)` + 返回 [DumpResult.Unavailable]。
 *  5. **exec 抛出任何异常** → 同路径接住，返回 [DumpResult.Unavailable]，不抛、不崩进程。
 *  6. 写盘失败：删除部分文件 / 返回 [DumpResult.Unavailable]。
 */
class ProcessLogDump(
    private val exec: (List<String>) -> Process?,
    private val maxBytes: Long = 2_097_152L,
    private val timeoutMs: Long = 10_000L,
    private val onUnavailable: (reason: String) -> Unit = {},
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) {

    fun dumpTo(file: File): DumpResult {
        // exec 抛异常: 接住 → Unavailable；
        // 返回 null（不支持/被拒）→ Unavailable；
        // 成功得到 Process → 转交 [runBounded] 做超时/大小的安全边界。
        val process = try {
            exec(LOGCAT_COMMAND)
        } catch (e: Throwable) {
            // Any Throwable from exec, including errors, is reported and turned into Unavailable;
            // dumpTo does not rethrow it.
            onUnavailable("logcat exec 被拒绝：${e.message}")
            return DumpResult.Unavailable
        }
        if (process == null) {
            // 未拿到进程（不支持或被拒绝）
            onUnavailable("logcat exec 未返回进程（不支持或被拒绝）")
            return DumpResult.Unavailable
        }
        return runBounded(process, file)
    }

    /**
     * 在 worker 线程中跑 [copyBounded]，调用方只 [Thread.join]([timeoutMs])，
     * 并用 [AtomicReference] 把写入字节数或异常跨线程回传。
     *
     * 超时 → `proc.destroyForcibly()`（Oreo 以下回落 `destroy()`）、删除部分文件、
     * [onUnavailable]，返回 [DumpResult.Unavailable]；异常 → 删除部分文件、
     * [onUnavailable]，返回 [DumpResult.Unavailable]；正常路径返回
     * [DumpResult.Success]（写入字节数）。
     */
    private fun runBounded(proc: Process, file: File): DumpResult {
        // Starts as a failure so a worker that dies without setting a result still reads as a
        // failed dump rather than a success.
        val out = AtomicReference<Result<Long>>(FAILED_BEFORE_START)
        val worker = Thread {
            out.set(runCatching { copyBounded(proc, file) })
        }
        // Daemon so an abandoned worker stuck in read() after a timeout cannot keep the process
        // alive.
        worker.isDaemon = true
        worker.start()
        worker.join(timeoutMs)
        // join(timeoutMs) returns without throwing on timeout; only isAlive tells a finished copy
        // from a stuck one.
        if (worker.isAlive) {
            // 写盘超时：销毁进程 / 删除部分文件 / 返回 Unavailable。
            destroyForcibly(proc)
            file.delete()
            onUnavailable("logcat 转储超过 ${timeoutMs}ms 未完成")
            return DumpResult.Unavailable
        }
        return out.get().fold(
            onSuccess = { written ->
                DumpResult.Success(written)
            },
            onFailure = { e ->
                // 写盘失败：删除部分文件 / onUnavailable / Unavailable。
                file.delete()
                onUnavailable("logcat 转储失败：${e.message}")
                DumpResult.Unavailable
            },
        )
    }

    /** 销毁进程；API 26（Oreo）起用 `destroyForcibly()`，以下回落到 `destroy()`。 */
    private fun destroyForcibly(proc: Process) {
        if (sdkInt >= Build.VERSION_CODES.O) proc.destroyForcibly() else proc.destroy()
    }

    /**
     * 流式写盘：从 `proc.inputStream` 以 [COPY_BUFFER_BYTES] 缓冲读，累计达 [maxBytes]
     * 字节即停，内存占用只有一个缓冲。结束时销毁进程。返回写入字节数。
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun copyBounded(proc: Process, file: File): Long {
        file.parentFile?.mkdirs()
        try {
            var total = 0L
            var reachedEof = false
            proc.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buf = ByteArray(COPY_BUFFER_BYTES)
                    while (total < maxBytes) {
                        // Caps each read so the file never exceeds maxBytes; e.g. with maxBytes
                        // 2,097,152 and 2,093,056 written, the last read asks for 4,096 bytes, not
                        // 8,192.
                        val want = minOf(buf.size.toLong(), maxBytes - total).toInt()
                        val n = input.read(buf, 0, want)
                        if (n == -1) {
                            reachedEof = true
                            break
                        }
                        output.write(buf, 0, n)
                        total += n.toLong()
                    }
                }
            }
            // When the loop stopped at maxBytes, logcat may still be writing, so waiting for its
            // exit could block; the exit code is only checked after EOF.
            if (reachedEof) {
                // 只在读到 EOF 时校验退出码；因 maxBytes 提前停止时进程可能仍在输出。
                val exit = proc.waitFor()
                check(exit == 0) { "logcat 进程退出码 $exit" }
            }
            return total
        } finally {
            // Runs on every path, including exceptions, so logcat never outlives the copy.
            proc.destroy()
        }
    }

    private companion object {
        /** 唯一被执行的命令；不传用户输入。 */
        val LOGCAT_COMMAND: List<String> = listOf("logcat", "-d")

        /** 8 KB 读写缓冲。 */
        const val COPY_BUFFER_BYTES = 8 * 1024

        val FAILED_BEFORE_START: Result<Long> =
            Result.failure(IllegalStateException("worker 未启动"))
    }
}
