/*
 * Holds the app's session-side state as StateFlow snapshots and turns protocol events into
 * immutable updates of a per-session ChatLog. Persisted events take the path applyEvent → fold →
 * foldPure, where each event is folded in only if its seq is above the log's watermark. While a
 * history reload is open for a session, applyEvent queues live events, and endHistoryReload folds
 * them once the reload ends. Live model output arrives through applyAssistantStream:
 * admitStreamFrame screens each frame by revision, and deltas then grow placeholder bubbles that a
 * later assistant/message event replaces. Chat and replay maps are changed with update or
 * compareAndSet loops, so a concurrent writer makes a loop retry on the newer value; streamMark is
 * a plain map outside that scheme.
 */
package com.brasavex.app.session

import com.brasavex.app.model.AgentEntry
import com.brasavex.app.model.AgentTiming
import com.brasavex.app.model.Attachment
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.FeedbackEntry
import com.brasavex.app.model.FileTypes
import com.brasavex.app.model.JobView
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.ModelCatalog
import com.brasavex.app.model.PresetOption
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.QuestionCard
import com.brasavex.app.model.QuestionOption
import com.brasavex.app.model.RefCandidate
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.SystemLevel
import com.brasavex.app.model.TodoItem
import com.brasavex.app.model.ToolCall
import com.brasavex.app.model.ToolState
import com.brasavex.app.model.WorkspaceInfo
import com.brasavex.app.model.WorkspaceState
import com.brasavex.app.model.turnRunMs
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import com.tencent.kuikly.core.datetime.DateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

// UI 的状态汇合点：各类会话相关状态以 StateFlow 快照的形式暴露。
class SessionStore {
    companion object {
        /**
         * Used by both the turn/end max-tokens branch of foldPure and the stream finish branch of
         * applyAssistantStream. Both append through withSystemLineOnce, so when the notice is
         * still the last item, the second path adds nothing.
         */
        const val TRUNCATED_TEXT = "回复被截断：模型达到单次输出上限，可让它「继续」"
    }

    /**
     * admitStreamFrame changes revision and attemptId on the existing object in place; it never
     * stores a new mark for a session that already has one.
     */
    private class StreamMark(var revision: Long, var attemptId: String?)

    /**
     * Optional sink for diagnostic lines. It is invoked only through forensicLine, which also
     * prints the line.
     */
    var forensic: ((String) -> Unit)? = null

    // 诊断行：打印到控制台并转给 forensic 回调；回调抛出的异常被吞掉。
    private fun forensicLine(msg: String) {
        println("[SK] $msg")
        runCatching { forensic?.invoke(msg) }
    }

    private val _sessions = MutableStateFlow<List<SessionModel>>(emptyList())
    val sessions: StateFlow<List<SessionModel>> = _sessions
    /**
     * Raw queue entries per session id, kept exactly as received; setQueue replaces a session's
     * whole list.
     */
    private val _queues = MutableStateFlow<Map<String, List<JsonObject>>>(emptyMap())
    val queues: StateFlow<Map<String, List<JsonObject>>> = _queues

    /**
     * Returns before updating when the stored list is equal, so collectors get no new map value.
     */
    fun setQueue(sid: String, items: List<JsonObject>) {
        if (_queues.value[sid] == items) return
        _queues.update { it + (sid to items) }
    }
    /**
     * Reflects the current session only. The per-session numbers live in _usedBySession, and
     * openSession and clearChat publish them into this flow.
     */
    private val _context = MutableStateFlow(ContextUse())
    val context: StateFlow<ContextUse> = _context

    // 窗口大小未知时用来估算百分比的默认窗口。
    private val windowEstimate = 262_144
    /**
     * Highest inputTokens seen per session id. setContextUsed only ever raises an entry, and
     * clearChat removes it.
     */
    private val _usedBySession = MutableStateFlow<Map<String, Int>>(emptyMap())

    // 百分比按已知窗口计算；窗口未知时退回 windowEstimate 并标记为估算值。
    private fun withPercent(use: ContextUse): ContextUse {
        // Example: usedTokens 131072 with windowTokens 0 gives win 262144 and percent 50,
        // estimated is true, and the returned copy carries windowTokens 262144.
        val win = if (use.windowTokens > 0) use.windowTokens else windowEstimate
        // The product is taken as Long so used*100 cannot overflow Int before the division;
        // coerceIn caps usage above the window at 100.
        val pct = (use.usedTokens.toLong() * 100 / win).toInt().coerceIn(0, 100)
        return use.copy(pct, use.windowTokens <= 0, windowTokens = win)
    }

    /**
     * Example: with 5000 stored, a report of 4000 is dropped. A report of 6000 is stored, and it
     * reaches _context only when sid is the open session.
     */
    fun setContextUsed(sid: String, inputTokens: Int) {
        if (inputTokens <= 0) return
        // 每个会话只保留见过的最大 inputTokens，较小的用量不会覆盖已积累的 context 进度。
        val prev = _usedBySession.value[sid]
        if ((prev ?: 0) >= inputTokens) return
        _usedBySession.update { it + (sid to inputTokens) }
        if (sid == _currentSession.value) publishContext(inputTokens)
    }

    /**
     * Only usedTokens is replaced. The window and the breakdown already in _context stay as they
     * are, and the percent is then recomputed through withPercent.
     */
    private fun publishContext(used: Int) {
        _context.update {
            val n = withPercent(it.copy(usedTokens = used.coerceAtLeast(0)))
            // 用量有变化时打印带 sid 的诊断行。
            if (n != it) println("[SK] context sid=${_currentSession.value?.take(12)} used=${n.usedTokens} win=${n.windowTokens} ${n.percent}%")
            n
        }
    }

    /**
     * A missing or zero window cannot wipe a known one. A valid window makes the percent be
     * recomputed against it, using the stored usedTokens.
     */
    fun setContextWindow(windowTokens: Int) {
        if (windowTokens <= 0) return
        _context.update { withPercent(it.copy(windowTokens = windowTokens)) }
    }

    // 实时压力：百分比直接采用，不做只升不降的夹取。
    // 某个参数为 0（或更小）时保留已有的 percent / used / window。
    fun setContextPressure(used: Int, window: Int, percent: Int) {
        // Unlike withPercent, nothing is recomputed here: the percent is taken as sent, even when
        // it disagrees with used/window, and the estimated flag is left unchanged.
        _context.update {
            it.copy(
                percent = if (percent > 0) percent else it.percent,
                usedTokens = if (used > 0) used else it.usedTokens,
                windowTokens = if (window > 0) window else it.windowTokens
            )
        }
    }

    // 把 system/tools/messages 的 token 分项写进 context。
    fun setContextBreakdown(system: Int, tools: Int, messages: Int) {
        // All three values are stored as given, zero included, unlike setContextPressure, which
        // keeps old values for non-positive input.
        _context.update { it.copy(systemTokens = system, toolsTokens = tools, messageTokens = messages) }
    }

    private val _models = MutableStateFlow(ModelCatalog())
    val models: StateFlow<ModelCatalog> = _models
    /**
     * The whole catalog is replaced; there is no merging with the previous one.
     */
    fun setModels(c: ModelCatalog) { _models.value = c }

    private val _presets = MutableStateFlow<List<PresetOption>>(emptyList())
    val presets: StateFlow<List<PresetOption>> = _presets
    fun setPresets(list: List<PresetOption>) { _presets.value = list }

    // 输入框 @ 引用的候选池：files 与 sessions 两张表。
    private val _refFiles = MutableStateFlow<List<RefCandidate>>(emptyList())
    val refFiles: StateFlow<List<RefCandidate>> = _refFiles
    private val _refSessions = MutableStateFlow<List<RefCandidate>>(emptyList())
    val refSessions: StateFlow<List<RefCandidate>> = _refSessions
    // 文件变动计数：每次 bump 自增，供文件浏览据此重新拉取。
    private val _fileEpoch = MutableStateFlow(0)
    /**
     * Only bumpFileEpoch changes the value, always by +1; observers need only notice that it
     * changed, not what it is.
     */
    val fileEpoch: StateFlow<Int> = _fileEpoch
    fun bumpFileEpoch() { _fileEpoch.update { it + 1 } }
    /**
     * A null argument leaves that list untouched, while an empty list clears it, so files and
     * sessions can be refreshed separately.
     */
    fun setRefs(files: List<RefCandidate>? = null, sessions: List<RefCandidate>? = null) {
        files?.let { _refFiles.value = it }
        sessions?.let { _refSessions.value = it }
    }

    // Local per-message feedback overlay. Keyed sid/messageId; a null entry clears it.
    private val _feedback = MutableStateFlow<Map<String, FeedbackEntry>>(emptyMap())
    val feedback: StateFlow<Map<String, FeedbackEntry>> = _feedback
    /**
     * Example: sid "s1" with message "m9" gives the key "s1/m9"; feedbackOf and setFeedback must
     * build keys the same way.
     */
    private fun fbKey(sid: String, messageId: String) = "$sid/$messageId"
    fun feedbackOf(sid: String, messageId: String) = _feedback.value[fbKey(sid, messageId)]
    fun setFeedback(sid: String, messageId: String, entry: FeedbackEntry?) {
        val k = fbKey(sid, messageId)
        _feedback.update { if (entry == null) it - k else it + (k to entry) }
    }

