// Stands in for the BrasaVex gateway server (HTTP login/logout/password/file download and the
// JSON-RPC WebSocket at /ws) and, when an ASR key is given, for the cloud speech endpoint
// (SpeechStandIn.kt). Loopback only; built on OkHttp's MockWebServer. Started by `main` (see
// README "Gateway stand-in") or in-process by tests:
//
//     val gw = GatewayStandIn(GatewayStandIn.Settings(workspace = dir, skills = skillsDir)).start()
//     gw.baseUrl            // http://127.0.0.1:<free port>
//     gw.rpcs("session/prompt")   // params of every session/prompt it received
//     gw.close()
package com.brasavex.stubs.gateway

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class GatewayStandIn(val settings: Settings) : Closeable {

    /** port 0 = a free loopback port; asrKey null = no speech endpoint. */
    data class Settings(
        val port: Int = 0,
        val accounts: Map<String, String> = mapOf("demo" to "demo123"),
        val workspace: File,
        val skills: File,
        val asrPort: Int = 0,
        val asrKey: String? = null,
        val trustStore: File? = null,
        val log: Boolean = false,
    )

    /** One thing the stand-in received: kind "http" (name = "METHOD /path"), "rpc" (name = method) or "asr". */
    data class Received(val kind: String, val name: String, val user: String?, val params: JsonObject?)

    private val server = MockWebServer()
    private var speech: SpeechStandIn? = null
    private val record = ArrayDeque<Received>()
    private val passwords = ConcurrentHashMap(settings.accounts)
    private val cookies = ConcurrentHashMap<String, String>()            // gwsid -> user
    private val pwFailures = ConcurrentHashMap<String, Pair<Int, Long>>() // user -> (fails, since)
    internal val conns = ConcurrentHashMap.newKeySet<Conn>()
    internal val rpc = GatewayRpc(this)

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"
    /** `https://127.0.0.1:<port>/v1`, or null when the speech endpoint is off. */
    val asrEndpoint: String? get() = speech?.endpoint

    /** When set, every /ws upgrade is answered with this HTTP status (e.g. 502: no work container). */
    @Volatile var refuseUpgrades: Int? = null

    /** When set, every session/prompt is refused with this error code (e.g. "agent-busy"). */
    @Volatile var refusePrompts: String? = null

    /** Closes every open socket, as a network drop or a restart would; logins stay valid. */
    fun dropConnections() = conns.forEach { it.ws.close(1001, "dropped") }

    /** Expires every login of [user] (as a server-side revocation): its sockets close, its next upgrade gets 401. */
    fun expireLogins(user: String) = cookies.filterValues { it == user }.keys.forEach { revoke(it) }

    /** Snapshot of everything received so far (the last 2000). */
    fun received(): List<Received> = synchronized(record) { record.toList() }

    /** params of every RPC [method] received, oldest first. */
    fun rpcs(method: String): List<JsonObject> = received().filter { it.kind == "rpc" && it.name == method }.mapNotNull { it.params }

    internal fun note(kind: String, name: String, user: String?, params: JsonObject?) {
        synchronized(record) {
            record.addLast(Received(kind, name, user, params))
            while (record.size > 2000) record.removeFirst()
        }
        if (settings.log) println("[gateway] $kind $name${user?.let { " ($it)" } ?: ""}")
    }

    fun start(): GatewayStandIn {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        settings.workspace.mkdirs(); settings.skills.mkdirs()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                server.takeRequest(0, java.util.concurrent.TimeUnit.MILLISECONDS) // MockWebServer's own queue stays empty
                return route(request)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), settings.port)
        settings.asrKey?.let { key ->
            speech = SpeechStandIn(key, settings.asrPort, settings.trustStore, this).also { it.start() }
        }
        return this
    }

    override fun close() {
        rpc.shutdown()
        conns.forEach { it.ws.close(1001, "stand-in stopping") }
        speech?.close()
        server.shutdown()
    }

    // ---- HTTP ----

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl
        val path = url?.encodedPath ?: "/"
        val cookieUser = gwsidOf(req)?.let { cookies[it] }
        note("http", "${req.method} $path", cookieUser, null)
        return when {
            path == "/login" && req.method == "GET" ->
                MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<form method=post action=/login><input name=username><input name=password type=password><button>Sign in</button></form>")
            path == "/login" && req.method == "POST" -> login(req)
            path == "/logout" && req.method == "POST" -> {
                gwsidOf(req)?.let { revoke(it) }
                MockResponse().setResponseCode(204)
            }
            path == "/api/account/password" && req.method == "POST" -> changePassword(req, cookieUser)
            path == "/files" && req.method == "GET" -> {
                if (cookieUser == null) return MockResponse().setResponseCode(401)
                val file = rpc.redeemTicket(url?.queryParameter("ticket").orEmpty(), cookieUser)
                    ?: return MockResponse().setResponseCode(404).setBody("ticket not found")
                MockResponse().setHeader("Content-Type", "application/octet-stream")
                    .setBody(Buffer().write(file.readBytes()))
            }
            path == "/ws" -> {
                if (!req.getHeader("Upgrade").equals("websocket", ignoreCase = true)) return MockResponse().setResponseCode(400)
                refuseUpgrades?.let { return MockResponse().setResponseCode(it) }
                val gwsid = gwsidOf(req)
                val user = gwsid?.let { cookies[it] } ?: return MockResponse().setResponseCode(401)
                MockResponse().withWebSocketUpgrade(Conn(user, gwsid))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun form(req: RecordedRequest): Map<String, String> =
        req.body.clone().readUtf8().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun login(req: RecordedRequest): MockResponse {
        val f = form(req)
        val user = f["username"]?.trim().orEmpty()
        if (user.isEmpty() || passwords[user] == null || passwords[user] != f["password"]) {
            return MockResponse().setResponseCode(401).setBody("wrong username or password")
        }
        val token = randomToken()
        cookies[token] = user
        return MockResponse().setResponseCode(302).setHeader("Location", "/")
            .setHeader("Set-Cookie", "gwsid=$token; Path=/; HttpOnly; SameSite=Lax")
    }

    private fun jsonError(status: Int, code: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
            .setBody("""{"error":{"code":"$code"}}""")

    private fun changePassword(req: RecordedRequest, user: String?): MockResponse {
        if (user == null) return MockResponse().setResponseCode(401)
        val now = System.currentTimeMillis()
        val (fails, since) = pwFailures[user] ?: (0 to now)
        if (fails >= 5 && now - since < 60_000) return jsonError(429, "too-many-attempts")
        val body = runCatching { Json.parseToJsonElement(req.body.clone().readUtf8()) as JsonObject }.getOrNull()
        val old = body?.get("oldPassword")?.strOrNull()
        val new = body?.get("newPassword")?.strOrNull()
        if (old == null || new == null) return jsonError(400, "bad-request")
        if (passwords[user] != old) {
            pwFailures[user] = (if (now - since < 60_000) fails + 1 else 1) to (if (now - since < 60_000) since else now)
            return jsonError(403, "old-password-wrong")
        }
        pwFailures.remove(user)
        if (new.length < 6) return jsonError(400, "password-too-short")
        if (new == old) return jsonError(400, "same-password")
        passwords[user] = new
        cookies.entries.filter { it.value == user }.forEach { revoke(it.key) }
        return MockResponse().setResponseCode(204)
    }

    /** Forgets a gwsid and closes its sockets, so the client's next upgrade gets 401. */
    private fun revoke(gwsid: String) {
        cookies.remove(gwsid)
        conns.filter { it.gwsid == gwsid }.forEach { it.ws.close(1008, "credential revoked") }
    }

    private fun gwsidOf(req: RecordedRequest): String? =
        req.getHeader("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("gwsid=") }?.substringAfter("gwsid=")?.takeIf { it.isNotBlank() }

    // ---- WebSocket / JSON-RPC framing ----

    inner class Conn(val user: String, val gwsid: String) : WebSocketListener() {
        lateinit var ws: WebSocket

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            conns.add(this)
            rpc.onConnected(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not a single JSON object is dropped without any reply. That includes
            // malformed JSON and batch arrays. JSON-RPC 2.0 answers a parse error with code -32700
            // and a null id, and it accepts a batch array of requests.
            val msg = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
            // Only numeric ids get a reply; a request whose id is a string is dropped here,
            // although JSON-RPC 2.0 allows string ids and answers them like numeric ones.
            val id = (msg["id"] as? JsonPrimitive)?.longOrNull ?: return
            // A message with an id but no string method is dropped silently; JSON-RPC 2.0 answers
            // such a request with a -32600 invalid-request error.
            val method = msg["method"]?.strOrNull() ?: return
            // Params sent as an array, which JSON-RPC 2.0 allows for by-position arguments, are
            // treated here as an empty object.
            val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
            note("rpc", method, user, params)
            val reply = try {
                buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", rpc.handle(this@Conn, id, method, params)) }
            } catch (e: RpcError) {
                buildJsonObject {
                    put("jsonrpc", "2.0"); put("id", id)
                    put("error", buildJsonObject {
                        put("code", if (e.code == "method-not-found") -32601 else -32000)
                        put("message", e.message)
                        put("data", buildJsonObject { put("code", e.code); e.details?.let { put("details", it) } })
                    })
                }
            } catch (e: Exception) {
                buildJsonObject {
                    put("jsonrpc", "2.0"); put("id", id)
                    put("error", buildJsonObject { put("code", -32603); put("message", "internal error: ${e.javaClass.simpleName} ${e.message}") })
                }
            }
            webSocket.send(reply.toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            conns.remove(this); webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { conns.remove(this) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { conns.remove(this) }

        fun notify(method: String, params: JsonObject) {
            ws.send(buildJsonObject { put("jsonrpc", "2.0"); put("method", method); put("params", params) }.toString())
        }
    }

    /** Sends a notification to every open socket of [user]. */
    internal fun notifyUser(user: String, method: String, params: JsonObject) {
        conns.filter { it.user == user }.forEach { it.notify(method, params) }
    }

    companion object {
        private val random = SecureRandom()

        internal fun randomToken(bytes: Int = 24): String =
            ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        /**
         * `--port 3009 --user demo:demo123 [--user b:pw …] --workspace DIR --skills DIR
         *  [--asr-port 3003 --asr-key KEY --truststore FILE.jks]`
         */
        @JvmStatic
        fun main(args: Array<String>) {
            // Maven's -Dexec.arguments="--port 3009 …" may hand them over as one string.
            val opts = args.flatMap { it.trim().split(Regex("\\s+")) }.filter { it.isNotEmpty() }.chunked(2).map { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
            fun one(k: String) = opts.lastOrNull { it.first == k }?.second
            val accounts = opts.filter { it.first == "user" }.associate { it.second.substringBefore(':') to it.second.substringAfter(':') }
            val tmp = File(System.getProperty("java.io.tmpdir"))
            val gw = GatewayStandIn(Settings(
                port = one("port")?.toInt() ?: 3009,
                accounts = accounts.ifEmpty { mapOf("demo" to "demo123") },
                workspace = File(one("workspace") ?: File(tmp, "brasavex-ws").path).absoluteFile,
                skills = File(one("skills") ?: File(tmp, "brasavex-skills").path).absoluteFile,
                asrPort = one("asr-port")?.toInt() ?: 3003,
                asrKey = one("asr-key"),
                trustStore = File(one("truststore") ?: File(tmp, "brasavex-asr-truststore.jks").path).absoluteFile,
                log = true,
            )).start()
            println("[gateway] listening on ${gw.baseUrl} (ws ${gw.baseUrl.replace("http", "ws")}/ws) accounts=${gw.settings.accounts.keys}")
            println("[gateway] workspace=${gw.settings.workspace} skills=${gw.settings.skills}")
            gw.asrEndpoint?.let {
                println("[gateway] speech endpoint $it (key given by --asr-key); trust its certificate with -Djavax.net.ssl.trustStore=${gw.settings.trustStore}")
            }
            Runtime.getRuntime().addShutdownHook(Thread { gw.close() })
            Thread.currentThread().join()
        }
    }
}

/** A business error: `error.data.code` = [code], `error.data.details` = [details]. */
class RpcError(val code: String, override val message: String, val details: JsonObject? = null) : Exception(message)

internal fun kotlinx.serialization.json.JsonElement.strOrNull(): String? =
    (this as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content
