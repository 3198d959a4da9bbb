/*
 * STAND-IN, not product code: the platform server that the launcher pairs with (pairing, tokens,
 * rules, manifest and banner creatives, heartbeats, update info and APK, platform/meta). It is a
 * small JDK HttpServer on 127.0.0.1 for the tests and the README's start run, which point the app
 * at it with the system property "tvlauncher.platform". Its answers come from the requests and from
 * the data files in stubs/platform ({{base}} there becomes this server's own address).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PlatformStandIn(private val data: File = File("stubs/platform")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** Seconds a new jwt stays valid. */
    @Volatile var tokenLifetimeSec = 3600L

    /** The expires_in that platform/meta answers. */
    @Volatile var metaLifetimeSec = 3600L

    /** What app/version offers; read from version.json. */
    @Volatile var offeredVersion = JSONObject(file("version.json"))

    val pairedSsaids = CopyOnWriteArrayList<String>()
    val beats = CopyOnWriteArrayList<JSONObject>()
    private val jwtExpiry = ConcurrentHashMap<String, Long>()
    private val refreshOwners = ConcurrentHashMap<String, String>()

    init {
        val api = "/public/api/v1"
        handle("$api/device/pair") { ex, body ->
            val ssaid = body.optString("ssaid")
            if (ssaid.isBlank()) return@handle 400 to JSONObject().put("error", "ssaid required")
            val refresh = UUID.randomUUID().toString()
            refreshOwners[refresh] = ssaid
            pairedSsaids += ssaid
            log("paired $ssaid")
            200 to issueJwt()
                .put("refresh_token", refresh)
                .put("public_ip", ex.remoteAddress.address.hostAddress)
                .put("ssaid", ssaid)
        }
        handle("$api/device/refresh") { _, body ->
            if (refreshOwners[body.optString("refresh_token")] == null) 401 to JSONObject().put("error", "unknown refresh token")
            else 200 to issueJwt()
        }
        handle("$api/device/rules", authorized = true) { _, _ -> 200 to JSONObject(file("rules.json")) }
        handle("$api/device/manifest", authorized = true) { _, _ -> 200 to JSONObject(file("manifest.json")) }
        handle("$api/device/heartbeat", authorized = true) { _, body ->
            beats += body
            log("heartbeat #${beats.size} $body")
            200 to JSONObject().put("ok", true)
        }
        handle("$api/app/version") { _, _ -> 200 to offeredVersion }
        handle("$api/platform/meta") { _, _ ->
            200 to JSONObject().put("platform_base_url", base).put("asset_prefix", "/uploads").put("expires_in", metaLifetimeSec)
        }
        server.createContext("/uploads/") { ex ->
            val f = File(data, ex.requestURI.path.removePrefix("/uploads/"))
            if (!f.isFile) send(ex, 404, "{}".toByteArray(), "application/json")
            else if (f.extension == "json") send(ex, 200, file(f.name).toByteArray(), "application/json")
            else send(ex, 200, f.readBytes(), if (f.extension == "png") "image/png" else "application/octet-stream")
        }
        server.start()
    }

    /** Points the app's ApiClient at this server. */
    fun pointApp(): PlatformStandIn = apply { System.setProperty("tvlauncher.platform", base) }

    override fun close() = server.stop(0)

    private fun issueJwt(): JSONObject {
        val jwt = UUID.randomUUID().toString()
        val expiresAt = System.currentTimeMillis() / 1000 + tokenLifetimeSec
        jwtExpiry[jwt] = expiresAt
        return JSONObject().put("jwt", jwt).put("expires_at", expiresAt)
    }

    private fun file(name: String) = File(data, name).readText().replace("{{base}}", base)

    private fun handle(path: String, authorized: Boolean = false, answer: (HttpExchange, JSONObject) -> Pair<Int, JSONObject>) {
        server.createContext(path) { ex ->
            val jwt = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val expiry = jwt?.let { jwtExpiry[it] } ?: 0L
            val (code, json) = if (authorized && expiry <= System.currentTimeMillis() / 1000) {
                401 to JSONObject().put("error", "missing or expired jwt")
            } else {
                val text = ex.requestBody.readBytes().decodeToString()
                answer(ex, if (text.isBlank()) JSONObject() else JSONObject(text))
            }
            send(ex, code, json.toString().toByteArray(), "application/json")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun log(line: String) = println("[platform stand-in] $line")
}