    // 工作区列表状态。
    private val _workspaces = MutableStateFlow(WorkspaceState())
    val workspaces: StateFlow<WorkspaceState> = _workspaces
    fun replaceWorkspaces(state: WorkspaceState) { _workspaces.value = state }
    /**
     * Matches on workspaceId. An existing entry is overwritten at its index, so its position in
     * the list is kept; a new one goes to the end.
     */
    fun upsertWorkspace(info: WorkspaceInfo) {
        val cur = _workspaces.value
        val idx = cur.items.indexOfFirst { s -> s.workspaceId == info.workspaceId }
        val next = if (idx >= 0) cur.items.toMutableList().also { l -> l[idx] = info } else cur.items + info
        _workspaces.value = cur.copy(items = next)
    }
    /**
     * Returns early when no entry matches, so no equal state is emitted.
     */
    fun removeWorkspace(workspaceId: String) {
        val cur = _workspaces.value
        if (cur.items.none { s -> s.workspaceId == workspaceId }) return
        _workspaces.value = cur.copy(items = cur.items.filterNot { s -> s.workspaceId == workspaceId })
    }

    /**
     * The query held here is the one finishSearch and failSearch compare against; IDLE is both the
     * start state and the reset value.
     */
    private val _search = MutableStateFlow<SearchState>(SearchState.IDLE)
    /** 全文搜索面板状态。 */
    val search: StateFlow<SearchState> = _search
    private val _chat = MutableStateFlow<Map<String, ChatLog>>(emptyMap())
    val chat: StateFlow<Map<String, ChatLog>> = _chat
    /**
     * Decides which session's token count _context shows. openSession sets it, and clearAll resets
     * it to null.
     */
    private val _currentSession = MutableStateFlow<String?>(null)
    val currentSession: StateFlow<String?> = _currentSession
    /**
     * At most one pending QuestionBatch per session; a new request overwrites the previous batch.
     */
    private val _questions = MutableStateFlow<Map<String, QuestionBatch>>(emptyMap())
    val questions: StateFlow<Map<String, QuestionBatch>> = _questions
    private val _jobs = MutableStateFlow<Map<String, List<JobView>>>(emptyMap())
    val jobs: StateFlow<Map<String, List<JobView>>> = _jobs
    private val _agents = MutableStateFlow<Map<String, List<AgentEntry>>>(emptyMap())
    val agents: StateFlow<Map<String, List<AgentEntry>>> = _agents
    /**
     * Filled by setAgentTiming, one AgentTiming per session id, replaced whole on each call.
     */
    private val _agentTiming = MutableStateFlow<Map<String, AgentTiming>>(emptyMap())
    val agentTiming: StateFlow<Map<String, AgentTiming>> = _agentTiming
    // 键为 "sid/agentId"：子代理首次被看到在运行的时间
    private val _agentSeen = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * A key is present only while a history reload is open for that session; its list holds
     * event/view pairs that applyEvent queued during the reload.
     */
    private val _replayBuffers = MutableStateFlow<Map<String, List<Pair<JsonObject, JsonObject?>>>>(emptyMap())
    /**
     * Upper bound on queued pairs per session during a reload; applyEvent drops the oldest pair
     * once it is reached.
     */
    private val bufferCap = 2000
    /**
     * 每会话流准入水位：记录最后入账的 revision 与 attemptId；
     * 旧/重放 revision 在此拒入，同 attemptId 跳号记一笔断号，换代则重新定基线。
     * This is a plain mutable map, not a flow, so changes to a StreamMark notify no observer.
     */
    private val streamMark = mutableMapOf<String, StreamMark>()

    /** 按给定 id 顺序重排工作区；未列出的排在后面，保持原顺序。 */
    fun setWorkspaceOrder(ids: List<String>) {
        val cur = _workspaces.value
        val byId = cur.items.associateBy { it.workspaceId }
        // Example: items [A, B, C] and ids [C, X, A] give [C, A, B]. X matches nothing and is
        // ignored, and B keeps its place among the unlisted items.
        val ordered = ids.mapNotNull { byId[it] }
        val rest = cur.items.filterNot { it.workspaceId in ids.toSet() }
        _workspaces.value = cur.copy(items = ordered + rest)
    }

    /** 入档 / 解档。集合整对替换，好让 StateFlow 看见前后不一样。 */
    fun setArchived(ids: Set<String>) {
        val cur = _workspaces.value
        if (cur.archived == ids) return
        _workspaces.value = cur.copy(archived = ids)
    }

    /** 开始一轮搜索：置为载入中，旧结果一并清掉。 */
    fun beginSearch(query: String) {
        // From now on only replies for this query are accepted, so replies to an earlier query
        // become stale.
        _search.value = SearchState(query, phase = SearchPhase.Loading)
    }

    /** 全文搜索回应收到时调。
     *  只收认得的查询——已经过期的那条，直接按掉沒商量。 */
    fun finishSearch(query: String, reply: SearchReply) {
        // Example: beginSearch("a"), then beginSearch("ab"); a late finishSearch("a", …) now finds
        // query "ab" and is dropped.
        if (_search.value.query != query) return
        _search.value = SearchState(query, phase = SearchPhase.Done(reply))
    }

    /** 搜索这一轮挂了时调。同样只认当前查询。 */
    fun failSearch(query: String, message: String) {
        if (_search.value.query != query) return
        _search.value = SearchState(query, phase = SearchPhase.Failed(message))
    }

    /** 抹平搜索状态。 */
    fun clearSearch() {
        // Comparing first avoids emitting IDLE again when the panel is already idle.
        if (_search.value != SearchState.IDLE) _search.value = SearchState.IDLE
    }

    /**
     * Replaces the whole list rather than merging. The title comes from projections.values.title,
     * a missing updatedAt becomes 0, and rows whose sessionId is missing end up empty and are
     * dropped by the final filter.
     */
    fun replaceSessions(rows: List<JsonObject>) {
        _sessions.value = rows
            // 子会话不上侧边栏：origin 为 subagent 或带 parentSessionId 的都滤掉。
            .filter { it.str("origin") != "subagent" && it.str("parentSessionId") == null }
            .map { o -> SessionModel(
                sessionId = o.str("sessionId").orEmpty(),
                title = o.obj("projections")?.obj("values")?.str("title").orEmpty(),
                updatedAt = o.lng("updatedAt") ?: 0L,
                running = o.bln("running") ?: false,
                blank = o.bln("blank") ?: false,
                cwd = o.str("cwd").orEmpty(),
            ) }.filter { it.sessionId.isNotEmpty() }
    }

    /**
     * A new row gets an empty title and the local clock as updatedAt. For a known session an empty
     * cwd is ignored, so an existing cwd is not blanked.
     */
    fun onSessionAdded(params: JsonObject) {
        val id = params.str("sessionId") ?: return
        if (params.str("origin") == "subagent" || params.str("parentSessionId") != null) return
        val cwd = params.str("cwd").orEmpty()
        if (_sessions.value.none { it.sessionId == id }) {
            _sessions.update { it + SessionModel(sessionId = id, title = "", updatedAt = DateTime.currentTimestamp(), running = false, cwd = cwd) }
        } else if (cwd.isNotEmpty()) {
            // 已在列表里：有 cwd 就以后端为准补上。
            _sessions.update { list -> list.map { if (it.sessionId == id) it.copy(cwd = cwd) else it } }
        }
    }

    /**
     * Removes both the sidebar row and the session's chat log.
     */
    fun onSessionRemoved(params: JsonObject) {
        val id = params.str("sessionId") ?: return
        _sessions.update { it.filterNot { s -> s.sessionId == id } }
        _chat.update { it - id }
    }

    /**
     * Both sessionId and running are required; an event without a running flag is ignored
     * completely.
     */
    fun onSessionStatus(params: JsonObject) {
        val id = params.str("sessionId") ?: return
        val running = params.bln("running") ?: return
        // 运行态翻转时记一笔，附带是否还有气泡在流式输出。
        val before = _chat.value[id]?.running
        // before is null when there is no chat log, so nothing is logged then, and no log is
        // created further down.
        if (before != null && before != running) {
            val streaming = _chat.value[id]?.items?.any { it is MessageItem.Assistant && it.running } == true
            forensicLine("会话运行态 running=$running（还有气泡在流式=$streaming，sid=${id.take(8)}）")
        }
        _sessions.update { it.map { s -> if (s.sessionId == id) s.copy(running = running) else s } }
        _chat.update { map ->
            val log = map[id] ?: return@update map            // 没有聊天记录就不新建
            map + (id to log.copy(running = running))
        }
    }

