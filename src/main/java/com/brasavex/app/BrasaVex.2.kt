package com.brasavex.app

import com.brasavex.app.model.AgentEntry
import com.brasavex.app.model.AgentTiming
import com.brasavex.app.model.AppSettings
import com.brasavex.app.model.ChatDisplay
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.JobView
import com.brasavex.app.model.ModelCatalog
import com.brasavex.app.model.PresetOption
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.RefCandidate
import com.brasavex.app.model.SessionGroup
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.SessionOrder
import com.brasavex.app.model.ThemeMode
import com.brasavex.app.model.VoiceEngine
import com.brasavex.app.model.VoiceLang
import com.brasavex.app.model.WorkspaceState
import com.brasavex.app.platform.asrKeyDefault
import com.brasavex.app.session.SearchState
import com.brasavex.app.session.SessionListCache
import com.brasavex.app.session.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * 全局单例：持有应用 state（均为 StateFlow，平台无关）与设置的读写。
 */
object BrasaVex {
    internal val store = SessionStore()

    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings
    val sessions: StateFlow<List<SessionModel>> = store.sessions
    val search: StateFlow<SearchState> = store.search
    val workspaces: StateFlow<WorkspaceState> = store.workspaces
    val queues: StateFlow<Map<String, List<JsonObject>>> = store.queues
    val models: StateFlow<ModelCatalog> = store.models
    val presets: StateFlow<List<PresetOption>> = store.presets
    val refFiles: StateFlow<List<RefCandidate>> = store.refFiles
    val refSessions: StateFlow<List<RefCandidate>> = store.refSessions
    val fileEpoch: StateFlow<Int> = store.fileEpoch
    val context: StateFlow<SessionStore.ContextUse> = store.context
    val chat: StateFlow<Map<String, ChatLog>> = store.chat
    val currentSession: StateFlow<String?> = store.currentSession
    val questions: StateFlow<Map<String, QuestionBatch>> = store.questions
    val jobs: StateFlow<Map<String, List<JobView>>> = store.jobs
    val agents: StateFlow<Map<String, List<AgentEntry>>> = store.agents
    val agentTiming: StateFlow<Map<String, AgentTiming>> = store.agentTiming

    /** 用户未自行设置 ASR key 时，用构建配置里的默认 key 覆盖已存值；返回生效的 key。 */
    private fun seedAsrKeyIfAbsent(stored: String?): String? {
        var effective = stored
        runCatching {
            // A stored user flag of '1' keeps the build-config key from overwriting what the user
            // set.
            val userSet = prefs.get("sk-asr-key-user") == "1"
            if (!userSet) {
                val preset = asrKeyDefault()
                // The key is written only when the preset is non-blank and differs from the stored
                // key, so later launches with the same preset skip the write. Otherwise, or on any
                // failure, the stored value is returned unchanged.
                if (preset.isNotBlank() && preset != prefs.get("sk-asr-key")) {
                    prefs.put("sk-asr-key", preset)
                    _settings.value = _settings.value.copy(asrKey = preset)
                    effective = preset
                    // Only the key length is logged, never the key itself.
                    println("[SK] asr key from build config (len=${preset.length}, userSet=false)")
                }
            }
        }
        return effective
    }

    private fun loadSettings(asrKeyPlain: String?): AppSettings {
        // A missing or unrecognised name makes valueOf throw, which falls back to System.
        val theme = runCatching { ThemeMode.valueOf(prefs.get("sk-theme-mode") ?: "") }.getOrDefault(ThemeMode.System)
        // A missing or non-numeric size falls back to 14.
        val fontPt = prefs.get("sk-font-pt")?.toIntOrNull() ?: 14
        val lang = VoiceLang.of(prefs.get("sk-voice-lang"))
        val engine = VoiceEngine.of(prefs.get("sk-voice-engine"))
        // A null key becomes an empty string.
        val asrKey = asrKeyPlain ?: ""
        val asrEndpoint = prefs.get("sk-asr-endpoint") ?: "https://asr.example:3003/v1"
        // 会话列表选项：分组与排序。
        val group = SessionGroup.of(prefs.get("sk-session-group"))
        val order = SessionOrder.of(prefs.get("sk-session-order"))
        // 待办区开关，缺省开（仅 '0' = 关）。
        val todoZone = prefs.get("sk-todo-zone") != "0"
        // 保持连接开关，缺省关（仅 '1' = 开）。
        val keepAlive = prefs.get("sk-keepalive") == "1"
        // 精简动效，缺省关（仅 '1' = 开）。
        val liteMotion = prefs.get("sk-lite-motion") == "1"
        // 虚拟滚动 opt-in：两个键同为 '1' 才开。
        val virtualList = prefs.get("sk-virtual-list-optin-026") == "1" && prefs.get("sk-virtual-list") == "1"
        // 聊天显示策略。
        val chatDisplay = ChatDisplay.of(prefs.get("sk-chat-display"))
        // 侧栏是否收起：缺省展开，仅 '1' = 收起。
        val sideCollapsed = prefs.get("sk-side-collapsed") == "1"
        return AppSettings(theme, fontPt, lang, engine, asrKey, asrEndpoint, todoZone, keepAlive, liteMotion, virtualList, group, order, chatDisplay, sideCollapsed)
    }

