// The start (not part of the app): runs the real TvLogApplication and MainActivity under Robolectric
// as their host, driven by commands on standard input. See TvStart for the commands.
@file:JvmName("TvStartMain")

package ai.garletro.tv.start

import ai.garletro.tv.device.AndroidKeyStoreStandIn
import java.io.File
import java.lang.management.ManagementFactory
import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/**
 * Printed to standard error, and the process exits with 2, when the arguments are not a run of
 * --name value pairs.
 */
private const val USAGE = """options (each also read from the environment variable named after it):
  --origin URL       the backend (TV_API_ORIGIN, default https://localhost:8443)
  --update-url URL   the update manifest (TV_UPDATE_MANIFEST_URL, default ORIGIN/updates/latest.json)
  --wifi SPEC        Wi-Fi scan results BSSID/SSID/LEVEL,... (TV_WIFI, default 02:00:00:00:03:01/Room 3/-45)
  --location on|off  the location switch (TV_LOCATION, default on)
  --location-permission granted|denied
                     the location permission at launch (TV_LOCATION_PERMISSION, default granted)
  --usb DIR          a folder shown as a USB drive (TV_USB, default none)
  --storage-permission granted|denied
                     READ_EXTERNAL_STORAGE at launch (TV_STORAGE_PERMISSION, default granted with --usb, else denied)
  --android-id ID    the device's ANDROID_ID, hence its fingerprint (TV_ANDROID_ID, default 5ca1ab1e0ddba11)
  --data DIR         keeps the app's storage and keys there from one run to the next (TV_DATA, default none)
  --out DIR          where shots and app.log go (TV_OUT, default app/target/start)"""

/**
 * Exits 2 on bad usage. The relaunching parent exits with the child's code, and the child exits 0
 * when TvStart's tests pass and 1 when any fail.
 */
fun main(args: Array<String>) {
    val options = mutableMapOf<String, String>()
    var i = 0
    while (i < args.size) {
        val name = args[i].removePrefix("--")
        // A bare word, or a name left with no value at the end (as in a lone `--usb`), stops here.
        // A repeated name keeps its last value.
        if (!args[i].startsWith("--") || i + 1 >= args.size) { System.err.println(USAGE); exitProcess(2) }
        options[name] = args[i + 1]
        i += 2
    }
    // The command line wins, then the environment variable if it is non-empty, then the default;
    // only a null default can give null.
    fun option(name: String, env: String, default: String?): String? =
        options[name] ?: System.getenv(env)?.takeIf { it.isNotEmpty() } ?: default
    val origin = option("origin", "TV_API_ORIGIN", "https://localhost:8443")!!.trimEnd('/')
    // Resolved against the working directory, so the log path compared below is absolute and comes
    // out the same in the parent and in the relaunched child.
    val out = File(option("out", "TV_OUT", System.getProperty("tv.start.dir", "target/start"))!!).absoluteFile
    out.mkdirs()
    System.setProperty("tv.api.origin", origin)
    System.setProperty("tv.update.manifest.url", option("update-url", "TV_UPDATE_MANIFEST_URL", "$origin/updates/latest.json")!!)
    System.setProperty("tv.start.wifi", option("wifi", "TV_WIFI", "02:00:00:00:03:01/Room 3/-45")!!)
    System.setProperty("tv.start.location", option("location", "TV_LOCATION", "on")!!)
    System.setProperty("tv.start.android-id", option("android-id", "TV_ANDROID_ID", "5ca1ab1e0ddba11")!!)
    System.setProperty("tv.start.location-permission", option("location-permission", "TV_LOCATION_PERMISSION", "granted")!!)
    val usb = option("usb", "TV_USB", null)?.also { System.setProperty("tv.start.usb", File(it).absolutePath) }
    System.setProperty(
        "tv.start.storage-permission",
        option("storage-permission", "TV_STORAGE_PERMISSION", if (usb != null) "granted" else "denied")!!,
    )
    val data = option("data", "TV_DATA", null)?.let { File(it).absoluteFile }
    data?.let { System.setProperty("tv.start.data", it.path) }
    System.setProperty("tv.start.dir", out.path)
    // Robolectric's ShadowLog writes every android.util.Log line here; the logcat stand-in prints the
    // file that TV_APP_LOG names, so the start runs again with it naming this one.
    val log = File(out, "app.log")
    // The child gets the same JVM arguments, class path, program arguments and environment plus
    // TV_APP_LOG, so it computes the same log path and passes this test. A TV_APP_LOG that names
    // another file also leads to a relaunch.
    if (System.getenv("TV_APP_LOG") != log.path) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val command = listOf(java) + ManagementFactory.getRuntimeMXBean().inputArguments +
            listOf("-classpath", System.getProperty("java.class.path"), "ai.garletro.tv.start.TvStartMain") + args
        // inheritIO gives the child this process's standard input, where the commands arrive, and
        // its console output.
        val again = ProcessBuilder(command).inheritIO().apply { environment()["TV_APP_LOG"] = log.path }.start()
        exitProcess(again.waitFor())
    }
    System.setProperty("robolectric.logging", log.path)
    // Before Robolectric creates the application, whose start already reads the stored credential.
    AndroidKeyStoreStandIn.install(data?.let { File(it, "keystore.properties") })
    System.err.println("start: backend $origin, app log $log, shots in $out${data?.let { ", app storage in $it" } ?: ""}; type 'help' for commands")
    // Blocks until TvStart's test run ends; each failure's stack trace then goes to standard
    // error.
    val result = JUnitCore().run(TvStart::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