    /** 设 session 标题：列表和已有的聊天记录两处都改。
     *  空白标题直接忽略。 */
    fun setTitle(sid: String, title: String) {
        // The chat log title is changed only when a log already exists; the sidebar row is changed
        // whenever one matches.
        if (title.isBlank()) return
        _sessions.update { it.map { s -> if (s.sessionId == sid) s.copy(title = title) else s } }
        _chat.update { map -> map[sid]?.let { map + (sid to it.copy(title = title)) } ?: map }
    }

    /**
     * Appends a System item every time, with no dedupe, and mutateLog creates the log if the
     * session had none.
     */
    fun onAgentError(params: JsonObject) {
        val sessionId = params.str("sessionId") ?: return
        val msg = params.str("message") ?: "Agent 错误"
        mutateLog(sessionId) { log ->
            log.copy(items = log.items + MessageItem.System(msg))
        }
    }

    /**
     * Replaces the session's whole job list. Missing strings become "" and startedAt becomes 0;
     * detail and finishedAt stay null when absent.
     */
    fun setJobs(sid: String, params: JsonObject) {
        // 缺 id 的任务丢弃
        val jobs = (params.arr("jobs") ?: emptyList())
            .map { j ->
                JobView(
                    j.str("id") ?: "",
                    j.str("kind") ?: "",
                    j.str("label") ?: "",
                    j.str("status") ?: "",
                    j.str("detail"),
                    j.lng("startedAt") ?: 0L,
                    j.lng("finishedAt"),
                )
            }
            .filter { it.id.isNotEmpty() }
        _jobs.update { it + (sid to jobs) }
    }

    /**
     * mode defaults to "one-shot" and activity to "inactive". The stored list is replaced by this
     * one, so agents absent from entries drop out.
     */
    fun setAgents(sid: String, entries: List<JsonObject>, now: Long) {
        // 只收 kind=child 且带 id 的子代理
        val list = entries.mapNotNull { e ->
            if (e.str("kind") != "child") {
                null
            } else {
                e.str("id")?.let { id ->
                    AgentEntry(
                        id,
                        e.str("label") ?: "",
                        e.str("mode") ?: "one-shot",
                        e.str("activity") ?: "inactive",
                        e.bln("hasChildren") ?: false,
                    )
                }
            }
        }
        // Previous entries indexed by id, so a stopReason set by onAgentFinished survives the next
        // full refresh.
        val prev = (_agents.value[sid] ?: emptyList()).associateBy { it.id }
        // 沿用旧条目的 stopReason
        _agents.update { it + (sid to list.map { a -> a.copy(stopReason = prev[a.id]?.stopReason) }) }
        // 运行中的子代理若首次出现，记下当前时间
        _agentSeen.update { m ->
            var next = m
            // Only entries whose running flag is true are stamped. Example: key "s1/a7" gets now
            // on its first sighting, and later calls keep that first time.
            list.filter { it.running }.forEach { a ->
                val key = "$sid/${a.id}"
                if (next[key] == null) next = next + (key to now)
            }
            next
        }
    }

    /**
     * Returns 0 when the agent was never seen running in this session.
     */
    fun agentSeenAt(sid: String, agentId: String): Long = _agentSeen.value["$sid/$agentId"] ?: 0L

    /**
     * The child is matched by comparing childSessionId with the AgentEntry ids under the parent.
     * If the parent has no list, the map is returned unchanged.
     */
    fun onAgentFinished(params: JsonObject) {
        val sid = params.str("parentSessionId") ?: return
        val child = params.str("childSessionId") ?: return
        val stop = params.str("stopReason")
        _agents.update { m ->
            val cur = m[sid]
            if (cur == null) {
                m
            } else {
                m + (sid to cur.map { if (it.id == child) it.copy(activity = "inactive", stopReason = stop) else it })
            }
        }
    }

    /**
     * A null value keeps the existing timing. A missing settledMs becomes 0, and since is null
     * when there is no active object.
     */
    fun setAgentTiming(sid: String, value: JsonObject?) {
        if (value == null) return
        val active = value.obj("active")
        _agentTiming.update { it + (sid to AgentTiming(value.lng("settledMs") ?: 0L, active?.lng("since"))) }
    }

    fun setTodosProjection(sid: String, todos: List<JsonObject>?) {
        // null 视为空列表；缺 content 的条目丢弃，status 缺省为 pending
        val entries = (todos ?: emptyList())
            .mapNotNull { it.str("content")?.let { c -> TodoItem(c, it.str("status") ?: "pending") } }
        mutateLog(sid) { it.copy(todos = entries) }
    }

    fun openSession(sid: String) {
        // Re-opening the session that is already current does not republish context.
        val changed = _currentSession.value != sid
        _currentSession.value = sid
        if (changed) {
            // Falls back to 0 when nothing was recorded. Window and breakdown values from the
            // previously shown session stay in _context.
            publishContext(_usedBySession.value[sid] ?: 0)
        }
    }

    fun clearChat(sid: String) {
        // A fresh ChatLog also resets the watermark, so later events are judged against the new
        // log's watermark rather than the old one.
        _chat.update { it + (sid to ChatLog()) }
        // Dropping the mark lets the next stream frame set a new revision baseline instead of
        // being compared with the old attempt.
        streamMark.remove(sid)
        _usedBySession.update { it - sid }
        if (sid == _currentSession.value) {
            publishContext(0)
        }
    }

    fun raiseWatermark(sid: String, seq: Long) {
        // Non-positive values are ignored. A session without a log is left without one, and once
        // raised, foldPure drops every event whose seq is at or below the new value.
        if (seq <= 0L) return
        // 水位只升不降
        _chat.update { m ->
            val log = m[sid]
            if (log != null && seq > log.watermark) m + (sid to log.copy(watermark = seq)) else m
        }
    }

    /**
     * streamMark is cleared directly because it is not a flow; the flows get their initial values
     * again.
     */
    fun clearAll() {
        _chat.value = emptyMap()
        _sessions.value = emptyList()
        _questions.value = emptyMap()
        _currentSession.value = null
        _replayBuffers.value = emptyMap()
        _usedBySession.value = emptyMap()
        _jobs.value = emptyMap()
        _agents.value = emptyMap()
        _agentTiming.value = emptyMap()
        _agentSeen.value = emptyMap()
        _search.value = SearchState.IDLE
        _workspaces.value = WorkspaceState()
        _refFiles.value = emptyList()
        _refSessions.value = emptyList()
        _queues.value = emptyMap()
        _context.value = ContextUse()
        _models.value = ModelCatalog()
        _presets.value = emptyList()
        _feedback.value = emptyMap()
        streamMark.clear()
    }

    fun addSystemLine(sid: String, text: String) {
        // Goes through withSystemLine, so the default level is Error and repeats are not merged.
        mutateLog(sid) { withSystemLine(it, text) }
    }

    /**
     * Plain append with no dedupe; withSystemLineOnce wraps this when repeats must be suppressed.
     */
    private fun withSystemLine(log: ChatLog, text: String, level: SystemLevel = SystemLevel.Error): ChatLog =
        log.copy(items = log.items + MessageItem.System(text, level))

    // 末条已是同文系统行时不再追加
    private fun withSystemLineOnce(log: ChatLog, text: String, level: SystemLevel = SystemLevel.Error): ChatLog {
        // Only the last item is compared. Example: [System "x", User] followed by "x" appends a
        // second "x".
        val last = log.items.lastOrNull()
        return if (last is MessageItem.System && last.text == text) log else withSystemLine(log, text, level)
    }

    /**
     * Example: message "timeout" with code "E42" gives "回合失败：timeout（E42）"; a blank message gives
     * "回合失败：未知错误", with no code part when code is blank.
     */
    private fun turnFailureText(message: String?, code: String?): String = buildString {
        append("回合失败：")
        append(message?.takeIf { it.isNotBlank() } ?: "未知错误")
        if (!code.isNullOrBlank()) {
            append("（$code）")
        }
    }

    /**
     * The timestamp comes from the local clock. A later user/message matching this id or rpcId is
     * replaced in place by upsertUserPure.
     */
    fun appendUserMessage(sid: String, id: String, text: String, attachments: List<Attachment>) {
        mutateLog(sid) { log ->
            log.copy(items = log.items + MessageItem.User(id, text, attachments, DateTime.currentTimestamp()))
        }
    }

    /** Removes the last user message with the given id; returns whether one was removed. */
    fun removeUserMessage(sid: String, id: String): Boolean {
        // Set inside the update lambda, because the result must come out of the mutateLog call.
        var removed = false
        mutateLog(sid) { log ->
            val target = log.items.indexOfLast { it is MessageItem.User && it.id == id }
            if (target < 0) return@mutateLog log
            removed = true
            log.copy(items = log.items.filterIndexed { i, _ -> i != target })
        }
        return removed
    }

