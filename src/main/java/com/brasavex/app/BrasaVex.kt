/*
 * Sits between the UI and the gateway as one process-wide object. ensureInit wires the
 * preferences, the HTTP and RPC clients, the connection handshake and the file, skill and history
 * helpers, then either starts the reconnect loop or waits for a login. Host pushes arrive in
 * onNotification and are applied to the SessionStore, whose flows are re-exposed here for the UI.
 * Most actions read sessionEpoch, launch on scope and compare the epoch again before writing
 * results, so work begun under one account is dropped after logout, credential expiry or
 * resetStore. prefs, rpc, history and files are lateinit and assigned only in ensureInit, so
 * methods that touch them need it to have run first.
 */
package com.brasavex.app

import com.brasavex.app.connection.ConnectionHandshake
import com.brasavex.app.files.WorkspaceFileActions
import com.brasavex.app.model.ActionParsers
import com.brasavex.app.model.AgentEntry
import com.brasavex.app.model.AgentTiming
import com.brasavex.app.model.AppSettings
import com.brasavex.app.model.Attachment
import com.brasavex.app.model.ChatDisplay
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.ChunkedUpload
import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.model.EffortPreference
import com.brasavex.app.model.FeedbackCas
import com.brasavex.app.model.FeedbackEntry
import com.brasavex.app.model.FeedbackValue
import com.brasavex.app.model.FileTypes
import com.brasavex.app.model.JobView
import com.brasavex.app.model.ModelCatalog
import com.brasavex.app.model.ModelRouteCache
import com.brasavex.app.model.PresetOption
import com.brasavex.app.model.QuestionAnswer
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.RefCandidate
import com.brasavex.app.model.SessionFeedbackCategory
import com.brasavex.app.model.SessionGroup
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.SessionOrder
import com.brasavex.app.model.StripModel
import com.brasavex.app.model.ThemeMode
import com.brasavex.app.model.ThumbGate
import com.brasavex.app.model.VoiceEngine
import com.brasavex.app.model.VoiceLang
import com.brasavex.app.model.WorkspaceInfo
import com.brasavex.app.model.WorkspaceState
import com.brasavex.app.net.GatewayAddress
import com.brasavex.app.net.GatewayHttp
import com.brasavex.app.net.PREF_OWNER_ID
import com.brasavex.app.net.Prefs
import com.brasavex.app.net.createGatewayHttp
import com.brasavex.app.net.createPrefs
import com.brasavex.app.net.createWsConnection
import com.brasavex.app.platform.FileIntake
import com.brasavex.app.platform.PickedFile
import com.brasavex.app.platform.asrKeyDefault
import com.brasavex.app.platform.prepareUpload
import com.brasavex.app.protocol.Rpc
import com.brasavex.app.protocol.RpcClient
import com.brasavex.app.protocol.RpcException
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.currentRoute
import com.brasavex.app.protocol.firstRoute
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import com.brasavex.app.protocol.strArr
import com.brasavex.app.session.DraftRecovery
import com.brasavex.app.session.DraftRecoveryBox
import com.brasavex.app.session.HistoryCache
import com.brasavex.app.session.MAX_PENDING_IMAGES
import com.brasavex.app.session.SearchState
import com.brasavex.app.session.SessionHistoryActions
import com.brasavex.app.session.SessionListCache
import com.brasavex.app.session.SessionStore
import com.brasavex.app.session.SkillActions
import com.brasavex.app.session.UploadPhase
import com.brasavex.app.session.UploadProgress
import com.brasavex.app.session.UploadQueueProgress
import com.brasavex.app.session.claimRetryableUploads
import com.brasavex.app.session.countPendingImages
import com.brasavex.app.session.imageCapMessage
import com.brasavex.app.session.isImagePick
import com.brasavex.app.sync.SkCounter
import com.brasavex.app.sync.SkLock
import com.brasavex.app.sync.newUuidV4
import com.brasavex.app.sync.skIoDispatcher
import com.tencent.kuikly.core.datetime.DateTime
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * 编排门面：持有 rpc、[SessionStore]、连接/登录状态流，以及附件与上传状态。
 */
object BrasaVex {
    private const val TAG = "BrasaVex"
    /**
     * Text warning that after a password change this device and every other one must log in again
     * with the new password.
     */
    const val PASSWORD_CHANGE_EFFECT = "修改后本机与所有其他设备都需要用新口令重新登录"

    /** 重连退避的下限与上限（毫秒）。 */
    internal const val BACKOFF_FLOOR = 1_000L
    /**
     * reconnectSupervisor starts at BACKOFF_FLOOR and doubles the wait after each crash up to
     * BACKOFF_CEIL, giving 1s, 2s, 4s, 8s, 16s and then 30s for every later crash.
     */
    internal const val BACKOFF_CEIL = 30_000L
    internal const val STALL_TICK_MS = 5_000L
    internal const val STALL_WARN_MS = 20_000L
    /**
     * Limit for thumbnail requests that holdThumb remembers while disconnected; once 64 distinct
     * attachments are held, new ones are dropped rather than queued.
     */
    private const val THUMB_HOLD_MAX = 64
    internal const val IDLE_WATCHDOG_MS = 100_000L
    /**
     * Permit count of the heavyIo semaphore, so at most two attachment downloads or upload
     * preparations and uploads run at the same time.
     */
    const val HEAVY_IO_PERMITS = 2
    /**
     * Largest prepared non-image payload, in bytes, that uploadAttachment sends inline through
     * files/upload; anything larger goes through chunkedUpload.
     */
    const val MAX_UPLOAD_BYTES = 665_600

    /**
     * There is one settings key per AppSettings field, except virtual scrolling, which uses two;
     * the cookie, username and ASR user flag keys are not part of AppSettings.
     */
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
    internal const val KEY_USERNAME = "sk-username"
    private const val KEY_VIRTUAL_LIST = "sk-virtual-list"
    /**
     * Read together with KEY_VIRTUAL_LIST: virtual scrolling is on only when both hold "1", and
     * changedSettingWrites writes both with the same value.
     */
    private const val KEY_VIRTUAL_LIST_OPTIN = "sk-virtual-list-optin-026"
    private const val KEY_VOICE_ENGINE = "sk-voice-engine"
    private const val KEY_VOICE_LANG = "sk-voice-lang"

    /**
     * Assigned only inside ensureInit; reading it earlier throws, which is why username and
     * accountScope wrap the read in runCatching.
     */
    internal lateinit var prefs: Prefs
    internal var prefsOverrideForTest: Prefs? = null
    internal lateinit var files: WorkspaceFileActions
    private lateinit var skills: SkillActions
    internal lateinit var history: SessionHistoryActions
    internal lateinit var http: GatewayHttp
    /**
     * Gateway session cookie, where null means logged out. It is volatile because background
     * coroutines read it while login, logout and clearExpiredCredential replace it.
     */
    @Volatile internal var gwsid: String? = null
    internal lateinit var rpc: RpcClient
    internal lateinit var handshake: ConnectionHandshake
    /**
     * Becomes true inside initLock once the RPC client and helpers exist; several entry points
     * return early while it is false.
     */
    @Volatile internal var initialized = false
    /**
     * Set when logout is accepted. While it is set, login, forceReconnect, onForeground,
     * onNetworkChanged, startReconnectLoop and clearExpiredCredential all back off.
     */
    @Volatile internal var logoutInProgress = false
    /**
     * Guards newSession against double taps: a call made while this is true is ignored.
     */
    @Volatile internal var sessionCreating = false
    /**
     * Raised by logout just before logoutFlow is launched and cleared by startReconnectLoop. The
     * handshake reads it through the lambda given in ensureInit.
     */
    @Volatile internal var stopping = false
    /**
     * Error details read by the putFeedback and clearFeedback error callbacks to recover the
     * server's conflicting feedback entry.
     */
    internal var lastErrorDetails: JsonObject? = null
    /**
     * Owner id stored next to the cookie under PREF_OWNER_ID. resetStore clears it, and ensureInit
     * restores or creates it when a cookie exists.
     */
    internal var loginOwnerId: String? = null
    /**
     * Grows only when a notification is printed, so the first 80 pushes are always logged and
     * after that only those that isInteresting accepts.
     */
    private var notifyCount = 0
    /** 重连循环的 Job。 */
    internal var reconnectJob: Job? = null
    /** 唤醒重连循环。 */
    internal val reconnectWake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Time and session of the latest streaming activity, written by noteStreamActivity together
     * with streamLastDesc.
     */
    internal var streamAnchorMs = 0L
    internal var streamAnchorSid: String? = null
    /**
     * Handle of the single stream watcher; noteStreamActivity launches streamWatchTask only when
     * this is null or no longer active.
     */
    private var streamWatchJob: Job? = null
    /** 账号失效（resetStore）时的回调；未设置则跳过。 */
    internal var accountInvalidated: (() -> Unit)? = null

