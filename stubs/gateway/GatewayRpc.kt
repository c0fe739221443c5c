// Stands in for the gateway's JSON-RPC methods on /ws: sessions and their event logs, workspaces,
// models/presets, queue, feedback, references, search, workspace files, uploads, skills and
// sub-agents, kept in memory (files and skills live in the folders given as settings). Agent turns
// are in StandInAgent.kt.
package com.brasavex.stubs.gateway

import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Upload(val name: String, val bytes: ByteArray, val mediaType: String?)

internal class Session(val id: String, val owner: String, var cwd: File, var workspaceId: String?, val parentId: String? = null) {
    var title = ""
    var updatedAt = System.currentTimeMillis()
    val events = ArrayList<JsonObject>()
    var seq = 0L
    var turn = 0
    var running = false
    var turnJob: kotlinx.coroutines.Job? = null
    val queue = ArrayList<JsonObject>()                 // {id, content, rpcId}
    var provider = GatewayRpc.PROVIDER
    var model = GatewayRpc.MODELS.first()
    var effort: String? = null
    var preset = "default"
    var question: StandInAgent.PendingQuestion? = null
    val uploads = HashMap<String, Upload>()             // receiptId / attachmentId -> bytes
    val jobs = LinkedHashMap<String, JsonObject>()
    val children = ArrayList<String>()
    val feedback = HashMap<String, Pair<String, String>>() // messageId -> (rating, version)
    val hasMessages get() = events.any { it.str("type") == "user/message" }
}

internal class Workspace(val id: String, val owner: String, var title: String, val path: File)

internal class GatewayRpc(val gw: GatewayStandIn) {
    companion object {
        const val PROVIDER = "standin"
        val MODELS = listOf("plain-1", "plain-lite")
        val PRESETS = listOf(
            Triple("default", "默认", "Answers with reasoning, tools on the documented prompts"),
            Triple("concise", "简洁", "Answers in one line, without reasoning"),
        )
        val CATEGORIES = setOf("task-result", "instruction-following", "product-interaction", "service-stability",
            "resource-cost", "security-privacy-permission", "other")
    }

    val root: File = gw.settings.workspace.canonicalFile
    val lock = Any()
    val sessions = LinkedHashMap<String, Session>()
    val workspaces = ArrayList<Workspace>()
    val archived = HashMap<String, MutableSet<String>>()     // user -> session ids
    private class Chunked(val s: Session, val name: String, val total: Long, val mediaType: String?, var next: Int = 0) {
        val buf = java.io.ByteArrayOutputStream()
    }
    private val chunked = HashMap<String, Chunked>()
    private val tickets = HashMap<String, Triple<String, File, Long>>() // ticket -> (user, file, expires)
    private val notes = ArrayList<JsonObject>()
    private var counter = 0
    private var version = 0
    val agent = StandInAgent(this)

    fun newId(prefix: String) = synchronized(lock) { "$prefix-${++counter}-${GatewayStandIn.randomToken(3)}" }
    fun shutdown() = agent.shutdown()

    // ---- events and notifications (StandInAgent uses these) ----

    fun notify(s: Session, method: String, params: JsonObject) = gw.notifyUser(s.owner, method, params)

    /** Appends an event to the session log with the next seq and pushes it as session/event. */
    fun emit(s: Session, type: String, data: JsonObject, view: JsonObject? = null): Long = synchronized(lock) {
        val event = buildJsonObject { put("seq", ++s.seq); put("type", type); put("time", System.currentTimeMillis()); put("data", data) }
        s.events.add(event); s.updatedAt = System.currentTimeMillis()
        notify(s, "session/event", buildJsonObject { put("sessionId", s.id); put("event", event); view?.let { put("view", it) } })
        s.seq
    }

    fun onConnected(c: GatewayStandIn.Conn) = synchronized(lock) {
        for (s in sessions.values.filter { it.owner == c.user }) {
            if (s.queue.isNotEmpty()) c.notify("session/queue", queueParams(s))
            if (s.jobs.isNotEmpty()) c.notify("session/jobs", jobsParams(s))
            s.question?.let { c.notify("question/requested", it.params) }
        }
    }

    fun queueParams(s: Session) = buildJsonObject {
        put("sessionId", s.id)
        put("items", JsonArray(s.queue.map { q -> buildJsonObject { put("id", q["id"]!!); put("content", q["content"]!!) } }))
    }

    fun jobsParams(s: Session) = buildJsonObject { put("sessionId", s.id); put("jobs", JsonArray(s.jobs.values.toList())) }