    /**
     * Returns true only when this call opened the buffer; false means a reload for sid is already
     * open. The loop retries when another writer changed the map between the read and the
     * compareAndSet.
     */
    fun beginHistoryReload(sid: String): Boolean {
        while (true) {
            val cur = _replayBuffers.value
            if (sid in cur) return false
            if (_replayBuffers.compareAndSet(cur, cur + (sid to emptyList()))) return true
        }
    }

    /**
     * Drains in rounds. Each round swaps the queue for an empty list, folds what it took, then
     * checks again; events queued meanwhile go into the fresh list. The key is removed only when a
     * round finds the list empty, so applyEvent keeps queuing until then.
     */
    fun endHistoryReload(sid: String) {
        while (true) {
            val cur = _replayBuffers.value
            val pending = cur[sid] ?: return
            if (pending.isEmpty()) {
                if (_replayBuffers.compareAndSet(cur, cur - sid)) return
            } else {
                if (!_replayBuffers.compareAndSet(cur, cur + (sid to emptyList()))) continue
                // Calls fold directly instead of applyEvent, because the key is still present and
                // applyEvent would only queue these events again.
                for ((ev, view) in pending) fold(sid, ev, view)
            }
        }
    }

    /**
     * An empty page changes nothing, not even hasMore. The page is prepared once, before the
     * compareAndSet loop, so a retry only repeats the merge against the newer base.
     */
    fun commitHistoryReplay(sid: String, events: List<JsonObject>, hasMore: Boolean = false, oldestSeq: Long = Long.MAX_VALUE) {
        if (events.isEmpty()) return
        val prepared = prepareHistoryPage(events) { log, ev ->
            foldPure(
                sid, log, ev, null,
                logEvents = false,
                skipRunningAssistantSweep = log.items.all { !(it is MessageItem.Assistant && it.running) },
                sideEffects = false,
            )
        }
        // Each try rebuilds from the latest map; a session with no log is merged into an empty
        // ChatLog.
        while (true) {
            val cur = _chat.value
            val base = cur[sid] ?: ChatLog()
            if (_chat.compareAndSet(cur, cur + (sid to prepared.merge(base, hasMore, oldestSeq)))) break
        }
        // 历史消息恢复后,用最近一条 assistant 的 usage.inputTokens 回填上下文占用(刷新/重进不丢计数)。
        events.filter { it.str("type") == "assistant/message" }
            .maxByOrNull { it.lng("seq") ?: Long.MIN_VALUE }
            ?.let { it.obj("data")?.obj("usage")?.lng("inputTokens")?.toInt() }
            ?.let { setContextUsed(sid, it) }
        // 把日志里的 title 补刷进侧栏。
        val title = _chat.value[sid]?.title
        // Only a non-blank title is pushed into the sidebar row, and the loop retries on
        // contention like the chat update above.
        if (!title.isNullOrBlank()) {
            while (true) {
                val cur = _sessions.value
                val nu = cur.map { if (it.sessionId == sid) it.copy(title = title) else it }
                if (_sessions.compareAndSet(cur, nu)) break
            }
        }
    }

    fun prependOlder(sid: String, events: List<JsonObject>, hasMore: Boolean, oldestSeq: Long) {
        // With no events only hasMoreOlder is updated, and only when a log exists; no log is
        // created for an empty page.
        if (events.isEmpty()) {
            while (true) {
                val cur = _chat.value
                val base = cur[sid] ?: break
                val next = cur + (sid to base.copy(hasMoreOlder = hasMore))
                if (_chat.compareAndSet(cur, next)) break
            }
            return
        }
        // 整页按事件顺序纯 fold 成 ChatLog,再合并一次。
        var folded = ChatLog()
        // Folded into a separate ChatLog with side effects off, so the live log's watermark does
        // not reject these older seqs and no context or diagnostic output fires for old pages.
        for (ev in events) folded = foldPure(sid, folded, ev, null, logEvents = false, skipRunningAssistantSweep = true, sideEffects = false)
        var added = 0
        while (true) {
            val cur = _chat.value
            val base = cur[sid] ?: ChatLog()
            // Deduplicates against olderItems and items together. Example: a page folding to [U1,
            // A1, U2], where U2 is already shown, prepends only [U1, A1].
            val fresh = folded.items.filterNot { isAlreadyKnown(it, base) }
            added = fresh.size
            // fresh 是从旧到新的历史段,整体 prepend 到 olderItems 头。
            val next = cur + (sid to base.copy(
                olderItems = fresh + base.olderItems,
                hasMoreOlder = hasMore, oldestSeq = minOf(base.oldestSeq, oldestSeq),
            ))
            if (_chat.compareAndSet(cur, next)) break
        }
        println("[SK] prependOlder sid=${sid.take(12)} +${folded.items.size} (新增 $added) hasMore=$hasMore oldest=$oldestSeq")
    }

    /**
     * System items have no id, which sends isAlreadyKnown to its text comparison.
     */
    private fun itemId(item: MessageItem): String? = when (item) {
        is MessageItem.User -> item.id
        is MessageItem.Assistant -> item.id
        is MessageItem.Tool -> item.call.callId
        is MessageItem.Injected -> item.id
        is MessageItem.System -> null
    }

    /** Whether the item is already in the log: matched by id, or by text for system items. */
    private fun isAlreadyKnown(item: MessageItem, log: ChatLog): Boolean {
        // A System item whose text is null is never treated as known, so it is always kept.
        val id = itemId(item)
        if (id != null) return (log.olderItems + log.items).any { itemId(it) == id }
        if (item is MessageItem.System && item.text != null) {
            return (log.olderItems + log.items).any { (it as? MessageItem.System)?.text == item.text }
        }
        return false
    }

    /**
     * While a reload is open for sid, the pair is queued and the function returns without folding;
     * otherwise the event is folded at once.
     */
    fun applyEvent(sid: String, event: JsonObject, view: JsonObject? = null) {
        // 回放期入队(原子 CAS),超出 bufferCap 时丢弃最旧的一条。
        while (true) {
            val cur = _replayBuffers.value
            val pending = cur[sid] ?: break
            // Example: with 2000 pairs pending, the oldest is dropped before the new pair is
            // added, so the size stays at 2000.
            val next = if (pending.size >= bufferCap) pending.drop(1) + (event to view) else pending + (event to view)
            if (_replayBuffers.compareAndSet(cur, cur + (sid to next))) return
        }
        fold(sid, event, view)
    }

    /**
     * An event without a type is ignored before the chat map is touched.
     */
    private fun fold(sid: String, event: JsonObject, view: JsonObject?) {
        val type = event.str("type") ?: return
        while (true) {
            val cur = _chat.value
            val base = cur[sid] ?: ChatLog()
            // foldPure runs again on each retry against the newer base, because a lost
            // compareAndSet means another writer changed the map.
            if (_chat.compareAndSet(cur, cur + (sid to foldPure(sid, base, event, view)))) break
        }
        // session/title 之后把 ChatLog.title 同步到会话列表。
        if (type == "session/title") {
            // The title is read back from the folded log, so a blank or missing title in the event
            // changes nothing in the sidebar.
            _chat.value[sid]?.title?.takeIf { it.isNotBlank() }?.let { title ->
                while (true) {
                    val cur = _sessions.value
                    val nu = cur.map { if (it.sessionId == sid && it.title != title) it.copy(title = title) else it }
                    if (_sessions.compareAndSet(cur, nu)) break
                }
            }
        }
    }