    fun nowMs(): Long = DateTime.currentTimestamp()
    /**
     * Stored login name. It is empty when nothing is saved or prefs is not yet initialised,
     * because the failed lateinit read is caught.
     */
    val username: String get() = runCatching { prefs.get(KEY_USERNAME) }.getOrNull() ?: ""
    /**
     * Shared scope for background work. The SupervisorJob keeps one failing child from cancelling
     * its siblings, and Dispatchers.Default runs the work off the main thread.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val store: SessionStore = SessionStore()
    /** 会话代际计数。 */
    internal val sessionEpoch: SkCounter = SkCounter(0)
    /** 鉴权锁。 */
    internal val authLock: SkLock = SkLock()
    /**
     * Makes the body of ensureInit run at most once, even when callers race.
     */
    private val initLock: SkLock = SkLock()
    /**
     * Starts at NeedLogin. The handshake writes it through the callback set in ensureInit, and
     * isReady tests it for Ready.
     */
    internal val _connState = MutableStateFlow<ConnStateUi>(ConnStateUi.NeedLogin)
    val connState: StateFlow<ConnStateUi> = _connState
    /**
     * Login progress; login refuses to start again while it is Loading.
     */
    internal val _loginState = MutableStateFlow<LoginUi>(LoginUi.Idle)
    val loginState: StateFlow<LoginUi> = _loginState
    internal val _changePwd = MutableStateFlow<ChangePwdUi>(ChangePwdUi.Idle)
    val changePwdState: StateFlow<ChangePwdUi> = _changePwd
    // RPC 响应延迟毫秒。
    internal val _latencyMs = MutableStateFlow<Int?>(null)
    /**
     * Reset to null whenever forceReconnect drops the link or clearExpiredCredential clears the
     * login, so no stale value is shown.
     */
    val latencyMs: StateFlow<Int?> = _latencyMs
    // 连接日志：最近 60 条带时间戳的事件。
    private val _connLog = MutableStateFlow<List<String>>(emptyList())
    /**
     * Entries carry an elapsed-time stamp from logConn, and only the newest 60 are kept.
     */
    val connLog: StateFlow<List<String>> = _connLog
    /** markStartup / logConn 的计时起点。 */
    private val connLogOrigin: Long = nowMs()
    /**
     * Read fresh on every access, so a changed GatewayAddress is picked up by the next login or
     * URL build.
     */
    val GATEWAY_BASE: String get() = GatewayAddress.current
    /**
     * An https base becomes wss and an http base becomes ws, and "/ws" is appended in both cases;
     * a base with neither prefix keeps its scheme and only gains the suffix.
     */
    val WS_URL: String get() = (if (GATEWAY_BASE.startsWith("https://")) GATEWAY_BASE.replaceFirst("https://", "wss://") else GATEWAY_BASE.replaceFirst("http://", "ws://")) + "/ws"
    /**
     * Loaded from prefs in ensureInit; updateSettings replaces it and persists only the fields
     * that changed.
     */
    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings
    /**
     * Store flows re-exposed read-only for the UI; all of them are owned and updated by the
     * SessionStore.
     */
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
    /**
     * Working directory reported through the handshake callback; resetStore puts it back to "~".
     */
    var hostCwd: String = "~"
        private set
    internal var streamLastDesc: String = "-"
    /**
     * Composer draft reader registered through bindDraftReader; it returns an empty string until
     * one is bound.
     */
    private var draftBridge: () -> String = { "" }
    /**
     * Bumped by openSession and captured by newSession, which passes the captured value to
     * newSessionTask.
     */
    internal val navSeq: SkCounter = SkCounter(0)
    /**
     * Per-session record of routes already confirmed by ensureModelFor in a given epoch.
     * resetStore clears it all, and plugin notices clear one session.
     */
    internal val modelRouteOk: ModelRouteCache = ModelRouteCache()
    /**
     * Recovery box for unsent drafts, built with authLock and accountNow so it can check the
     * account when storing entries.
     */
    internal val draftBox: DraftRecoveryBox = DraftRecoveryBox(authLock, ::accountNow)
    /**
     * No replay and 64 buffered slots; pushVoiceUi describes what happens when the buffer is full.
     */
    private val _voiceUi = MutableSharedFlow<VoiceUi>(extraBufferCapacity = 64)
    val voiceUi: SharedFlow<VoiceUi> = _voiceUi
    internal val _action = MutableStateFlow<ActionUi>(ActionUi.Idle)
    val action: StateFlow<ActionUi> = _action
    /**
     * Name of whoever claimed the current action result. claimActionOwner sets it, and
     * consumeAction clears it together with the action.
     */
    private val _actionOwner = MutableStateFlow("")
    /**
     * Uploaded attachments waiting to be sent; removeAttachment finds them by receiptId.
     */
    internal val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val attachments: StateFlow<List<PendingAttachment>> = _attachments
    internal val _thumbs = MutableStateFlow<Map<String, String>>(emptyMap())
    val thumbs: StateFlow<Map<String, String>> = _thumbs
    internal val thumbGate: ThumbGate = ThumbGate()
    internal val thumbLock: SkLock = SkLock()
    /**
     * Thumbnail requests made while offline, keyed by attachmentId with the sessionId as value,
     * kept in insertion order under thumbLock and replayed by flushHeldThumbs.
     */
    private val thumbHeld = LinkedHashMap<String, String>()
    internal val heavyIo: Semaphore = Semaphore(HEAVY_IO_PERMITS)
    /**
     * Names of files that are queued or uploading; pendingImageCount counts the images among them.
     */
    internal val _uploadsInFlight = MutableStateFlow<List<String>>(emptyList())
    val uploadsInFlight: StateFlow<List<String>> = _uploadsInFlight
    internal val _uploadProgress = MutableStateFlow<Map<String, UploadProgress>>(emptyMap())
    val uploadProgress: StateFlow<Map<String, UploadProgress>> = _uploadProgress
    internal val _uploadQueue = MutableStateFlow(UploadQueueProgress())
    val uploadQueue: StateFlow<UploadQueueProgress> = _uploadQueue
    internal val _uploadError = MutableStateFlow("")
    val uploadError: StateFlow<String> = _uploadError
    /**
     * Each failure carries its epoch, so retryFailedUploads claims only those from the current
     * account.
     */
    internal val _uploadFailed = MutableStateFlow<List<UploadFailure>>(emptyList())
    val uploadFailed: StateFlow<List<UploadFailure>> = _uploadFailed

    /** 由 gwsid 派生帐号域标识；为空时返回空串。 */
    private fun scopeOf(cookie: String?): String =
        cookie?.takeIf { it.isNotEmpty() }
            ?.let { "acct-" + it.length + "-" + it.hashCode().toUInt().toString(16) }
            ?: ""

    /**
     * Uses the in-memory cookie and falls back to the stored one. scopeOf turns a cookie into
     * "acct-", its length and its hash as unsigned hex, so "abc" gives "acct-3-17862"; a missing
     * or empty cookie gives "".
     */
    internal fun accountScope(): String =
        scopeOf(gwsid ?: runCatching { prefs.get(KEY_GWSID) }.getOrNull())

    /**
     * Records a startup milestone on stdout and in the connection log, with the elapsed time
     * measured from connLogOrigin.
     */
    fun markStartup(label: String) {
        val ms = nowMs() - connLogOrigin
        println("[SK] timeline $label +${ms}ms")
        logConn("⏱ $label +${ms}ms")
    }

    internal fun logConn(msg: String) {
        val stamp = "启动后 " + StripModel.fmtElapsed(nowMs() - connLogOrigin)
        // Appends one stamped line and keeps the last 60, so the 61st entry pushes out the oldest.
        _connLog.update { (it + "$stamp  $msg").takeLast(60) }
    }

    /**
     * Reads the epoch now and passes it to the suspend overload running in the background.
     */
    fun measureLatency() {
        val epoch = sessionEpoch.get()
        scope.launch { measureLatency(epoch) }
    }

    /**
     * Drops the current socket and wakes the reconnect loop; the CONFLATED channel collapses
     * repeated wakes into one pending signal. A new loop is started only when none is active, and
     * the call is ignored before init and during logout.
     */
    fun forceReconnect() {
        println("[SK] forceReconnect()")
        if (!initialized || logoutInProgress) return
        logConn("手动触发重连")
        _latencyMs.value = null
        runCatching { rpc.disconnect() }
        reconnectWake.trySend(Unit)
        if (reconnectJob?.isActive != true) startReconnectLoop()
    }

    /**
     * If the connection is already Ready, foregroundCheckTask runs in the background instead of a
     * reconnect.
     */
    fun onForeground() {
        if (!initialized || logoutInProgress) return
        if (_connState.value !is ConnStateUi.Ready) {
            println("[SK] onForeground: 未就绪，立即重连")
            logConn("回到前台，立即重连")
            // Returning here keeps foregroundCheckTask from also running on a connection that is not
            // Ready.
            forceReconnect(); return
        }
        scope.launch { foregroundCheckTask() }
    }

    /**
     * Every network change forces a reconnect, whatever the description is; the description only
     * goes into the logs.
     */
    fun onNetworkChanged(what: String) {
        if (!initialized || logoutInProgress) return
        println("[SK] network changed ($what) -> forceReconnect")
        logConn("网络变化（$what），立即重连")
        forceReconnect()
    }

    /** 用户未自行设置 ASR key 时，用构建配置里的默认 key 覆盖已存值；返回生效的 key。 */
    private fun seedAsrKeyIfAbsent(stored: String?): String? {
        // Unless the user has set a key (KEY_ASR_KEY_USER is "1"), a non-blank build-time default
        // that differs from the stored key overwrites it in prefs and in settings, and becomes the
        // result. Otherwise, or if any prefs access throws, the stored value is returned.
        var effective = stored
        runCatching {
            val userSet = prefs.get(KEY_ASR_KEY_USER) == "1"
            if (!userSet) {
                val preset = asrKeyDefault()
                if (preset.isNotBlank() && preset != prefs.get(KEY_ASR_KEY)) {
                    prefs.put(KEY_ASR_KEY, preset)
                    _settings.value = _settings.value.copy(asrKey = preset)
                    effective = preset
                    println("[SK] asr key from build config (len=${preset.length}, userSet=false)")
                }
            }
        }
        return effective
    }