    // ---- dispatch ----

    fun handle(c: GatewayStandIn.Conn, id: Long, method: String, p: JsonObject): JsonObject = synchronized(lock) {
        val u = c.user
        when (method) {
            "host/describe" -> obj("cwd" to root.path, "provider" to PROVIDER, "model" to MODELS.first())
            "initialize" -> {
                if (p.str("protocolVersion") != "0.3.0") throw RpcError("protocol-mismatch", "protocolVersion 0.3.0 expected")
                obj("protocolVersion" to "0.3.0", "cwd" to root.path)
            }
            "llm/models" -> catalog(null)
            "session/models" -> catalog(session(u, p))
            "model/select", "session/selectModel" -> selectModel(session(u, p), p)
            "agentPreset/list" -> buildJsonObject {
                put("presets", JsonArray(PRESETS.map { (i, n, d) -> obj("id" to i, "name" to n, "description" to d) }))
            }
            "agentPreset/select" -> {
                val s = session(u, p)
                val preset = p.req("agentPreset")
                if (PRESETS.none { it.first == preset }) throw RpcError("agent-preset-not-found", "no preset $preset")
                if (s.hasMessages) throw RpcError("agent-preset-locked", "the preset is fixed once a session has messages")
                s.preset = preset
                obj("agentPreset" to preset)
            }
            "session/list" -> buildJsonObject { put("items", sessionRows(u)) }
            "projections" -> buildJsonObject { put("allSnapshot", sessionRows(u)) }
            "session/create", "session/new" -> obj("sessionId" to createSession(u, p.str("workspaceId")).id)
            "session/load" -> { session(u, p); obj() }
            "session/history" -> history(session(u, p), p)
            "session/rename" -> {
                val s = session(u, p)
                val title = p.str("title")?.trim().orEmpty()
                if (title.isEmpty() || title.length > 200) throw RpcError("title-invalid", "title must be 1..200 characters")
                setTitle(s, title)
                obj()
            }
            "session/fork" -> obj("sessionId" to fork(session(u, p)).id)
            "session/delete" -> { delete(session(u, p)); obj() }
            "session/cancel" -> { agent.cancel(session(u, p)); obj() }
            "workspace/archiveSession" -> {
                val s = session(u, p)
                val set = archived.getOrPut(u) { linkedSetOf() }.apply { add(s.id) }
                gw.notifyUser(u, "host/archived-sessions-changed", buildJsonObject { put("archivedSessionIds", strs(set)) })
                buildJsonObject { put("archivedSessionIds", strs(set)) }
            }
            "session/prompt" -> {
                gw.refusePrompts?.let { throw RpcError(it, "$it: the gateway refused the prompt") }
                agent.prompt(session(u, p), id, p)
            }
            "session/updateQueue" -> {
                val s = session(u, p)
                val itemId = p.req("itemId")
                if (p.obj("action")?.str("kind") != "remove") throw RpcError("bad-request", "only action.kind remove is supported")
                if (!s.queue.removeIf { it.str("id") == itemId }) throw RpcError("target-not-found", "no queued item $itemId")
                notify(s, "session/queue", queueParams(s))
                obj()
            }
            "session/answerQuestion" -> { agent.answer(session(u, p), p); obj() }
            "messageFeedback/put" -> putFeedback(session(u, p), p)
            "messageFeedback/delete" -> deleteFeedback(session(u, p), p)
            "sessionFeedback/record" -> {
                val s = session(u, p)
                val text = p.str("text")?.trim().orEmpty()
                if (text.isEmpty()) throw RpcError("note-blank", "the note is blank")
                if (text.length > 4000) throw RpcError("note-too-large", "the note is longer than 4000 characters")
                val category = p.str("category") ?: "other"
                if (category !in CATEGORIES) throw RpcError("bad-request", "unknown category $category")
                val noteId = newId("note")
                notes.add(obj("id" to noteId, "sessionId" to s.id, "category" to category, "text" to text))
                obj("id" to noteId)
            }
            "references/files" -> referenceFiles(session(u, p), p.str("query").orEmpty())
            "references/sessions" -> referenceSessions(session(u, p), p.str("query").orEmpty())
            "session/search" -> {
                val hits = search(u, p.str("query")?.trim().orEmpty())
                buildJsonObject {
                    put("items", JsonArray(hits.take(20).map { (s, snip) -> obj("sessionId" to s.id, "snippet" to snip) }))
                    put("hasMore", hits.size > 20)
                }
            }
            "sessions/search" -> buildJsonObject {
                put("patches", JsonArray(search(u, p.str("query")?.trim().orEmpty()).take(20).map { (s, snip) ->
                    obj("id" to s.id, "title" to s.title.ifEmpty { s.id.take(8) }, "hit" to "message", "matchSnippet" to snip)
                }))
            }
            "workspace/list" -> buildJsonObject {
                put("items", workspaceRows(u)); put("archivedSessionIds", strs(archived[u].orEmpty()))
            }
            "workspaces" -> buildJsonObject { put("workspaces", workspaceRows(u)) }
            "create-workspace" -> obj("workspaceId" to createWorkspace(u, p.str("title")?.trim().orEmpty()).id)
            "workspace/rename" -> {
                val w = workspace(u, p.req("workspaceId"))
                val title = p.str("title")?.trim().orEmpty()
                if (title.isEmpty()) throw RpcError("title-invalid", "title is blank")
                if (workspaces.any { it.owner == u && it !== w && it.title == title }) throw RpcError("workspace-name-conflict", "a workspace named $title exists")
                w.title = title
                gw.notifyUser(u, "host/workspace-changed", buildJsonObject { put("workspace", workspaceRow(w)) })
                obj()
            }
            "workspace/delete" -> {
                val w = workspace(u, p.req("workspaceId"))
                val gone = sessions.values.filter { it.owner == u && it.workspaceId == w.id && it.parentId == null }
                gone.forEach { delete(it) }
                workspaces.remove(w)
                gw.notifyUser(u, "host/workspace-removed", obj("workspaceId" to w.id))
                buildJsonObject { put("deletedSessionIds", strs(gone.map { it.id })) }
            }
            "workspace/insertBefore" -> {
                val w = workspace(u, p.req("workspaceId"))
                val before = p.str("beforeWorkspaceId")?.let { workspace(u, it) }
                if (before === w) throw RpcError("workspace-move-invalid", "a workspace cannot move before itself")
                workspaces.remove(w)
                workspaces.add(before?.let { workspaces.indexOf(it) } ?: workspaces.size, w)
                gw.notifyUser(u, "host/workspace-order-changed", buildJsonObject { put("workspaceIds", strs(workspaces.filter { it.owner == u }.map { it.id })) })
                obj()
            }
            "files/list" -> listFiles(session(u, p), p.str("path"))
            "files/read" -> readFile(session(u, p), p.req("path"), p.str("offset")?.toIntOrNull() ?: 1)
            "files/ticket" -> {
                val f = resolve(session(u, p), p.req("path"))
                if (!f.isFile) throw RpcError("file-not-found", "file-not-found: ${p.str("path")}")
                val t = GatewayStandIn.randomToken(18)
                tickets[t] = Triple(u, f, System.currentTimeMillis() + 300_000)
                obj("ticket" to t)
            }
            "files/upload" -> {
                val s = session(u, p)
                val bytes = decode(p.req("data"))
                buildJsonObject { put("receiptId", addUpload(s, p.req("name"), bytes, null)); put("bytes", bytes.size) }
            }
            "files/uploadBegin" -> {
                val s = session(u, p)
                val total = p.str("totalBytes")?.toLongOrNull() ?: throw RpcError("bad-request", "totalBytes missing")
                if (total < 0 || total > 64L * 1024 * 1024) throw RpcError("file-too-large", "too-large: at most 64 MiB")
                val uploadId = newId("up")
                chunked[uploadId] = Chunked(s, p.req("name"), total, p.str("mediaType"))
                buildJsonObject { put("uploadId", uploadId); put("maxChunkBytes", 262_144) }
            }
            "files/uploadChunk" -> {
                val up = chunked[p.req("uploadId")] ?: throw RpcError("target-not-found", "no upload ${p.str("uploadId")}")
                val index = p.str("index")?.toIntOrNull()
                if (index != up.next) throw RpcError("bad-request", "chunk $index out of order, expected ${up.next}")
                val bytes = decode(p.req("dataBase64"))
                if (up.buf.size() + bytes.size > up.total) throw RpcError("bad-request", "more bytes than totalBytes")
                up.buf.write(bytes); up.next++
                buildJsonObject { put("receivedBytes", up.buf.size()) }
            }
            "files/uploadFinish" -> {
                val up = chunked[p.req("uploadId")] ?: throw RpcError("target-not-found", "no upload ${p.str("uploadId")}")
                if (up.buf.size().toLong() != up.total) throw RpcError("bad-request", "received ${up.buf.size()} of ${up.total} bytes")
                chunked.remove(p.req("uploadId"))
                obj("receiptId" to addUpload(up.s, up.name, up.buf.toByteArray(), up.mediaType))
            }
            "files/uploadAbort" -> { chunked.remove(p.req("uploadId")); obj() }
            "session/attachment" -> {
                val s = session(u, p)
                val up = s.uploads[p.req("attachmentId")] ?: throw RpcError("target-not-found", "no attachment ${p.str("attachmentId")}")
                buildJsonObject {
                    put("data", Base64.getEncoder().encodeToString(up.bytes)); put("name", up.name)
                    up.mediaType?.let { put("mediaType", it) }
                }
            }
            "skill/catalog" -> skillCatalog(p.str("sessionId")?.let { session(u, p) })
            "skill/list" -> buildJsonObject {
                val s = session(u, p)
                put("skills", JsonArray(skillRows(s).filter { it["shadowedBy"] == null }
                    .map { obj("name" to it.str("name")!!, "description" to it.str("description").orEmpty()) + ("modelInvocable" to JsonPrimitive(true)) }))
            }
            "skill/upload" -> skillUpload(u, p)
            "subagent/list", "subagents" -> {
                val parent = sessions[p.req("parentSessionId")]?.takeIf { it.owner == u }
                    ?: throw RpcError("session-not-found", "no session ${p.str("parentSessionId")}")
                val rows = JsonArray(parent.children.mapNotNull { sessions[it] }.map { ch ->
                    buildJsonObject {
                        put("kind", "child"); put("id", ch.id); put("label", ch.title)
                        put("mode", "one-shot"); put("activity", if (ch.running) "running" else "inactive")
                        put("hasChildren", ch.children.isNotEmpty())
                    }
                })
                buildJsonObject { put("entries", rows); put("subagents", rows); put("parentAvailable", true) }
            }
            else -> throw RpcError("method-not-found", "method not found: $method")
        }
    }

