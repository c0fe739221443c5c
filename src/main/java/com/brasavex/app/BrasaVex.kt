package com.brasavex.app

import com.brasavex.app.connection.ConnectionHandshake
import com.brasavex.app.files.WorkspaceFileActions
import com.brasavex.app.model.AgentEntry
import com.brasavex.app.model.AgentTiming
import com.brasavex.app.model.AppSettings
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.model.JobView
import com.brasavex.app.model.ModelCatalog
import com.brasavex.app.model.ModelRouteCache
import com.brasavex.app.model.PresetOption
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.RefCandidate
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.StripModel
import com.brasavex.app.model.ThumbGate
import com.brasavex.app.model.WorkspaceState
import com.brasavex.app.net.GatewayAddress
import com.brasavex.app.net.GatewayHttp
import com.brasavex.app.net.Prefs
import com.brasavex.app.protocol.RpcClient
import com.brasavex.app.session.DraftRecoveryBox
import com.brasavex.app.session.SearchState
import com.brasavex.app.session.SessionHistoryActions
import com.brasavex.app.session.SessionStore
import com.brasavex.app.session.SkillActions
import com.brasavex.app.session.UploadProgress
import com.brasavex.app.session.UploadQueueProgress
import com.brasavex.app.sync.SkCounter
import com.brasavex.app.sync.SkLock
import com.tencent.kuikly.core.datetime.DateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

/**
 * 编排门面：持有 rpc、[SessionStore]、连接/登录状态流，以及附件与上传状态。
 */
object BrasaVex {
    private const val TAG = "BrasaVex"
    const val PASSWORD_CHANGE_EFFECT = "修改后本机与所有其他设备都需要用新口令重新登录"

    /** 重连退避的下限与上限（毫秒）。 */
    private const val BACKOFF_FLOOR = 1_000L
    /**
     * Reconnect delays stay between 1 s and 30 s.
     */
    private const val BACKOFF_CEIL = 30_000L
    private const val STALL_TICK_MS = 5_000L
    private const val STALL_WARN_MS = 20_000L
    private const val THUMB_HOLD_MAX = 64
    private const val IDLE_WATCHDOG_MS = 100_000L
    const val HEAVY_IO_PERMITS = 2
    /**
     * 665_600 bytes is exactly 650 × 1024.
     */
    const val MAX_UPLOAD_BYTES = 665_600

    private const val KEY_ASR_ENDPOINT = "sk-asr-endpoint"
    private const val KEY_ASR_KEY = "sk-asr-key"
    private const val KEY_ASR_KEY_USER = "sk-asr-key-user"
    private const val KEY_CHAT_DISPLAY = "sk-chat-display"
    private const val KEY_FONT = "sk-font-pt"
    private const val KEY_GWSID = "sk-gwsid"
    private const val KEY_KEEPALIVE = "sk-keepalive"
    private const val KEY_LITE_MOTION = "sk-lite-motion"
    private const val KEY_SESSION_GROUP = "sk-session-group"
    private const val KEY_SESSION_ORDER = "sk-session-order"
    private const val KEY_SIDE_COLLAPSED = "sk-side-collapsed"
    private const val KEY_THEME = "sk-theme-mode"
    private const val KEY_TODO_ZONE = "sk-todo-zone"
    private const val KEY_USERNAME = "sk-username"
    private const val KEY_VIRTUAL_LIST = "sk-virtual-list"
    private const val KEY_VIRTUAL_LIST_OPTIN = "sk-virtual-list-optin-026"
    private const val KEY_VOICE_ENGINE = "sk-voice-engine"
    private const val KEY_VOICE_LANG = "sk-voice-lang"

