package com.brasavex.app.session

import com.brasavex.app.model.AgentEntry
import com.brasavex.app.model.AgentTiming
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.FeedbackEntry
import com.brasavex.app.model.JobView
import com.brasavex.app.model.ModelCatalog
import com.brasavex.app.model.PresetOption
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.RefCandidate
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.WorkspaceInfo
import com.brasavex.app.model.WorkspaceState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

// UI 的状态汇合点：各类会话相关状态以 StateFlow 快照的形式暴露。
class SessionStore {
    companion object {
        const val TRUNCATED_TEXT = "回复被截断：模型达到单次输出上限，可让它「继续」"
    }

    private class StreamMark(var revision: Long, var attemptId: String?)

    var forensic: ((String) -> Unit)? = null

    // 诊断行：打印到控制台并转给 forensic 回调；回调抛出的异常被吞掉。
    private fun forensicLine(msg: String) {
        println("[SK] $msg")
        runCatching { forensic?.invoke(msg) }
    }

    private val _sessions = MutableStateFlow<List<SessionModel>>(emptyList())
    val sessions: StateFlow<List<SessionModel>> = _sessions
    private val _queues = MutableStateFlow<Map<String, List<kotlinx.serialization.json.JsonObject>>>(emptyMap())
    val queues: StateFlow<Map<String, List<kotlinx.serialization.json.JsonObject>>> = _queues

    fun setQueue(sid: String, items: List<kotlinx.serialization.json.JsonObject>) {
        // An identical list for the same sid returns early without rebuilding the map.
        if (_queues.value[sid] == items) return
        _queues.update { it + (sid to items) }
    }
    private val _context = MutableStateFlow(ContextUse())
    val context: StateFlow<ContextUse> = _context

    // 窗口大小未知时用来估算百分比的默认窗口。
    private val windowEstimate = 262_144
    private val _usedBySession = MutableStateFlow<Map<String, Int>>(emptyMap())

    // 百分比按已知窗口计算；窗口未知时退回 windowEstimate 并标记为估算值。
    private fun withPercent(use: ContextUse): ContextUse {
        val win = if (use.windowTokens > 0) use.windowTokens else windowEstimate
        // The multiply runs in Long so large token counts cannot overflow Int. For example, 131072
        // used of a 262144 window gives 50, and anything above the window is capped at 100.
        val pct = (use.usedTokens.toLong() * 100 / win).toInt().coerceIn(0, 100)
        return use.copy(pct, use.windowTokens <= 0, windowTokens = win)
    }

    fun setContextUsed(sid: String, inputTokens: Int) {
        // Zero or negative counts are ignored, so they never reset a session's recorded usage.
        if (inputTokens <= 0) return
        // 每个会话只保留见过的最大 inputTokens，较小的用量不会覆盖已积累的 context 进度。
        val prev = _usedBySession.value[sid]
        if ((prev ?: 0) >= inputTokens) return
        _usedBySession.update { it + (sid to inputTokens) }
        // Usage for every session is recorded, but only the current session's value reaches the
        // visible context flow. Other sessions keep theirs until they become current.
        if (sid == _currentSession.value) publishContext(inputTokens)
    }

    private fun publishContext(used: Int) {
        _context.update {
            val n = withPercent(it.copy(usedTokens = used.coerceAtLeast(0)))
            // 用量有变化时打印带 sid 的诊断行。
            if (n != it) println("[SK] context sid=${_currentSession.value?.take(12)} used=${n.usedTokens} win=${n.windowTokens} ${n.percent}%")
            n
        }
    }

    fun setContextWindow(windowTokens: Int) {
        if (windowTokens <= 0) return
        // Changing the window recomputes the percent against the usedTokens already stored.
        _context.update { withPercent(it.copy(windowTokens = windowTokens)) }
    }

    // 实时压力：百分比直接采用，不做只升不降的夹取。
    // 某个参数为 0（或更小）时保留已有的 percent / used / window。
    fun setContextPressure(used: Int, window: Int, percent: Int) {
        // Unlike the other setters this skips withPercent, so the percent shown is the one passed
        // in, even if it disagrees with used and window.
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
        // All three values are written as given, zero included, with no keep-previous rule.
        _context.update { it.copy(systemTokens = system, toolTokens = tools, messageTokens = messages) }
    }

