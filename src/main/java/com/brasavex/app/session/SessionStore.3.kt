package com.brasavex.app.session

import com.brasavex.app.model.AgentEntry
import com.brasavex.app.model.AgentTiming
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.FeedbackEntry
import com.brasavex.app.model.JobView
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.ModelCatalog
import com.brasavex.app.model.PresetOption
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.RefCandidate
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.SystemLevel
import com.brasavex.app.model.TodoItem
import com.brasavex.app.model.WorkspaceState
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

class SessionStore {
    private val _sessions = MutableStateFlow(emptyList<SessionModel>())
    private val _queues = MutableStateFlow(emptyMap<String, List<JsonObject>>())
    private val _context = MutableStateFlow(ContextUse())
    private val _usedBySession = MutableStateFlow(emptyMap<String, Int>())
    private val _models = MutableStateFlow(ModelCatalog())
    private val _presets = MutableStateFlow(emptyList<PresetOption>())
    private val _refFiles = MutableStateFlow(emptyList<RefCandidate>())
    private val _refSessions = MutableStateFlow(emptyList<RefCandidate>())
    private val _feedback = MutableStateFlow(emptyMap<String, FeedbackEntry>())
    private val _workspaces = MutableStateFlow(WorkspaceState())
    private val _search = MutableStateFlow<SearchState>(SearchState.IDLE)
    private val _chat = MutableStateFlow(emptyMap<String, ChatLog>())
    private val _currentSession = MutableStateFlow<String?>(null)
    private val _questions = MutableStateFlow(emptyMap<String, QuestionBatch>())
    private val _jobs = MutableStateFlow(emptyMap<String, List<JobView>>())
    private val _agents = MutableStateFlow(emptyMap<String, List<AgentEntry>>())
    private val _agentTiming = MutableStateFlow(emptyMap<String, AgentTiming>())
    // 键为 "sid/agentId"：子代理首次被看到在运行的时间
    private val _agentSeen = MutableStateFlow(emptyMap<String, Long>())
    private val _replayBuffers = MutableStateFlow(emptyMap<String, List<Pair<JsonObject, JsonObject>>>())
    private val streamMark = mutableMapOf<String, StreamMark>()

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
        // This replaces the session's whole job list rather than merging it.
        _jobs.update { it + (sid to jobs) }
    }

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
        // Entries from the server carry no stopReason, so the value set by onAgentFinished is
        // carried over by id. Without this, the next agent list would wipe it.
        val prev = (_agents.value[sid] ?: emptyList()).associateBy { it.id }
        // 沿用旧条目的 stopReason
        _agents.update { it + (sid to list.map { a -> a.copy(stopReason = prev[a.id]?.stopReason) }) }
        // 运行中的子代理若首次出现，记下当前时间
        _agentSeen.update { m ->
            var next = m
            // Only the first sighting is recorded, so a running agent keeps its original start
            // time across repeated updates. Keys are removed only by clearAll.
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

    fun onAgentFinished(params: JsonObject) {
        val sid = params.str("parentSessionId") ?: return
        val child = params.str("childSessionId") ?: return
        val stop = params.str("stopReason")
        _agents.update { m ->
            val cur = m[sid]
            // An unknown parent session is left alone rather than creating an empty agent list for
            // it.
            if (cur == null) {
                m
            } else {
                // The child session id is matched against agent ids. A finish for an agent not in
                // the list changes nothing.
                m + (sid to cur.map { if (it.id == child) it.copy(activity = "inactive", stopReason = stop) else it })
            }
        }
    }

    fun setAgentTiming(sid: String, value: JsonObject?) {
        if (value == null) return
        val active = value.obj("active")
        // A missing "active" object leaves since as null, and a missing settledMs counts as 0.
        _agentTiming.update { it + (sid to AgentTiming(value.lng("settledMs") ?: 0L, active?.lng("since"))) }
    }

    fun setTodosProjection(sid: String, todos: List<JsonObject>?) {
        // null 视为空列表；缺 content 的条目丢弃，status 缺省为 pending
        val entries = (todos ?: emptyList())
            .mapNotNull { it.str("content")?.let { c -> TodoItem(c, it.str("status") ?: "pending") } }
        mutateLog(sid) { it.copy(todos = entries) }
    }

    fun openSession(sid: String) {
        // Context is republished only on an actual switch, so reopening the current session keeps
        // the shown usage as it is.
        val changed = _currentSession.value != sid
        _currentSession.value = sid
        if (changed) {
            publishContext(_usedBySession.value[sid] ?: 0)
        }
    }

    fun clearChat(sid: String) {
        _chat.update { it + (sid to ChatLog()) }
        // The stream mark and the stored usage are dropped with the log, so a later stream starts
        // fresh and reopening the session shows 0.
        streamMark.remove(sid)
        _usedBySession.update { it - sid }
        // Only the visible session's context display is reset. Other sessions never publish here.
        if (sid == _currentSession.value) {
            publishContext(0)
        }
    }

    fun raiseWatermark(sid: String, seq: Long) {
        if (seq <= 0L) return
        // 水位只升不降
        _chat.update { m ->
            val log = m[sid]
            // The watermark is only raised on an existing log. For example, with a watermark of
            // 10, seq 7 is ignored and seq 12 sets it to 12. A session with no log stays without
            // one.
            if (log != null && seq > log.watermark) m + (sid to log.copy(watermark = seq)) else m
        }
    }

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
        // streamMark is a plain map, not a flow, so it has to be cleared separately.
        streamMark.clear()
    }

    fun addSystemLine(sid: String, text: String) {
        mutateLog(sid) { withSystemLine(it, text) }
    }

    private fun withSystemLine(log: ChatLog, text: String, level: SystemLevel = SystemLevel.Error): ChatLog =
        log.copy(items = log.items + MessageItem.System(text, level))

    // 末条已是同文系统行时不再追加
    private fun withSystemLineOnce(log: ChatLog, text: String, level: SystemLevel = SystemLevel.Error): ChatLog {
        val last = log.items.lastOrNull()
        // Only the last item is compared, so the same text can still reappear after any other
        // item.
        return if (last is MessageItem.System && last.text == text) log else withSystemLine(log, text, level)
    }

    /**
     * For example, a blank message with code "E1" gives "回合失败：未知错误（E1）". A blank code adds no
     * brackets.
     */
    private fun turnFailureText(message: String?, code: String?): String = buildString {
        append("回合失败：")
        append(message?.takeIf { it.isNotBlank() } ?: "未知错误")
        if (!code.isNullOrBlank()) {
            append("（$code）")
        }
    }
}