    internal lateinit var prefs: Prefs
    internal var prefsOverrideForTest: Prefs? = null
    internal lateinit var files: WorkspaceFileActions
    private lateinit var skills: SkillActions
    internal lateinit var history: SessionHistoryActions
    internal lateinit var http: GatewayHttp
    /**
     * Read and written from several coroutines; Volatile makes writes visible to all of them
     * without the auth lock.
     */
    @kotlin.concurrent.Volatile internal var gwsid: String? = null
    internal lateinit var rpc: RpcClient
    internal lateinit var handshake: ConnectionHandshake
    @kotlin.concurrent.Volatile internal var initialized = false
    @kotlin.concurrent.Volatile internal var logoutInProgress = false
    @kotlin.concurrent.Volatile internal var sessionCreating = false
    @kotlin.concurrent.Volatile internal var stopping = false
    private var lastErrorDetails: JsonObject? = null
    internal var loginOwnerId: String? = null
    private var notifyCount = 0
    /** 重连循环的 Job。 */
    internal var reconnectJob: Job? = null
    /** 唤醒重连循环。 */
    internal val reconnectWake = Channel<Unit>(Channel.CONFLATED)
    internal var streamAnchorMs = 0L
    internal var streamAnchorSid: String? = null
    private var streamWatchJob: Job? = null

    fun nowMs(): Long = DateTime.currentTimestamp()
    /**
     * Returns the empty string when the key is missing, when prefs are not yet initialized, or
     * when the read throws.
     */
    val username: String get() = runCatching { prefs.get(KEY_USERNAME) }.getOrNull() ?: ""
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val store: SessionStore = SessionStore()
    /** 会话代际计数。 */
    internal val sessionEpoch: SkCounter = SkCounter(0)
    /** 鉴权锁。 */
    internal val authLock: SkLock = SkLock()
    private val initLock: SkLock = SkLock()
    internal val _connState = MutableStateFlow<ConnStateUi>(ConnStateUi.NeedLogin)
    val connState: StateFlow<ConnStateUi> = _connState
    internal val _loginState = MutableStateFlow<LoginUi>(LoginUi.Idle)
    val loginState: StateFlow<LoginUi> = _loginState
    internal val _changePwd = MutableStateFlow<ChangePwdUi>(ChangePwdUi.Idle)
    val changePwdState: StateFlow<ChangePwdUi> = _changePwd
    // RPC 响应延迟毫秒。
    internal val _latencyMs = MutableStateFlow<Int?>(null)
    val latencyMs: StateFlow<Int?> = _latencyMs
    // 连接日志：最近 60 条带时间戳的事件。
    private val _connLog = MutableStateFlow<List<String>>(emptyList())
    val connLog: StateFlow<List<String>> = _connLog
    /** markStartup / logConn 的计时起点。 */
    private val connLogOrigin: Long = nowMs()
    val GATEWAY_BASE: String get() = GatewayAddress.current
    val WS_URL: String get() = (if (GATEWAY_BASE.startsWith("https://")) GATEWAY_BASE.replaceFirst("https://", "wss://") else GATEWAY_BASE.replaceFirst("http://", "ws://")) + "/ws"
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
    val currentSession: StateFlow<String> = store.currentSession
    val questions: StateFlow<Map<String, QuestionBatch>> = store.questions
    val jobs: StateFlow<Map<String, List<JobView>>> = store.jobs
    val agents: StateFlow<Map<String, List<AgentEntry>>> = store.agents
    val agentTiming: StateFlow<Map<String, AgentTiming>> = store.agentTiming
    var hostCwd: String = "~"
    internal var streamLastDesc: String = "-"
    private var draftBridge: () -> String = { "" }
    internal val navSeq: SkCounter = SkCounter(0)
    internal val modelRouteOk: ModelRouteCache = ModelRouteCache()
    private val draftBox: DraftRecoveryBox = DraftRecoveryBox(authLock, ::accountNow)
    /**
     * With a subscriber, up to 64 events are buffered before emit suspends or tryEmit fails. With
     * none, events are dropped, because there is no replay.
     */
    private val _voiceUi = MutableSharedFlow<VoiceUi>(extraBufferCapacity = 64)
    val voiceUi: SharedFlow<VoiceUi> = _voiceUi
    private val _action = MutableStateFlow<ActionUi>(ActionUi.Idle)
    val action: StateFlow<ActionUi> = _action
    private val _actionOwner = MutableStateFlow("")
    internal val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val attachments: StateFlow<List<PendingAttachment>> = _attachments
    internal val _thumbs = MutableStateFlow<Map<String, String>>(emptyMap())
    val thumbs: StateFlow<Map<String, String>> = _thumbs
    internal val thumbGate: ThumbGate = ThumbGate()
    internal val thumbLock: SkLock = SkLock()
    private val thumbHeld = LinkedHashMap<String, String>()
    /**
     * At most HEAVY_IO_PERMITS (2) holders can run heavy I/O at the same time.
     */
    private val heavyIo: Semaphore = Semaphore(HEAVY_IO_PERMITS)
    internal val _uploadsInFlight = MutableStateFlow<List<String>>(emptyList())
    val uploadsInFlight: StateFlow<List<String>> = _uploadsInFlight
    internal val _uploadProgress = MutableStateFlow<Map<String, UploadProgress>>(emptyMap())
    val uploadProgress: StateFlow<Map<String, UploadProgress>> = _uploadProgress
    internal val _uploadQueue = MutableStateFlow(UploadQueueProgress())
    val uploadQueue: StateFlow<UploadQueueProgress> = _uploadQueue
    private val _uploadError = MutableStateFlow("")
    val uploadError: StateFlow<String> = _uploadError
    private val _uploadFailed = MutableStateFlow<List<UploadFailure>>(emptyList())
    val uploadFailed: StateFlow<List<UploadFailure>> = _uploadFailed