    // ---- sessions ----

    fun session(u: String, p: JsonObject): Session {
        val sid = p.req("sessionId")
        return sessions[sid]?.takeIf { it.owner == u } ?: throw RpcError("session-not-found", "no session $sid")
    }

    fun createSession(u: String, workspaceId: String?, parent: Session? = null): Session {
        val w = workspaceId?.let { workspace(u, it) }
        val s = Session(newId("ses"), u, parent?.cwd ?: w?.path ?: root, w?.id ?: parent?.workspaceId, parent?.id)
        sessions[s.id] = s
        gw.notifyUser(u, "host/session-added", buildJsonObject {
            put("sessionId", s.id); put("cwd", s.cwd.path)
            if (parent != null) { put("origin", "subagent"); put("parentSessionId", parent.id) }
        })
        return s
    }

    private fun sessionRow(s: Session) = buildJsonObject {
        put("sessionId", s.id); put("updatedAt", s.updatedAt); put("running", s.running)
        put("blank", !s.hasMessages); put("cwd", s.cwd.path)
        put("projections", buildJsonObject { put("values", obj("title" to s.title)) })
        s.workspaceId?.let { put("workspaceId", it) }
        if (s.parentId != null) { put("origin", "subagent"); put("parentSessionId", s.parentId) }
    }