    /** 折叠内核：把一条事件折进 [log]，返回新的 immutable ChatLog（同 log + 同 event = 同结果）。
     *  seq 不超过 watermark 的事件直接忽略。[logEvents] 控制调试打印；[sideEffects] 控制是否出
     *  [forensicLine]/[setContextUsed]/[setContextWindow] 副作用；[skipRunningAssistantSweep] 为真时
     *  turn/end 不清 running assistant。 */
    private fun foldPure(
        sid: String,
        log: ChatLog,
        event: JsonObject,
        view: JsonObject?,
        logEvents: Boolean = true,
        skipRunningAssistantSweep: Boolean = false,
        sideEffects: Boolean = true,
    ): ChatLog {
        // An event without seq, type or data object leaves the log untouched, watermark included.
        val seq = event.lng("seq") ?: return log
        val type = event.str("type") ?: return log
        val data = event.obj("data") ?: return log
        val at = event.lng("time") ?: 0L
        // Example: with watermark 40, events with seq 40 or 12 are ignored and seq 41 is processed
        // and becomes the new watermark. This makes redelivered and replayed events harmless.
        if (seq <= log.watermark) return log
        // The watermark moves before dispatch, so branches that change nothing else (retries,
        // hidden system messages, blank titles, unknown types) still use up their seq.
        var next = log.copy(watermark = seq)

        when (type) {
            "turn/start" -> return next.copy(running = true, turnStartedAt = at)
            "turn/end" -> {
                // -1 when turn is absent, which makes every assistant item count as belonging to
                // this turn.
                val endTurn = data.lng("turn")?.toInt() ?: -1
                val runMs = turnRunMs(next.turnStartedAt, at)
                val items = next.items
                // 归属收敛到当前这场 turn（endTurn<0 或 item.turn<0 兜底放行）：
                // ① running=false（skipRunningAssistantSweep 时跳过）
                // ② closingItem（同 turn 的末条 assistant）写落定 runMs
                var closingIdx = -1
                // Scans backwards, so the closing item is the last assistant item of this turn.
                for (i in items.indices.reversed()) {
                    val cand = items[i]
                    if (cand is MessageItem.Assistant && (endTurn < 0 || cand.turn < 0 || cand.turn == endTurn)) {
                        closingIdx = i; break
                    }
                }
                // Example: endTurn 3 with items [A(turn 2, running), A(turn 3, step 0, running),
                // A(turn 3, step 1, running)]. Both turn-3 items stop running and only the step-1
                // item gets turnMs; the turn-2 item is untouched.
                val finished = items.mapIndexed { idx, it ->
                    if (it is MessageItem.Assistant &&
                        (endTurn < 0 || it.turn < 0 || it.turn == endTurn)
                    ) {
                        val st = if (!skipRunningAssistantSweep && it.running) it.copy(running = false) else it
                        if (idx == closingIdx && runMs > 0) st.copy(turnMs = runMs) else st
                    } else it
                }
                next = next.copy(items = finished)
                // A missing reason gives kind null: it is logged as "missing", running tools are
                // left alone, and no system line is added.
                val reasonKind = data.obj("reason")?.str("kind")
                val reasonKindLabel = reasonKind ?: "missing"
                val errMsg = data.obj("reason")?.obj("error")?.str("message")
                if (sideEffects) {
                    forensicLine(
                        "回合结束 turn=$endTurn reason=$reasonKindLabel" +
                            (errMsg?.let { " err=$it" } ?: "") + "（sid=${sid.take(8)}）"
                    )
                }
                // 非 completed/max-tokens 的结束：在途工具一律收敛为停止态。
                if (reasonKind != null &&
                    reasonKind != "completed" &&
                    reasonKind != "max-tokens"
                ) {
                    // Completed and max-tokens endings leave running tool cards alone.
                    next = stopRunningToolsPure(next)
                }
                // turn/end(error)：把失败原因落一条 system 项（withSystemLineOnce 内去重）。
                if (reasonKind == "error") {
                    data.obj("reason")?.obj("error")?.let { err ->
                        next = withSystemLineOnce(next, turnFailureText(err.str("message"), err.str("code")))
                    }
                }
                // max-tokens：回复被输出上限截断，落一条 Info 提示。
                if (reasonKind == "max-tokens") {
                    next = withSystemLineOnce(
                        next,
                        TRUNCATED_TEXT,
                        SystemLevel.Info,
                    )
                }
                // The log-level running flag is cleared whatever the reason was.
                return next.copy(running = false)
            }
            "llm/retry", "llm/retry-started" ->
                if (sideEffects) forensicLine(
                    "模型重试 type=$type attempt=${data.str("attempt") ?: "-"}" +
                        " reason=${data.obj("reason")?.str("kind") ?: "-"}（sid=${sid.take(8)}）"
                )
            "request/header", "session/title-llm-request" -> return next   // 元数据不进 UI
            "request/context" -> if (sideEffects) data.lng("contextWindow")?.let { setContextWindow(it.toInt()) }
            "session/title" -> data.str("title")?.takeIf { it.isNotBlank() }?.let { return next.copy(title = it) }
            "todo/write" -> {
                // todos 是全量快照；缺省按空列表。content 缺失的节点跳过，status 缺省 pending。
                val todos = data.arr("todos").orEmpty().mapNotNull { t ->
                    val content = t.str("content") ?: return@mapNotNull null
                    TodoItem(content = content, status = t.str("status") ?: "pending")
                }
                return next.copy(todos = todos)
            }
            "system/message" -> if (logEvents) {
                // 系统消息不进 UI，仅调试打印。
                val msg = data.obj("message")
                // Prefers the nested message's text blocks and falls back to text blocks directly
                // under data; the text is only measured for the debug line.
                val text = if (msg != null) contentText(msg, "text") else messageText(data)
                val op = event.str("surfaceOp") ?: data.str("surfaceOp") ?: data.obj("surfaceOp")?.str("op")
                println("[SK] system/message seq=$seq op=${op ?: "-"} len=${text.length} -> hidden")
            }
            "tool/call" -> {
                // Without a callId only the watermark moves.
                val callId = data.str("callId") ?: return next
                // The view card is used only when the envelope is for the "call" stage or names no
                // stage at all.
                val callCard = viewFor(view, "call")
                // Creates the tool item if it does not exist yet. copyTerminal changes only name
                // and arguments, so the output and state of an existing card stay as they were.
                return upsertToolPure(next, callId) { cur ->
                    val base = cur.copyTerminal(
                        name = data.str("name") ?: cur.name,
                        argsRaw = data.str("arguments") ?: cur.argsRaw,
                    )
                    if (callCard != null) base.copy(callView = callCard) else base
                }
            }
            "tool/result" -> {
                // Only the first tool-result block of the message is used; a message without one
                // changes nothing but the watermark.
                val message = data.obj("message") ?: return next
                val toolResult = message.arr("content").orEmpty().firstOrNull { it.str("type") == "tool-result" }
                    ?: return next
                val callId = toolResult.str("toolCallId") ?: return next
                val isError = toolResult.bln("isError") ?: false
                val errorCode = data.obj("error")?.str("code")
                val viewCard = viewFor(view, "result")
                // Built by resultText; an empty result is stored as null output rather than "".
                val output = resultText(toolResult)
                return upsertToolPure(next, callId) { cur ->
                    cur.copy(
                        output = output.takeIf { it.isNotEmpty() },
                        errorName = data.obj("error")?.str("name"),
                        errorCode = errorCode,
                        state = when {
                            // 中断优先于 error
                            errorCode == "interrupted" -> ToolState.Stopped
                            isError -> ToolState.Error
                            else -> ToolState.Ok
                        },
                        exitCode = viewCard?.get("exitCode")?.jsonPrimitive?.intOrNull,
                        signal = viewCard?.str("signal"),
                        card = viewCard,
                    )
                }
            }
            "assistant/attempt" -> {
                // stream 中以 error 结束的 finish 帧 → 落一条失败 system 项（去重）。
                for (frame in data.arr("stream").orEmpty()) {
                    // Frames whose chunk is not a finish chunk are skipped; every error finish in
                    // the array goes through withSystemLineOnce.
                    val chunk = frame.obj("chunk")?.takeIf { it.str("type") == "finish" } ?: continue
                    val reason = chunk.obj("reason")
                    if (reason != null && reason.str("kind") == "error") {
                        val failure = reason.obj("failure")
                        next = withSystemLineOnce(
                            next,
                            turnFailureText(failure?.str("message"), failure?.str("code")),
                        )
                    }
                }
                return next
            }
            "assistant/message" -> {
                if (sideEffects) {
                    // This runs before the message checks, so usage is recorded even for messages
                    // that are later skipped.
                    data.obj("usage")?.lng("inputTokens")?.let { setContextUsed(sid, it.toInt()) }
                }
                val msg = data.obj("message") ?: return next
                // A message without an id is skipped entirely, including its tool-call blocks.
                val id = msg.str("id") ?: return next
                val reasoning = contentText(msg, "reasoning")
                val text = contentText(msg, "text")
                // -1 marks an unknown step or turn; sameIdentity then compares only what is known.
                val msgStep = data.lng("step")?.toInt() ?: -1
                val msgTurn = data.lng("turn")?.toInt() ?: -1
                // 同身份：同 step，且两边 turn 都已知时 turn 也相等。
                fun sameIdentity(it: MessageItem): Boolean {
                    if (it !is MessageItem.Assistant || it.step != msgStep) return false
                    if (msgTurn >= 0 && it.turn >= 0 && it.turn != msgTurn) return false
                    return true
                }
                // 倒扫匹配：① 同身份 running；② 同身份；③ 无 step 时取最新 running（弱匹配）；
                // ④ 最新的无 step running 占位。
                var idx = if (msgStep >= 0) {
                    // Rung one: the last running item with the same identity, usually the
                    // placeholder made by the stream start frame.
                    next.items.indexOfLast { sameIdentity(it) && (it as MessageItem.Assistant).running }
                } else -1
                // Rung two: the same identity whether or not the item is still running, so a
                // repeated message lands on the bubble it already produced.
                if (idx < 0 && msgStep >= 0) idx = next.items.indexOfLast { sameIdentity(it) }
                var weakMatch = false
                // Rung three applies only when the message has no step; it takes the latest
                // running assistant whatever its step, and is marked weak.
                if (idx < 0 && msgStep < 0) {
                    idx = next.items.indexOfLast { it is MessageItem.Assistant && it.running }
                    weakMatch = idx >= 0
                }
                if (idx < 0) {
                    // Rung four can match only when the message has a step, because with no step
                    // rung three already searched a wider set. It takes the latest running item
                    // with no step.
                    idx = next.items.indexOfLast { it is MessageItem.Assistant && it.running && it.step < 0 }
                }
                // Null when nothing matched; the debug line and the borrowing below read the old
                // text and reasoning from it.
                val replacing = next.items.getOrNull(idx) as? MessageItem.Assistant
                if (logEvents) println(
                    "[SK] assistant/message seq=$seq id=$id turn=$msgTurn step=$msgStep text=${text.length} reason=${reasoning.length} -> " +
                        (if (idx >= 0) "replace@$idx" + (if (weakMatch) "(weak)" else "") +
                            " (was text=${replacing?.text?.length ?: -1},reason=${replacing?.reasoning?.length ?: -1})"
                         else "append")
                )
                // 本条正文/推理为空时，非弱匹配命中可借用占位已累积的值；弱匹配不借。
                val canBorrow = idx >= 0 && !weakMatch
                // Example: a placeholder streamed text "Hello", and the final message carries only
                // reasoning. On a non-weak match the text "Hello" is kept instead of being wiped.
                val integratedText = if (text.isEmpty() && canBorrow) replacing?.text.orEmpty() else text
                val integratedReasoning = if (reasoning.isEmpty() && canBorrow) replacing?.reasoning.orEmpty() else reasoning
                // Replaces in place when borrowing is allowed, or when the message has no content.
                // A weak match that brings content falls through to append, and the running item
                // it found stays in the log.
                next = if (idx >= 0 && (canBorrow || (integratedText.isEmpty() && integratedReasoning.isEmpty()))) {
                    val replaced = next.items.toMutableList()
                    // step/turn 缺省时沿用占位值；时间戳缺省时沿用占位的 time，再缺省为 0。
                    val s = if (msgStep >= 0) msgStep else replacing?.step ?: -1
                    // Missing step or turn values fall back to the placeholder's, then to -1.
                    val t = if (msgTurn >= 0) msgTurn else replacing?.turn ?: -1
                    val realAt = at.takeIf { it > 0L }
                    // A non-positive event time falls back to the replaced item's time, then to 0.
                    val finalAt = realAt ?: replacing?.time ?: 0L
                    // The replacement takes the message id, which replaces the stream attempt id,
                    // and always has running false.
                    replaced[idx] = MessageItem.Assistant(
                        id = id, reasoning = integratedReasoning, text = integratedText,
                        running = false, step = s, turn = t, time = finalAt,
                    )
                    next.copy(items = replaced)
                } else if (integratedText.isEmpty() && integratedReasoning.isEmpty()) {
                    // No match and no content: nothing is appended, though the tool-call loop
                    // below still runs.
                    if (logEvents) println("[SK] assistant/message empty -> skip append")
                    next
                } else {
                    next.copy(
                        items = next.items + MessageItem.Assistant(
                            id = id, reasoning = integratedReasoning, text = integratedText,
                            running = false, step = msgStep, turn = msgTurn, time = at,
                        )
                    )
                }
                // tool-call 块按 callId upsert 成顶层 Tool 项。
                for (tc in msg.arr("content").orEmpty()) {
                    // Each tool-call content block becomes or updates a top-level Tool item after
                    // the message, keyed by its block id.
                    if (tc.str("type") != "tool-call") continue
                    val callId = tc.str("id") ?: continue
                    next = upsertToolPure(next, callId) { cur ->
                        cur.copyTerminal(
                            name = tc.str("name") ?: cur.name,
                            argsRaw = tc.str("arguments") ?: cur.argsRaw,
                        )
                    }
                }
                return next
            }
            "user/message" -> {
                // source.kind=plugin → 落 system 行，不进用户气泡。
                val source = data.obj("source")
                val rpcId = source?.str("rpcId")
                // data.id is preferred, then source.rpcId; with neither, the event only advances
                // the watermark.
                val id = data.str("id") ?: rpcId ?: return next
                if (source?.str("kind") == "plugin") {
                    if (logEvents) println("[SK] user/message(plugin) seq=$seq id=$id len=${messageText(data).length}")
                    // Plugin messages become one Info system line, deduped against the last item,
                    // instead of a user bubble.
                    return withSystemLineOnce(next, messageText(data), SystemLevel.Info)
                }
                if (logEvents) println("[SK] user/message seq=$seq id=$id rpc=$rpcId len=${messageText(data).length} atts=${parseAttachments(data).size}")
                // Matching on rpcId lets a locally added bubble whose id equals the rpcId be
                // replaced in place under the canonical id.
                return upsertUserPure(next, id, rpcId, messageText(data), parseAttachments(data), at, logEvents)
            }
            "agent/inbox/spliced" -> {
                // inbox 注入：user 行走同 user upsert（rpcId 命中 pending 时原地落 canonical id）；
                // 非 user 行作为注入项，按 "inj:<seq>:<id 或下标>" 去重。
                if (logEvents) {
                    val target = data.str("target")
                    val start = data.lng("start")
                    val inserted = data.arr("inserted")?.size ?: 0
                    val removed = data.lng("removedCount") ?: 0L
                    println("[SK] spliced seq=$seq target=$target start=$start inserted=$inserted removed=$removed")
                }
                // A missing target defaults to "next-turn"; only "next-step" gets the pending
                // badge and flag.
                val tagAnchor = data.str("target") ?: "next-turn"
                for ((spliceIndex, m) in data.arr("inserted").orEmpty().withIndex()) {
                    if (logEvents) println("[SK]   inserted role=${m.str("role")} id=${m.str("id")} rpc=${m.obj("source")?.str("rpcId")} len=${messageText(m).length}")
                    if (m.str("role") != "user") {
                        val text = messageText(m)
                        if (text.isNotBlank()) {
                            // Example: seq 57, target "next-step", no id on the row at index 1
                            // gives id "inj:57:1", badge "待生效" and pending true.
                            next = upsertInjectedPure(
                                next,
                                id = "inj:$seq:${m.str("id") ?: spliceIndex.toString()}",
                                badge = if (tagAnchor == "next-step") "待生效" else "下一回合",
                                text = text,
                                sourceLabel = "inbox.$tagAnchor · seq $seq",
                                pending = tagAnchor == "next-step",
                            )
                        }
                        continue
                    }
                    // User rows from plugins become Info system lines, just like plugin
                    // user/message events.
                    val src = m.obj("source")
                    if (src?.str("kind") == "plugin") {
                        next = withSystemLineOnce(next, messageText(m), SystemLevel.Info)
                        continue
                    }
                    val rpc = src?.str("rpcId")
                    // Rows with neither id nor rpcId are skipped; the rest use the same upsert as
                    // user/message.
                    val key = m.str("id") ?: rpc ?: continue
                    next = upsertUserPure(next, key, rpc, messageText(m), parseAttachments(m), at, logEvents)
                }
                return next
            }
            else -> {}
        }
        // Reached by the branches that return nothing of their own; the result differs from the
        // input only in the advanced watermark.
        return next
    }

