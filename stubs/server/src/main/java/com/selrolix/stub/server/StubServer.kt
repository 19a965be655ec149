// A stand-in for the SelroLix server, written for tests and local runs; it holds no canned answers.
package com.selrolix.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Plain HTTP stand-in for the SelroLix server, on 127.0.0.1. Every answer is computed from the
 * data folder and the request; nothing is canned.
 *
 * Endpoints (paths as the SDK builds them; the SDK's hosts differ, tests point them all here):
 * - POST `api/Authentication/Authenticate`, POST `api/Activation/Activate`: always 401 (no token
 *   or key is ever issued; every caller maps 401 to ActivationDenied).
 * - Paths under `api/Mobile/` and `odata/` need `Authorization: Bearer <non-empty>`, else 401.
 *   Other POST paths (tracker, BLE telemetry and usage-log addresses from settings) need none,
 *   as those uploaders send no token.
 * - POST `api/Mobile/Handshake`: HandshakeResult JSON (see [handshake]).
 * - GET `odata/Buildings?$expand=floors&$filter=latitude gt S and latitude lt N and ...`:
 *   `{"value":[...]}` of the stored building records matching every `and`-ed clause
 *   (`eq ne gt ge lt le` on any numeric field); `floors` only with `$expand=floors`.
 * - GET `api/Mobile/DownloadMapFile?id&version`, `DownloadFloorImage?id&version`,
 *   `DownloadAuxiliaryFile?type&name&version[&beta=true]`, `DownloadResourceFile?name&version[&beta=true]`:
 *   200 + bytes when the newest stored version is above the client's `version`, else 204;
 *   404 when nothing is stored. A stored folder is sent as a zip. Header `X-Metadata: {"version":"N"}`.
 * - GET `api/Mobile/DownloadTileFile?zoom&x&y&version`: as above, but 205 when the tile is empty
 *   (0-byte file, or no file at all).
 * - GET `api/Mobile/GetAuxiliaryFileInfo?type&name&version[&beta=true]`: `{"length":L,"version":N}`
 *   of the newest stored version (L = bytes a download would carry); `{"length":0,"version":0}`
 *   when unknown (the SDK reads remote version 0 as "no remote file").
 * - Any other POST: the body (for multipart, the part named "file") is kept, see [received].
 *
 * Data folder (`<stem>.<ver><suffix>`: ver is an unsigned decimal, the highest one wins):
 * ```
 * buildings/<any>.json                  BuildingInfo JSON {id, name, ready, latitude, longitude,
 *                                       floors:[FloorInfo...], creationTime, finalizationTime};
 *                                       served verbatim (id defaults to the file name)
 * maps/<buildingId>.<ver>               map file
 * tiles/<zoom>_<x>_<y>.<ver>            tile file; 0 bytes = empty tile
 * images/<floorId>.<ver>.png            floor image
 * aux/<type>/<name>.<ver>               auxiliary file, or folder (zipped, e.g. for a .pkg name)
 * resources/<name>.<ver>                resource folder (zipped) or ready zip file
 * beta/aux/..., beta/resources/...      also considered when the request has beta=true
 * handshake/config.<ver>                core configuration (bytes, sent Base64)
 * handshake/calibration.<ver>           model calibration (bytes, sent Base64)
 * handshake/settings.json               {"version": N, "settings": {"<name>": <any JSON>, ...}}
 * received/<path with / as _>/<n>       written by the server: bodies it was sent (n = 1, 2, ...)
 * ```
 */
class StubServer(val dataDir: File, private val requestedPort: Int = 0) : AutoCloseable {
    constructor(dataDir: Path, port: Int = 0) : this(dataDir.toFile(), port)
    constructor(dataDir: String, port: Int = 0) : this(File(dataDir), port)

    /** Called with one line per request when set (main sets it to print). */
    var log: ((String) -> Unit)? = null

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val kept = HashMap<String, MutableList<ByteArray>>()

    val port: Int get() = checkNotNull(server) { "not started" }.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(): StubServer {
        check(server == null) { "already started" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        s.executor = pool
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    override fun close() = stop()

    /** Bodies POSTed to [path] ("api/Mobile/Trace", "/track" or a full URL) since start, oldest first. */
    fun received(path: String): List<ByteArray> {
        val p = if (path.contains("://")) URI(path).path else path
        return synchronized(kept) { kept[keyOf(p)]?.toList() ?: emptyList() }
    }

    private class Reply(val status: Int, val body: ByteArray? = null, val type: String? = null, val meta: String? = null)

    private fun text(status: Int, message: String) = Reply(status, message.encodeToByteArray(), "text/plain; charset=utf-8")
    private fun json(e: JsonElement) = Reply(200, e.toString().encodeToByteArray(), "application/json; charset=utf-8")
    private fun meta(v: UInt) = """{"version":"$v"}"""

    private class BadRequest(message: String) : Exception(message)

    private fun handle(ex: HttpExchange) {
        try {
            val reply = try {
                route(ex)
            } catch (e: BadRequest) {
                text(400, e.message ?: "bad request")
            } catch (e: Exception) {
                text(500, e.toString())
            }
            log?.invoke("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
            reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
            reply.meta?.let { ex.responseHeaders.set("X-Metadata", it) }
            val body = reply.body
            if (body == null || body.isEmpty() || reply.status == 204 || reply.status == 205) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, body.size.toLong())
                ex.responseBody.write(body)
            }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trim('/')
        val method = ex.requestMethod.uppercase()
        val q = parseQuery(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        if (method == "POST" && (path == "api/Authentication/Authenticate" || path == "api/Activation/Activate")) {
            return text(401, "licence refused by the stand-in")
        }
        if (path.startsWith("api/Mobile/") || path.startsWith("odata/")) {
            val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
            if (!Regex("""^Bearer\s+\S+""", RegexOption.IGNORE_CASE).containsMatchIn(auth)) return text(401, "bearer token required")
        }
        fun arg(name: String) = q[name]?.takeIf { it.isNotEmpty() } ?: throw BadRequest("missing $name")
        fun name(n: String) = arg(n).also { if (it.contains('/') || it.contains('\\') || it == "..") throw BadRequest("bad $n") }
        fun num(n: String) = arg(n).toIntOrNull()?.toString() ?: throw BadRequest("bad $n")
        fun ver() = arg("version").toUIntOrNull() ?: throw BadRequest("bad version")
        val beta = q["beta"].equals("true", ignoreCase = true)
        return when ("$method $path") {
            "POST api/Mobile/Handshake" -> handshake(body)
            "GET odata/Buildings" -> buildings(q)
            "GET api/Mobile/DownloadMapFile" -> download(newest("maps", name("id")), ver())
            "GET api/Mobile/DownloadFloorImage" -> download(newest("images", name("id"), ".png"), ver())
            "GET api/Mobile/DownloadTileFile" -> {
                val found = newest("tiles", "${num("zoom")}_${num("x")}_${num("y")}")
                if (found == null || (found.first.isFile && found.first.length() == 0L)) Reply(205, meta = found?.let { meta(it.second) })
                else download(found, ver())
            }
            "GET api/Mobile/DownloadAuxiliaryFile" -> download(newest("aux/${num("type")}", name("name"), beta = beta), ver())
            "GET api/Mobile/GetAuxiliaryFileInfo" -> {
                val found = newest("aux/${num("type")}", name("name"), beta = beta)
                json(buildJsonObject {
                    put("length", found?.let { payload(it.first).size.toLong() } ?: 0L)
                    put("version", found?.second?.toLong() ?: 0L)
                })
            }
            "GET api/Mobile/DownloadResourceFile" -> download(newest("resources", name("name"), beta = beta), ver())
            "POST api/Mobile/Trace" -> {
                if (runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonArray }.isFailure) throw BadRequest("expected a JSON list")
                keep(path, body)
            }
            else -> if (method == "POST") keep(path, multipartPart(ex.requestHeaders.getFirst("Content-Type"), body, "file") ?: body)
            else text(404, "no such endpoint: $method /$path")
        }
    }

    /**
     * Each part (configuration, calibration, settings) carries the newest stored version (0 when
     * none is stored, which tells the SDK to drop its copy) and its content only when the client's
     * version is older. Settings values go out as their JSON text, since the SDK decodes the map as
     * Map<String, String> and each value again with its own type; a `license` setting is never sent.
     */
    private fun handshake(body: ByteArray): Reply {
        val req = runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrNull()
            ?: throw BadRequest("expected a HandshakeRequest JSON object")
        fun client(key: String) = (req[key] as? JsonPrimitive)?.content?.toUIntOrNull() ?: 0u
        val cfg = newest("handshake", "config")
        val cal = newest("handshake", "calibration")
        val stored = File(dataDir, "handshake/settings.json").takeIf { it.isFile }
            ?.let { Json.parseToJsonElement(it.readText()).jsonObject }
        val settingsVersion = (stored?.get("version") as? JsonPrimitive)?.content?.toUInt() ?: 0u
        val settings = (stored?.get("settings") as? JsonObject)
            ?.takeIf { settingsVersion != 0u && client("settingsVersion") < settingsVersion }
            ?.let { s -> JsonObject(s.filterKeys { it != "license" }.mapValues { JsonPrimitive(it.value.toString()) }) }
        fun content(found: Pair<File, UInt>?, clientVersion: UInt): JsonElement =
            if (found != null && clientVersion < found.second) JsonPrimitive(Base64.getEncoder().encodeToString(found.first.readBytes()))
            else JsonNull
        return json(buildJsonObject {
            put("configFile", content(cfg, client("configVersion")))
            put("configVersion", cfg?.second?.toLong() ?: 0L)
            put("modelCalibrationData", content(cal, client("modelCalibrationVersion")))
            put("modelCalibrationVersion", cal?.second?.toLong() ?: 0L)
            put("settings", settings ?: JsonNull)
            put("settingsVersion", settingsVersion.toLong())
        })
    }

    private fun buildings(q: Map<String, String>): Reply {
        val expand = q["\$expand"]?.split(',')?.any { it.trim() == "floors" } == true
        val clauses = parseFilter(q["\$filter"]) ?: throw BadRequest("unsupported \$filter")
        val files = File(dataDir, "buildings").listFiles { f -> f.isFile && f.name.endsWith(".json") }?.sortedBy { it.name }
        val value = files.orEmpty().map { f ->
            val b = Json.parseToJsonElement(f.readText()).jsonObject
            if ("id" in b) b else JsonObject(b + ("id" to JsonPrimitive(f.name.removeSuffix(".json"))))
        }.filter { b ->
            clauses.all { (field, op, x) ->
                val v = (b[field] as? JsonPrimitive)?.doubleOrNull ?: return@all false
                when (op) { "eq" -> v == x; "ne" -> v != x; "gt" -> v > x; "ge" -> v >= x; "lt" -> v < x; else -> v <= x }
            }
        }.map { if (expand) it else JsonObject(it - "floors") }
        return json(JsonObject(mapOf("value" to JsonArray(value))))
    }

    private fun download(found: Pair<File, UInt>?, clientVersion: UInt): Reply = when {
        found == null -> text(404, "not stored")
        clientVersion >= found.second -> Reply(204, meta = meta(found.second))
        else -> Reply(200, payload(found.first), "application/octet-stream", meta(found.second))
    }

    /** Newest `<stem>.<ver><suffix>` under [dir] (and under `beta/<dir>` when [beta]). */
    private fun newest(dir: String, stem: String, suffix: String = "", beta: Boolean = false): Pair<File, UInt>? =
        listOfNotNull(File(dataDir, dir), if (beta) File(dataDir, "beta/$dir") else null)
            .flatMap { it.listFiles()?.toList().orEmpty() }
            .mapNotNull { f ->
                val n = f.name
                if (n.length <= stem.length + 1 + suffix.length || !n.startsWith("$stem.") || !n.endsWith(suffix)) null
                else n.substring(stem.length + 1, n.length - suffix.length).toUIntOrNull()?.let { f to it }
            }
            .maxByOrNull { it.second }

    private fun keep(path: String, data: ByteArray): Reply {
        val key = keyOf(path)
        synchronized(kept) {
            val dir = File(dataDir, "received/$key").apply { mkdirs() }
            val n = (dir.list().orEmpty().mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0) + 1
            File(dir, n.toString()).writeBytes(data)
            kept.getOrPut(key) { mutableListOf() }.add(data)
        }
        return Reply(200)
    }

    private fun keyOf(path: String) = path.trim('/').replace('/', '_')
}

/** By hand: `main(dataDir [port])`; port 0 (default) takes any free port. Runs until killed. */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: StubServer DATA_DIR [PORT]" }
    val server = StubServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
    server.log = { System.err.println(it) }
    server.start()
    println("SelroLix stand-in serving ${server.dataDir.absolutePath} at ${server.url}")
    Thread.sleep(Long.MAX_VALUE)
}
