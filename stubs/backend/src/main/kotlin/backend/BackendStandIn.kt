// A stand-in for the app's backend (not the real server). It serves, over HTTPS on localhost, only
// what the TV app calls: the tv-auth API (pairing, device token, class session, courses), signed
// course-file URLs, the tv-logs API and the update manifest, all from one editable data file
// (stubs/backend/data.json). What it receives is kept as files in a store folder. The teacher's
// side of pairing is a few plain pages under /teacher and methods a test can call.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class BackendStandIn(private val dataFile: File, private val storeDir: File, private val port: Int = 0) {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val lock = Any()
    private val random = SecureRandom()
    private val urlKey = ByteArray(32).also(random::nextBytes)
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    private var data = JsonObject()
    private var dataStamp = Long.MIN_VALUE

    private class Device(val id: Int, var fingerprint: String, var secretHash: String, var name: String?, var blocked: Boolean = false, var fence: List<String>? = null)
    private class Pairing(val deviceCode: String, val userCode: String, val purpose: String, val deviceId: Int?, val fingerprint: String?, val secretHash: String?, val name: String?, var expiresAt: Long) {
        var status = "authorization_pending"
        var approvedDeviceId: Int? = null
        var sessionId: Int? = null
    }
    private class Session(val id: Int, val deviceId: Int, val teacher: JsonObject, val expiresAt: Instant) { var ended = false }
    private class Token(val deviceId: Int, val expiresAt: Long)

    private val devices = sortedMapOf<Int, Device>()
    private val pairings = linkedMapOf<String, Pairing>()
    private val sessions = linkedMapOf<Int, Session>()
    private val tokens = hashMapOf<String, Token>()
    private val seenSeqs = hashMapOf<String, MutableSet<Long>>()
    private val doneCollects = hashSetOf<String>()
    private val media = hashMapOf<String, ByteArray>()
    private var extraCollect: JsonObject? = null

    /** "https://localhost:PORT"; known once started. */
    val origin: String get() = "https://localhost:${checkNotNull(server) { "not started" }.address.port}"
    val updateManifestUrl: String get() = "$origin/updates/latest.json"

    fun start() {
        storeDir.mkdirs()
        File(storeDir, "devices.json").takeIf { it.exists() }?.let { file ->
            gson.fromJson(file.readText(), Array<Device>::class.java).forEach { devices[it.id] = it }
        }
        data()
        val keys = KeyStore.getInstance("PKCS12").apply {
            BackendStandIn::class.java.getResourceAsStream("/tls/server.p12")!!.use { load(it, PASSWORD) }
        }
        // The JDK's own TLS provider, whatever providers a test host (Robolectric: Conscrypt) put first.
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        }
        executor = Executors.newFixedThreadPool(8) { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = this@BackendStandIn.executor
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ---- teacher's side and test controls ----

    /** Approves the pairing showing [userCode]; for a teacher login, opens a class for [teacherId] (default: the first teacher). */
    fun approve(userCode: String, teacherId: Int? = null): String = synchronized(lock) {
        val pairing = pending(userCode)
        if (pairing.purpose == "device_activation") {
            val device = devices.values.firstOrNull { it.fingerprint == pairing.fingerprint }
                ?.apply { secretHash = pairing.secretHash!!; name = pairing.name; fence = null }
                ?: Device((devices.keys.maxOrNull() ?: 0) + 1, pairing.fingerprint!!, pairing.secretHash!!, pairing.name)
            devices[device.id] = device
            saveDevices()
            pairing.approvedDeviceId = device.id
        } else {
            val teachers = data().getAsJsonArray("teachers").map { it.asJsonObject }
            val teacher = if (teacherId == null) teachers.first() else teachers.firstOrNull { it.int("id") == teacherId }
                ?: throw ApiError(404, "TEACHER_NOT_FOUND", "No teacher $teacherId in the data")
            sessions.values.filter { it.deviceId == pairing.deviceId }.forEach { it.ended = true }
            val session = Session((sessions.keys.maxOrNull() ?: 0) + 1, pairing.deviceId!!, teacher,
                Instant.now().plusSeconds(60L * data().int("sessionMinutes", 90)))
            sessions[session.id] = session
            pairing.approvedDeviceId = session.deviceId
            pairing.sessionId = session.id
        }
        pairing.status = "approved"
        "Approved ${pairing.purpose} $userCode: device ${pairing.approvedDeviceId}" + (pairing.sessionId?.let { ", class session $it" } ?: "")
    }

    fun deny(userCode: String): String = synchronized(lock) { pending(userCode).status = "denied"; "Denied $userCode" }

    /** Makes the pairing showing [userCode] expired now. */
    fun expire(userCode: String): String = synchronized(lock) { pending(userCode).expiresAt = 0; "Expired $userCode" }

    /** Ends the running class of [deviceId] (null: of every device); returns how many ended. */
    fun endSession(deviceId: Int? = null): Int = synchronized(lock) {
        activeSessions().filter { deviceId == null || it.deviceId == deviceId }.onEach { it.ended = true }.size
    }

    /** Blocks or unblocks [deviceId] (null: every registered device). */
    fun blockDevice(deviceId: Int? = null, blocked: Boolean = true): Int = synchronized(lock) {
        devices.values.filter { deviceId == null || it.id == deviceId }.onEach { it.blocked = blocked }.size.also { saveDevices() }
    }

    /** Forgets the access tokens handed out (to [deviceId] only, if given): the next call with one gets 401. */
    fun expireTokens(deviceId: Int? = null): Int = synchronized(lock) {
        tokens.size.also { tokens.values.removeIf { deviceId == null || it.deviceId == deviceId } } - tokens.size
    }

    /** Hands out a collect command (kind "logcat") in tv-logs/settings until a bundle completes it; returns its requestId. */
    fun requestCollect(kind: String = "logcat", expiresInSec: Long = 3600): String = synchronized(lock) {
        val id = "collect-" + hex(6)
        extraCollect = obj("requestId" to id, "kind" to kind, "expiresInSec" to expiresInSec)
        id
    }

    /** Edits the data in memory (until the data file changes), e.g. `it.addProperty("signedUrlExpiresInSec", 1)`. */
    fun editData(edit: (JsonObject) -> Unit) = synchronized(lock) { edit(data()) }

    /** The user codes of the pairings waiting for a teacher, oldest first. */
    fun pendingUserCodes(): List<String> = synchronized(lock) {
        pairings.values.filter { it.status == "authorization_pending" && it.expiresAt > System.currentTimeMillis() }.map { it.userCode }
    }

    /** The registered device ids, the pending pairings' user codes and the running classes, as text. */
    fun status(): String = synchronized(lock) {
        val now = System.currentTimeMillis()
        buildString {
            appendLine("Backend stand-in (not the real server) at $origin")
            devices.values.forEach { appendLine("device ${it.id} '${it.name}' blocked=${isBlocked(it)} fence=${it.fence}") }
            pairings.values.filter { it.status == "authorization_pending" && it.expiresAt > now }.forEach {
                appendLine("pending ${it.purpose} code ${it.userCode}: $origin/teacher/approve?code=${it.userCode}  (deny: $origin/teacher/deny?code=${it.userCode})")
            }
            activeSessions().forEach { appendLine("class session ${it.id} on device ${it.deviceId} with ${it.teacher.str("name")} until ${it.expiresAt}") }
        }
    }

    // ---- HTTP ----

    private class ApiError(val status: Int, val code: String, message: String, val errors: List<String>? = null) : Exception(message)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val reply = try {
            val body = ex.requestBody.readBytes()
            synchronized(lock) { route(ex, ex.requestMethod, path, body) }
        } catch (e: ApiError) {
            json(e.status, obj("success" to false, "statusCode" to e.status, "message" to e.message, "errors" to e.errors,
                "code" to e.code, "timestamp" to Instant.now().toString(), "path" to path))
        } catch (e: Exception) {
            json(500, obj("success" to false, "statusCode" to 500, "message" to e.toString(), "errors" to null,
                "code" to "INTERNAL_ERROR", "timestamp" to Instant.now().toString(), "path" to path))
        }
        try {
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        } finally {
            ex.close()
            synchronized(lock) { append("requests.log", "${Instant.now()} ${ex.requestMethod} ${ex.requestURI} ${reply.status}") }
        }
    }

    private fun route(ex: HttpExchange, method: String, path: String, body: ByteArray): Reply {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when {
            path.startsWith("/api/v1/tv-auth/") -> tvAuth(ex, method, path.removePrefix("/api/v1/tv-auth/"), body)
            path.startsWith("/api/v1/tv-logs/") -> tvLogs(ex, method, path.removePrefix("/api/v1/tv-logs/"), body)
            path.startsWith("/files/") -> { need(method, "GET"); signedFile(path.removePrefix("/files/"), query) }
            path.startsWith("/media/") -> { need(method, "GET"); decode(path.removePrefix("/media/")).let { file(mediaBytes(null, it), it) } }
            path.startsWith("/uploads/") -> upload(method, path.removePrefix("/uploads/"), body)
            path == "/updates/latest.json" -> { need(method, "GET"); json(200, manifest()) }
            path.startsWith("/updates/") && path.endsWith(".apk") -> { need(method, "GET"); file(apk(), path) }
            path == "/teacher" || path.startsWith("/teacher/") -> teacher(path.removePrefix("/teacher").trim('/'), query)
            else -> throw ApiError(404, "NOT_FOUND", "No route for $method $path")
        }
    }

    private fun tvAuth(ex: HttpExchange, method: String, route: String, body: ByteArray): Reply = when (route) {
        "pairings" -> { need(method, "POST"); createPairing(ex, parse(body)) }
        "pairings/poll" -> { need(method, "POST"); poll(parse(body)) }
        "device-token" -> { need(method, "POST"); deviceToken(parse(body)) }
        "session/current" -> { need(method, "GET"); ok(activeSession(device(ex))?.let(::sessionJson)) }
        "session/heartbeat" -> { need(method, "POST"); heartbeat(device(ex), parse(body)) }
        "session/end" -> {
            need(method, "POST")
            val session = activeSession(device(ex))?.also { it.ended = true }
            ok(obj("sessionId" to session?.id, "ended" to true))
        }
        "courses" -> { need(method, "GET"); requireSession(device(ex)); ok(catalog()) }
        else -> {
            val id = route.removePrefix("courses/").toIntOrNull()
            if (!route.startsWith("courses/") || id == null) throw ApiError(404, "NOT_FOUND", "No route for $method tv-auth/$route")
            need(method, "GET")
            requireSession(device(ex))
            ok(courseDetail(id))
        }
    }

    private fun createPairing(ex: HttpExchange, req: JsonObject): Reply {
        val purpose = req.str("purpose")
        val (deviceId, fingerprint, hash) = when (purpose) {
            "device_activation" -> {
                val fingerprint = req.str("fingerprint")?.takeIf { it.isNotBlank() } ?: throw invalid("fingerprint is required")
                val hash = req.str("proposedSecretHash")?.takeIf { it.matches(HEX64) } ?: throw invalid("proposedSecretHash must be 64 lowercase hex digits")
                Triple(null, fingerprint, hash)
            }
            "teacher_login" -> Triple(device(ex).id, null, null)
            else -> throw invalid("purpose must be device_activation or teacher_login")
        }
        val now = System.currentTimeMillis()
        var userCode: String
        do userCode = "%06d".format(random.nextInt(1_000_000))
        while (pairings.values.any { it.userCode == userCode && it.status == "authorization_pending" && it.expiresAt > now })
        val expiresIn = data().int("pairingExpiresInSec", 300)
        val pairing = Pairing(hex(32), userCode, purpose!!, deviceId, fingerprint, hash, req.str("requestedDeviceName"), now + expiresIn * 1000L)
        pairings[pairing.deviceCode] = pairing
        return ok(obj("deviceCode" to pairing.deviceCode, "userCode" to userCode, "verificationUri" to "$origin/teacher/approve",
            "verificationUriComplete" to "$origin/teacher/approve?code=$userCode", "expiresIn" to expiresIn,
            "pollInterval" to data().int("pollIntervalSec", 2)))
    }

    private fun poll(req: JsonObject): Reply {
        val pairing = pairings[req.str("deviceCode")] ?: throw ApiError(404, "PAIRING_NOT_FOUND", "Unknown device code")
        if (pairing.status == "authorization_pending" && System.currentTimeMillis() >= pairing.expiresAt) pairing.status = "expired"
        val answer = obj("status" to pairing.status)
        if (pairing.status == "approved") {
            answer.addProperty("deviceId", pairing.approvedDeviceId)
            pairing.sessionId?.let { answer.addProperty("teachingSessionId", it) }
        }
        return ok(answer)
    }

    private fun deviceToken(req: JsonObject): Reply {
        val device = devices[req.int("deviceId", -1)]
        val secret = req.str("secret") ?: throw invalid("secret is required")
        if (device == null || sha256(secret.toByteArray()) != device.secretHash) {
            throw ApiError(401, "TV_DEVICE_CREDENTIAL_INVALID", "Unknown device or wrong device secret")
        }
        if (isBlocked(device)) throw blocked()
        val token = hex(32)
        val expiresIn = data().int("tokenExpiresInSec", 3600)
        tokens[token] = Token(device.id, System.currentTimeMillis() + expiresIn * 1000L)
        return ok(obj("accessToken" to token, "expiresIn" to expiresIn))
    }

    private fun heartbeat(device: Device, req: JsonObject): Reply {
        val session = activeSession(device)
        val seen = req.get("wifi")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.asJsonObject.str("bssid")?.lowercase() }
        var outcome = "ok"
        try {
            if (session == null) throw sessionEnded()
            if (classroom().bool("wifiFenceRequired")) {
                if (seen.isNullOrEmpty()) throw ApiError(403, "TV_WIFI_ENVIRONMENT_UNVERIFIED", "No Wi-Fi observations were sent for a fenced classroom")
                val fence = classroom().getAsJsonArray("fenceBssids")?.map { it.asString.lowercase() }.orEmpty()
                    .ifEmpty { device.fence ?: seen.also { device.fence = it; saveDevices() } }
                if (seen.none { it in fence }) throw ApiError(403, "TV_WIFI_ENVIRONMENT_CHANGED", "None of the classroom's Wi-Fi networks is in range")
            }
            return ok(sessionJson(session))
        } catch (e: ApiError) {
            outcome = e.code
            throw e
        } finally {
            append("heartbeats.ndjson", gson.toJson(obj("receivedAt" to Instant.now().toString(), "deviceId" to device.id,
                "sessionId" to session?.id, "appVersionCode" to req.get("appVersionCode"), "wifi" to req.get("wifi"), "outcome" to outcome)))
        }
    }

    private fun sessionJson(session: Session): JsonObject {
        val campus = data().getAsJsonObject("campus")
        val watermark = data().getAsJsonObject("watermark") ?: JsonObject()
        return obj("sessionId" to session.id, "deviceId" to session.deviceId, "campusId" to campus.int("id"),
            "franchiseeName" to campus.str("franchiseeName"), "teacherId" to session.teacher.int("id"),
            "teacherName" to session.teacher.str("name"), "expiresAt" to session.expiresAt.toString(),
            "minSupportedVersionCode" to update().int("minSupportedVersionCode", 0),
            "watermarkEnabled" to watermark.bool("enabled"),
            "watermarkLogoUrl" to watermark.str("logo")?.let { "$origin/media/${encode(it)}" },
            "wifiFenceRequired" to classroom().bool("wifiFenceRequired"))
    }

    // ---- courses and signed files ----

    private fun packages() = data().getAsJsonArray("packages").map { it.asJsonObject }
    private fun subPackages(pkg: JsonObject) = pkg.getAsJsonArray("subPackages").map { it.asJsonObject }
    private fun courses(sub: JsonObject) = sub.getAsJsonArray("courses").map { it.asJsonObject }

    private fun catalog() = obj("packages" to packages().map { pkg ->
        pick(pkg, "id", "name", "description", "modTutorial", "modReview", "modHomework", "screenshotLock", "screenrecLock", "expiresAt").apply {
            add("subPackages", gson.toJsonTree(subPackages(pkg).map { sub ->
                pick(sub, "id", "name", "progress").apply {
                    add("courses", gson.toJsonTree(courses(sub).map { c ->
                        pick(c, "id", "title", "duration", "type").apply {
                            addProperty("isLocked", c.bool("isLocked"))
                            addProperty("isCompleted", c.bool("isCompleted"))
                            addProperty("lastPosition", c.int("lastPosition", 0))
                            add("lastAccessedAt", c.get("lastAccessedAt") ?: JsonNull.INSTANCE)
                        }
                    }))
                }
            }))
        }
    })

    private fun findCourse(id: Int): Pair<JsonObject, JsonObject> = packages().firstNotNullOfOrNull { pkg ->
        subPackages(pkg).flatMap(::courses).firstOrNull { it.int("id") == id }?.let { pkg to it }
    } ?: throw ApiError(404, "COURSE_NOT_FOUND", "No course $id")

    private fun courseDetail(id: Int): JsonObject {
        val (pkg, c) = findCourse(id)
        val order = subPackages(pkg).flatMap(::courses).map { it.int("id") }
        val at = order.indexOf(id)
        val type = c.str("type")
        val file = c.str("file")
        fun urlIf(t: String) = if (type == t && file != null) signedUrl(id, file) else null
        val slides = c.getAsJsonObject("slides")?.takeIf { type == "ppt" }?.let { s ->
            val count = s.int("count", 1)
            obj("fileId" to s.int("fileId", id), "version" to s.int("version", 1), "slideCount" to count, "width" to 1920, "height" to 1080,
                "urls" to (1..count).map { signedUrl(id, "slide-$it.png") },
                "media" to s.getAsJsonArray("media")?.map { m ->
                    pick(m.asJsonObject, "page", "index", "kind", "loop", "rect").apply { addProperty("url", m.asJsonObject.str("file")?.let { signedUrl(id, it) }) }
                })
        }
        return pick(c, "id", "title", "type", "duration").apply {
            addProperty("videoUrl", urlIf("video"))
            addProperty("pdfUrl", urlIf("pdf"))
            addProperty("pptUrl", urlIf("ppt"))
            add("pptSlides", slides ?: JsonNull.INSTANCE)
            addProperty("imageUrl", urlIf("image"))
            add("tutorial", c.get("tutorial") ?: JsonNull.INSTANCE)
            add("homework", c.get("homework") ?: JsonNull.INSTANCE)
            add("screenshotLock", c.get("screenshotLock") ?: pkg.get("screenshotLock") ?: JsonNull.INSTANCE)
            add("screenrecLock", c.get("screenrecLock") ?: pkg.get("screenrecLock") ?: JsonNull.INSTANCE)
            addProperty("prevCourseId", order.getOrNull(at - 1))
            addProperty("nextCourseId", order.getOrNull(at + 1))
        }
    }

    private fun signedUrl(courseId: Int, name: String): String {
        val expires = System.currentTimeMillis() / 1000 + data().int("signedUrlExpiresInSec", 600)
        return "$origin/files/$courseId/${encode(name)}?expires=$expires&signature=${sign("$courseId/$name|$expires")}"
    }

    private fun signedFile(rest: String, query: Map<String, String>): Reply {
        val courseId = rest.substringBefore('/').toIntOrNull() ?: throw ApiError(404, "NOT_FOUND", "No such file")
        val name = decode(rest.substringAfter('/'))
        val expires = query["expires"]?.toLongOrNull()
        if (expires == null || query["signature"] != sign("$courseId/$name|$expires")) throw ApiError(403, "SIGNED_URL_INVALID", "Bad signature")
        if (System.currentTimeMillis() / 1000 >= expires) throw ApiError(403, "SIGNED_URL_EXPIRED", "This link has expired")
        return file(mediaBytes(findCourse(courseId).second, name), name)
    }

    /** A file from media/ beside the data file, else one made here (cached). */
    private fun mediaBytes(course: JsonObject?, name: String): ByteArray {
        File(dataFile.absoluteFile.parentFile, "media/$name").takeIf { it.isFile && !name.contains("..") }?.let { return it.readBytes() }
        val number = Regex("\\d+").find(name)?.value?.toInt() ?: course?.int("id", 0) ?: 0
        return media.getOrPut("${course?.int("id")}/$name") {
            when (name.substringAfterLast('.').lowercase()) {
                "pdf" -> Media.pdf(course?.str("title") ?: name, course?.int("pages", 2) ?: 2)
                "png" -> if (course == null) Media.png(128, 128, number) else Media.png(640, 360, number)
                "mp4" -> Media.mp4(3)
                else -> "Backend stand-in placeholder for $name\n".toByteArray()
            }
        }
    }

    private fun file(bytes: ByteArray, name: String) = Reply(200, bytes,
        mapOf("pdf" to "application/pdf", "png" to "image/png", "mp4" to "video/mp4", "apk" to "application/vnd.android.package-archive")
            [name.substringAfterLast('.').lowercase()] ?: "application/octet-stream")

    // ---- update ----

    private fun update() = data().getAsJsonObject("update")

    private fun apk(): ByteArray = update().let { u ->
        media.getOrPut("apk/${u.int("versionCode")}/${u.int("apkBytes", 65536)}") {
            Media.apk(u.str("versionName").orEmpty(), u.int("versionCode"), u.int("apkBytes", 65536))
        }
    }

    private fun manifest(): JsonObject = update().let { u ->
        val apk = apk()
        val file = "app-${u.int("versionCode")}.apk"
        obj("versionCode" to u.int("versionCode"), "versionName" to u.str("versionName"),
            "sha256" to (u.str("sha256") ?: sha256(apk)), "sizeBytes" to (u.get("sizeBytes")?.asLong ?: apk.size.toLong()),
            "urls" to listOf("$origin/updates/$file", "$origin/updates/mirror/$file"), "releaseNotes" to u.str("releaseNotes"))
    }

    // ---- tv-logs ----

    private fun tvLogs(ex: HttpExchange, method: String, route: String, body: ByteArray): Reply = when {
        route == "settings" -> {
            need(method, "GET")
            device(ex)
            val settings = data().getAsJsonObject("logSettings")
            val collect = (extraCollect ?: settings.get("collect")?.takeIf { it.isJsonObject }?.asJsonObject)
                ?.takeIf { it.str("requestId") !in doneCollects }
            ok(pick(settings, "schemaVersion", "minLevel", "verboseLeaseSec", "uploadIntervalSec").apply { add("collect", collect ?: JsonNull.INSTANCE) })
        }
        route == "sessions" -> {
            need(method, "POST")
            val deviceId = optionalDevice(ex)?.id
            val req = parse(body)
            val id = logSessionId(req)
            write("log-sessions/$id.json", gson.toJson(req.apply { addProperty("deviceId", deviceId); addProperty("receivedAt", Instant.now().toString()) }))
            ok(obj("sessionId" to id, "bound" to true))
        }
        route == "events" -> { need(method, "POST"); events(ex, body) }
        route == "snapshot" -> {
            need(method, "POST")
            device(ex)
            val id = parse(body).str("snapshotId")?.takeIf { it.matches(SAFE_ID) } ?: throw invalid("snapshotId is required")
            write("snapshots/$id.json", String(body))
            ok(obj("snapshotId" to id))
        }
        route == "bundles" -> {
            need(method, "POST")
            val device = device(ex)
            val req = parse(body)
            logSessionId(req)
            if (req.str("reason").isNullOrBlank()) throw invalid("reason is required")
            if ((req.get("expectedBytes")?.asLong ?: 0) <= 0) throw invalid("expectedBytes must be positive")
            if (req.str("expectedSha256")?.matches(HEX64) != true) throw invalid("expectedSha256 must be 64 lowercase hex digits")
            val token = hex(16)
            write("bundles/$token.json", gson.toJson(req.apply { addProperty("deviceId", device.id); addProperty("status", "created") }))
            ok(obj("bundleToken" to token, "uploadUrl" to "$origin/uploads/$token",
                "headers" to mapOf("Content-Type" to "application/octet-stream")))
        }
        route.startsWith("bundles/") && route.endsWith("/complete") -> {
            need(method, "POST")
            device(ex)
            val token = route.removePrefix("bundles/").removeSuffix("/complete")
            val meta = bundle(token)
            val bytes = File(storeDir, "bundles/$token.bin").takeIf { it.exists() }?.readBytes()
                ?: throw ApiError(409, "BUNDLE_NOT_UPLOADED", "Nothing was uploaded for this bundle")
            if (bytes.size.toLong() != meta.get("expectedBytes").asLong || sha256(bytes) != meta.str("expectedSha256")) {
                throw ApiError(409, "BUNDLE_MISMATCH", "The upload does not match expectedBytes/expectedSha256")
            }
            meta.addProperty("status", "complete")
            write("bundles/$token.json", gson.toJson(meta))
            meta.str("collectRequestId")?.let { doneCollects += it }
            ok(obj("bundleToken" to token, "status" to "complete"))
        }
        else -> throw ApiError(404, "NOT_FOUND", "No route for $method tv-logs/$route")
    }

    private fun events(ex: HttpExchange, body: ByteArray): Reply {
        val deviceId = optionalDevice(ex)?.id
        val plain = if (ex.requestHeaders.getFirst("Content-Encoding").equals("gzip", true)) {
            try { GZIPInputStream(body.inputStream()).readBytes() } catch (e: java.io.IOException) { throw invalid("body is not gzip") }
        } else body
        val batch = parse(plain)
        val sessionId = logSessionId(batch)
        if (!File(storeDir, "log-sessions/$sessionId.json").exists()) {
            throw ApiError(403, "TV_LOG_SESSION_NOT_BOUND", "Log session $sessionId is not bound; POST tv-logs/sessions first")
        }
        val seen = seenSeqs.getOrPut(sessionId) { hashSetOf() }
        val accepted = mutableListOf<Long>()
        val rejected = mutableListOf<JsonObject>()
        batch.getAsJsonArray("events")?.forEachIndexed { index, element ->
            val e = element.asJsonObject
            val seq = e.get("seq")?.asLong ?: -1
            val problem = when {
                seq < 0 -> "invalid_seq"
                e.int("level", -1) !in 0..4 -> "invalid_level"
                e.str("category") !in CATEGORIES -> "invalid_category"
                e.str("event").isNullOrEmpty() -> "invalid_event"
                e.str("occurredAt") == null -> "invalid_occurred_at"
                else -> null
            }
            if (problem != null) {
                rejected += obj("seq" to seq, "index" to index, "code" to problem, "permanent" to true)
            } else {
                if (seen.add(seq)) append("events/$sessionId.ndjson", gson.toJson(e))
                accepted += seq
            }
        }
        append("events/$sessionId.batches.ndjson", gson.toJson(obj("receivedAt" to Instant.now().toString(), "deviceId" to deviceId,
            "fingerprint" to batch.get("fingerprint"), "droppedCounts" to batch.get("droppedCounts"), "accepted" to accepted, "rejected" to rejected)))
        return ok(obj("accepted" to accepted, "rejected" to rejected))
    }

    private fun upload(method: String, token: String, body: ByteArray): Reply {
        if (method != "PUT" && method != "POST") throw ApiError(405, "METHOD_NOT_ALLOWED", "Upload with PUT")
        val meta = bundle(token)
        if (meta.str("status") == "complete") throw ApiError(409, "BUNDLE_COMPLETE", "This bundle is already complete")
        write("bundles/$token.bin", body)
        return Reply(200, ByteArray(0))
    }

    private fun bundle(token: String): JsonObject = File(storeDir, "bundles/$token.json").takeIf { token.matches(SAFE_ID) && it.exists() }
        ?.let { parse(it.readBytes()) } ?: throw ApiError(404, "BUNDLE_NOT_FOUND", "Unknown bundle token")

    private fun logSessionId(req: JsonObject) = req.str("sessionId")?.takeIf { it.matches(SAFE_ID) } ?: throw invalid("sessionId is required")

    // ---- teacher pages ----

    private fun teacher(action: String, query: Map<String, String>): Reply {
        fun code() = query["code"] ?: throw invalid("add ?code=123456")
        val text = when (action) {
            "" -> status()
            "approve" -> if (query["code"] == null) {
                return Reply(200, "<form>Code: <input name=code> Teacher id: <input name=teacher> <button>Approve</button></form>".toByteArray(), "text/html; charset=utf-8")
            } else approve(code(), query["teacher"]?.toIntOrNull())
            "deny" -> deny(code())
            "expire" -> expire(code())
            "end" -> "Ended ${endSession(query["device"]?.toIntOrNull())} class session(s)"
            "block" -> (query["blocked"] != "false").let { "${if (it) "Blocked" else "Unblocked"} ${blockDevice(query["device"]?.toIntOrNull(), it)} device(s)" }
            "expire-tokens" -> "Expired tokens: ${expireTokens(query["device"]?.toIntOrNull())}"
            "collect" -> "Collect requested: ${requestCollect(query["kind"] ?: "logcat")}"
            else -> throw ApiError(404, "NOT_FOUND", "No teacher page $action")
        }
        return Reply(200, (text + "\n").toByteArray(), "text/plain; charset=utf-8")
    }

    // ---- helpers ----

    private fun device(ex: HttpExchange): Device = optionalDevice(ex, required = true)!!

    /** The device of the bearer; none when no Authorization header and not [required]. */
    private fun optionalDevice(ex: HttpExchange, required: Boolean = false): Device? {
        val header = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.isNotBlank() } ?: if (required) throw unauthorized("Missing bearer token") else return null
        val token = tokens[header.removePrefix("Bearer ").takeIf { header.startsWith("Bearer ") }] ?: throw unauthorized("Unknown access token")
        if (System.currentTimeMillis() >= token.expiresAt) throw unauthorized("Access token expired")
        val device = devices[token.deviceId] ?: throw unauthorized("Unknown device")
        if (isBlocked(device)) throw blocked()
        return device
    }

    private fun isBlocked(device: Device) = device.blocked || data().getAsJsonArray("blockedDevices")?.any { it.asInt == device.id } == true
    private fun activeSessions() = sessions.values.filter { !it.ended && it.expiresAt.isAfter(Instant.now()) }
    private fun activeSession(device: Device) = activeSessions().lastOrNull { it.deviceId == device.id }
    private fun requireSession(device: Device) = activeSession(device) ?: throw sessionEnded()
    private fun classroom() = data().getAsJsonObject("classroom")

    private fun pending(userCode: String): Pairing {
        val pairing = pairings.values.lastOrNull { it.userCode == userCode } ?: throw ApiError(404, "PAIRING_NOT_FOUND", "No pairing with code $userCode")
        if (pairing.status == "authorization_pending" && System.currentTimeMillis() >= pairing.expiresAt) pairing.status = "expired"
        if (pairing.status != "authorization_pending") throw ApiError(409, "PAIRING_NOT_PENDING", "Pairing $userCode is ${pairing.status}")
        return pairing
    }

    private fun data(): JsonObject {
        val stamp = dataFile.lastModified()
        if (stamp != dataStamp) {
            data = JsonParser.parseString(dataFile.readText()).asJsonObject
            dataStamp = stamp
        }
        return data
    }

    private fun saveDevices() = write("devices.json", gson.toJson(devices.values))

    private fun write(name: String, text: String) = write(name, text.toByteArray())
    private fun write(name: String, bytes: ByteArray) = File(storeDir, name).apply { parentFile.mkdirs() }.writeBytes(bytes)
    private fun append(name: String, line: String) = File(storeDir, name).apply { parentFile.mkdirs() }.appendText(line + "\n")

    private fun ok(data: Any?) = json(200, obj("success" to true, "data" to data, "timestamp" to Instant.now().toString()))
    private fun json(status: Int, body: JsonElement) = Reply(status, gson.toJson(body).toByteArray())
    private fun obj(vararg fields: Pair<String, Any?>) = gson.toJsonTree(linkedMapOf(*fields)).asJsonObject
    private fun pick(from: JsonObject, vararg names: String) = JsonObject().apply { names.forEach { add(it, from.get(it) ?: JsonNull.INSTANCE) } }

    private fun parse(body: ByteArray): JsonObject = try {
        JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
    } catch (e: RuntimeException) {
        throw invalid("body must be a JSON object")
    }

    private fun need(method: String, wanted: String) {
        if (method != wanted) throw ApiError(405, "METHOD_NOT_ALLOWED", "Use $wanted")
    }

    private fun invalid(message: String) = ApiError(400, "VALIDATION_ERROR", message, listOf(message))
    private fun unauthorized(message: String) = ApiError(401, "TV_TOKEN_INVALID", message)
    private fun blocked() = ApiError(403, "TV_DEVICE_BLOCKED", "This TV device has been blocked by the administrator")
    private fun sessionEnded() = ApiError(403, "TV_SESSION_ENDED", "This class has ended")

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun sign(text: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(urlKey, "HmacSHA256")) }
        .doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.int(name: String, default: Int? = null): Int = get(name)?.takeIf { it.isJsonPrimitive }?.asInt ?: default ?: error("missing $name in data")
    private fun JsonObject.bool(name: String): Boolean = get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    private companion object {
        val PASSWORD = "changeit".toCharArray()
        val HEX64 = Regex("[0-9a-f]{64}")
        val SAFE_ID = Regex("[A-Za-z0-9._-]{1,80}")
        val CATEGORIES = setOf("lifecycle", "auth", "network", "course", "player", "update", "input", "runtime", "crash", "selfcheck")
    }
}