    /**
     * Builds settings from prefs with fallbacks: an unknown or missing theme becomes System, and a
     * missing or non-numeric font size becomes 14. A missing ASR key becomes empty.
     */
    private fun loadSettings(asrKeyPlain: String?): AppSettings {
        val theme = runCatching { ThemeMode.valueOf(prefs.get(KEY_THEME) ?: "") }.getOrDefault(ThemeMode.System)
        val fontPt = prefs.get(KEY_FONT)?.toIntOrNull() ?: 14
        val lang = VoiceLang.of(prefs.get(KEY_VOICE_LANG))
        val engine = VoiceEngine.of(prefs.get(KEY_VOICE_ENGINE))
        val asrKey = asrKeyPlain ?: ""
        val asrEndpoint = prefs.get(KEY_ASR_ENDPOINT) ?: "https://asr.example:3003/v1"
        // 会话列表选项：分组与排序。
        val group = SessionGroup.of(prefs.get(KEY_SESSION_GROUP))
        val order = SessionOrder.of(prefs.get(KEY_SESSION_ORDER))
        // 待办区开关，缺省开（仅 '0' = 关）。
        val todoZone = prefs.get(KEY_TODO_ZONE) != "0"
        // 保持连接开关，缺省关（仅 '1' = 开）。
        val keepAlive = prefs.get(KEY_KEEPALIVE) == "1"
        // 精简动效，缺省关（仅 '1' = 开）。
        val liteMotion = prefs.get(KEY_LITE_MOTION) == "1"
        // 虚拟滚动 opt-in：两个键同为 '1' 才开。
        val virtualList = prefs.get(KEY_VIRTUAL_LIST_OPTIN) == "1" && prefs.get(KEY_VIRTUAL_LIST) == "1"
        // 聊天显示策略。
        val chatDisplay = ChatDisplay.of(prefs.get(KEY_CHAT_DISPLAY))
        // 侧栏是否收起：缺省展开，仅 '1' = 收起。
        val sideCollapsed = prefs.get(KEY_SIDE_COLLAPSED) == "1"
        // The arguments are positional, so their order has to match the AppSettings constructor.
        return AppSettings(theme, fontPt, lang, engine, asrKey, asrEndpoint, todoZone, keepAlive, liteMotion, virtualList, group, order, chatDisplay, sideCollapsed)
    }

    /**
     * Does nothing when the transform returns an equal object. Otherwise the new value is
     * published first and only the changed keys are written; if a write throws, it is ignored and
     * the in-memory value stays.
     */
    fun updateSettings(f: (AppSettings) -> AppSettings) {
        val before = _settings.value
        val after = f(before)
        if (after == before) return
        _settings.value = after
        val changed = changedSettingWrites(before, after)
        runCatching {
            changed.forEach { (key, value) -> prefs.put(key, value) }
        }
        println("[SK] settings updated keys=${changed.keys}")
    }

    /**
     * Maps each changed field to its key and string form: enums by name and booleans as "1" or
     * "0", and the ASR key and endpoint as plain text. Turning only keepAlive on, for example,
     * yields {sk-keepalive=1}.
     */
    internal fun changedSettingWrites(old: AppSettings, next: AppSettings): Map<String, String> =
        buildMap {
            if (old.themeMode != next.themeMode) put(KEY_THEME, next.themeMode.name)
            if (old.fontPt != next.fontPt) put(KEY_FONT, next.fontPt.toString())
            if (old.voiceLang != next.voiceLang) put(KEY_VOICE_LANG, next.voiceLang.name)
            if (old.voiceEngine != next.voiceEngine) put(KEY_VOICE_ENGINE, next.voiceEngine.name)
            if (old.asrKey != next.asrKey) put(KEY_ASR_KEY, next.asrKey)
            if (old.asrEndpoint != next.asrEndpoint) put(KEY_ASR_ENDPOINT, next.asrEndpoint)
            if (old.sessionGroup != next.sessionGroup) put(KEY_SESSION_GROUP, next.sessionGroup.name)
            if (old.sessionOrder != next.sessionOrder) put(KEY_SESSION_ORDER, next.sessionOrder.name)
            if (old.todoZone != next.todoZone) put(KEY_TODO_ZONE, if (next.todoZone) "1" else "0")
            if (old.keepAlive != next.keepAlive) put(KEY_KEEPALIVE, if (next.keepAlive) "1" else "0")
            if (old.liteMotion != next.liteMotion) put(KEY_LITE_MOTION, if (next.liteMotion) "1" else "0")
            if (old.virtualList != next.virtualList) {
                val v = if (next.virtualList) "1" else "0"
                put(KEY_VIRTUAL_LIST, v)
                put(KEY_VIRTUAL_LIST_OPTIN, v)
            }
            if (old.chatDisplay != next.chatDisplay) put(KEY_CHAT_DISPLAY, next.chatDisplay.name)
            if (old.sideCollapsed != next.sideCollapsed)
                put(KEY_SIDE_COLLAPSED, if (next.sideCollapsed) "1" else "0")
        }

    /** Build the boot cache plan; null when the cookie yields no scope. */
    internal fun buildBootCachePlan(gwsidPlain: String?, lastSid: String?, listCacheText: String?): BootCachePlan? {
        // Returns null when there is no cookie, so bootSync stops there; the cached list is parsed
        // for the same scope it was saved under.
        val scope = scopeOf(gwsidPlain)
        if (scope.isEmpty()) return null
        return BootCachePlan(scope, lastSid, SessionListCache.parse(listCacheText, scope))
    }

    /** Agent 上次被读过的时刻，委托 SessionStore.agentSeenAt。 */
    fun agentSeenAt(sid: String, agentId: String): Long = store.agentSeenAt(sid, agentId)


    /**
     * Order matters here. prefs is assigned before anything reads it, and the cookie and owner id
     * are restored before the helpers capture them through lambdas. initialized is set before
     * settings load and cache seeding, and the reconnect loop starts only when a stored cookie was
     * found.
     */
    fun ensureInit() {
        initLock.run {
            if (initialized) return@run
            http = createGatewayHttp()
            // 生产用真实 Prefs；单测可预置 prefsOverrideForTest 注入内存实现
            val p = prefsOverrideForTest ?: createPrefs()
            // EffortPreference and GatewayAddress are attached to the same Prefs before WS_URL or
            // GATEWAY_BASE can be read by the handshake.
            EffortPreference.attach(p)
            GatewayAddress.load(p)
            prefs = p
            // 启动期从 prefs 读回 cookie，读失败按未登录处理
            val bootGwsid: String? = try { p.get(KEY_GWSID) } catch (_: Throwable) { null }
            if (bootGwsid != null) gwsid = bootGwsid
            // 恢复已持久化的 owner_id（无则生成并落盘）
            if (bootGwsid != null) {
                // A restored cookie without a stored owner id gets a fresh UUID that is committed
                // at once. If both the read and the commit throw, the owner id stays null.
                loginOwnerId = try { p.get(PREF_OWNER_ID) } catch (_: Throwable) { null }
                    ?: try { val fresh = newUuidV4(); p.commitAll(mapOf(PREF_OWNER_ID to fresh), emptyList()); fresh } catch (_: Throwable) { null }
            }
            // ASR key 仅在缺失时写入
            val bootAsrKey = seedAsrKeyIfAbsent(try { p.get(KEY_ASR_KEY) } catch (_: Throwable) { null })

            // Every phase except Open is printed, and Failed also goes to the connection log with
            // the HTTP code when one exists. All phases are then forwarded to the handshake.
            rpc = RpcClient(
                createWsConnection(),
                ::onNotification,
                { phase, code, detail ->
                    if (phase != RpcClient.Phase.Open) {
                        val httpCode = code ?: -1
                        val detailStr = detail ?: "-"
                        println("[SK] ws phase=$phase http=$httpCode err=$detailStr")
                        if (phase == RpcClient.Phase.Failed) {
                            logConn("连接失败：${detail ?: "-"}" +
                                (if (code != null) "（HTTP $code）" else ""))
                        }
                    }
                    handshake.onPhase(phase, code, detail)
                },
            )
            // The handshake receives lambdas instead of values, so it always sees the current
            // WS_URL, cookie and stopping flag. It reports cwd and connection state back into this
            // object.
            handshake = ConnectionHandshake(
                rpc,
                { WS_URL },
                { gwsid },
                ::clearExpiredCredential,
                ::nowMs,
                { stopping },
                { hostCwd = it },
                { _connState.value = it },
                ::logConn,
            )
            // The helpers get a call function, isReady and, for files, the live cookie, so none of
            // them holds its own copy of connection or login state.
            files = WorkspaceFileActions(
                { method, params -> rpc.call(method, params) },
                http,
                ::isReady,
                { gwsid },
            )
            skills = SkillActions(
                { method, params -> rpc.call(method, params) },
                ::isReady,
            )
            // Routes the store's forensic lines into the connection log.
            store.forensic = { line -> logConn(line) }
            // The history helper can call ensureModelFor and refreshAgents, and it reads the live
            // epoch and account scope; a null params argument is sent as an empty object.
            history = SessionHistoryActions(
                store,
                { method, params -> rpc.call(method, params ?: buildJsonObject {}) },
                ::isReady,
                { sid -> ensureModelFor(sid) },
                { sid -> refreshAgents(sid) },
                { sessionEpoch.get() },
                ::accountScope,
            )

            initialized = true

            _settings.value = loadSettings(asrKeyPlain = bootAsrKey)
            // bootSync runs on scope, so ensureInit returns before cached sessions are read from
            // disk.
            scope.launch { bootSync(bootGwsid) }
            // 清掉残留的 mimo key 相关键（明文/密封/端点/用户），每步独立兜底。
            try { p.remove("sk-mimo-key") } catch (_: Throwable) {}
            try { p.remove("sk-mimo-key-sealed") } catch (_: Throwable) {}
            try { p.remove("sk-mimo-endpoint") } catch (_: Throwable) {}
            try { p.remove("sk-mimo-key-user") } catch (_: Throwable) {}

            // The supervisor is launched once here and loops for as long as scope lives,
            // restarting reconnect loops that crash.
            scope.launch { reconnectSupervisor() }

            println("[SK] ensureInit done, savedGwsid=${bootGwsid != null}")
            // 无 gwsid → NeedLogin，等用户登录；有 gwsid → 启动重连。
            if (bootGwsid != null) {
                startReconnectLoop()
            } else {
                _connState.value = ConnStateUi.NeedLogin
            }
        }
    }