    private fun sessionRows(u: String) = JsonArray(sessions.values.filter { it.owner == u }
        .sortedByDescending { it.updatedAt }.map { sessionRow(it) })

    fun setTitle(s: Session, title: String) {
        s.title = title
        emit(s, "session/title", obj("title" to title))
        notify(s, "session/projection", buildJsonObject { put("sessionId", s.id); put("key", "title"); put("value", title) })
    }

    /** The latest page (or the page before [beforeSeq]) holding at most maxMessages messages. */
    private fun history(s: Session, p: JsonObject): JsonObject {
        val max = (p.str("maxMessages")?.toIntOrNull() ?: 50).coerceIn(1, 500)
        val before = p.str("beforeSeq")?.toLongOrNull() ?: Long.MAX_VALUE
        val older = s.events.filter { it.str("seq")!!.toLong() < before }
        var start = older.size
        var messages = 0
        while (start > 0) {
            val t = older[start - 1].str("type")
            if (t == "user/message" || t == "assistant/message") { if (messages == max) break; messages++ }
            start--
        }
        return buildJsonObject { put("events", JsonArray(older.subList(start, older.size))); put("hasMore", start > 0) }
    }

    private fun fork(s: Session): Session {
        if (s.running) throw RpcError("agent-busy", "the session is running a turn")
        if (!s.hasMessages) throw RpcError("fork-unavailable", "nothing to fork in a blank session")
        val f = createSession(s.owner, s.workspaceId)
        f.events.addAll(s.events); f.seq = s.seq; f.turn = s.turn
        f.uploads.putAll(s.uploads); f.provider = s.provider; f.model = s.model; f.effort = s.effort; f.preset = s.preset
        setTitle(f, "${s.title.ifEmpty { "会话" }} (fork)") // its own title event, after the copied ones
        return f
    }