    /** 由 gwsid 派生帐号域标识；为空时返回空串。 */
    private fun scopeOf(cookie: String?): String =
        cookie?.takeIf { it.isNotEmpty() }
            ?.let { "acct-" + it.length + "-" + it.hashCode().toUInt().toString(16) }
            ?: ""

    /**
     * Prefers the in-memory gwsid and falls back to the stored one. If prefs are not yet
     * initialized or the read throws, the scope is the empty string. A cookie of length 3 gives
     * "acct-3-" followed by its hash in hex; toUInt keeps a negative hash from producing a minus
     * sign.
     */
    internal fun accountScope(): String =
        scopeOf(gwsid ?: runCatching { prefs.get(KEY_GWSID) }.getOrNull())

    fun markStartup(label: String) {
        // Elapsed time counts from connLogOrigin, which is set when this object is first
        // initialized, not from process start.
        val ms = nowMs() - connLogOrigin
        println("[SK] timeline $label +${ms}ms")
        logConn("⏱ $label +${ms}ms")
    }

    internal fun logConn(msg: String) {
        val stamp = "启动后 " + StripModel.fmtElapsed(nowMs() - connLogOrigin)
        // Keeps only the newest 60 lines; older entries are dropped on each append.
        _connLog.update { (it + "$stamp  $msg").takeLast(60) }
    }

    fun measureLatency() {
        // The epoch is read on the caller's side before the coroutine starts, which ties the
        // measurement to the session generation current at the call.
        val epoch = sessionEpoch.get()
        scope.launch { measureLatency1(epoch) }
    }

    fun forceReconnect() {
        println("[SK] forceReconnect()")
        // Before init or during logout this is a no-op, so no loop can start on a half-built or
        // departing state.
        if (!initialized || logoutInProgress) return
        logConn("手动触发重连")
        // Clears the last reading so no value from before the reconnect stays on display.
        _latencyMs.value = null
        // Disconnect failures are swallowed so that the wake and the loop restart below still run.
        runCatching { rpc.disconnect() }
        // The channel is CONFLATED, so trySend never suspends, and repeated triggers collapse into
        // one pending wake for the loop.
        reconnectWake.trySend(Unit)
        // A new loop starts only when none is active, so repeated manual triggers do not stack
        // loops.
        if (reconnectJob?.isActive != true) startReconnectLoop()
    }

    fun onForeground() {
        if (!initialized || logoutInProgress) return
        if (_connState.value !is ConnStateUi.Ready) {
            println("[SK] onForeground: 未就绪，立即重连")
            logConn("回到前台，立即重连")
            // Returning here keeps onForeground1 from also running on a connection that is not
            // Ready.
            forceReconnect(); return
        }
        scope.launch { onForeground1() }
    }

    fun onNetworkChanged(what: String) {
        if (!initialized || logoutInProgress) return
        println("[SK] network changed ($what) -> forceReconnect")
        logConn("网络变化（$what），立即重连")
        forceReconnect()
    }


}