    /**
     * Returns whether applyAssistantStream should apply the frame. Frames without a revision
     * always pass, and the first frame for a session sets the baseline.
     */
    private fun admitStreamFrame(sid: String, type: String, attemptId: String?, rev: Long?): Boolean {
        if (rev == null) return true
        val mark = streamMark[sid]
        if (mark == null) {
            streamMark[sid] = StreamMark(rev, attemptId)
            return true
        }
        if (rev > mark.revision) {
            // Example: mark at 5, rev 8 with the same attemptId logs a gap of 2 frames. A
            // different attemptId passes silently, and the baseline moves to 8 in both cases.
            if (rev > mark.revision + 1L && attemptId != null && attemptId == mark.attemptId) {
                forensicLine(
                    "stream gap sid=${sid.take(12)} attempt=${attemptId.take(12)} rev ${mark.revision} → $rev" +
                        "（同 attempt 断号 ${rev - mark.revision - 1L} 帧，正文可能缺块）",
                )
            }
            mark.revision = rev
            mark.attemptId = attemptId
            return true
        }
        // 旧 revision：若该 attempt 的气泡已在日志中则是重放帧，拒收
        val known = attemptId != null &&
            _chat.value[sid]?.let { log ->
                (log.items + log.olderItems).any { it is MessageItem.Assistant && it.id == attemptId }
            } == true
        // An old revision is rejected only when a bubble with this attemptId exists in items or
        // olderItems, meaning its text was already applied.
        if (known) return false
        forensicLine(
            "stream rebaseline sid=${sid.take(12)} $type rev=$rev <= ${mark.revision} attempt=${attemptId?.take(12)}" +
                "（换代/丢帧自愈）",
        )
        // Otherwise the baseline moves down. Example: mark at 120, an unknown attempt at rev 3 is
        // accepted, and the baseline becomes 3.
        mark.revision = rev
        mark.attemptId = attemptId
        return true
    }