    /**
     * Ignored while a login is loading. ensureInit runs first, so login can be the first call into
     * this object; the epoch and gateway base are captured now and handed to loginFlow.
     */
    fun login(username: String, password: String) {
        if (_loginState.value == LoginUi.Loading) return
        ensureInit()
        // 退出在途即拒绝登录。
        if (logoutInProgress) {
            _loginState.value = LoginUi.Failure("正在退出登录，请稍后重试")
            return
        }
        val startedIn = sessionEpoch.get()
        val base = GATEWAY_BASE
        _loginState.value = LoginUi.Loading
        scope.launch {
            loginFlow(username, password, startedIn, base)
        }
    }

    /**
     * 退出登录：清缓存、清 gwsid、停止重连，其余在后台完成。
     */
    fun logout() {
        // Does nothing before init. The epoch bump and the flag claim below happen in one authLock
        // section, so of several concurrent logouts only the first gets past it.
        if (!initialized) return
        // 同一锁内占位并推进 epoch，重复退出直接丢弃。
        val accepted = authLock.withLock {
            if (logoutInProgress) return@withLock false
            logoutInProgress = true
            sessionEpoch.incrementAndGet()
            true
        }
        if (!accepted) return
        // 每步独立兜底，单步异常不影响退出。
        try { HistoryCache.clear() } catch (_: Throwable) {}
        try { SessionListCache.clear() } catch (_: Throwable) {}
        // The cookie and base are captured before gwsid is cleared, so logoutFlow still receives
        // them; stopping is raised for the handshake, which reads it through its lambda.
        val oldGwsid = gwsid
        val base = GATEWAY_BASE
        gwsid = null
        stopping = true
        scope.launch {
            logoutFlow(oldGwsid, base)
        }
    }

    /**
     * 改密码：需已登录；在锁内抓取当前账号快照，后台完成。
     */
    fun changePassword(oldPassword: String, newPassword: String) {
        // Requires init and a non-empty cookie, and ignores calls while one change is loading. The
        // AccountOperation snapshot is captured under authLock and passed to changePasswordFlow
        // together with the cookie.
        if (!initialized) return
        if (_changePwd.value is ChangePwdUi.Loading) return
        val capturedGwsid = gwsid
        if (capturedGwsid.isNullOrEmpty()) {
            _changePwd.value = ChangePwdUi.Failed("未登录")
            return
        }
        val op = authLock.withLock { AccountOperation.capture { accountNow() } }
        _changePwd.value = ChangePwdUi.Loading
        scope.launch {
            changePasswordFlow(op, capturedGwsid, oldPassword, newPassword)
        }
    }

    /** 供 UI 关闭改密弹窗时把非 Loading 状态复位成 Idle。 */
    fun clearChangePwdState() {
        if (_changePwd.value !is ChangePwdUi.Loading) _changePwd.value = ChangePwdUi.Idle
    }

    /**
     * 仅当未在退出且 gwsid 仍是触发时的同一 cookie 时清理登录态；返回是否已清理。
     */
    internal fun clearExpiredCredential(expected: String): Boolean = authLock.withLock {
        // Works as compare-and-clear: an expiry report for a cookie that has since been replaced,
        // or one arriving during logout, returns false and changes nothing. On a match, state and
        // caches are reset and both keys are removed. It returns true even when the prefs removal
        // fails, and then the message asks the user to clear the app data.
        if (!logoutInProgress && gwsid == expected) {
            gwsid = null
            resetStore()
            try { HistoryCache.clear() } catch (_: Throwable) {}
            try { SessionListCache.clear() } catch (_: Throwable) {}
            _latencyMs.value = null
            _loginState.value = LoginUi.Failure("登录已失效，请重新登录")
            val cleared = try {
                prefs.commitAll(emptyMap(), listOf(KEY_GWSID, PREF_OWNER_ID))
                true
            } catch (_: Throwable) {
                false
            }
            if (!cleared) {
                _loginState.value = LoginUi.Failure("无法清除本地登录凭证，请在系统设置中清除应用数据")
            }
            return@withLock true
        }
        false
    }

    /** 当前账号身份快照。 */
    internal fun accountNow() = AccountNow(
        sessionEpoch.get(),
        loginOwnerId,
        gwsid,
        logoutInProgress,
    )

    /** 经 verify 按当前账号校验 operation 后执行 block。 */
    internal fun <T> AccountOperation.verified(block: () -> T): T? =
        verify(this, authLock, ::accountNow, block)

    /** [verified] 的参数形式：账号已切换时不执行 block，返回 null。 */
    @JvmName("verifiedOf")
    internal fun <T> verified(op: AccountOperation, block: () -> T): T? = op.verified(block)


    /** 登录档案提交器：登录身份与 owner id 一次提交，失败返回 null。 */
    internal fun commitLoginOwner(cookie: String): String? = runCatching {
        // The previous owner id is kept only when the stored cookie equals the new one; any other
        // cookie gets a fresh UUID. Both keys go into a single commitAll, and any exception makes
        // the result null.
        val previousCookie = prefs.get(KEY_GWSID)
        val owner = loginOwnerId?.takeIf { previousCookie == cookie } ?: newUuidV4()
        prefs.commitAll(
            mapOf(KEY_GWSID to cookie, PREF_OWNER_ID to owner),
            emptyList(),
        )
        owner
    }.getOrNull()

    /** 清空当前账号的全部会话、附件与上传状态。 */
    internal fun resetStore() {
        // The epoch is bumped first, so background tasks that compare it stop writing into the
        // state cleared below. After the invalidation callback, whose errors are caught, the
        // drafts, store, attachments, thumbnails, model route cache, upload state and picked files
        // are reset, and hostCwd goes back to "~".
        sessionEpoch.incrementAndGet()
        loginOwnerId = null
        runCatching { accountInvalidated?.invoke() }
        draftBox.clear()
        store.clearAll()
        _attachments.value = emptyList()
        _thumbs.value = emptyMap()
        thumbLock.run {
            thumbGate.reset()
            thumbHeld.clear()
        }
        modelRouteOk.invalidateAll()
        _uploadsInFlight.value = emptyList()
        _uploadProgress.value = emptyMap()
        _uploadQueue.value = UploadQueueProgress()
        _uploadError.value = ""
        _uploadFailed.value = emptyList()
        FileIntake.discard()
        hostCwd = "~"
    }

    /** 已登录且未在登出时启动重连循环；已有活动循环则不重复启动。 */
    internal fun startReconnectLoop() {
        // The conditions are checked under authLock, so a logout cannot slip in between the test
        // and the launch; stopping is cleared before the new loop starts.
        authLock.run {
            if (!logoutInProgress && gwsid != null && reconnectJob?.isActive != true) {
                stopping = false
                reconnectJob = scope.launch { reconnectLoop() }
            }
        }
    }

    /**
     * 冷启动缓存优先：有已存 cookie 时，先把本账号缓存的会话列表与最近会话的历史尾部放进 store，
     * 界面不必等连接；连上后 afterReady 再用服务端数据覆盖。缓存按账号域绑定，别的账号的一律不用。
     */
    private fun bootSync(bootGwsid: String?) {
        // The epoch is read before the disk reads, so a login, logout or reset during them causes
        // the cached data to be discarded. Cached sessions go only into an empty list, and the
        // last session opens only when nothing is open and its log is still empty, so data already
        // loaded from the server is kept.
        val startedIn = sessionEpoch.get()
        val last = HistoryCache.loadLast(scopeOf(bootGwsid))
        val plan = buildBootCachePlan(bootGwsid, last?.sid, SessionListCache.readText()) ?: return
        // 已连上或账号已变：以服务端 / 新账号的数据为准，缓存不再写入。
        if (sessionEpoch.get() != startedIn || isReady()) return
        if (plan.sessions.isNotEmpty() && store.sessions.value.isEmpty()) store.replaceSessions(plan.sessions)
        val snap = last ?: return
        if (store.currentSession.value == null && store.chat.value[snap.sid]?.items.isNullOrEmpty()) {
            store.openSession(snap.sid)
            history.commitSeedSnapshot(snap)
        }
        markStartup("缓存就绪 ${plan.sessions.size} 条会话")
    }

    /**
     * 重连看护：重连循环因异常退出（不是被取消，也不是因 stopping / 需登录 / 不可重试错误正常收尾）时，
     * 只要仍是登录态，就按退避（1s→30s）重新拉起它。
     */
    private suspend fun reconnectSupervisor() {
        // The backoff survives across iterations: each crash doubles it up to 30 s, and a normal
        // or cancelled end resets it to 1 s. While there is no loop yet, the supervisor checks
        // once a second.
        var backoff = BACKOFF_FLOOR
        while (true) {
            val job = reconnectJob
            if (job == null) { delay(BACKOFF_FLOOR); continue }
            val ended = CompletableDeferred<Throwable?>()
            // invokeOnCompletion passes null for a normal end, a CancellationException for
            // cancellation and any other Throwable for a crash.
            job.invokeOnCompletion { ended.complete(it) }
            val cause = ended.await()
            if (cause != null && cause !is CancellationException) {
                println("[SK] reconnect loop crashed: ${cause::class.simpleName}")
                logConn("重连循环异常退出（${cause::class.simpleName}），${backoff / 1000}s 后重启")
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(BACKOFF_CEIL)
                // Restarts only if no other code replaced the job during the delay, and
                // startReconnectLoop still refuses when logged out or during logout.
                if (reconnectJob === job) startReconnectLoop()
            } else {
                backoff = BACKOFF_FLOOR
            }
            // 等下一个循环出现（登录、手动重连或上面的重启）。
            while (reconnectJob === job) delay(BACKOFF_FLOOR)
        }
    }