    fun delete(s: Session) {
        agent.cancel(s, deleting = true)
        s.children.mapNotNull { sessions[it] }.forEach { delete(it) }
        sessions.remove(s.id)
        archived[s.owner]?.remove(s.id)
        gw.notifyUser(s.owner, "host/session-removed", obj("sessionId" to s.id))
    }

    private fun search(u: String, q: String): List<Pair<Session, String>> {
        if (q.isEmpty()) throw RpcError("bad-request", "query is blank")
        return sessions.values.filter { it.owner == u && it.parentId == null }.sortedByDescending { it.updatedAt }.mapNotNull { s ->
            val texts = sequenceOf(s.title) + s.events.asSequence().filter {
                it.str("type") == "user/message" || it.str("type") == "assistant/message"
            }.map { e -> textOf(e.obj("data")!!.let { it.obj("message") ?: it }) }
            texts.firstOrNull { it.contains(q, ignoreCase = true) }?.let { t ->
                val at = t.indexOf(q, ignoreCase = true)
                s to t.substring((at - 30).coerceAtLeast(0), (at + q.length + 30).coerceAtMost(t.length)).replace('\n', ' ')
            }
        }
    }

    fun textOf(msg: JsonObject) = (msg["content"] as? JsonArray).orEmpty().mapNotNull { b ->
        (b as? JsonObject)?.takeIf { it.str("type") == "text" }?.str("text")
    }.joinToString("\n")

    private fun referenceSessions(s: Session, q: String) = buildJsonObject {
        put("candidates", JsonArray(sessions.values.filter {
            it.owner == s.owner && it !== s && it.parentId == null && (it.title.contains(q, true) || it.id.startsWith(q))
        }.take(20).map { o ->
            buildJsonObject {
                put("sessionId", o.id); put("label", o.title.ifEmpty { o.id.take(12) }); put("cwd", o.cwd.path)
                put("sameWorkspace", o.workspaceId == s.workspaceId); put("mention", "@session:${o.id}")
            }
        }))
    }

    // ---- models / feedback ----

    private fun catalog(s: Session?) = buildJsonObject {
        put("groups", buildJsonArray {
            add(buildJsonObject {
                put("id", PROVIDER); put("name", "Stand-in")
                put("models", buildJsonArray {
                    add(buildJsonObject {
                        put("id", MODELS[0]); put("name", "Plain 1")
                        put("reasoning", buildJsonObject {
                            put("efforts", JsonArray(listOf("low" to "低", "medium" to "中", "high" to "高").map { obj("id" to it.first, "name" to it.second) }))
                            put("defaultEffort", "medium")
                        })
                    })
                    add(obj("id" to MODELS[1], "name" to "Plain Lite"))
                })
            })
        })
        put("current", buildJsonObject {
            put("provider", s?.provider ?: PROVIDER); put("model", s?.model ?: MODELS[0])
            s?.effort?.let { put("reasoningEffort", it) }
        })
        put("routable", true)
    }

    private fun selectModel(s: Session, p: JsonObject): JsonObject {
        val provider = p.req("provider"); val model = p.req("model")
        if (provider != PROVIDER || model !in MODELS) throw RpcError("model-not-found", "no model $provider/$model")
        val effort = p.str("reasoningEffort")?.takeIf { it.isNotBlank() }
        if (effort != null && effort !in setOf("low", "medium", "high", "xhigh")) throw RpcError("bad-request", "unknown effort $effort")
        s.provider = provider; s.model = model; s.effort = effort
        return buildJsonObject {
            put("selected", buildJsonObject { put("provider", provider); put("model", model); effort?.let { put("reasoningEffort", it) } })
        }
    }

    private fun assistantMessageExists(s: Session, messageId: String) = s.events.any {
        it.str("type") == "assistant/message" && it.obj("data")?.obj("message")?.str("id") == messageId
    }