    /**
     * Every frame first passes admitStreamFrame. Only frames with a type of end, start or chunk
     * change anything, and chunks act only for the types listed below.
     */
    fun applyAssistantStream(sid: String, params: JsonObject) {
        val frame = obj(params, "frame") ?: return
        val type = str(frame, "type") ?: return
        val revision = lng(frame, "revision")
        val attemptId = str(frame, "attemptId")
        // A rejected frame changes no state at all.
        if (!admitStreamFrame(sid, type, attemptId, revision)) return
        when (type) {
            "end" -> {
                // The outcome fields are read only for the console line and the check below.
                val outcome = obj(frame, "outcome")
                val kind = outcome?.let { str(it, "kind") }
                val event = outcome?.let { str(it, "eventType") } ?: "-"
                val seq = outcome?.let { lng(it, "seq") } ?: -1L
                println(
                    "[SK] stream end sid=${sid.take(8)} attempt=${attemptId?.take(12)} outcome=${kind ?: "-"} " +
                        "event=$event seq=$seq",
                )
                // Any outcome other than committed, apart from a missing one, is reported; the
                // bubble is stopped either way.
                if (kind != null && kind != "committed") {
                    forensicLine("流未结算就被替换 outcome=$kind attempt=${attemptId?.take(12)}")
                }
                // Only the matching bubble's running flag is cleared, and log.running is left as
                // it is; without an attemptId nothing changes.
                mutateLog(sid) { log ->
                    if (attemptId != null) {
                        log.copy(
                            items = log.items.map {
                                if (it is MessageItem.Assistant && it.id == attemptId) it.copy(running = false) else it
                            },
                        )
                    } else log
                }
            }
            "start" -> {
                // A start frame without an attemptId is ignored, because the attemptId becomes the
                // placeholder's id.
                val key = str(frame, "attemptId") ?: return
                val step = lng(frame, "step")?.toInt() ?: -1
                val turn = lng(frame, "turn")?.toInt() ?: -1
                mutateLog(sid) { log ->
                    if (log.items.none { it is MessageItem.Assistant && it.id == key }) {
                        // 同 turn+step 仍在运行的旧气泡由新 attempt 就地接管，旧正文作废
                        val tailIdx = if (turn < 0 || step < 0) -1 else
                            log.items.indexOfLast {
                                it is MessageItem.Assistant && it.running &&
                                    it.turn == turn && it.step == step
                            }
                        // Starts with empty text and reasoning and running true; the deltas and
                        // the final assistant/message event fill it in.
                        val placeholder = MessageItem.Assistant(key, "", "", true, null, step, turn)
                        // With no running bubble for the same turn and step, or when either value
                        // is unknown, the placeholder is appended.
                        if (tailIdx < 0) {
                            log.copy(items = log.items + placeholder, running = true)
                        } else {
                            // Taking over in place keeps the bubble's position while the old
                            // attempt's text is dropped.
                            val old = log.items[tailIdx] as MessageItem.Assistant
                            forensicLine(
                                "流换代接管 turn=$turn step=$step 旧气泡=${old.id.take(12)} → ${key.take(12)}" +
                                    "（旧正文 ${old.text.length} 字已作废）",
                            )
                            val items = log.items.toMutableList()
                            items[tailIdx] = placeholder
                            log.copy(items = items, running = true)
                        }
                    } else log
                }
            }
            "chunk" -> {
                // A chunk frame without a chunk object is ignored.
                val chunk = obj(frame, "chunk") ?: return
                when (str(chunk, "type")) {
                    "text-delta" -> {
                        // A delta without text is ignored; appendToRunning finds the bubble by
                        // attemptId or rebuilds it.
                        val delta = str(chunk, "text") ?: return
                        mutateLog(sid) { log ->
                            appendToRunning(log, attemptId) { it.copy(text = it.text + delta) }
                        }
                    }
                    "reasoning-delta" -> {
                        val delta = str(chunk, "text") ?: return
                        mutateLog(sid) { log ->
                            appendToRunning(log, attemptId) { it.copy(reasoning = it.reasoning + delta) }
                        }
                    }
                    // 工具参数增量：按 callId 累加 argsRaw
                    "tool-call-delta" -> {
                        // Every delta sets the state back to Running. Example: args "{\"pa" plus
                        // the delta "th\":1}" gives "{\"path\":1}", and the first non-empty name
                        // sticks.
                        val id = str(chunk, "id") ?: return
                        val name = str(chunk, "name") ?: ""
                        val delta = str(chunk, "argumentsDelta") ?: ""
                        // A session without a log gets one created through mutateLog.
                        upsertTool(sid, id) { cur ->
                            ToolCall(id, cur.name.ifEmpty { name }, cur.argsRaw + delta, ToolState.Running)
                        }
                    }
                    // 工具块收口：以终态 name/arguments 转入终态
                    "block-end" -> {
                        // Only tool-call blocks are handled; the other block kinds are ignored.
                        val block = obj(chunk, "block") ?: return
                        if (str(block, "type") == "tool-call") {
                            val callId = str(block, "id") ?: return
                            upsertTool(sid, callId) { cur ->
                                cur.copyTerminal(str(block, "name") ?: cur.name, str(block, "arguments") ?: cur.argsRaw)
                            }
                        }
                    }
                    "finish" -> {
                        // 失败文本在 reason.failure.message
                        val reason = obj(chunk, "reason")
                        // kind and err are read separately, so a finish can carry a kind without a
                        // failure message.
                        val kind = reason?.let { str(it, "kind") }
                        val err = reason?.let { obj(it, "failure") }?.let { str(it, "message") }
                        forensicLine("流结束 attempt=${attemptId?.take(12)} kind=${kind ?: "-"} err=${err ?: "-"}")
                        // Reuses TRUNCATED_TEXT, so a turn/end max-tokens that follows directly
                        // adds no second notice.
                        if (kind == "max-tokens") {
                            mutateLog(sid) { log -> withSystemLineOnce(log, TRUNCATED_TEXT, SystemLevel.Info) }
                        }
                        // A failing finish stops the bubble and stores the error. Without an
                        // error, the running flag is left for the end frame or assistant/message
                        // to clear.
                        if (err != null) {
                            mutateLog(sid) { log ->
                                appendToRunning(log, attemptId) { it.copy(running = false, error = err) }
                            }
                        }
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    fun onQuestionRequested(params: JsonObject) {
        val sid = str(params, "sessionId") ?: return
        val rpcId = str(params, "questionRpcId") ?: return
        val qs = arr(params, "questions") ?: return
        // Questions without an id are skipped. The text defaults to "请回答", option labels default
        // to "", and multiSelect defaults to false.
        val list = qs.mapNotNull { q ->
            val id = str(q, "id") ?: return@mapNotNull null
            QuestionCard(
                id = id,
                text = str(q, "question") ?: "请回答",
                header = str(q, "header"),
                detail = str(q, "detail"),
                options = (arr(q, "options") ?: emptyList()).map { o ->
                    QuestionOption(label = str(o, "label") ?: "", description = str(o, "description"))
                },
                multiSelect = bln(q, "multiSelect") ?: false,
            )
        }
        // A request with no usable question leaves any existing batch in place.
        if (list.isEmpty()) return
        _questions.update { it + (sid to QuestionBatch(rpcId, list)) }
    }

    /** 清掉该会话未答提问。 */
    fun dropQuestion(sid: String) = _questions.update { it - sid }

    fun onQuestionResolved(params: JsonObject) {
        val sid = str(params, "sessionId") ?: return
        val rpcId = str(params, "questionRpcId")
        // 仅当当前待答批次的 rpc 匹配（或未给 rpc）才清。
        _questions.update { m ->
            val cur = m[sid]
            // Example: the pending batch has rpcId "q1". A resolve for "q2" keeps it, a resolve
            // for "q1" or one without an rpcId clears it.
            if (cur == null || (rpcId != null && cur.rpcId != rpcId)) m else m - sid
        }
    }

    /**
     * Shared by user/message and inbox splices. A canonical id or the rpcId of a local bubble both
     * count as a match, and only the last match is replaced.
     */
    private fun upsertUserPure(log: ChatLog, id: String, rpcId: String?, text: String, incoming: List<Attachment> = emptyList(), at: Long = 0L, logEvents: Boolean = true): ChatLog {
        // 按 id（或 rpcId）命中最后一条用户消息则替换，否则追加。
        val idx = log.items.indexOfLast { it is MessageItem.User && (it.id == id || (rpcId != null && it.id == rpcId)) }
        // Null when nothing matched, which gives an append with no old attachments or time to
        // inherit.
        val prevItem = log.items.getOrNull(idx) as? MessageItem.User
        val prevAtts = prevItem?.attachments ?: emptyList()
        // 附件合并：incoming 非空以它为准（按 name 沿用旧附件里已解析的 localPath）；
        // incoming 空时保留该消息原附件。
        val atts: List<Attachment> = when {
            // An event without attachments keeps the bubble's existing ones.
            incoming.isEmpty() -> prevAtts
            prevAtts.isEmpty() -> incoming
            else -> incoming.map { a ->
                val p = prevAtts.firstOrNull { it.name == a.name }
                if (p?.localPath != null) a.copy(localPath = p.localPath) else a
            }
        }
        // at > 0 时采用；否则沿用旧值。
        val ts = if (at > 0) at else (prevItem?.time ?: 0L)
        if (logEvents) println("[SK] upsertUser id=$id rpc=$rpcId len=${text.length} atts=${atts.size} -> ${if (idx >= 0) "replace@$idx" else "append (items=${log.items.size})"}")
        return if (idx >= 0) {
            val items = log.items.toMutableList()
            items[idx] = MessageItem.User(id, text, atts, ts)
            log.copy(items = items)
        } else log.copy(items = log.items + MessageItem.User(id, text, atts, ts))
    }

    private fun upsertInjectedPure(log: ChatLog, id: String, badge: String, text: String, sourceLabel: String, pending: Boolean): ChatLog {
        val label = firstLineLabel(text)
        val item = MessageItem.Injected(id, badge, label, text, sourceLabel, pending)
        // Matched by id, last match wins, so re-folding the same splice event overwrites its item
        // instead of duplicating it.
        val idx = log.items.indexOfLast { it is MessageItem.Injected && it.id == id }
        return if (idx >= 0) log.copy(items = log.items.toMutableList().also { it[idx] = item })
        else log.copy(items = log.items + item)
    }

    private fun firstLineLabel(text: String): String {
        // Takes the first line that is not blank after trimming; all-blank text gives "".
        val line = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""
        // Example: a 100-character first line becomes its first 80 characters plus "…"; lines of
        // 80 or fewer are kept as they are.
        return if (line.length > 80) line.take(80) + "…" else line
    }

    // ── 附件解析 ───────────────────────────────────────────────────
    // 从 content 中的 image/file 块提取附件元数据。

    private fun parseAttachments(item: JsonObject): List<Attachment> {
        // A message without a content array yields no attachments.
        val blocks = arr(item, "content") ?: emptyList()
        return blocks.mapNotNull { b ->
            val t = str(b, "type")
            // Only image and file blocks are considered, and each needs an attachment object with
            // an attachmentId.
            if (t != "image" && t != "file") return@mapNotNull null
            val att = obj(b, "attachment") ?: return@mapNotNull null
            val aid = str(att, "attachmentId") ?: return@mapNotNull null
            // A missing name falls back to the last 12 characters of the attachment id.
            val name = str(att, "name") ?: aid.takeLast(12)
            val mt = str(att, "mediaType")
            // Missing bytes, width and height become 0, and the type is left to FileTypes.of from
            // the name and media type.
            Attachment(
                id = aid,
                name = name,
                bytes = lng(att, "bytes") ?: 0L,
                type = FileTypes.of(name, mt),
                mediaType = mt,
                width = (lng(att, "width") ?: 0L).toInt(),
                height = (lng(att, "height") ?: 0L).toInt(),
            )
        }
    }

    /**
     * Updates the last tool item with this callId. Otherwise fn receives a blank ToolCall with an
     * empty name, and the result is appended.
     */
    private fun upsertToolPure(log: ChatLog, callId: String, fn: (ToolCall) -> ToolCall): ChatLog {
        val idx = log.items.indexOfLast { it is MessageItem.Tool && it.call.callId == callId }
        return if (idx >= 0) {
            val items = log.items.toMutableList()
            val cur = (items[idx] as MessageItem.Tool).call
            items[idx] = MessageItem.Tool(fn(cur))
            log.copy(items = items)
        } else {
            val call = fn(ToolCall(callId = callId, name = ""))
            log.copy(items = log.items + MessageItem.Tool(call))
        }
    }

    /**
     * The stream path's counterpart to upsertToolPure: it applies the change straight to the
     * stored log, creating the log if needed.
     */
    private fun upsertTool(sid: String, callId: String, fn: (ToolCall) -> ToolCall) {
        mutateLog(sid) { upsertToolPure(it, callId, fn) }
    }

    // 仍为 running 的 tool card → 标记为 stopped；无变化时返回原 log。
    private fun stopRunningToolsPure(log: ChatLog): ChatLog {
        // Tracks whether anything changed, so an unchanged log comes back as the same object.
        var changed = false
        val items = log.items.map { item ->
            if (item is MessageItem.Tool && item.call.state == ToolState.Running) {
                changed = true
                MessageItem.Tool(item.call.copy(state = ToolState.Stopped))
            } else {
                item
            }
        }
        return if (changed) log.copy(items = items) else log
    }

    /**
     * Public entry point; mutateLog creates an empty log if the session had none.
     */
    fun stopRunningTools(sid: String) = mutateLog(sid) { stopRunningToolsPure(it) }

    // 取工具结果块文本：text 块取文本，其他块转成 JSON 字符串，非空项按行拼接。
    private fun resultText(block: JsonObject): String {
        // Example: blocks [text "a", an image block, text ""] give "a\n" followed by that image
        // block's JSON, because the empty text is filtered out.
        val blocks = arr(block, "content") ?: emptyList()
        return blocks.map { c ->
            if (str(c, "type") == "text") str(c, "text") ?: "" else c.toString()
        }.filter { it.isNotEmpty() }.joinToString("\n")
    }

    /**
     * Only name and arguments are replaced, and an empty new name keeps the current one; state,
     * output and views are left as they are.
     */
    private fun ToolCall.copyTerminal(name: String, argsRaw: String): ToolCall =
            copy(name = name.ifEmpty { this.name }, argsRaw = argsRaw)

    // ── view 帧 ─────────────────────────────────────────────────────────────────

    private fun viewFor(envelope: JsonObject?, stage: String): JsonObject? {
        // A null envelope yields null. An envelope that names no stage serves every stage.
        val frameFor = envelope?.let { str(it, "for") }
        if (frameFor != null && frameFor != stage) return null
        return envelope?.let { obj(it, "view") }
    }

    /**
     * A missing log starts as an empty ChatLog. Under contention update may call fn more than
     * once, so fn must only compute the new log.
     */
    private fun mutateLog(sid: String, fn: (ChatLog) -> ChatLog) {
        _chat.update { m -> m + (sid to fn(m[sid] ?: ChatLog())) }
    }

    // 按 attemptId 定位助手气泡（无 attemptId 时取最后一条 running 的），用 fn 改写。
    private fun appendToRunning(
        log: ChatLog,
        attemptId: String? = null,
        fn: (MessageItem.Assistant) -> MessageItem.Assistant,
    ): ChatLog {
        // With an attemptId, the bubble is found by id whether or not it is still running; without
        // one, the last running assistant is used.
        val byAttempt = attemptId?.let { id ->
            log.items.indexOfLast { it is MessageItem.Assistant && it.id == id }
        } ?: -1
        // When an attemptId is given but not found, the running fallback is skipped, so deltas
        // never land in another attempt's bubble.
        val i = if (byAttempt >= 0) byAttempt else if (attemptId == null) {
            log.items.indexOfLast { it is MessageItem.Assistant && it.running }
        } else -1
        if (i < 0) {
            // 孤帧自愈：按 attemptId 补建本地气泡不丢字。无 attemptId 时原样返回。
            if (attemptId == null) return log
            println("[SK] stream orphan frame: 补建气泡 attempt=${attemptId.take(12)}（start 帧缺失）")
            forensicLine("补建气泡 attempt=${attemptId.take(12)}（start 帧缺失，正文已救回）")
            // The rebuilt bubble gets the delta applied at once and sets log.running; with no step
            // or turn known, later matching by assistant/message relies on its running flag.
            val new = fn(MessageItem.Assistant(id = attemptId, reasoning = "", text = "", running = true))
            return log.copy(items = log.items + new, running = true)
        }
        val items = log.items.toMutableList()
        items[i] = fn(items[i] as MessageItem.Assistant)
        return log.copy(items = items)
    }

    /** content 数组里指定 type 块的文本拼接（没有该类块返 ""）。 */
    private fun contentText(msg: JsonObject, type: String): String =
        msg.arr("content")?.mapNotNull { b -> if (b.str("type") == type) b.str("text") else null }?.joinToString("") ?: ""

    /** content 数组里 type=text 块的文本拼接（无 content 返 ""）。 */
    private fun messageText(data: JsonObject): String =
        data.arr("content")?.mapNotNull { c -> if (c.str("type") == "text") c.str("text") else null }?.joinToString("") ?: ""

    /**
     * Token figures shown for the open session. estimated is true when percent was computed
     * against windowEstimate, and the three breakdown fields are set only by setContextBreakdown.
     */
    data class ContextUse(
        val percent: Int = 0,
        val estimated: Boolean = false,
        val usedTokens: Int = 0,
        val windowTokens: Int = 0,
        val systemTokens: Int = 0,
        val toolsTokens: Int = 0,
        val messageTokens: Int = 0,
    )
}