    /** 连接就绪后：刷新当前会话历史、拉取会话列表，没有当前会话时自动打开一个。 */
    internal suspend fun afterReady() {
        // Held thumbnails are replayed and latency is measured first. The current session's
        // history reload is launched separately so session/list does not wait for it, and any
        // failure in the list step is logged by class name only, leaving the previous list in
        // place.
        markStartup("已连接")
        flushHeldThumbs()
        measureLatency()
        runCatching {
            store.currentSession.value?.let { sid ->
                scope.launch { loadHistory(sid, "afterReady-current") }
            }
            val resp = rpc.call("session/list", buildJsonObject {})
            val items = resp.arr("items") ?: emptyList()
            println("[SK] session/list items=${items.size} blank=${items.count { it.bln("blank") == true }}")
            store.replaceSessions(items)
            SessionListCache.save(items, accountScope())
            markStartup("列表就绪")
            if (store.currentSession.value == null) {
                // 优先打开非空白会话，否则取第一个
                val first = store.sessions.value.firstOrNull { !it.blank } ?: store.sessions.value.firstOrNull()
                // With sessions [blank A, B], B is opened; with only [blank A], A is opened; with
                // an empty list nothing is opened.
                if (first != null) {
                    println("[SK] auto-open session")
                    store.openSession(first.sessionId)
                    loadHistory(first.sessionId, "afterReady-first")
                } else {
                    println("[SK] no session to open")
                }
            }
        }.onFailure { println("[SK] afterReady failed: ${it::class.simpleName}") }
    }

    /** 记录流活动并确保 watcher 在运行。 */
    private fun noteStreamActivity(sid: String, desc: String) {
        // Only the latest activity is kept; if a watcher is already active it is left running and
        // no second one is started.
        streamAnchorMs = nowMs()
        streamAnchorSid = sid
        streamLastDesc = desc
        if (streamWatchJob?.isActive == true) return
        streamWatchJob = scope.launch { streamWatchTask() }
    }

    /** 判断推送是否属于需要处理的方法/事件类型。 */
    private fun isInteresting(method: String, params: JsonObject): Boolean = when (method) {
        "session/assistant-stream" -> params.obj("frame")?.str("type") in setOf("start", "end", "error")
        "session/event" -> when (params.obj("event")?.str("type")) {
            "request/header", "session/error", "turn/start", "todo/write", "request/context",
            "tool/call", "system/message", "subagent/descriptor", "tool/result", "assistant/attempt",
            "error", "turn/end", "user/message", "agent/inbox/spliced", "step/end", "step/start",
            "assistant/message" -> true
            else -> false
        }
        "session/jobs", "subagent/started", "subagent/finished",
        "question/requested", "question/resolved" -> true
        else -> false
    }

    /// Host 通知分发：先按需打日志，再把副作用落到 store。
    private fun onNotification(method: String, params: JsonObject) {
        // log 控制：前 80 条通知和 isInteresting 命中的通知才打印；
        // assistant-stream 只记 frame type（内容留给后面的 stream 诊断 log）。
        val interesting = isInteresting(method, params)
        // notifyCount grows only inside this branch, so once 80 pushes have been printed, only the
        // interesting ones are printed.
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
        // Each push type maps to one store update. A push that lacks its sessionId or a required
        // object returns early without touching state.
        when (method) {
            "session/assistant-stream" -> {
                val sid = str(params, "sessionId") ?: return
                val frame = obj(params, "frame")
                // Stream frames update the stream anchor with the frame type, the revision (-1
                // when missing) and the first 12 characters of the attempt id before the frame is
                // applied.
                noteStreamActivity(sid, "${frame?.let { str(it, "type") } ?: "?"} rev=${frame?.let { lng(it, "revision") } ?: -1} attempt=${frame?.let { str(it, "attemptId") }?.take(12) ?: "-"}")
                store.applyAssistantStream(sid, params)
            }
            "session/event" -> {
                val sid = str(params, "sessionId") ?: return
                val ev = obj(params, "event") ?: return
                // turn/start also counts as stream activity, so the watcher runs before the first
                // stream frame arrives.
                if (str(ev, "type") == "turn/start") noteStreamActivity(sid, "turn/start（还没有流式帧）")
                // 插件注入的 notice（user/message 且 source.kind == "plugin"）→ 模型路由缓存失效。
                if (str(ev, "type") == "user/message" && obj(ev, "data")?.let { obj(it, "source") }?.let { str(it, "kind") } == "plugin") {
                    modelRouteOk.invalidate(sid)
                    println("[SK] model route cache invalidated (plugin notice) sid=${sid.take(8)}")
                }
                // The optional view object is passed along with the event. A subagent/descriptor
                // event also refreshes that session's agent list.
                store.applyEvent(sid, ev, obj(params, "view"))
                if (str(ev, "type") == "subagent/descriptor") refreshAgents(sid)
            }
            "session/queue" -> {
                val sid = str(params, "sessionId") ?: return
                val items = arr(params, "items")
                // A push without an items array empties the queue of that session.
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
                // A missing title or path becomes an empty string, and a workspace without
                // workspaceId is ignored.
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
                        // The inbox projection is only logged with its next-turn and next-step
                        // counts; nothing is stored.
                        println("[SK] inbox projection sid=${sid.take(12)} nextTurn=${obj(params, "value")?.let { arr(it, "next-turn")?.size } ?: 0} nextStep=${obj(params, "value")?.let { arr(it, "next-step")?.size } ?: 0}")
                    }
                    "title" -> str(params, "value")?.let { store.setTitle(sid, it) }
                    "todos" -> store.setTodosProjection(sid, arr(params, "value"))
                    // 上下文压力：已用 / 窗口 / 百分比，各自兼容两种字段名，缺省 0。
                    "contextPressure" -> obj(params, "value")?.let {
                        // For example, {used: 40000, window: 200000, usedPercent: 20} gives 40000,
                        // 200000 and 20; each value is narrowed with toInt.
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
                // A push without lastSeq is ignored, so the watermark moves only on an explicit
                // sequence number.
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
                // The finished agent is recorded in the store before the parent session's agent
                // list is fetched again.
                store.onAgentFinished(params)
                str(params, "parentSessionId")?.let { refreshAgents(it) }
            }
            else -> {}
        }
    }

    /**
     * Reads the epoch now and passes it with the session id to the suspend overload.
     */
    private fun refreshAgents(sid: String) {
        val epoch = sessionEpoch.get()
        scope.launch { refreshAgents(epoch, sid) }
    }

    /// 后台重拉会话列表写入 store；会话纪元变化时丢弃结果。
    fun refreshSessions() {
        val epoch = sessionEpoch.get()
        scope.launch { refreshSessions(epoch) }
    }

    /// 整库搜：空查询清空结果，否则开始搜索并在后台拉取命中。
    /// 只采用最后一次搜索的结果 — 慢回包不能把后发起的结果盖掉。
    fun searchSessions(query: String) {
        val q = query.trim()
        if (q.isEmpty()) { store.clearSearch(); return }
        store.beginSearch(q)
        scope.launch { searchSessionsTask(q) }
    }

    /// 探测 skill：以当前会话为 target 取快照（没有当前会话时用空串）。
    internal suspend fun probeSkills(): SkillActions.Snapshot = skills.probe(store.currentSession.value ?: "")

    /// 上传 skill 压缩包（base64 编码的 zip）到 target。
    internal suspend fun uploadSkill(target: String, zipBase64: String, overwrite: Boolean): String? =
        skills.upload(target, zipBase64, overwrite)

    /// 后台拉取工作区列表；会话纪元变化时丢弃结果。
    fun refreshWorkspaces() {
        val epoch = sessionEpoch.get()
        scope.launch { refreshWorkspaces(epoch) }
    }

    /// 新建工作区：名字为空直接报错，否则在后台创建。
    fun createWorkspace(name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) { _action.value = ActionUi.Failed("先给文件夹起个名字"); return }
        _action.value = ActionUi.Busy
        post("create-workspace", "create-workspace", buildJsonObject { put("title", clean) }, {
            // On success both the workspace list and the session list are reloaded, because the
            // result can change either.
            _action.value = ActionUi.Done("已新建"); refreshWorkspaces(); refreshSessions()
        })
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
            // The new title is written to the store at once on success, before the list refresh
            // returns.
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
            // The fork is opened through openSession, which also bumps navSeq; an answer without
            // sessionId only refreshes the list.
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


    fun deleteWorkspace(workspaceId: String) {
        _action.value = ActionUi.Busy
        post("workspace/delete", "workspace/delete",
            buildJsonObject { put("workspaceId", workspaceId) },
            { r ->
                val del = strArr(r, "deletedSessionIds").size
                // The message reports how many sessions went with the workspace, taken from
                // deletedSessionIds.
                _action.value = ActionUi.Done(
                    if (del > 0) "已删除工作区（连带 $del 条会话）" else "已删除工作区"
                )
                refreshWorkspaces(); refreshSessions()
            })
    }

    /**
     * Sets no Busy state and reports only failures; a null beforeId leaves beforeWorkspaceId out
     * of the request.
     */
    fun moveWorkspace(workspaceId: String, beforeId: String?) {
        post("workspace/insertBefore", "workspace/insertBefore",
            buildJsonObject {
                put("workspaceId", workspaceId)
                if (beforeId != null) put("beforeWorkspaceId", beforeId)
            },
            { refreshWorkspaces() },
            { _action.value = ActionUi.Failed(it) })
    }