/** Starts the stand-in: `--port N` (default 8443), `--data FILE`, `--store DIR`. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val home = runCatching { File(BackendStandIn::class.java.protectionDomain.codeSource.location.toURI()).parentFile.parentFile }
        .getOrNull()?.takeIf { File(it, "data.json").isFile } ?: File("stubs/backend")
    val standIn = BackendStandIn(
        dataFile = File(options["data"] ?: File(home, "data.json").path),
        storeDir = File(options["store"] ?: File(home, "target/store").path),
        port = options["port"]?.toInt() ?: 8443,
    )
    standIn.start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("Backend stand-in (not the real server) listening on ${standIn.origin}")
    println("  app settings: -Dtv.api.origin=${standIn.origin} -Dtv.update.manifest.url=${standIn.updateManifestUrl}")
    println("  trust store:  -Djavax.net.ssl.trustStore=${File(home, "tls/truststore.p12").absolutePath} -Djavax.net.ssl.trustStorePassword=changeit")
    println("  data: ${File(options["data"] ?: File(home, "data.json").path).absolutePath}   store: ${File(options["store"] ?: File(home, "target/store").path).absolutePath}")
    println("  teacher side: ${standIn.origin}/teacher/ (status: codes, devices, classes)")
    println("    approve: ${standIn.origin}/teacher/approve?code=CODE[&teacher=ID]   deny: /teacher/deny?code=CODE   expire: /teacher/expire?code=CODE")
    println("    end class: /teacher/end[?device=ID]   block: /teacher/block[?device=ID][&blocked=false]   expire tokens: /teacher/expire-tokens   collect logs: /teacher/collect")
    Thread.currentThread().join()
}