    private fun conflict(cur: Pair<String, String>?) = RpcError("feedback-conflict", "feedback version conflict",
        buildJsonObject { cur?.let { put("current", obj("rating" to it.first, "version" to it.second)) } })

    private fun putFeedback(s: Session, p: JsonObject): JsonObject {
        val mid = p.req("messageId")
        // While a reply streams the client rates it by its attemptId, which is also its message id.
        if (!assistantMessageExists(s, mid) && !mid.startsWith("att-${s.id}-")) throw RpcError("target-not-found", "no assistant message $mid")
        val rating = p.req("rating")
        if (rating != "positive" && rating != "negative") throw RpcError("bad-request", "rating must be positive or negative")
        val cur = s.feedback[mid]
        if (cur?.second != p.str("ifVersion")) throw conflict(cur)
        val next = rating to "v${++version}"
        s.feedback[mid] = next
        return buildJsonObject { put("item", obj("rating" to next.first, "version" to next.second)) }
    }

    private fun deleteFeedback(s: Session, p: JsonObject): JsonObject {
        val mid = p.req("messageId")
        val cur = s.feedback[mid] ?: return obj()
        if (cur.second != p.str("ifVersion")) throw conflict(cur)
        s.feedback.remove(mid)
        return obj()
    }

    // ---- workspaces ----

    private fun workspace(u: String, id: String) =
        workspaces.firstOrNull { it.id == id && it.owner == u } ?: throw RpcError("workspace-not-found", "no workspace $id")

    private fun workspaceRow(w: Workspace) = buildJsonObject {
        put("workspaceId", w.id); put("title", w.title); put("path", w.path.path)
        put("sessionIds", strs(sessions.values.filter { it.workspaceId == w.id && it.parentId == null }.map { it.id }))
    }

    private fun workspaceRows(u: String) = JsonArray(workspaces.filter { it.owner == u }.map { workspaceRow(it) })

    private fun createWorkspace(u: String, title: String): Workspace {
        if (title.isEmpty() || title.length > 80 || title == "." || title == ".." || title.any { it == '/' || it == '\\' || it < ' ' }) {
            throw RpcError("workspace-invalid-path", "invalid workspace name")
        }
        if (workspaces.any { it.owner == u && it.title == title }) throw RpcError("workspace-name-conflict", "a workspace named $title exists")
        val dir = File(root, title)
        dir.mkdirs()
        val w = Workspace(newId("ws"), u, title, dir.canonicalFile)
        workspaces.add(w)
        gw.notifyUser(u, "host/workspace-changed", buildJsonObject { put("workspace", workspaceRow(w)) })
        return w
    }

    // ---- workspace files ----

    /** [path] relative to the session cwd (or absolute inside the workspace folder). */
    fun resolve(s: Session, path: String?): File {
        val p = path.orEmpty().trim()
        val f = (if (File(p).isAbsolute) File(p) else File(s.cwd, p.ifEmpty { "." })).canonicalFile
        if (f != root && !f.path.startsWith(root.path + File.separator)) {
            throw RpcError("file-forbidden", "path escapes the session workspace: $p")
        }
        return f
    }

    fun relative(s: Session, f: File): String = f.relativeToOrNull(s.cwd)?.path ?: f.path

    private fun listFiles(s: Session, path: String?): JsonObject {
        val dir = resolve(s, path)
        if (!dir.exists()) throw RpcError("file-not-found", "directory not found: ${path.orEmpty()}")
        if (!dir.isDirectory) throw RpcError("file-not-directory", "not a directory: $path")
        val all = dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        return buildJsonObject {
            put("entries", JsonArray(all.take(500).map { f ->
                buildJsonObject { put("name", f.name); put("size", if (f.isFile) f.length() else 0L); put("type", if (f.isDirectory) "directory" else "file") }
            }))
            put("truncated", all.size > 500)
        }
    }

    /** The text of a workspace file or an error with the client's codes. */
    fun textOfFile(s: Session, path: String): Pair<File, String> {
        val f = resolve(s, path)
        if (!f.exists()) throw RpcError("file-not-found", "file-not-found: $path")
        if (f.isDirectory) throw RpcError("file-not-text", "file-not-text: $path is a directory")
        if (f.length() > 8L * 1024 * 1024) throw RpcError("file-too-large", "too-large: $path")
        val bytes = f.readBytes()
        val text = runCatching {
            Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
        }.getOrNull()
        if (text == null || '\u0000' in text) throw RpcError("file-not-text", "file-not-text: $path")
        return f to text
    }