    fun archiveSession(sid: String) {
        _action.value = ActionUi.Busy
        post("workspace/archiveSession", "workspace/archiveSession",
            buildJsonObject { put("sessionId", sid) },
            { r ->
                val archived = strArr(r, "archivedSessionIds")
                // The archived set is replaced as a whole by the server's archivedSessionIds, not
                // merged with the local one.
                store.replaceWorkspaces(store.workspaces.value.copy(
                    archived = archived.toSet(),
                ))
                _action.value = ActionUi.Done("已归档（单向，不能取消）")
            })
    }

    fun removeQueueItem(sid: String, itemId: String) {
        post("session/updateQueue", "session/updateQueue",
            buildJsonObject {
                put("sessionId", sid); put("itemId", itemId)
                put("action", buildJsonObject { put("kind", "remove") })
            },
            { 
                // On success the item is also dropped locally by id, without waiting for a
                // session/queue push.
                val current = store.queues.value[sid] ?: emptyList()
                val next = current.filterNot { str(it, "id") == itemId }
                store.setQueue(sid, next)
            })
    }

    fun putFeedback(sid: String, messageId: String, value: FeedbackValue, retry: Boolean = true) {
        // The currently known entry is passed to putParams as the compare-and-set base for this
        // write.
        val current = store.feedbackOf(sid, messageId)
        post("messageFeedback/put", "messageFeedback/put", FeedbackCas.putParams(sid, messageId, value, current),
            { r ->
                val item = FeedbackCas.itemOf(r)
                // When the answer carries no item, the requested value is stored with the previous
                // version, or with an empty one if there was none.
                store.setFeedback(sid, messageId, item ?: FeedbackEntry(value.wire, current?.version ?: ""))
            },
            { msg ->
                // On a conflict, take the server's entry and retry once if it still differs.
                val server = FeedbackCas.conflictEntryOf(lastErrorDetails)
                // The conflicting entry is stored first, so the retry starts from it; retry=false
                // limits this to one extra attempt.
                store.setFeedback(sid, messageId, server)
                if (retry && FeedbackCas.shouldRetry(value, server)) {
                    putFeedback(sid, messageId, value, retry = false)
                } else {
                    _action.value = ActionUi.Failed(msg)
                }
            })
    }

    fun clearFeedback(sid: String, messageId: String) {
        val current = store.feedbackOf(sid, messageId) ?: return
        // Deleting needs ifVersion, so an entry whose version is still empty is refused locally.
        // On failure the server's conflicting entry replaces the local one.
        if (current.version.isEmpty()) { _action.value = ActionUi.Failed("还没拿到反馈版本，稍后再试"); return }
        post("messageFeedback/delete", "messageFeedback/delete",
            buildJsonObject { put("sessionId", sid); put("messageId", messageId); put("ifVersion", current.version) },
            { store.setFeedback(sid, messageId, null) },
            { store.setFeedback(sid, messageId, FeedbackCas.conflictEntryOf(lastErrorDetails)) })
    }

    /**
     * A blank note is refused before any call is made.
     */
    fun recordSessionFeedback(sid: String, text: String, category: SessionFeedbackCategory) {
        val clean = text.trim()
        if (clean.isEmpty()) { _action.value = ActionUi.Failed("备注不能为空"); return }
        _action.value = ActionUi.Busy
        post("sessionFeedback/record", "sessionFeedback/record",
            buildJsonObject { put("sessionId", sid); put("text", clean); put("category", category.wire) },
            { _action.value = ActionUi.Done("已记录备注") })
    }

    fun refreshModels(sid: String? = null) {
        val sidNow = sid ?: store.currentSession.value ?: ""
        // Without a session, ask for the global model list.
        val method = if (sidNow.isEmpty()) "llm/models" else "session/models"
        post("models", method,
            buildJsonObject { if (sidNow.isNotEmpty()) put("sessionId", sidNow) },
            { r -> store.setModels(ActionParsers.models(r, ActionParsers.current(r))) },
            { _action.value = ActionUi.Failed(it) })
    }

    /**
     * reasoningEffort is sent only when effort is not blank.
     */
    fun selectModel(sid: String, provider: String, model: String, effort: String? = null) {
        _action.value = ActionUi.Busy
        post("session/selectModel", "session/selectModel",
            buildJsonObject {
                put("sessionId", sid); put("provider", provider); put("model", model)
                if (!effort.isNullOrBlank()) put("reasoningEffort", effort)
            },
            { r ->
                val sel = obj(r, "selected")
                // Falls back to the requested provider and model when the answer has no selected
                // object.
                store.setModels(store.models.value.copy(
                    currentProvider = sel?.let { str(it, "provider") } ?: provider,
                    currentModel = sel?.let { str(it, "model") } ?: model,
                ))
                _action.value = ActionUi.Done("已切换模型")
            })
    }

    /**
     * Sends no params; a failure is shown through the action state.
     */
    fun refreshPresets() {
        post("agentPreset/list", "agentPreset/list",
            onOk = { store.setPresets(ActionParsers.presets(it)) },
            onErr = { _action.value = ActionUi.Failed(it) })
    }

    fun selectPreset(sid: String, presetId: String) {
        _action.value = ActionUi.Busy
        post("agentPreset/select", "agentPreset/select",
            buildJsonObject { put("sessionId", sid); put("agentPreset", presetId) },
            { _action.value = ActionUi.Done("已切换 preset") })
    }

    fun searchReferences(query: String) {
        // Files and sessions are looked up by two independent calls whose errors are ignored, and
        // each result updates only its own list. Without an open session nothing is sent.
        val sid = store.currentSession.value?.takeIf { it.isNotEmpty() } ?: return
        post("references", "references/files",
            buildJsonObject { put("sessionId", sid); put("query", query) },
            { store.setRefs(ActionParsers.refFiles(it)) },
            { })
        post("references", "references/sessions",
            buildJsonObject { put("sessionId", sid); put("query", query) },
            { store.setRefs(sessions = ActionParsers.refSessions(it)) },
            { })
    }

    fun clearReferences() {
        store.setRefs(emptyList(), emptyList())
    }

    fun draftHint(): String = draftBridge()
    /**
     * Registers the reader that draftHint calls; a later call replaces the earlier reader.
     */
    fun bindDraftReader(reader: () -> String) { draftBridge = reader }

    fun storeFeedbackOf(sid: String, messageId: String): FeedbackEntry? =
        store.feedbackOf(sid, messageId)

    /**
     * Resets both the action and its owner, and only when the action is not already Idle.
     */
    fun consumeAction() { if (_action.value != ActionUi.Idle) { _action.value = ActionUi.Idle; _actionOwner.value = "" } }

    fun clearSearch() { store.clearSearch() }

    fun newSession(workspaceId: String? = null) {
        if (sessionCreating) {
            println("[SK] newSession ignored: 上一个创建还在途")
            return
        }
        // The flag is raised before launching; newSessionTask receives the epoch and navSeq values
        // read here.
        sessionCreating = true
        val startedIn = sessionEpoch.get()
        val navAtStart = navSeq.get()
        scope.launch { newSessionTask(workspaceId, startedIn, navAtStart) }
    }

    fun openSession(sid: String) {
        // navSeq is bumped before the store switches, so any task that captured it earlier now
        // sees a different value.
        navSeq.incrementAndGet()
        store.openSession(sid)
        scope.launch { openSessionTask(sid) }
    }

    val draftRecovery: StateFlow<Map<String, DraftRecovery>>
        get() = draftBox.recovery

    /**
     * The current session is looked up through the lambda only when draftBox.restore asks for it.
     */
    fun restoreDraft(
        text: String,
        source: String = "voice",
        recordId: String? = null,
        sessionId: String? = null,
    ): Boolean = draftBox.restore(text, source, recordId, sessionId) { store.currentSession.value }

    fun sendPrompt(text: String, files: List<PendingAttachment> = emptyList()): Boolean {
        val sid = store.currentSession.value ?: return false
        // Since && binds tighter than ||, this rejects a blank message with no files, and any send
        // while not ready.
        if (text.isBlank() && files.isEmpty() || !isReady()) return false
        val sendingImages = files.count { FileTypes.of(it.name).isImage }
        // The image count is checked before anything changes, so a blocked send leaves both the
        // draft and the attachments untouched.
        if (sendingImages > MAX_PENDING_IMAGES) {
            _uploadError.value = imageCapMessage(sendingImages)
            println("[SK] send blocked image cap $sendingImages/20 (draft kept)")
            return false
        }
        val startedIn = sessionEpoch.get()
        val myReceipts = files.map { it.receiptId }.toSet()
        val op = authLock.withLock { AccountOperation.capture { accountNow() } }
        // The next RPC id doubles as the key of the optimistic bubble, and abort removes the
        // bubble by the same id.
        val rpcId = rpc.nextId()
        // A send without text shows the file names joined by "、", for example "a.png、b.pdf".
        val bubble = text.ifBlank { files.joinToString("、") { it.name } }
        val local = files.map { f ->
            Attachment(Attachment.localKey(f.name, f.size), f.name, f.size, FileTypes.of(f.name), localPath = f.path)
        }
        // Optimistic bubble, keyed by the rpc id so a failed send can remove it again
        store.appendUserMessage(sid, rpcId.toString(), bubble, local)
        println("[SK] prompt pending bubble id=$rpcId")

        scope.launch { sendPrompt(sid, text, files, startedIn, rpcId, op, myReceipts) }
        // true means the send was started, not that it was delivered.
        return true
    }

    /** 中止一次发送：撤下乐观气泡、追加错误行、把草稿存进恢复箱（账号已切换则什么都不做）。 */
    internal fun abort(op: AccountOperation, sid: String, rpcId: Long, text: String, reason: String) {
        // Nothing happens unless op still matches the current account. The draft goes into the
        // recovery box with source "send" and the rpc id as its record id.
        verified(op) {
            store.removeUserMessage(sid, rpcId.toString())
            appendSystemError(sid, reason)
            if (text.isNotBlank()) {
                draftBox.restore(text, "send", rpcId.toString(), sid) { null }
            }
            println("[SK] prompt aborted, bubble removed, draft kept len=${text.length}")
            true
        }
    }