    private val _models = MutableStateFlow(ModelCatalog())
    val models: StateFlow<ModelCatalog> = _models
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
    val fileEpoch: StateFlow<Int> = _fileEpoch
    /**
     * Only the change in value matters to readers, not the count itself.
     */
    fun bumpFileEpoch() { _fileEpoch.update { it + 1 } }
    /**
     * A null argument leaves that list untouched, while an empty list clears it.
     */
    fun setRefs(files: List<RefCandidate>? = null, sessions: List<RefCandidate>? = null) {
        files?.let { _refFiles.value = it }
        sessions?.let { _refSessions.value = it }
    }

    // Local per-message feedback overlay. Keyed sid/messageId; a null entry clears it.
    private val _feedback = MutableStateFlow<Map<String, FeedbackEntry>>(emptyMap())
    val feedback: StateFlow<Map<String, FeedbackEntry>> = _feedback
    private fun fbKey(sid: String, messageId: String) = "$sid/$messageId"
    fun feedbackOf(sid: String, messageId: String) = _feedback.value[fbKey(sid, messageId)]
    fun setFeedback(sid: String, messageId: String, entry: FeedbackEntry?) {
        val k = fbKey(sid, messageId)
        // A null entry removes the key rather than storing null, so feedbackOf returns null for
        // cleared entries.
        _feedback.update { if (entry == null) it - k else it + (k to entry) }
    }

    // 工作区列表状态。
    private val _workspaces = MutableStateFlow(WorkspaceState())
    val workspaces: StateFlow<WorkspaceState> = _workspaces
    fun replaceWorkspaces(state: WorkspaceState) { _workspaces.value = state }
    fun upsertWorkspace(info: WorkspaceInfo) {
        val cur = _workspaces.value
        val curId = cur.items.indexOfFirst { s -> s.workspaceId == info.workspaceId }
        // An existing workspaceId is replaced in place, keeping its position; a new one is
        // appended at the end.
        val next = if (curId >= 0) cur.items.toMutableList().also { l -> l[curId] = info } else cur.items + info
        _workspaces.value = cur.copy(items = next)
    }
    fun removeWorkspace(workspaceId: String) {
        val cur = _workspaces.value
        // An unknown id returns before publishing, so observers see no new value.
        if (cur.items.none { s -> s.workspaceId == workspaceId }) return
        _workspaces.value = cur.copy(items = cur.items.filterNot { s -> s.workspaceId == workspaceId })
    }

    private val _search = MutableStateFlow(SearchState())
    val search: StateFlow<SearchState> = _search
    private val _chat = MutableStateFlow<Map<String, ChatLog>>(emptyMap())
    val chat: StateFlow<Map<String, ChatLog>> = _chat
    private val _currentSession = MutableStateFlow<String?>(null)
    val currentSession: StateFlow<String?> = _currentSession
    private val _questions = MutableStateFlow<Map<String, QuestionBatch>>(emptyMap())
    val questions: StateFlow<Map<String, QuestionBatch>> = _questions
    private val _jobs = MutableStateFlow<Map<String, List<JobView>>>(emptyMap())
    val jobs: StateFlow<Map<String, List<JobView>>> = _jobs
    private val _agents = MutableStateFlow<Map<String, List<AgentEntry>>>(emptyMap())
    val agents: StateFlow<Map<String, List<AgentEntry>>> = _agents
    private val _agentTiming = MutableStateFlow<Map<String, AgentTiming>>(emptyMap())
    val agentTiming: StateFlow<Map<String, AgentTiming>> = _agentTiming
    private val _agentSeen = MutableStateFlow<Map<String, Long>>(emptyMap())
    private val _replayBuffers = MutableStateFlow<Map<String, List<Pair<JsonObject, JsonObject>>>>(emptyMap())
    private val bufferCap = 2000
    /**
     * This is a plain mutable map, not a flow, so changes to a StreamMark notify no observer.
     */
    private val streamMark = mutableMapOf<String, StreamMark>()

}