    private fun readFile(s: Session, path: String, offset: Int): JsonObject {
        val lines = textLines(textOfFile(s, path).second)
        val from = offset.coerceAtLeast(1)
        val page = lines.drop(from - 1).take(2000)
        return buildJsonObject {
            put("text", page.joinToString("\n")); put("lines", page.size); put("offset", from)
            put("eof", from - 1 + page.size >= lines.size); put("totalLines", lines.size)
        }
    }

    /** Lines of a text; a final newline ends the last line rather than starting an empty one. */
    fun textLines(text: String): List<String> = if (text.isEmpty()) emptyList() else text.removeSuffix("\n").lines()

    fun redeemTicket(ticket: String, user: String): File? = synchronized(lock) {
        tickets.entries.removeIf { it.value.third < System.currentTimeMillis() }
        tickets[ticket]?.takeIf { it.first == user && it.second.isFile }?.second
    }

    private fun referenceFiles(s: Session, q: String) = buildJsonObject {
        val found = s.cwd.walkTopDown().maxDepth(6).onEnter { it == s.cwd || !it.name.startsWith(".") }
            .filter { it != s.cwd && it.relativeTo(s.cwd).path.contains(q, ignoreCase = true) }.take(20).toList()
        put("candidates", JsonArray(found.map { obj("path" to it.relativeTo(s.cwd).path, "kind" to if (it.isDirectory) "directory" else "file") }))
    }

    // ---- uploads ----

    private fun decode(b64: String) = runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
        ?: throw RpcError("bad-request", "data is not base64")

    private fun addUpload(s: Session, name: String, bytes: ByteArray, mediaType: String?): String {
        if (bytes.size > 64 * 1024 * 1024) throw RpcError("file-too-large", "too-large: at most 64 MiB")
        if (sessions.values.sumOf { x -> x.uploads.values.sumOf { it.bytes.size.toLong() } } + bytes.size > 1024L * 1024 * 1024) {
            throw RpcError("file-too-large", "too-large: the stand-in keeps at most 1 GiB of uploads")
        }
        val id = newId("rcpt")
        s.uploads[id] = Upload(name, bytes, mediaType)
        return id
    }

    /** The user/message content block for an uploaded attachment. */
    fun attachmentBlock(s: Session, type: String, receiptId: String): JsonObject {
        val up = s.uploads[receiptId] ?: throw RpcError("target-not-found", "no upload receipt $receiptId")
        // Image size from the header only (ImageIO knows PNG, JPEG, GIF).
        val image = runCatching {
            ImageIO.createImageInputStream(ByteArrayInputStream(up.bytes)).use { input ->
                val r = ImageIO.getImageReaders(input).next()
                r.input = input
                Triple("image/" + r.formatName.lowercase(), r.getWidth(0), r.getHeight(0)).also { r.dispose() }
            }
        }.getOrNull()
        return buildJsonObject {
            put("type", type)
            put("attachment", buildJsonObject {
                put("attachmentId", receiptId); put("name", up.name); put("bytes", up.bytes.size)
                put("mediaType", up.mediaType ?: image?.first ?: java.net.URLConnection.guessContentTypeFromName(up.name) ?: "application/octet-stream")
                if (image != null) { put("width", image.second); put("height", image.third) }
            })
        }
    }

    // ---- skills ----

    private fun skillRow(dir: File, source: String, rank: Int): JsonObject? {
        val md = File(dir, "SKILL.md").takeIf { it.isFile } ?: return null
        val front = md.readText().lines().let { l ->
            if (l.firstOrNull()?.trim() == "---") l.drop(1).takeWhile { it.trim() != "---" } else emptyList()
        }.associate { it.substringBefore(':').trim() to it.substringAfter(':', "").trim().trim('"') }
        return buildJsonObject {
            put("name", front["name"]?.takeIf { it.isNotEmpty() } ?: dir.name)
            put("description", front["description"].orEmpty()); put("source", source)
            put("root", dir.parentFile.path); put("path", dir.path); put("rank", rank); put("enabled", true); put("ghost", false)
            put("firstSeenAt", java.time.Instant.ofEpochMilli(md.lastModified()).toString())
        }
    }

