// Stands in for the agent (and the model behind it) that the gateway runs for each session: a plain
// agent that answers each prompt from its text and emits the events the client folds
// (user/message, turn/start, host/session-status, session/assistant-stream, assistant/message,
// tool/call + tool/result with card views, session/projection, turn/end). A prompt sent while a turn
// runs waits in the session queue (session/queue); session/cancel ends the running turn.
//
// Documented prompts (the first word, any case; anything else gets a plain answer computed from the
// text: its counts, first line and attachments):
//   read <path>               `read` tool on a workspace file (read card), then a summary of it
//   write <path> <text…>      `write` tool creating a new file with the text (diff card + session/file-changed);
//                             the text is the rest of the first line, or the lines after it
//   present <path> [path…]    `present` tool declaring existing workspace files as delivered
//   grep <text>               `grep` tool over the workspace files (search card)
//   code <path>               a reply quoting a workspace file in a fenced code block (markdown)
//   ls [dir]                  `bash` tool running `ls -la` in the workspace (terminal card)
//   ask <question> [| option | option…]
//                             question/requested with two questions (single-select, multi-select;
//                             options default to 是/否); after session/answerQuestion, question/resolved
//                             and a reply that repeats the answers
//   todo <a>; <b>; <c>        todo/write + the todos projection, ticked off one by one
//   subagent <task>           a child session (subagent/started, its own turn, subagent/finished,
//                             subagent/list entries) whose answer the reply quotes
//   job <label>               a background job in session/jobs: running, then completed ~3 s later
//                             with the file count of the workspace
//   slow [seconds]            streams the reply slowly (default 12 s) so cancel and the queue can be seen
//   fail [message]            a moment's thinking (0.3 s), host/agent-error, then turn/end with
//                             reason kind "error"
package com.brasavex.stubs.gateway

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class StandInAgent(private val rpc: GatewayRpc) {

    class PendingQuestion(val rpcId: String, val params: JsonObject, val answer: CompletableDeferred<JsonObject>)

    private class Failure(message: String) : Exception(message)
    private class ToolCall(val name: String, val args: JsonObject, val title: String)
    private class ToolOutcome(val text: String, val isError: Boolean, val view: JsonObject)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun shutdown() = scope.cancel()

    // ---- RPC entry points (called under rpc.lock) ----

    fun prompt(s: Session, rpcId: Long, p: JsonObject): JsonObject {
        val blocks = (p["content"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?: buildList { // the other shape: {text, attachments:[receiptId]}
                p.str("text")?.let { add(obj("type" to "text", "text" to it)) }
                (p["attachments"] as? JsonArray)?.forEach { add(obj("type" to "file", "receiptId" to it.strOrNull().orEmpty())) }
            }
        val content = blocks.mapNotNull { b ->
            when (val type = b.str("type")) {
                "text" -> b.str("text")?.takeIf { it.isNotBlank() }?.let { obj("type" to "text", "text" to it) }
                "image", "file" -> rpc.attachmentBlock(s, type, b.req("receiptId"))
                else -> throw RpcError("bad-request", "unknown content type $type")
            }
        }
        if (content.isEmpty()) throw RpcError("bad-request", "the prompt is empty")
        val item = buildJsonObject { put("id", rpc.newId("queued")); put("content", JsonArray(content)); put("rpcId", rpcId) }
        if (s.running) {
            if (p.str("mode") != null && p.str("mode") != "queue") throw RpcError("agent-busy", "a turn is running")
            s.queue.add(item)
            rpc.notify(s, "session/queue", rpc.queueParams(s))
            return buildJsonObject { put("queued", true); put("itemId", item.str("id")!!) }
        }
        start(s, item)
        return JsonObject(emptyMap())
    }

    fun cancel(s: Session, deleting: Boolean = false) {
        if (deleting) s.queue.clear()
        s.turnJob?.cancel()
    }

    fun answer(s: Session, p: JsonObject) {
        val q = s.question
        if (q == null || (p.str("questionRpcId") != null && p.str("questionRpcId") != q.rpcId)) {
            throw RpcError("question-not-pending", "question-not-pending: no such question is waiting")
        }
        s.question = null
        q.answer.complete(p.obj("answer") ?: JsonObject(emptyMap()))
        rpc.notify(s, "question/resolved", buildJsonObject { put("sessionId", s.id); put("questionRpcId", q.rpcId); put("outcome", "answered") })
    }

    // ---- turns ----

    private fun start(s: Session, item: JsonObject) {
        s.running = true
        s.turnJob = scope.launch { turn(s, item) }
    }

    /** One turn; at its end the next queued prompt (if any) starts. */
    private suspend fun turn(s: Session, item: JsonObject, child: Boolean = false): String {
        val turn = synchronized(rpc.lock) { ++s.turn }
        val content = item["content"] as JsonArray
        rpc.emit(s, "user/message", buildJsonObject {
            put("id", rpc.newId("msg-u")); put("content", content)
            put("source", buildJsonObject { put("kind", "user"); item["rpcId"]?.let { put("rpcId", it) } })
        })
        val text = rpc.textOf(buildJsonObject { put("content", content) })
        if (s.title.isEmpty()) synchronized(rpc.lock) { rpc.setTitle(s, text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(24) ?: "附件") }
        rpc.emit(s, "turn/start", buildJsonObject { put("turn", turn) })
        status(s, true)
        var reply = ""
        try {
            reply = answer(s, turn, text, content.mapNotNull { (it as JsonObject).obj("attachment") })
            rpc.emit(s, "turn/end", buildJsonObject { put("turn", turn); put("reason", obj("kind" to "completed")) })
        } catch (e: CancellationException) {
            synchronized(rpc.lock) {
                s.question?.let { q ->
                    s.question = null
                    rpc.notify(s, "question/resolved", buildJsonObject { put("sessionId", s.id); put("questionRpcId", q.rpcId); put("outcome", "cancelled") })
                }
            }
            rpc.emit(s, "turn/end", buildJsonObject { put("turn", turn); put("reason", obj("kind" to "cancelled")) })
            if (child) throw e
        } catch (e: Exception) { // a Failure ("fail" prompt) or anything the stand-in agent could not do
            val message = e.message ?: e.javaClass.simpleName
            rpc.notify(s, "host/agent-error", obj("sessionId" to s.id, "message" to message))
            rpc.emit(s, "turn/end", buildJsonObject {
                put("turn", turn)
                put("reason", buildJsonObject { put("kind", "error"); put("error", obj("message" to message, "code" to if (e is Failure) "agent-failed" else "agent-error")) })
            })
        } finally {
            synchronized(rpc.lock) {
                s.running = false
                status(s, false)
                val used = usedTokens(s)
                rpc.notify(s, "session/projection", buildJsonObject {
                    put("sessionId", s.id); put("key", "contextPressure")
                    put("value", buildJsonObject { put("usedTokens", used); put("windowTokens", WINDOW); put("percent", used * 100 / WINDOW) })
                })
                rpc.notify(s, "session/projection", buildJsonObject {
                    put("sessionId", s.id); put("key", "contextBreakdown")
                    put("value", buildJsonObject { put("systemTokens", 1000); put("toolsTokens", 200); put("messageTokens", used - 1200) })
                })
                if (!child) {
                    s.turnJob = null
                    if (s.queue.isNotEmpty() && rpc.sessions[s.id] === s) {
                        val next = s.queue.removeAt(0)
                        rpc.notify(s, "session/queue", rpc.queueParams(s))
                        start(s, next)
                    }
                }
            }
        }
        return reply
    }

    /** A rough token count of the session: a fixed system part plus a quarter of its message text. */
    private fun usedTokens(s: Session) = 1200 + s.events.sumOf { e -> e.obj("data")?.let { d -> rpc.textOf(d.obj("message") ?: d).length } ?: 0 } / 4

    private fun status(s: Session, running: Boolean) =
        rpc.notify(s, "host/session-status", buildJsonObject { put("sessionId", s.id); put("running", running) })

    /** Streams one assistant step (reasoning, text, an optional tool call) and commits it. */
    private suspend fun step(s: Session, turn: Int, step: Int, reasoning: String?, text: String?, tool: ToolCall? = null, pace: Long = 25): ToolOutcome? {
        val attempt = "att-${s.id}-$turn-$step"
        var revision = 0L
        fun frame(type: String, body: JsonObject.() -> JsonObject = { this }) = rpc.notify(s, "session/assistant-stream", buildJsonObject {
            put("sessionId", s.id)
            put("frame", buildJsonObject {
                put("type", type); put("attemptId", attempt); put("revision", ++revision); put("step", step); put("turn", turn)
            }.body())
        })
        frame("start")
        for ((kind, t) in listOf("reasoning-delta" to reasoning, "text-delta" to text)) {
            t?.chunked(24)?.forEach { piece ->
                delay(pace)
                frame("chunk") { this + ("chunk" to obj("type" to kind, "text" to piece)) }
            }
        }
        val toolId = tool?.let { "call-${rpc.newId("t")}" }
        if (tool != null) {
            frame("chunk") { this + ("chunk" to obj("type" to "tool-call-delta", "id" to toolId!!, "name" to tool.name, "argumentsDelta" to tool.args.toString())) }
            frame("chunk") {
                this + ("chunk" to buildJsonObject {
                    put("type", "block-end")
                    put("block", obj("type" to "tool-call", "id" to toolId!!, "name" to tool.name, "arguments" to tool.args.toString()))
                })
            }
        }
        synchronized(rpc.lock) {
            frame("end") { this + ("outcome" to buildJsonObject { put("kind", "committed"); put("eventType", "assistant/message"); put("seq", s.seq + 1) }) }
            rpc.emit(s, "assistant/message", buildJsonObject {
                put("message", buildJsonObject {
                    put("id", attempt); put("role", "assistant")
                    put("content", buildJsonArray {
                        reasoning?.let { add(obj("type" to "reasoning", "text" to it)) }
                        text?.let { add(obj("type" to "text", "text" to it)) }
                        if (tool != null) add(obj("type" to "tool-call", "id" to toolId!!, "name" to tool.name, "arguments" to tool.args.toString()))
                    })
                })
                put("step", step); put("turn", turn)
                put("usage", buildJsonObject { put("inputTokens", usedTokens(s)) })
            })
        }
        if (tool == null) return null
        run {
            rpc.emit(s, "tool/call", buildJsonObject { put("callId", toolId!!); put("name", tool.name); put("arguments", tool.args.toString()) },
                view = buildJsonObject { put("for", "call"); put("view", obj("title" to tool.title, "cwd" to s.cwd.path)) })
            val out = try { runTool(s, tool) } catch (e: RpcError) {
                ToolOutcome(e.message, true, buildJsonObject { put("exitCode", 1); put("view", obj("title" to tool.title, "cwd" to s.cwd.path)) })
            }
            rpc.emit(s, "tool/result", buildJsonObject {
                put("message", buildJsonObject {
                    put("role", "tool")
                    put("content", buildJsonArray {
                        add(buildJsonObject {
                            put("type", "tool-result"); put("toolCallId", toolId!!); put("isError", out.isError)
                            put("content", buildJsonArray { add(obj("type" to "text", "text" to out.text)) })
                        })
                    })
                })
            }, view = buildJsonObject { put("for", "result"); put("view", out.view) })
            return out
        }
    }

    private fun thinking(s: Session, text: String, plan: String): String? {
        if (s.preset == "concise" || s.model != GatewayRpc.MODELS[0]) return null
        val lines = listOf(
            "用户发来 ${text.length} 个字符、${text.lines().size} 行。",
            plan,
            "检查一遍：回答只依据消息本身和工作区里的文件。",
        )
        return lines.take(when (s.effort) { "low" -> 1; "high", "xhigh" -> 3; else -> 2 }).joinToString("\n")
    }

    /** Runs the documented prompt (or the plain answer) and returns the final reply text. */
    private suspend fun answer(s: Session, turn: Int, text: String, attachments: List<JsonObject>): String {
        val first = text.trim().lineSequence().firstOrNull().orEmpty()
        val cmd = first.substringBefore(' ').lowercase()
        val arg = first.substringAfter(' ', "").trim()
        suspend fun toolThenReply(plan: String, tool: ToolCall, reply: (ToolOutcome) -> String): String {
            val r = reply(step(s, turn, 1, thinking(s, text, plan), null, tool)!!)
            step(s, turn, 2, null, r)
            return r
        }
        val reply: String = when (cmd) {
            "read" -> toolThenReply("用 read 读取 $arg。", ToolCall("read", obj("path" to arg), "read $arg")) { o ->
                if (o.isError) "读取失败：${o.text}" else "`$arg` 共 ${o.view.obj("view")?.str("totalLines")} 行。首行：${o.text.lineSequence().first().take(80)}"
            }
            "write" -> {
                val path = arg.substringBefore(' ')
                val body = text.trim().lines().drop(1).joinToString("\n").ifBlank { arg.substringAfter(' ', "") }
                toolThenReply("用 write 新建 $path。", ToolCall("write", obj("path" to path, "content" to body), "write $path")) { o ->
                    if (o.isError) "写入失败：${o.text}" else "已新建 `$path`（${body.toByteArray().size} 字节）。"
                }
            }
            "present" -> {
                val files = arg.split(' ').filter { it.isNotBlank() }.map { p ->
                    val f = rpc.resolve(s, p)
                    obj("path" to p, "description" to if (f.isFile) "${f.length()} 字节" else "不存在")
                }
                toolThenReply("用 present 交付 ${files.size} 个文件。", ToolCall("present", buildJsonObject { put("files", JsonArray(files)) }, "present")) { o ->
                    if (o.isError) "交付失败：${o.text}" else "已交付：" + files.joinToString("、") { "`${it.str("path")}`" }
                }
            }
            "grep" -> toolThenReply("用 grep 在工作区查找「$arg」。", ToolCall("grep", obj("pattern" to arg), "grep $arg")) { o ->
                "「$arg」：" + o.text.lineSequence().first()
            }
            "ls" -> {
                val dir = arg.ifEmpty { "." }
                toolThenReply("用 bash 列出 $dir。", ToolCall("bash", obj("command" to "ls -la $dir", "description" to "列出 $dir"), "ls -la $dir")) { o ->
                    if (o.isError) "列目录失败：${o.text.trim().take(200)}" else "`$dir` 下有 ${o.text.lines().drop(1).count { it.isNotBlank() && !it.endsWith(" .") && !it.endsWith(" ..") }} 项。"
                }
            }
            "code" -> {
                val body = rpc.textOfFile(s, arg).second.trimEnd()
                val r = "`$arg`：\n\n```${arg.substringAfterLast('.', "")}\n$body\n```"
                step(s, turn, 1, thinking(s, text, "引用 $arg 的全文。"), r)
                r
            }
            "ask" -> ask(s, turn, text, arg)
            "todo" -> todos(s, turn, text, arg)
            "subagent" -> subagent(s, turn, text, arg.ifEmpty { "总结工作区" })
            "job" -> job(s, turn, text, arg.ifEmpty { "统计工作区文件" })
            "slow" -> {
                val seconds = arg.toIntOrNull()?.coerceIn(1, 120) ?: 12
                val r = (1..seconds * 2).joinToString("") { "第 $it 段（共 ${seconds * 2} 段），" } + "完毕。"
                step(s, turn, 1, thinking(s, text, "慢慢地回答，用 $seconds 秒。"), r, pace = seconds * 1000L * 24 / r.length)
                r
            }
            "fail" -> {
                step(s, turn, 1, thinking(s, text, "这一轮要失败。"), null, pace = 300)
                throw Failure(arg.ifEmpty { "stand-in agent failed on request" })
            }
            else -> {
                val r = plain(text, attachments)
                step(s, turn, 1, thinking(s, text, "逐项统计并回答。"), if (s.preset == "concise") r.lineSequence().first() else r)
                r
            }
        }
        return reply
    }

    private fun plain(text: String, attachments: List<JsonObject>) = buildString {
        append("**收到**：「").append(text.trim().lineSequence().firstOrNull().orEmpty().take(60)).append("」\n\n")
        append("| 统计 | 值 |\n|---|---|\n")
        append("| 字符 | ${text.length} |\n| 词 | ${text.split(Regex("\\s+")).count { it.isNotBlank() }} |\n")
        append("| 行 | ${if (text.isEmpty()) 0 else text.lines().size} |\n| 附件 | ${attachments.size} |\n")
        for (a in attachments) {
            append("\n- `").append(a.str("name")).append("`：").append(a.str("bytes")).append(" 字节，").append(a.str("mediaType"))
            a.str("width")?.let { append("，${it}×${a.str("height")}") }
        }
    }

    private suspend fun ask(s: Session, turn: Int, text: String, arg: String): String {
        val parts = arg.split('|').map { it.trim() }.filter { it.isNotEmpty() }
        val question = parts.firstOrNull() ?: "要继续吗？"
        val options = parts.drop(1).ifEmpty { listOf("是", "否") }
        step(s, turn, 1, thinking(s, text, "先问用户：$question"), "我需要先问一下。")
        val opts = JsonArray(options.map { obj("label" to it, "description" to "选 $it") })
        val pending = synchronized(rpc.lock) {
            val id = rpc.newId("ask")
            val params = buildJsonObject {
                put("sessionId", s.id); put("questionRpcId", id)
                put("questions", buildJsonArray {
                    add(buildJsonObject { put("id", "q1"); put("header", "选择"); put("question", question); put("options", opts); put("multiSelect", false) })
                    add(buildJsonObject { put("id", "q2"); put("header", "多选"); put("question", "还有哪些也适用？"); put("options", opts); put("multiSelect", true) })
                })
            }
            PendingQuestion(id, params, CompletableDeferred()).also { s.question = it; rpc.notify(s, "question/requested", params) }
        }
        val answers = (pending.answer.await()["answers"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val r = listOf("q1" to "选择", "q2" to "多选").joinToString("；") { (id, label) ->
            val a = answers.firstOrNull { it.str("id") == id }
            val picked = (a?.get("selected") as? JsonArray).orEmpty().mapNotNull { it.strOrNull() } + listOfNotNull(a?.str("custom")?.takeIf { it.isNotBlank() })
            "$label：" + (picked.joinToString("、").ifEmpty { "跳过" })
        }
        step(s, turn, 2, null, "收到回答——$r。")
        return r
    }

    private suspend fun todos(s: Session, turn: Int, text: String, arg: String): String {
        val items = (arg + "\n" + text.trim().lines().drop(1).joinToString("\n")).split(';', '；', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        step(s, turn, 1, thinking(s, text, "列出 ${items.size} 项待办。"), "计划 ${items.size} 项：")
        for (done in 0..items.size) {
            val todos = JsonArray(items.mapIndexed { i, c -> obj("content" to c, "status" to when { i < done -> "completed"; i == done -> "in_progress"; else -> "pending" }) })
            rpc.emit(s, "todo/write", buildJsonObject { put("todos", todos) })
            rpc.notify(s, "session/projection", buildJsonObject { put("sessionId", s.id); put("key", "todos"); put("value", todos) })
            if (done < items.size) delay(400)
        }
        val r = "完成 ${items.size} 项：" + items.joinToString("、")
        step(s, turn, 2, null, r)
        return r
    }

    private suspend fun subagent(s: Session, turn: Int, text: String, task: String): String {
        step(s, turn, 1, thinking(s, text, "交给子代理：$task"), "启动子代理。")
        val child = synchronized(rpc.lock) {
            rpc.createSession(s.owner, null, parent = s).also {
                it.title = task.take(24); it.running = true; s.children.add(it.id)
                rpc.notify(s, "subagent/started", obj("parentSessionId" to s.id, "childSessionId" to it.id, "label" to it.title))
            }
        }
        var stop = "completed"
        val childReply = try {
            turn(child, buildJsonObject { put("content", buildJsonArray { add(obj("type" to "text", "text" to task)) }) }, child = true)
        } catch (e: CancellationException) {
            stop = "cancelled"; throw e
        } finally {
            rpc.notify(s, "subagent/finished", obj("parentSessionId" to s.id, "childSessionId" to child.id, "stopReason" to stop))
        }
        val r = "子代理完成：" + childReply.lineSequence().first()
        step(s, turn, 2, null, r)
        return r
    }

    private suspend fun job(s: Session, turn: Int, text: String, label: String): String {
        val id = rpc.newId("job")
        val started = System.currentTimeMillis()
        fun put(status: String, detail: String, finished: Long?) = synchronized(rpc.lock) {
            s.jobs[id] = buildJsonObject {
                put("id", id); put("kind", "bash"); put("label", label); put("status", status); put("detail", detail)
                put("startedAt", started); finished?.let { put("finishedAt", it) }
            }
            rpc.notify(s, "session/jobs", rpc.jobsParams(s))
        }
        put("running", "统计 ${s.cwd.name} 下的文件", null)
        scope.launch {
            delay(3000)
            val files = s.cwd.walkTopDown().maxDepth(8).filter { it.isFile }.take(100_000).toList()
            put("completed", "${files.size} 个文件，${files.sumOf { it.length() }} 字节", System.currentTimeMillis())
        }
        val r = "后台任务「$label」已启动（$id）。"
        step(s, turn, 1, thinking(s, text, "启动后台任务。"), r)
        return r
    }

    // ---- tools on the workspace ----

    private fun runTool(s: Session, t: ToolCall): ToolOutcome {
        fun result(text: String, exit: Int, view: JsonObject) = ToolOutcome(text, exit != 0,
            buildJsonObject { put("exitCode", exit); put("view", view + ("cwd" to JsonPrimitive(s.cwd.path)) + ("title" to JsonPrimitive(t.title))) })
        return when (t.name) {
            "read" -> {
                val path = t.args.req("path")
                val lines = rpc.textLines(rpc.textOfFile(s, path).second)
                result(lines.take(200).joinToString("\n"), 0, buildJsonObject {
                    put("card", "read"); put("path", path); put("totalLines", lines.size); put("lang", path.substringAfterLast('.', "text"))
                    put("lines", JsonArray(lines.take(200).mapIndexed { i, l -> buildJsonObject { put("number", i + 1); put("text", l) } }))
                })
            }
            "write" -> {
                val path = t.args.req("path")
                val f = rpc.resolve(s, path)
                if (f.exists()) throw RpcError("file-exists", "$path already exists; write only creates new files")
                val content = t.args.str("content").orEmpty()
                f.parentFile.mkdirs(); f.writeText(content)
                rpc.notify(s, "session/file-changed", obj("sessionId" to s.id, "path" to rpc.relative(s, f)))
                result("wrote ${content.toByteArray().size} bytes to $path", 0, buildJsonObject {
                    put("card", "diff"); put("diffs", buildJsonArray { add(obj("path" to path, "newText" to content)) })
                })
            }
            "present" -> {
                val files = (t.args["files"] as JsonArray).map { (it as JsonObject).req("path") }
                val missing = files.filter { !rpc.resolve(s, it).isFile }
                result(if (missing.isEmpty()) "presented ${files.joinToString()}" else "missing: ${missing.joinToString()}",
                    if (missing.isEmpty()) 0 else 1, JsonObject(emptyMap()))
            }
            "grep" -> {
                val pattern = t.args.req("pattern")
                var total = 0
                val hits = s.cwd.walkTopDown().maxDepth(6).onEnter { it == s.cwd || !it.name.startsWith(".") }
                    .filter { it.isFile && it.length() < 1_000_000 }.take(2000).mapNotNull { f ->
                        val m = runCatching { f.readLines() }.getOrDefault(emptyList()).withIndex().filter { it.value.contains(pattern, ignoreCase = true) }
                        total += m.size
                        if (m.isEmpty()) null else buildJsonObject {
                            put("path", rpc.relative(s, f))
                            put("matches", JsonArray(m.take(20).map { buildJsonObject { put("lineNumber", it.index + 1); put("line", it.value.take(300)) } }))
                        }
                    }.take(50).toList()
                result("$total matches in ${hits.size} files", 0, buildJsonObject {
                    put("card", "search"); put("shape", "matches"); put("files", JsonArray(hits)); put("total", total); put("truncated", hits.size == 50)
                })
            }
            "bash" -> {
                val dir = rpc.resolve(s, t.args.req("command").removePrefix("ls -la ").trim())
                val proc = ProcessBuilder("ls", "-la", "--", dir.path).directory(s.cwd.takeIf { it.isDirectory } ?: rpc.root).redirectErrorStream(true).start()
                val out = proc.inputStream.bufferedReader().readText().take(64_000)
                if (!proc.waitFor(10, TimeUnit.SECONDS)) proc.destroyForcibly().waitFor()
                result(out, proc.exitValue(), JsonObject(emptyMap()))
            }
            else -> throw RpcError("method-not-found", "no tool ${t.name}")
        }
    }

    private companion object { const val WINDOW = 128_000 }
}