    fun updateSettings(f: (AppSettings) -> AppSettings) {
        val before = _settings.value
        val after = f(before)
        // If f returns an equal value, nothing is written and nothing is logged.
        if (after == before) return
        // The in-memory value changes before persistence, and write failures are swallowed. A
        // failed or partial write leaves stored prefs behind the live settings until the next
        // change.
        _settings.value = after
        val changed = changedSettingWrites(before, after)
        runCatching {
            changed.forEach { (key, value) -> prefs.put(key, value) }
        }
        println("[SK] settings updated keys=${changed.keys}")
    }

    /**
     * Only fields that differ get a key, so an unchanged pair yields an empty map. Booleans are
     * stored as '1' or '0' to match the checks in loadSettings.
     */
    internal fun changedSettingWrites(old: AppSettings, next: AppSettings): Map<String, String> =
        buildMap {
            if (old.themeMode != next.themeMode) put("sk-theme-mode", next.themeMode.name)
            if (old.fontPt != next.fontPt) put("sk-font-pt", next.fontPt.toString())
            if (old.voiceLang != next.voiceLang) put("sk-voice-lang", next.voiceLang.name)
            if (old.voiceEngine != next.voiceEngine) put("sk-voice-engine", next.voiceEngine.name)
            if (old.asrKey != next.asrKey) put("sk-asr-key", next.asrKey)
            if (old.asrEndpoint != next.asrEndpoint) put("sk-asr-endpoint", next.asrEndpoint)
            if (old.sessionGroup != next.sessionGroup) put("sk-session-group", next.sessionGroup.name)
            if (old.sessionOrder != next.sessionOrder) put("sk-session-order", next.sessionOrder.name)
            if (old.todoZone != next.todoZone) put("sk-todo-zone", if (next.todoZone) "1" else "0")
            if (old.keepAlive != next.keepAlive) put("sk-keepalive", if (next.keepAlive) "1" else "0")
            if (old.liteMotion != next.liteMotion) put("sk-lite-motion", if (next.liteMotion) "1" else "0")
            // Both keys are written with the same value because loading enables the virtual list
            // only when both read '1'. Turning it off writes '0' to both.
            if (old.virtualList != next.virtualList) {
                val v = if (next.virtualList) "1" else "0"
                put("sk-virtual-list", v)
                put("sk-virtual-list-optin-026", v)
            }
            if (old.chatDisplay != next.chatDisplay) put("sk-chat-display", next.chatDisplay.name)
            if (old.sideCollapsed != next.sideCollapsed)
                put("sk-side-collapsed", if (next.sideCollapsed) "1" else "0")
        }

    /** Build the boot cache plan; null when the cookie yields no scope. */
    internal fun buildBootCachePlan(gwsidPlain: String?, lastSid: String?, listCacheText: String?): BootCachePlan? {
        val scope = scopeOf(gwsidPlain)
        // An empty scope means the cookie gave nothing to key the cache on, so no plan is built.
        if (scope.isEmpty()) return null
        return BootCachePlan(scope, lastSid, SessionListCache.parse(listCacheText, scope))
    }

    /** Agent 上次被读过的时刻，委托 SessionStore.agentSeenAt。 */
    fun agentSeenAt(sid: String, agentId: String): Long = store.agentSeenAt(sid, agentId)

}
