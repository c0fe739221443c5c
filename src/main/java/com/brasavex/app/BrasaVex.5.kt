package com.brasavex.app

import com.brasavex.app.model.ModelRouteCache
import com.brasavex.app.model.WorkspaceInfo
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import com.brasavex.app.protocol.strArr
import com.brasavex.app.session.SessionStore
import com.brasavex.app.session.SkillActions
import com.brasavex.app.sync.SkCounter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object BrasaVex {
    private var notifyCount = 0
    private lateinit var skills: SkillActions
    /**
     * SupervisorJob keeps one failed background rpc from cancelling the other launched jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val store = SessionStore()
    private val sessionEpoch = SkCounter(0L)
    internal val modelRouteOk = ModelRouteCache()
    private val _action: MutableStateFlow<ActionUi>

    /// Host 通知分发：先按需打日志，再把副作用落到 store。
    private fun onNotification(method: String, params: JsonObject) {
        // log 控制：前 80 条通知和 isInteresting 命中的通知才打印；
        // assistant-stream 只记 frame type（内容留给后面的 stream 诊断 log）。
        val interesting = isInteresting(method, params)
        // The counter only advances when a line is printed. Once 80 lines are out, only
        // notifications flagged by isInteresting are logged, and each of those still adds one.
        if (notifyCount < 80 || interesting) {
            notifyCount++
            val extra = when (method) {
                "session/assistant-stream" -> " frame=${obj(params, "frame")?.let { str(it, "type") } ?: "?"}"
                "session/event" -> (obj(params, "event")?.let { str(it, "type") } ?: "?").let { t ->
                    val endReason = if (t == "turn/end") obj(obj(params, "event")!!, "data")?.let { obj(it, "reason") }?.let { str(it, "kind") } ?: "normal" else null
                    " type=$t" + (endReason?.let { " reason=$it" } ?: "")
                }
                "question/requested" -> " pending"
                "question/resolved" -> " outcome=${str(params, "outcome")} rpc=${str(params, "questionRpcId")}"
                else -> ""
            }
            println("[SK] notify[$notifyCount] $method$extra sid=${str(params, "sessionId")?.take(8)}")
        }
        when (method) {
            "session/assistant-stream" -> {
                val sid = str(params, "sessionId") ?: return
                val frame = obj(params, "frame")
                // Activity is noted before the frame is applied. A missing frame logs as "? rev=-1
                // attempt=-".
                noteStreamActivity(sid, "${frame?.let { str(it, "type") } ?: "?"} rev=${frame?.let { lng(it, "revision") } ?: -1} attempt=${frame?.let { str(it, "attemptId") }?.take(12) ?: "-"}")
                store.applyAssistantStream(sid, params)
            }
            "session/event" -> {
                val sid = str(params, "sessionId") ?: return
                val ev = obj(params, "event") ?: return
                if (str(ev, "type") == "turn/start") noteStreamActivity(sid, "turn/start（还没有流式帧）")
                // 插件注入的 notice（user/message 且 source.kind == "plugin"）→ 模型路由缓存失效。
                if (str(ev, "type") == "user/message" && obj(ev, "data")?.let { obj(it, "source") }?.let { str(it, "kind") } == "plugin") {
                    modelRouteOk.invalidate(sid)
                    println("[SK] model route cache invalidated (plugin notice) sid=${sid.take(8)}")
                }
                store.applyEvent(sid, ev, obj(params, "view"))
                // The agents refresh runs after applyEvent, so the store already holds the
                // descriptor event when the rpc is issued.
                if (str(ev, "type") == "subagent/descriptor") refreshAgents(sid)
            }
            "session/queue" -> {
                val sid = str(params, "sessionId") ?: return
                val items = arr(params, "items")
                // A missing items array clears the queue instead of leaving the old one in place.
                store.setQueue(sid, items ?: emptyList())
            }
            "session/jobs" -> {
                val sid = str(params, "sessionId") ?: return
                store.setJobs(sid, params)
            }
            "host/session-removed" -> store.onSessionRemoved(params)
            "host/session-status" -> store.onSessionStatus(params)
            "host/session-added" -> store.onSessionAdded(params)
            "host/workspace-removed" -> str(params, "workspaceId")?.let { store.removeWorkspace(it) }
            "host/workspace-changed" -> {
                val w = obj(params, "workspace") ?: return
                val id = str(w, "workspaceId") ?: return
                store.upsertWorkspace(WorkspaceInfo(
                    workspaceId = id,
                    title = str(w, "title") ?: "",
                    path = str(w, "path") ?: "",
                    sessionIds = strArr(w, "sessionIds")))
            }
            "host/workspace-order-changed" -> store.setWorkspaceOrder(strArr(params, "workspaceIds"))
            "host/archived-sessions-changed" -> store.setArchived(strArr(params, "archivedSessionIds").toSet())
            "host/agent-error" -> store.onAgentError(params)
            "session/projection" -> {
                val sid = str(params, "sessionId") ?: return
                when (str(params, "key")) {
                    "inbox" -> {
                        // The inbox projection is only logged and never stored.
                        println("[SK] inbox projection sid=${sid.take(12)} nextTurn=${obj(params, "value")?.let { arr(it, "next-turn")?.size } ?: 0} nextStep=${obj(params, "value")?.let { arr(it, "next-step")?.size } ?: 0}")
                    }
                    "title" -> str(params, "value")?.let { store.setTitle(sid, it) }
                    "todos" -> store.setTodosProjection(sid, arr(params, "value"))
                    // 上下文压力：已用 / 窗口 / 百分比，各自兼容两种字段名，缺省 0。
                    "contextPressure" -> obj(params, "value")?.let {
                        // Each value accepts either field name and defaults to 0. toInt keeps only
                        // the low 32 bits, so counts above Int.MAX_VALUE wrap.
                        val used = lng(it, "usedTokens") ?: lng(it, "used") ?: 0
                        val win = lng(it, "windowTokens") ?: lng(it, "window") ?: 0
                        val pct = lng(it, "percent") ?: lng(it, "usedPercent") ?: 0
                        store.setContextPressure(used.toInt(), win.toInt(), pct.toInt())
                    }
                    // 上下文分段：system / tools / messages 的 token 数，缺省 0。
                    "contextBreakdown" -> obj(params, "value")?.let {
                        val sys = lng(it, "systemTokens")?.toInt() ?: 0
                        val tools = lng(it, "toolsTokens")?.toInt() ?: 0
                        val msg = lng(it, "messageTokens")?.toInt() ?: 0
                        store.setContextBreakdown(sys, tools, msg)
                    }
                    // 子 agent 生命周期计时。
                    "subagentTiming" -> store.setAgentTiming(sid, obj(params, "value"))
                }
            }
            // 有文件被编辑：全局文件纪元递增。
            "session/file-changed" -> store.bumpFileEpoch()
            // 订阅确认：按 lastSeq 抬升该会话的水位。
            "session/subscribed" -> {
                val sid = str(params, "sessionId") ?: return
                val seq = lng(params, "lastSeq") ?: return
                // A notification without lastSeq leaves the watermark untouched.
                store.raiseWatermark(sid, seq)
            }
            "question/requested" -> {
                store.onQuestionRequested(params)
            }
            "question/resolved" -> {
                store.onQuestionResolved(params)
            }
            "subagent/started" -> str(params, "parentSessionId")?.let { refreshAgents(it) }
            "subagent/finished" -> {
                store.onAgentFinished(params)
                str(params, "parentSessionId")?.let { refreshAgents(it) }
            }
            else -> {}
        }
    }

    private fun refreshAgents(sid: String) {
        val epoch = sessionEpoch.get()
        scope.launch {
            val r = rpc("subagents", buildJsonObject { put("parentSessionId", sid) }) ?: return@launch
            // The epoch is captured before launching and compared after the rpc returns. A reply
            // that arrives after the epoch has moved is dropped, so stale agents never reach the
            // store.
            if (epoch != sessionEpoch.get()) return@launch // 会话纪元已变，丢弃结果
            store.setAgents(arr(r, "subagents"))
        }
    }

    /// 后台拉取全部会话快照并合并进 store；会话纪元变化时丢弃结果。
    fun refreshSessions() {
        val epoch = sessionEpoch.get()
        scope.launch {
            val r = rpc("projections") ?: return@launch
            if (epoch != sessionEpoch.get()) return@launch // 会话纪元已变，丢弃结果
            val v = arr(r, "allSnapshot") ?: return@launch
            // 解析失败的行跳过。
            val rows = v
                .mapNotNull { runCatching {
                    SessionMeta.fromJson(it)
                    it
                }.getOrNull() }
            java.lang.System.err.println("[SK] projections allSnapshot rows=${rows.size}")
            store.upsertSession(rows)
        }
    }

    /// 整库搜：空查询清空结果，否则开始搜索并在后台拉取命中。
    /// 只采用最后一次搜索的结果 — 慢回包不能把后发起的结果盖掉。
    fun searchSessions(query: String) {
        val q = query.trim()
        // A blank or whitespace-only query clears results without sending an rpc.
        if (q.isEmpty()) { store.clearSearch(); return }
        store.beginSearch(q)
        scope.launch {
            val r = rpc("sessions/search", buildJsonObject {
                put("query", q)
                put("kinds", buildJsonArray { add(JsonPrimitive("message")) })
            }) ?: return@launch
            // commitSearch runs only after a non-null reply and gates on the query still being
            // current. An older, slower search gives up here instead of overwriting hits for a
            // newer one.
            if (!store.commitSearch(q)) return@launch // 指纹已变
            val patches = arr(r, "patches") ?: emptyList()
            val hits = patches.mapNotNull { runCatching {
                val o = it
                val sid = str(o, "id") ?: return@runCatching null
                // A hit with no title shows the first 8 characters of its id. A hit with no id is
                // skipped.
                val title = str(o, "title") ?: sid.take(8)
                val hit = str(o, "hit")
                val snippet = o["matchSnippet"]?.jsonPrimitive?.contentOrNull
                SearchHit(sid, title, hit, snippet)
            }.getOrNull() }
            java.lang.System.err.println("[SK] search q=${q.take(20)} hits=${hits.size}")
            store.setSearchHits(q, hits)
        }
    }

    /// 探测 skill：以当前会话为 target 取快照（没有当前会话时用空串）。
    internal suspend fun probeSkills(): SkillActions.Snapshot = skills.probe(store.currentSession.value ?: "")

    /// 上传 skill 压缩包（base64 编码的 zip）到 target。
    internal suspend fun uploadSkill(target: String, zipBase64: String, overwrite: Boolean): String =
        skills.upload(target, zipBase64, overwrite)

    /// 后台拉取工作区列表；会话纪元变化时丢弃结果。
    fun refreshWorkspaces() {
        val epoch = sessionEpoch.get()
        scope.launch {
            val r = rpc("workspaces") ?: return@launch
            if (epoch != sessionEpoch.get()) return@launch // 会话纪元已变，丢弃结果
            val v = arr(r, "workspaces") ?: return@launch
            // Entries without a workspaceId are dropped, and the set removes duplicate ids.
            val out = v.mapNotNull { str(it, "workspaceId") }
                .toSet()
            store.setWorkspaces(out)
        }
    }

    /// 新建工作区：名字为空直接报错，否则在后台创建。
    fun createWorkspace(name: String) {
        val clean = name.trim()
        // An empty name fails here without becoming Busy or sending an rpc.
        if (clean.isEmpty()) { _action.value = ActionUi.Failed("先给文件夹起个名字"); return }
        _action.value = ActionUi.Busy
        val epoch = sessionEpoch.get()
        scope.launch {
            val resp = rpc("create-workspace", buildJsonObject { put("title", clean) })
            if (epoch != sessionEpoch.get()) return@launch // 会话纪元已变，丢弃结果
            if (resp == null) _action.value = ActionUi.Failed("新建失败")
            else { _action.value = ActionUi.Done("已新建"); refreshWorkspaces(); refreshSessions() }
        }
    }

    // ── 会话管理动作：session/rename · session/delete · session/fork ──
    // 成功 → Done 提示 + 刷会话列表（删除另本地摘行）。

    fun renameSession(sid: String, title: String) {
        val clean = title.trim()
        if (clean.isEmpty()) {
            _action.value = ActionUi.Failed("标题不能为空")
            return
        }
        _action.value = ActionUi.Busy
        post("session/rename", "session/rename", buildJsonObject {
            put("sessionId", sid)
            put("title", clean)
        }, {
            // The title is set locally before refreshSessions, so the new name shows before the
            // list reloads.
            store.setTitle(sid, clean)
            _action.value = ActionUi.Done("已改名")
            refreshSessions()
        })
    }

    fun deleteSession(sid: String) {
        _action.value = ActionUi.Busy
        post("session/delete", "session/delete", buildJsonObject { put("sessionId", sid) }, {
            // 本地摘行 + 当前会话被删 → 清空当前会话；随后刷新列表
            store.onSessionRemoved(buildJsonObject { put("sessionId", sid) })
            // An empty id closes the deleted session when it was the current one.
            if (store.currentSession.value == sid) store.openSession("")
            _action.value = ActionUi.Done("已删除")
            refreshSessions()
        })
    }

    fun forkSession(sid: String) {
        _action.value = ActionUi.Busy
        post("session/fork", "session/fork", buildJsonObject { put("sessionId", sid) }, { r ->
            val child = str(r, "sessionId") ?: ""
            _action.value = ActionUi.Done("已分支")
            refreshSessions()
            if (child.isNotEmpty()) openSession(child)
        })
    }

    fun renameWorkspace(workspaceId: String, title: String) {
        val clean = title.trim()
        if (clean.isEmpty()) { _action.value = ActionUi.Failed("名称不能为空"); return }
        _action.value = ActionUi.Busy
        post("workspace/rename", "workspace/rename", buildJsonObject {
            put("workspaceId", workspaceId)
            put("title", clean)
        }, {
            _action.value = ActionUi.Done("已改名")
            refreshWorkspaces()
        })
    }

}
