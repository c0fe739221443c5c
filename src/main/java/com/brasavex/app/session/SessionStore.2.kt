package com.brasavex.app.session

import com.brasavex.app.model.AgentEntry
import com.brasavex.app.model.AgentTiming
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.JobView
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.WorkspaceState
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

/**
 * Holds the state shown by the UI as read-only StateFlows. Every change swaps in a whole new list,
 * map or state object so collectors see a different value.
 */
class SessionStore {

    private val _sessions = MutableStateFlow<List<SessionModel>>(emptyList())
    val sessions: StateFlow<List<SessionModel>> = _sessions

    private val _workspaces = MutableStateFlow(WorkspaceState())
    private val _currentSessionId = MutableStateFlow<String?>(null)          // 当前打开的 session
    private val _search = MutableStateFlow(SearchState.IDLE)
    /** 全文搜索面板状态。 */
    val search: StateFlow<SearchState> = _search

    private val _chat = MutableStateFlow<Map<String, ChatLog>>(emptyMap())
    val chat: StateFlow<Map<String, ChatLog>> = _chat

    val currentSession: StateFlow<String?> = _currentSessionId

    private val _questions = MutableStateFlow<Map<String, QuestionBatch>>(emptyMap())
    val questions: StateFlow<Map<String, QuestionBatch>> = _questions

    private val _jobs = MutableStateFlow<Map<String, List<JobView>>>(emptyMap())
    val jobs: StateFlow<Map<String, List<JobView>>> = _jobs

    private val _agents = MutableStateFlow<Map<String, List<AgentEntry>>>(emptyMap())
    val agents: StateFlow<Map<String, List<AgentEntry>>> = _agents

    private val _agentTiming = MutableStateFlow<Map<String, AgentTiming>>(emptyMap())
    val agentTiming: StateFlow<Map<String, AgentTiming>> = _agentTiming

    /** 按给定 id 顺序重排工作区；未列出的排在后面，保持原顺序。 */
    fun setWorkspaceOrder(ids: List<String>) {
        val cur = _workspaces.value
        val byId = cur.items.associateBy { it.workspaceId }
        val ordered = ids.mapNotNull { byId[it] }
        // Workspaces not named in ids keep their old relative order after the listed ones. Ids
        // with no matching workspace are skipped.
        val rest = cur.items.filterNot { it.workspaceId in ids.toSet() }
        _workspaces.value = cur.copy(items = ordered + rest)
    }

    /** 入档 / 解档。集合整对替换，好让 StateFlow 看见前后不一样。 */
    fun setArchived(ids: Set<String>) {
        val cur = _workspaces.value
        // An equal set leaves the state untouched, so nothing is emitted.
        if (cur.archived == ids) return
        _workspaces.value = cur.copy(archived = ids)
    }

    /** 开始一轮搜索：置为载入中，旧结果一并清掉。 */
    fun beginSearch(query: String) {
        _search.value = SearchState(query, phase = SearchPhase.Loading)
    }

    /** 全文搜索回应收到时调。
     *  只收认得的查询——已经过期的那条，直接按掉沒商量。 */
    fun finishSearch(query: String, reply: SearchReply) {
        // A reply for a query replaced by a later beginSearch is dropped. A reply for the same
        // text sent twice is still accepted.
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
        if (_search.value != SearchState.IDLE) _search.value = SearchState.IDLE
    }

    fun replaceSessions(rows: List<JsonObject>) {
        // Subagent or child rows are dropped before mapping. Rows without a sessionId are dropped
        // after it. A missing updatedAt sorts as 0.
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

    fun onSessionAdded(params: JsonObject) {
        val id = params.str("sessionId") ?: return
        if (params.str("origin") == "subagent" || params.str("parentSessionId") != null) return
        val cwd = params.str("cwd").orEmpty()
        // A repeated add never duplicates the row. It only refreshes cwd when the notification
        // carries one.
        if (_sessions.value.none { it.sessionId == id }) {
            _sessions.update { it + SessionModel(sessionId = id, title = "", updatedAt = 0L, running = false, cwd = cwd) }
        } else if (cwd.isNotEmpty()) {
            // 已在列表里：有 cwd 就以后端为准补上。
            _sessions.update { list -> list.map { if (it.sessionId == id) it.copy(cwd = cwd) else it } }
        }
    }

    fun onSessionRemoved(params: JsonObject) {
        val id = params.str("sessionId") ?: return
        _sessions.update { it.filterNot { s -> s.sessionId == id } }
        // The chat log goes with the session, so a later status for this id finds no log and
        // creates none.
        _chat.update { it - id }
    }

    fun onSessionStatus(params: JsonObject) {
        val id = params.str("sessionId") ?: return
        // A status without running is ignored entirely, so neither the list nor the log changes.
        val running = params.bln("running") ?: return
        // 运行态翻转时记一笔，附带是否还有气泡在流式输出。
        val before = _chat.value[id]?.running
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
        if (title.isBlank()) return
        _sessions.update { it.map { s -> if (s.sessionId == sid) s.copy(title = title) else s } }
        // Only an existing log is retitled. No log is created here.
        _chat.update { map -> map[sid]?.let { map + (sid to it.copy(title = title)) } ?: map }
    }

    fun onAgentError(params: JsonObject) {
        val sessionId = params.str("sessionId") ?: return
        val msg = params.str("message") ?: "Agent 错误"
        mutateLog(sessionId) { log ->
            log.copy(items = log.items + MessageItem.System(msg))
        }
    }

}