    fun claimActionOwner(owner: String) {
        _actionOwner.value = owner
    }

    fun actionOwner(): String? = _actionOwner.value

    fun pushVoiceUi(event: VoiceUi) {
        // tryEmit drops the event once the 64-slot buffer is full. With no collector, the event is
        // discarded.
        _voiceUi.tryEmit(event)
    }

    internal fun holdThumb(sessionId: String, attachmentId: String) {
        thumbLock.run {
            // The same attachment id overwrites its entry, while new ids past THUMB_HOLD_MAX are
            // dropped.
            if (thumbHeld.size < THUMB_HOLD_MAX) {
                thumbHeld[attachmentId] = sessionId
            }
        }
    }

    private fun flushHeldThumbs() {
        // The snapshot and clear happen under thumbLock, but requestThumb, which takes thumbLock
        // itself, is called only after the lock is released.
        val held = thumbLock.withLock {
            val c = thumbHeld.entries.map { it.value to it.key }
            thumbHeld.clear()
            c
        }
        if (held.isEmpty()) return
        println("[SK] thumb replay held=${held.size}")
        for ((sid, id) in held) {
            // If the link is down again, requestThumb simply holds the request once more.
            requestThumb(sid, id)
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    suspend fun fetchAttachmentBytes(sessionId: String, attachmentId: String): ByteArray? {
        if (!isReady()) return null
        val startedIn = sessionEpoch.get()
        return try {
            // Runs under a heavyIo permit, so it competes with uploads for the two slots. The
            // decoded bytes are returned only when epoch and readiness are unchanged after the
            // call.
            heavyIo.withPermit {
                val res = rpc.call("session/attachment", buildJsonObject {
                    put("sessionId", sessionId)
                    put("attachmentId", attachmentId)
                })
                if (sessionEpoch.get() == startedIn && isReady()) {
                    val b64 = res.str("data") ?: error("回复里没有 data（result 的键=${res.keys}）")
                    Base64.decode(b64)
                } else {
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println(
                "[SK] fetchAttachment failed sid=${sessionId.takeLast(8)} att=${attachmentId.takeLast(12)} " +
                    "${e::class.simpleName}: ${e.message}"
            )
            null
        }
    }

    fun requestThumb(sessionId: String, attachmentId: String) {
        // Attachments with local keys, like those in the optimistic bubble, are skipped.
        if (Attachment.isLocalKey(attachmentId)) return
        if (!isReady()) {
            holdThumb(sessionId, attachmentId)
            return
        }
        val startedIn = sessionEpoch.get()
        // The fetch starts only when thumbGate.begin, called under thumbLock, returns true.
        if (!thumbLock.withLock { thumbGate.begin(attachmentId) }) return
        scope.launch { requestThumb(sessionId, attachmentId, startedIn) }
    }

    /**
     * Prepares `bytes` on the I/O dispatcher, then uploads them: images and files larger than
     * the inline limit go through the chunked upload, smaller files are sent inline as base64.
     * On success the attachment is appended to the pending list, provided the session has not
     * changed in the meantime.
     */
    @OptIn(ExperimentalEncodingApi::class)
    suspend fun uploadAttachment(sessionId: String, name: String, bytes: ByteArray,
                                 onProgress: (UploadProgress) -> Unit): Result<PendingAttachment> {
        // Fails fast when not connected. The epoch read here is checked again after preparation,
        // after the upload and inside the final list update.
        if (!isReady()) return Result.failure(IllegalStateException("未连接"))
        val startedIn = sessionEpoch.get()
        // Preparation and upload both run while holding a heavyIo permit.
        heavyIo.withPermit {
            onProgress(UploadProgress(UploadPhase.Compressing))
            // Preparation runs on skIoDispatcher while the permit is held, so preparing and
            // uploading share the two slots.
            val prepared = withContext(skIoDispatcher) { prepareUpload(name, bytes) }
            // Only the steps after preparation run inside runCatching, and their exceptions become
            // Result.failure.
            return runCatching {
                check(sessionEpoch.get() == startedIn && isReady()) { "登录状态已改变" }
                onProgress(UploadProgress(UploadPhase.Uploading))
                // A name that FileTypes treats as an image, with bytes matching a known image
                // signature, is uploaded chunked with its media type. Other files up to
                // MAX_UPLOAD_BYTES go inline and larger ones go chunked, so a .png name with
                // non-image bytes counts as a plain file.
                val mediaType = if (FileTypes.of(name).isImage) imageMediaType(prepared) else null
                val receipt = if (mediaType != null) {
                    chunkedUpload(sessionId, name, prepared, startedIn, onProgress, mediaType)
                } else if (prepared.size <= MAX_UPLOAD_BYTES) {
                    // A 300,000-byte PDF, for example, becomes a 400,000-character base64 string
                    // sent in one files/upload call.
                    val b64 = Base64.encode(prepared)
                    // A null result means the call did not answer within 20 s.
                    val res = withTimeoutOrNull(20_000) {
                        rpc.call("files/upload", buildJsonObject {
                            put("sessionId", sessionId); put("name", name); put("data", b64)
                        }, {
                            // The lambda passed to rpc.call throws CancellationException once the
                            // epoch has moved or the link is no longer ready.
                            if (sessionEpoch.get() != startedIn || !isReady()) {
                                throw CancellationException("账号已切换")
                            }
                        })
                    } ?: error("上传超时（网关对 >512KB 的帧不响应）")
                    // This receipt id becomes the identity of the PendingAttachment, which
                    // removeAttachment matches on.
                    str(res, "receiptId") ?: error("上传返回里没有 receiptId")
                } else chunkedUpload(sessionId, name, prepared, startedIn, onProgress)
                check(sessionEpoch.get() == startedIn && isReady()) { "登录状态已改变" }
                // Images get a local copy for preview; other files have none.
                val previewPath: String? = if (FileTypes.of(name).isImage) {
                    withContext(skIoDispatcher) { saveLocalPath(name, prepared, sessionId, receipt) }
                } else null
                // The size is that of the prepared bytes, not of the original input.
                val att = PendingAttachment(name, prepared.size.toLong(), receipt, previewPath,
                    mediaType != null)
                // The final check sits inside update, so no attachment is added if the epoch
                // changed during saveLocalPath.
                _attachments.update {
                    if (sessionEpoch.get() != startedIn || !isReady()) it else it + att
                }
                System.out.println("[SK] upload ok bytes=${prepared.size} image=${mediaType != null} " +
                    "cache=${if (previewPath != null) "hit" else if (FileTypes.of(name).isImage) "MISS" else "n/a"}")
                att
            }
        }
    }


    /** 按魔数识别图片 MIME;非图片返空。 */
    private fun imageMediaType(bytes: ByteArray): String? = when {
        // PNG needs byte 0x89 followed by "PNG" at offsets 1 to 3, JPEG starts with FF D8 FF, and
        // GIF starts with "GIF". WebP has "RIFF" at 0 to 3 and "WEBP" at 8 to 11, and the size
        // guards keep each decodeToString range inside the array.
        bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes.decodeToString(1, 4) == "PNG" -> "image/png"
        bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
        bytes.size > 5 && bytes.decodeToString(0, 3) == "GIF" -> "image/gif"
        bytes.size > 11 && bytes.decodeToString(0, 4) == "RIFF" && bytes.decodeToString(8, 12) == "WEBP" -> "image/webp"
        else -> null
    }



    /** 分片上传(files/uploadBegin→uploadChunk→uploadFinish,失败时 uploadAbort)。
     *  这里只给字节进度;30s 超时按片计(每片重置)。 */
    @OptIn(ExperimentalEncodingApi::class)
    private suspend fun chunkedUpload(
        sessionId: String,
        name: String, bytes: ByteArray,
        startedIn: Long, onProgress: (UploadProgress) -> Unit,
        mediaType: String? = null, // 非 null=图片
    ): String {
        val begin = rpc.call("files/uploadBegin", buildJsonObject {
            put("sessionId", sessionId); put("name", name)
            put("totalBytes", bytes.size)
            if (mediaType != null) { put("kind", "image"); put("mediaType", mediaType) }
        })
        val uploadId = str(begin, "uploadId") ?: error("uploadBegin 没有 uploadId")
        // maxChunkBytes is read with str and parsed; when it is missing or not numeric, the fixed
        // default applies.
        val cap = str(begin, "maxChunkBytes")?.toIntOrNull() ?: 1048308
        // plan yields the length of each chunk, and slice cuts chunk i using the same plan.
        val chunks = ChunkedUpload.plan(bytes.size, cap)
        println("[SK] chunked upload begin id=${uploadId.take(10)} bytes=${bytes.size} chunks=${chunks.size}")
        var sent = 0
        try {
            // Chunks are sent one after another, and the 30 s timeout restarts for each one.
            for ((i, len) in chunks.withIndex()) {
                // 片间闸门：会话代次变了或未 ready 立刻停传
                if (sessionEpoch.get() != startedIn || !isReady()) error("登录状态已改变")
                val b64 = Base64.Default.encode(
                    ChunkedUpload.slice(bytes, i, chunks))
                val r = withTimeoutOrNull(30_000) {
                    rpc.call("files/uploadChunk", buildJsonObject {
                        put("uploadId", uploadId); put("index", i); put("dataBase64", b64)
                    })
                } ?: error("第 ${i + 1}/${chunks.size} 片超时")
                // Progress is cumulative, so after a first chunk of 1,000,000 bytes of a
                // 2,500,000-byte file it reports 1,000,000 of 2,500,000.
                sent += len
                onProgress(UploadProgress(UploadPhase.Uploading, sent.toLong(), bytes.size.toLong()))
                val got = str(r, "receivedBytes")?.toLongOrNull()
                // A receivedBytes value that disagrees is only logged, and the upload continues.
                if (got != null && got != sent.toLong()) {
                    println("[SK] chunked upload 进度不一致 expected=$sent server=$got")
                }
            }
            val fin = rpc.call("files/uploadFinish", buildJsonObject { put("uploadId", uploadId) })
            println("[SK] chunked upload ok chunks=${chunks.size}")
            return str(fin, "receiptId") ?: error("uploadFinish 没有 receiptId")
        } catch (e: Throwable) {
            runCatching { rpc.call("files/uploadAbort", buildJsonObject { put("uploadId", uploadId) }) }
            throw e
        }
    }

    fun removeAttachment(receiptId: String) {
        // Removes by receiptId; an unknown id leaves the list unchanged.
        _attachments.value = _attachments.value.filterNot { it.receiptId == receiptId }
    }

    /** 上传中心：与该名称已有的进度合并后写回。 */
    internal fun reportUpload(name: String, progress: UploadProgress) {
        // Entries are keyed by file name, so two files with the same name share one progress
        // entry.
        if (name.isEmpty()) return
        _uploadProgress.update { m ->
            m + (name to progress.merge(m[name]))
        }
    }

    fun retryFailedUploads(sessionId: String) {
        // The snapshot is taken first and the claim happens inside verified. The whole failure
        // list is cleared once a claim succeeds, and queueing happens after verified returns.
        val op = authLock.withLock { AccountOperation.capture { accountNow() } }
        val toRetry = op.verified {
            // 只认领当前账号 epoch 下可重试的失败条目
            val files = claimRetryableUploads(_uploadFailed.value, isReady(), op.epoch)
            if (files != null) {
                println("[SK] retry failed uploads n=${files.size}")
                _uploadFailed.value = emptyList()
            } else if (_uploadFailed.value.isNotEmpty()) {
                println("[SK] retry failed uploads: 无本账号条目，跳过")
            }
            files
        }
        if (toRetry != null) {
            queueUpload(sessionId, toRetry)
        }
    }

    /**
     * Images among the attached names and the in-flight names are counted together.
     */
    fun pendingImageCount(): Int =
        countPendingImages(_attachments.value.map { it.name }, _uploadsInFlight.value)

    fun queueUpload(sessionId: String, files: List<PickedFile>) {
        if (files.isEmpty()) return
        // Nothing is queued while offline, and the error asks the user to pick the files again.
        if (!isReady()) {
            setUploadError("还没连上服务器，刚才选的没放进去（「${files.first().name}」等 ${files.size} 个），请重选")
            println("[SK] upload rejected: not ready, ${files.size} file(s) kept out of queue")
            return
        }
        // The session epoch is read before launching so runUploadQueue can tell whether the session
        // changed while the uploads were running.
        val startedIn = sessionEpoch.get()
        val op = authLock.withLock { AccountOperation.capture { accountNow() } }
        // With 18 pending and 3 picked images, totalImages is 21. Even above MAX_PENDING_IMAGES,
        // all files are still queued, and only sendPrompt refuses later.
        val totalImages = pendingImageCount() + files.count { isImagePick(it) }
        // 超出图片上限仍全部入队，只在发送时拦截
        if (totalImages > MAX_PENDING_IMAGES) {
            println("[SK] upload over image cap: total=$totalImages cap=20 (all queued, send gated)")
        }
        val enqueued = op.verified {
            _uploadError.value = ""
            _uploadsInFlight.update { it + files.map { f -> f.name } }
            _uploadProgress.update { m ->
                m + files.associate { it.name to UploadProgress(UploadPhase.Queued) }
            }
            // An active queue grows, so a total of 3 plus 2 new files becomes 5 and the current
            // name is blanked; an idle queue restarts at 0 of n.
            _uploadQueue.update { q ->
                if (q.active) q.copy(total = files.size + q.total, currentName = "")
                else UploadQueueProgress(0, files.size)
            }
            // Picking a previously failed file again, by name, removes its old failure entry.
            _uploadFailed.update { list -> list.filterNot { f -> files.any { it.name == f.name } } }
            true
        }
        // verified returns null when the account changed after capture; then nothing was touched
        // and nothing is launched.
        if (enqueued != true) {
            println("[SK] queueUpload dropped: 捕获后、入队前账号已切换")
            return
        }
        scope.launch { runUploadQueue(files, op, startedIn, sessionId) }
    }

    /**
     * Cancels the session that is current at call time; without one it does nothing.
     */
    fun cancelCurrent() {
        val sid = store.currentSession.value ?: return
        scope.launch { cancelCurrentSession(sid) }
    }

    fun answerQuestion(answers: List<QuestionAnswer>) {
        val sid = store.currentSession.value ?: return
        val batch = store.questions.value[sid] ?: return
        // Nothing is sent without an open session, a pending batch for it and at least one answer.
        if (answers.isEmpty()) return
        val startedIn = sessionEpoch.get()
        scope.launch { sendQuestionAnswers(sid, batch, answers, startedIn) }
    }

    internal fun appendSystemError(sid: String, text: String) {
        store.addSystemLine(sid, text)
    }

    /**
     * Does nothing before init, because history is assigned only in ensureInit.
     */
    internal suspend fun loadHistory(sid: String, reason: String) {
        if (!initialized) return
        history.load(sid, reason)
    }

    fun loadOlderHistory() {
        if (!initialized) return
        val sid = store.currentSession.value ?: return
        val log = store.chat.value[sid] ?: return
        // Loads older entries only when the log says more exist and oldestSeq is not
        // Long.MAX_VALUE.
        if (log.hasMoreOlder && log.oldestSeq != Long.MAX_VALUE) {
            scope.launch { history.loadOlder(sid, log.oldestSeq) }
        }
    }

    /**
     * 确保会话已路由到可用模型：优先沿用当前模型，否则选第一个可用路由。
     * 同一 epoch 内已确认的会话直接命中缓存（除非 [force]）。
     */
    internal suspend fun ensureModelFor(sid: String, force: Boolean = false) {
        val epoch = sessionEpoch.get()
        // Cache hits are per session and epoch, so after any epoch change the route is checked
        // again.
        if (!force && modelRouteOk.isValid(sid, epoch)) {
            println("[SK] ensureModel cache hit sid=${sid.take(8)}")
            return
        }
        val catalog = rpc.call("session/models", buildJsonObject { put("sessionId", sid) })
        val current = catalog.obj("current")
        val provider = current?.str("provider")
        val model = current?.str("model")
        // The store's current model is updated from the catalog only when both provider and model
        // are non-empty.
        if (!provider.isNullOrEmpty() && !model.isNullOrEmpty()) {
            store.setModels(
                store.models.value.copy(
                    currentProvider = provider,
                    currentModel = model,
                    currentEffort = current?.str("reasoningEffort"),
                )
            )
        }
        // An explicit routable=false fails with a user-facing error, but a missing flag does not.
        if (catalog.bln("routable") == false) {
            throw RpcException("model/unavailable", "当前网关未提供可用模型，请联系管理员")
        }
        val selectCall: suspend (JsonObject) -> JsonObject = { params -> rpc.call("model/select", params) }
        // If the session's current route is found, it is kept and only the effort is synced.
        // Otherwise the first catalog route, or the Rpc default pair, is selected.
        val follow = currentRoute(catalog, provider, model)
        val route = follow ?: firstRoute(catalog) ?: (Rpc.PROVIDER to Rpc.MODEL)
        if (follow != null) {
            EffortPreference.sync(
                sid, route.first, route.second, ActionParsers.models(catalog, current), selectCall,
            )
            modelRouteOk.mark(sid, epoch)
            return
        }
        val result = EffortPreference.select(
            sid, route.first, route.second, ActionParsers.models(catalog, current), selectCall,
        )
        val selected = result.obj("selected")
        // The selection counts only if the answer echoes exactly the requested provider and model,
        // and the cache is marked only after that check passes.
        if (selected?.str("provider") != route.first || selected?.str("model") != route.second) {
            throw RpcException("model/select-failed", "模型切换未生效，请稍后重试")
        }
        modelRouteOk.mark(sid, epoch)
    }

    /**
     * States of the login flow; login ignores calls while the state is Loading.
     */
    sealed interface LoginUi {
        data object Idle : LoginUi
        data object Loading : LoginUi
        data object Success : LoginUi
        data class Failure(val message: String) : LoginUi
    }
    /**
     * States of the password change; clearChangePwdState returns Idle for any state except
     * Loading.
     */
    sealed interface ChangePwdUi {
        data object Idle : ChangePwdUi
        data object Loading : ChangePwdUi
        data class Done(val message: String) : ChangePwdUi
        data class Failed(val message: String) : ChangePwdUi
    }

    /** True once the connection state has reached [ConnStateUi.Ready]. */
    internal fun isReady(): Boolean = _connState.value is ConnStateUi.Ready

    private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t

    /**
     * Boot cache for one account scope: the last session id and the cached session list parsed for
     * that scope.
     */
    data class BootCachePlan(val scope: String, val lastSid: String?, val sessions: List<JsonObject>)

    /**
     * Uploaded attachment waiting to be sent. receiptId is its identity, and path is a local
     * preview copy that only images get.
     */
    data class PendingAttachment(
        val name: String,
        val size: Long,
        val receiptId: String,
        val path: String? = null,
        val isImage: Boolean = false,
    )

    /**
     * Failed upload that keeps the original pick so it can be retried, and the epoch it failed
     * under so retries stay within one account.
     */
    data class UploadFailure(val name: String, val reason: String, val file: PickedFile, val epoch: Long)
}