    private fun skillRows(s: Session?): List<JsonObject> {
        // Workspace skills: <session cwd>/.skills and <host cwd>/.skills (where skill/upload "workspace:<cwd>" puts them).
        val local = s?.let { listOf(it.cwd, root).distinct().flatMap { d -> File(d, ".skills").listFiles().orEmpty().sorted() } }.orEmpty()
            .mapNotNull { skillRow(it, "workspace", 100) }.distinctBy { it.str("name") }
        val global = gw.settings.skills.listFiles().orEmpty().sorted().mapNotNull { skillRow(it, "global", 500) }.map { g ->
            local.firstOrNull { it.str("name") == g.str("name") }?.let { l ->
                JsonObject(g + ("shadowedBy" to obj("source" to "workspace", "path" to l.str("path")!!)))
            } ?: g
        }
        return local + global
    }

    private fun skillCatalog(s: Session?) = buildJsonObject {
        val rows = skillRows(s)
        put("skills", JsonArray(rows))
        put("counts", buildJsonObject { put("total", rows.size); put("enabled", rows.size); put("ghosts", 0) })
    }

    private fun skillUpload(u: String, p: JsonObject): JsonObject {
        val target = p.req("target")
        val dest = when {
            target == "global" -> gw.settings.skills
            target.startsWith("workspace:") -> {
                val cwd = File(target.removePrefix("workspace:")).canonicalFile
                if (cwd != root && !cwd.path.startsWith(root.path + File.separator)) {
                    throw RpcError("workspace-invalid-path", "target is outside the workspace folder", stage("target", "$cwd is not in the workspace folder"))
                }
                File(cwd, ".skills")
            }
            else -> throw RpcError("bad-request", "unknown target $target", stage("target", "target must be global or workspace:<cwd>"))
        }
        val zip = decode(p.req("zipBase64"))
        val files = LinkedHashMap<String, ByteArray>()
        var total = 0L
        ZipInputStream(ByteArrayInputStream(zip)).use { z ->
            while (true) {
                val e = runCatching { z.nextEntry }.getOrElse { throw RpcError("skill-invalid", "not a zip", stage("unzip", "not a zip file")) } ?: break
                val name = e.name.replace('\\', '/')
                if (name.startsWith("/") || name.split('/').any { it == ".." }) throw RpcError("skill-invalid", "bad entry", stage("unzip", "entry escapes the package: $name"))
                if (e.isDirectory) continue
                val bytes = z.readBytes()
                total += bytes.size
                if (total > 50L * 1024 * 1024) throw RpcError("skill-invalid", "package too large", stage("unzip", "more than 50 MiB unpacked"))
                files[name] = bytes
            }
        }
        val names = files.keys.filter { it.count { c -> c == '/' } == 1 && it.endsWith("/SKILL.md") }.map { it.substringBefore('/') }
        if (names.isEmpty()) throw RpcError("skill-invalid", "no <name>/SKILL.md in the package", stage("validate", "the zip must hold <skill name>/SKILL.md"))
        val stray = files.keys.filter { it.substringBefore('/') !in names || '/' !in it }
        if (stray.isNotEmpty()) throw RpcError("skill-invalid", "files outside a skill folder", stage("validate", stray.take(5).map { "stray file: $it" }))
        val clash = names.filter { File(dest, it).exists() }
        if (clash.isNotEmpty() && p.str("overwrite") != "true") {
            throw RpcError("skill-conflict", "skill already exists (conflict)", stage("conflict", clash.map { "$it already exists" }))
        }
        names.forEach { File(dest, it).deleteRecursively() }
        files.forEach { (name, bytes) -> File(dest, name).apply { parentFile.mkdirs(); writeBytes(bytes) } }
        return buildJsonObject { put("installed", strs(names)); put("target", target) }
    }

    private fun stage(stage: String, errors: Any) = buildJsonObject {
        put("stage", stage)
        put("errors", if (errors is List<*>) strs(errors.map { it.toString() }) else JsonPrimitive(errors.toString()))
    }
}

// ---- JSON helpers ----

internal fun JsonObject.str(k: String): String? = this[k]?.strOrNull()
internal fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
internal fun JsonObject.req(k: String): String = str(k)?.takeIf { it.isNotEmpty() } ?: throw RpcError("bad-request", "$k is required")
internal fun obj(vararg kv: Pair<String, String>) = JsonObject(kv.associate { it.first to JsonPrimitive(it.second) })
internal fun strs(items: Iterable<String>) = JsonArray(items.map { JsonPrimitive(it) })
internal operator fun JsonObject.plus(kv: Pair<String, JsonElement>) = JsonObject(this.toMap() + kv)
