// Device stand-in (not part of the app): the log side of `logcat`. Robolectric's ShadowLog writes
// every android.util.Log line to [file]; the executable stubs/device/bin/logcat prints that file
// (named by the TV_APP_LOG environment variable) when ProcessLogDump runs `logcat -d`, which finds
// it first on PATH. Installed by the start and by tests, never by the app.
package ai.garletro.tv.device

import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import org.robolectric.shadows.ShadowLog

object LogcatStandIn {
    /** Appends the process's log lines to [file] from now on. */
    fun install(file: File = File(System.getenv("TV_APP_LOG") ?: "target/start/app.log")) {
        file.absoluteFile.parentFile?.mkdirs()
        ShadowLog.stream = PrintStream(FileOutputStream(file, true), true)
    }
}
