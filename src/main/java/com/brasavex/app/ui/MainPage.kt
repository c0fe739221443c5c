/*
 * The root Kuikly page of the app. It keeps the UI state as observable fields, so that view
 * bindings re-evaluate when a field changes. It starts up in onCreatePager, routes host events in
 * onReceivePagerEvent, and builds the view tree in body. Startup order matters:
 * BrasaVex.ensureInit runs before any settings read, and then list mode, font, theme, system bars
 * and voice prewarm are applied. Page params can queue a deep link, shared text, intake files or a
 * self-test. The layout helpers derive the pane mode and column widths from the pager's view size.
 * body shows the login view while phase is 0, and otherwise one of four home shells keyed by
 * uiEpoch and layoutMode, plus overlays.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.host.SkHostExternalModule
import com.brasavex.app.lastCrash
import com.brasavex.app.model.ChatDisplay
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.PaneLayout
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.QuestionDraft
import com.brasavex.app.model.RefCandidate
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.TodoItem
import com.brasavex.app.model.VoiceEngine
import com.brasavex.app.model.layoutFor
import com.brasavex.app.model.mainWidth
import com.brasavex.app.model.sidebarWidth
import com.brasavex.app.platform.HostIntakeBridge
import com.brasavex.app.platform.InputBridge
import com.brasavex.app.platform.TaskPhase
import com.brasavex.app.platform.applySystemBars
import com.brasavex.app.platform.kuiklyPagerCreated
import com.brasavex.app.session.UploadPhase
import com.brasavex.app.session.UploadProgress
import com.brasavex.app.session.UploadQueueProgress
import com.brasavex.app.sync.skIoDispatcher
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.Job
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.View
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Only the observable and observableList fields drive view bindings. The plain vars are
 * bookkeeping that the page's logic reads and writes, and assigning them triggers no re-render.
 */
class MainPage : Pager() {

    /**
     * These tuning values are instance vals, not const, and they are internal, so other code in
     * the module reads them through the page instance.
     */
    internal val CHAT_WINDOW_SIZE = 50
    internal val ALIGN_MAX_ATTEMPTS = 20
    internal val ALIGN_PROBE_MS = 80
    internal val FONT_RESTORE_MS = 120
    internal val DRAWER_SPRING_STEP_MS = 16
    internal val DRAWER_SPRING_K = 438.6f
    internal val DRAWER_SPRING_C = 41.9f
    internal val ALIGN_LIST_STRIDE_SCREENS = 1.0f

    internal val ALIGN_LIST_STEP_MS = 96
    internal val RESTICK_STRIDE_SCREENS = 0.9f
    internal val RESTICK_MAX_STEPS = 24
    internal val RESTICK_STEP_GRACE_MS = 260L
    internal val MAX_SCROLL_OFFSET = 1_000_000f
    internal val MAX_INJECT_CHARS = 4000
    internal val MAX_PROMPT_CHARS = 100000

    /**
     * body shows login while this is 0 and a home shell for any other value; handleDeepLink acts
     * only when it equals 2.
     */
    internal var phase by observable(0)
    internal var connError by observable("")
    internal var drawerHint by observable("")

    /**
     * Empty until onCreatePager stores the pager id. showDrawerHint passes it to setTimeout as the
     * owner of the timer.
     */
    internal var pageId: String = ""

    internal var loginLoading by observable(false)
    internal var loginError by observable("")
    internal var loginNotice by observable("")

    internal var passVisible by observable(false)

    internal var account by observable("")
    internal var password by observable("")

    internal var messagesObs by observableList<ChatRow>()

    /**
     * Each helper object here gets the page itself, so it can read and write the page's state
     * directly.
     */
    internal val rowReg = RowRegistry(this)
    internal val producedMemo = ProducedPathsMemo()

    internal var sessionsObs by observableList<SessionModel>()

    internal val searchUi = SearchUi(this)

    /**
     * The init block runs in declaration order, between searchUi and workspaceUi. The lambda reads
     * draft each time it is called, so the app object sees later edits rather than a snapshot.
     */
    init {
        // Lets the app object read the current composer text.
        BrasaVex.bindDraftReader { draft }
    }

    internal val workspaceUi = WorkspaceUi(this)
    internal val sheetUi = SheetUi(this)

    internal var modelChipText by observable("")
    internal var modelEffortText by observable("默认")

    internal var contextPercent by observable(0)
    internal var queueItems by observableList<JsonObject>()

    internal var refFileItems by observableList<RefCandidate>()

    internal var refSessionItems by observableList<RefCandidate>()
    internal var lastFileEpoch: Int = -1
    internal var fileHint by observable("")

    internal var sessionProduced by observable<List<SessionProduced>>(emptyList())
    internal var producedSheetOpen by observable(false)
    internal var currentTitle by observable("BrasaVex")
    internal var isRunning by observable(false)
    internal var questionBatch: QuestionBatch? by observable(null)
    internal var stripVisible by observable(false)
    internal var stripIdle by observable(false)
    internal var stripText by observable("")
    internal var stripJobs by observable(0)
    internal var stripAgents by observable(0)
    internal var stripTodoDone by observable(0)
    internal var stripTodoTotal by observable(0)
    internal var stripCountsIcons by observable(false)
    internal var stripTodoIcon by observable(false)
    internal var stripSheetOpen by observable(false)
    internal var stripTab by observable("agents")
    internal var stripMoreHint by observable("")
    internal var stripJobsRows by observableList<JobRowUi>()
    internal var stripAgentRows by observableList<AgentRowUi>()
    internal var stripTodoRows by observableList<TodoItem>()

    internal var qIndex by observable(0)
    internal var qDrafts by observable<List<QuestionDraft>>(emptyList())
    internal var qMinimized by observable(false)
    internal var qError by observable("")
    internal var cwd by observable("~")

    /**
     * Acts as a toggle, not a counter. body mounts the home shell under separate vif branches for
     * true and false, so any change of the value tears down the whole home view tree and builds it
     * again.
     */
    internal var uiEpoch by observable(true)

    internal var stripTodoEnabled by observable(true)

    /**
     * Read from settings once in onCreatePager. It decides whether scrollHost returns the list's
     * scroller or the outer scroller.
     */
    internal var virtualList by observable(false)

    internal var hasMoreOlder by observable(false)

    internal var loadingOlder by observable(false)
    /**
     * When two-pane mode takes over, onLayoutModeSwitched sets drawerOpen and drawerMounted to
     * false and moves drawerX to minus the drawer panel width.
     */
    internal var drawerOpen by observable(false)

    internal var drawerX by observable(0f)

    internal var drawerMounted by observable(false)
    /**
     * Written by the user's input and by handleDeepLink. The reader bound in init returns it to
     * the app object.
     */
    internal var draft: String by observable("")
    internal var keyboardHeight by observable(0f)
    internal var lastPhase: Int = -1

    /**
     * These sets are immutable values inside an observable, so a change must assign a new set.
     * Mutating in place would not notify the bindings.
     */
    internal var expandedThink by observable<Set<String>>(emptySet())
    internal var expandedTools by observable<Set<String>>(emptySet())

    internal var chatDisplay by observable(ChatDisplay.DEFAULT)
    internal var expandedProcess by observable<Set<String>>(emptySet())
    internal var collapsedTools by observable<Set<String>>(emptySet())
    internal var expandedInject by observable<Set<String>>(emptySet())
    internal var attachObs by observableList<BrasaVex.PendingAttachment>()
    internal var stripRowsReady by observable(false)
    internal var uploadingNames by observableList<String>()
    internal var failedUploadNames by observableList<String>()
    /**
     * Files with no entry here are reported as Queued by uploadProgressOf.
     */
    internal var uploadProgressMap by observable<Map<String, UploadProgress>>(emptyMap())
    internal var uploadQueue by observable(UploadQueueProgress())
    internal var attachExpanded by observable(false)
    internal var newContentCount by observable(0)
    internal var newContentStreaming by observable(false)
    internal var newContent = NewContentCounter()

    /**
     * A plain map, so writes to it never trigger a re-render.
     */
    internal var readingOffsets: MutableMap<String, Float> = hashMapOf()
    internal var fontRestoreOffset: Float = -1f
    internal var fontRestoreFollow: Boolean = true
    internal var attachError by observable("")
    internal var thumbsMap by observable<Map<String, String?>>(emptyMap())
    internal var voiceActive by observable(false)
    internal var voiceText by observable("")
    internal var voiceUploading by observable(false)
    internal var voiceFinishing by observable(false)
    internal var voiceError by observable("")
    internal var voiceAnimMs by observable(0L)
    internal var voiceLevel by observable(0f)
    internal var crashBanner by observable("")

    internal var showFileBrowser by observable(false)
    internal var fileListDir by observable("")
    internal var fileListLoading by observable(false)
    internal var fileRows by observableList<FileRow>()
    internal var fileListTruncated by observable(0)
    var fileListError: String by observable("")

    var childParentSession: String by observable("")

    // File preview state; null when no preview is open.
    internal var previewState: FilePreviewState? by observable(null)
    var animMs: Int by observable(0)
    var matrixPhase: Int by observable(0)

    internal var followBottom: Boolean = true

    internal var viewportAtBottom: Boolean = true

    // Extra bottom padding below the chat, and its upper bound.
    var chatTailPad: Float by observable(0f)

    internal val MAX_TAIL_PAD = 400f

    internal var lastItemCount: Int = -1
    internal var lastLoggedSynced: Int = -1
    /**
     * Starts as true, but onCreatePager replaces it with the saved theme before the tree is built.
     * th is derived from this flag.
     */
    var dark: Boolean by observable(true)    // default dark theme

    // Measured heights of the question panel parts.
    var questionHostH: Float by observable(0f)

    var questionHeaderH: Float by observable(0f)

    var questionFooterH: Float by observable(0f)

    // Current prompt-seat height.
    var seatH: Float by observable(0f)

    /**
     * Captured when the page object is constructed, which is before onCreatePager runs.
     */
    internal val pageStartedAt: Long = BrasaVex.nowMs()

    internal var lastOverlayDepth: Int = -1

    internal var windowEnd: Int = Int.MAX_VALUE

    var canShowPrevious by observable(false)
    var canShowNext by observable(false)
    var chatContentReady by observable(false)
    internal var currentSessionId by observable("")
    internal var chatRevealed by observable(false)

    /**
     * Set to false in pageWillDestroy, together with loopsStarted and alignInProgress.
     */
    internal var pageAlive: Boolean = true

    internal var mirrorStage: String = "idle"

    /**
     * With a conflated channel, send never suspends, and several wakes sent before a receive
     * collapse into one pending wake.
     */
    internal val mirrorWake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Set only from the selftestPath page param. When it is empty, the openwith and preview
     * self-tests do nothing, while dir still loads the file list with the empty path.
     */
    private var selfTestPath: String = ""

    /**
     * layoutModeNow keeps this in step with the current view size through onLayoutModeSwitched.
     */
    var layoutMode: PaneLayout by observable(PaneLayout.TWO_PANE)

    /**
     * Restored from settings on the first layoutModeNow call. toggleSide flips it and persists the
     * inverse as sideCollapsed.
     */
    var sideOpen: Boolean by observable(true)

    var copiedCodeKey: String by observable("")

    var copiedMsgKey: String by observable("")

    internal var previewJob: Job? = null
    /**
     * This is a kotlinx.coroutines Job, unlike previewJob and fileListJob, which use Kuikly's
     * coroutine Job type.
     */
    internal var previewToken: kotlinx.coroutines.Job? = null
    internal var previewRequest: Long = 0L
    internal var fileListJob: Job? = null
    internal var fileListRequest: Long = 0L
    // Deep link received before the page could handle it.
    internal var pendingDeepLink: String? = null
    // Draft text carried by a pending deep link.
    internal var pendingDeepLinkText: String? = null
    // Start point of an edge swipe.
    internal var swipeX0: Float = 0f
    internal var swipeY0: Float = 0f
    // Ticks during which clock-driven work is skipped.
    internal var clockPauseTicks: Int = 0
    // Last measured viewport height of the scroller.
    internal var scrollViewH: Float = 0f
    // Whether a delayed re-stick is already scheduled.
    internal var stickScheduled: Boolean = false
    internal var viewportH: Float = 0f
    // Serial of the latest re-stick request.
    internal var restickSerial: Int = 0
    // Last scroll offset, and whether a scroll event has been seen.
    internal var lastScrollOffset: Float = 0f
    internal var scrollSeen: Boolean = false
    internal var lastInset: Float = 0f
    // Bottom space reserved for the keyboard, the prompt seat and the tail pad.
    internal fun chatBottomInset(): Float = keyboardHeight + seatH + chatTailPad

    // The scroller hosting the chat: the virtual list's, or the outer scroller.
    // Null while the matching ref is not bound yet.
    internal fun scrollHost(): ScrollerView<*, *>? =
        if (virtualList) {
            // The isInitialized check is needed because reading a lateinit ref before the view
            // tree assigns it throws UninitializedPropertyAccessException.
            if (::listRef.isInitialized) listRef.view else null
        } else if (::scrollerRef.isInitialized) {
            scrollerRef.view
        } else {
            null
        }

    // Last re-stick target, and the time until which re-sticking continues.
    internal var restickLastMaxY = 0f
    internal var restickLastOff = 0f
    internal var restickUntilMs = 0L
    // Values last logged or mirrored, kept to detect changes.
    internal var lastLoggedSession: String? = null
    internal var lastRunning = false
    internal var lastMirroredSession: String? = null
    internal var lastLoggedDrawerOpen: Boolean? = null
    internal var lastMirroredItems: List<MessageItem>? = null
    internal var lastMirroredOlderItems: List<MessageItem>? = null
    internal var lastMirroredChatDisplay: ChatDisplay? = null

    // Whether the mirrored items currently carry a running tool card.
    internal var runningToolsPresent = false

    internal var lastNotifyPhase: TaskPhase? = null
    internal var notifyPermissionAsked = false

    /**
     * These lateinit refs are assigned while the view tree is built. Any read before then throws,
     * which is why scrollHost guards listRef and scrollerRef.
     */
    internal lateinit var inputRef: ViewRef<InputView>
    internal lateinit var passRef: ViewRef<InputView>
    // Setter for the draft input text, if one is bound.
    internal var draftInputSetter: ((String) -> Unit)? = null
    internal lateinit var customRef: ViewRef<InputView>
    internal lateinit var scrollerRef: ViewRef<ScrollerView<*, *>>
    internal lateinit var listRef: ViewRef<ListView<*, *>>
    // Prompt seat at the bottom of the page.
    internal var seatRef: ViewRef<DivView>? = null
    // Question panel and its body, header and footer.
    internal var questionHostRef: ViewRef<DivView>? = null
    internal var questionBodyRef: ViewRef<ScrollerView<*, *>>? = null
    internal var questionHeaderRef: ViewRef<DivView>? = null
    internal var questionFooterRef: ViewRef<DivView>? = null
    internal var longHistoryFollowActivated = false
    // Requests one bottom alignment after the next window change.
    internal var alignAfterWindowChange = false
    // Session whose current window may be aligned.
    internal var windowSession: String? = null
    // Whether the native splash has been hidden.
    internal var splashHidden = false
    // True while the drawer is being dragged.
    internal var drawerDragging = false
    // Drawer position captured when a drag starts.
    internal var drawerDragBase = 0f

    internal var drawerDragDx0 = 0f
    internal var bootRowsMarked = false
    internal var bootSyncMarked = false
    internal var chatMountSerial = 0
    internal var voiceLastEventAt = 0L
    internal var loopsStarted = false
    internal var mirrorTickPending = false
    internal var mirrorTickSerial = 0
    /**
     * Three separate fields are declared on one line.
     */
    internal var alignT0 = 0L; internal var alignInProgress = false; internal var alignJumpCount = 0
    internal var mirrorTicks = 0
    internal var mirrorThrewPrev = false
    internal var pulseTicks = 0
    internal var pulseChained = false
    internal var liteMotion = false
    internal var pendingSelfTest: String? = null   // 自测指令（页面参数 selftest）

    /**
     * Supplies the ComposeEvent instance the pager uses for its events.
     */
    override fun createEvent(): ComposeEvent = ComposeEvent()

    /**
     * Registers SkHostExternalModule under the key "SkHost", which is the name that callers use to
     * look the module up.
     */
    override fun createExternalModules(): Map<String, Module> =
        mapOf("SkHost" to SkHostExternalModule())

    /**
     * super runs first so the pager base is set up before the page stores its id and starts its
     * own work.
     */
    override fun onCreatePager(pagerId: String, pageData: JSONObject) {
        super.onCreatePager(pagerId, pageData)
        pageId = pagerId
        registerExtraPages()
        kuiklyPagerCreated(this)
        BrasaVex.markStartup("\u9875\u9762 onCreatePager")
        // Must finish before any read of BrasaVex.settings below.
        BrasaVex.ensureInit()
        BrasaVex.markStartup("ensureInit \u5b8c\u6210")
        // Read once at creation, so a later change to the virtualList setting does not switch this
        // page's mode.
        virtualList = BrasaVex.settings.value.virtualList
        // Wrapped in runCatching, so a failure to set the font size is dropped and startup
        // continues.
        runCatching { Sk.setFontPt(BrasaVex.settings.value.fontPt) }
        // 建树前按保存的主题取 dark，图标着色随之
        dark = savedThemeDark()
        // Runs after dark is chosen, so the system bars match the saved theme.
        applySystemBars(dark)
        startPulse()
        val voiceEngine = BrasaVex.settings.value.voiceEngine
        // Prewarming happens only for the OnDevice and Hybrid engines. Other engines skip it.
        if (voiceEngine == VoiceEngine.OnDevice || voiceEngine == VoiceEngine.Hybrid) {
            InputBridge.prewarmOnDeviceVoice()
        }
        // When there is no saved crash, the empty string keeps the crash banner's vif hidden.
        crashBanner = BrasaVex.lastCrash() ?: ""
        // An empty param is ignored, so it never clears a value. The url and text are only stored
        // here, not handled.
        pageParam(pageData, "url").takeIf { it.isNotEmpty() }?.let { pendingDeepLink = it }
        pageParam(pageData, "text").takeIf { it.isNotEmpty() }?.let { pendingDeepLinkText = it }
        // Intake files are handed to the bridge right away instead of waiting like the deep link.
        pageParam(pageData, "intakeFiles").takeIf { it.isNotEmpty() }?.let { HostIntakeBridge.enqueue(it) }
        pageParam(pageData, "selftest").takeIf { it.isNotEmpty() }?.let { pendingSelfTest = it }
        pageParam(pageData, "selftestPath").takeIf { it.isNotEmpty() }?.let { selfTestPath = it }
    }

    // 先取 param 子对象里的值，取不到再取顶层
    private fun pageParam(pageData: JSONObject, key: String): String =
        pageData.optJSONObject("param")?.optString(key) ?: pageData.optString(key)

    /**
     * The when has no else branch, so an unknown value does nothing.
     */
    internal fun runSelfTest(what: String) {
        when (what) {
            "drawer" -> openDrawer()
            "openwith" -> if (selfTestPath.isNotEmpty()) openFileWithOtherApp(selfTestPath)
            "preview" -> if (selfTestPath.isNotEmpty()) openFilePreview(selfTestPath)
            "dir" -> {
                showFileBrowser = true
                loadFileList(selfTestPath)
            }
            "files" -> openFileBrowser()
        }
    }

    /**
     * This is a two-step flow. It first resolves a local copy through loadFilePreview, then asks
     * the host to open that copy. Each failure posts a message to attachError on the UI side.
     */
    internal fun openFileWithOtherApp(path: String) {
        val sid = BrasaVex.currentSession.value
        // Without a current session no coroutine starts, and only the error text is set.
        if (sid == null) {
            attachError = "\u8fd8\u6ca1\u6253\u5f00\u4f1a\u8bdd\uff0c\u7a0d\u540e\u518d\u8bd5"
            return
        }
        lifecycleScope.launch {
            // A throwing loadFilePreview is treated the same as a missing local copy.
            val st = runCatching { loadFilePreview(sid, path) }.getOrNull()
            val local = st?.localPath ?: ""
            if (local.isEmpty()) {
                postToUi { attachError = "\u8fd9\u4e2a\u6587\u4ef6\u6ca1\u6709\u672c\u5730\u526f\u672c\uff0c\u6253\u4e0d\u5f00" }
                return@launch
            }
            val ok = runCatching {
                // The open call runs on skIoDispatcher and yields a Boolean result.
                withContext(skIoDispatcher) { openWithOtherAppResult(local, path) }
            }.getOrElse { e ->
                postToUi {
                    // The message falls back to the exception's simple class name, and then to
                    // fixed text.
                    val message = e.message ?: e::class.simpleName ?: "\u672a\u77e5\u9519\u8bef"
                    attachError = "\u6253\u5f00\u5931\u8d25\uff1a" + message
                }
                false
            }
            if (!ok) {
                postToUi { attachError = "\u6ca1\u6709\u80fd\u6253\u5f00\u8fd9\u4e2a\u6587\u4ef6\u7684\u5e94\u7528" }
            }
        }
    }

    /**
     * Cancelled and cleared in pageWillDestroy.
     */
    internal var wakeJob: Job? = null
    /**
     * Null until the first layoutModeNow call, which marks that call as the point where the
     * sidebar state is restored.
     */
    private var layoutModeSeen: PaneLayout? = null
    /**
     * onLayoutModeSwitched resets the velocity to 0 and stops the spring tick when two-pane mode
     * takes over.
     */
    internal var drawerVel: Float = 0f
    internal var drawerSpringTicking = false
    internal var firstMirrorMarked = false
    // Set when the font size changes; the next tick flips uiEpoch.
    internal var pendingEpoch = false
    // Size of the mirrored older-items page, to detect prepends.
    internal var olderCount = 0
    // Whether the model catalog was already requested.
    internal var modelCatalogAsked = false
    // Reasoning effort last taken from the server.
    internal var lastServerEffort: String? = null
    // Whether the image-count notice in attachError was set by this page.
    internal var imageCapShown = false
    // Voice round counter (bumped per round; stale callbacks carry an older value) and its start time.
    internal var voiceSession = 0
    internal var voiceStartedAt = 0L
    // Whether a prepend shift is already scheduled for this tick.
    internal var prependShiftScheduled = false

    // Progress of one uploading file; a file not yet reported counts as queued.
    internal fun uploadProgressOf(name: String): UploadProgress =
        uploadProgressMap[name] ?: UploadProgress(UploadPhase.Queued)

    // deep link -> open the session, or start a new chat with optional draft text.
    // Held until the page reaches phase 2.
    internal fun handleDeepLink(url: String, text: String? = null) {
        // Before phase 2, both values are parked, and a later call overwrites an earlier pending
        // link, so only the latest is kept.
        if (phase != 2) { pendingDeepLink = url; pendingDeepLinkText = text; return }
        val path = url.removePrefix("brasavex://").removePrefix("brasavex:/")
            .substringBefore('?').trim('/')
        if (path.startsWith("session/")) {
            // Only the first segment after "session/" is used, so "session/abc/x" opens abc. An
            // empty id opens nothing.
            val sid = path.removePrefix("session/").substringBefore('/')
            if (sid.isNotEmpty()) BrasaVex.openSession(sid)
        } else if (path == "chat" || path.isEmpty()) {
            BrasaVex.newSession()
            // The text goes into draft at once, but the input view's own text is set later through
            // postToUi.
            if (!text.isNullOrEmpty()) { draft = text; postToUi { setDraftInputText(draft) } }
        }
        // The pending values are cleared even when the path matched no branch, so unknown links
        // are dropped.
        pendingDeepLink = null; pendingDeepLinkText = null
    }

    // ---- responsive layout --------------------------------------------------
    private fun onLayoutModeSwitched(new: PaneLayout) {
        layoutMode = new
        // Only the switch into two-pane mode resets the drawer. Switching away from two-pane
        // leaves the drawer fields as they are.
        if (new == PaneLayout.TWO_PANE) {
            // collapse the single-pane drawer
            drawerOpen = false; drawerMounted = false; drawerSpringTicking = false; drawerVel = 0f
            drawerX = -drawerPanelW()
        }
    }
    /**
     * The mode is computed from the pager view size. Any caller, such as sideWNow or toggleSide,
     * also applies a mode switch when the size now calls for one.
     */
    internal fun layoutModeNow(): PaneLayout {
        val pw = pagerData.pageViewWidth
        val ph = pagerData.pageViewHeight
        val m = layoutFor(pw, ph)
        if (layoutModeSeen == null) {
            layoutModeSeen = m
            sideOpen = !BrasaVex.settings.value.sideCollapsed  // restore sidebar state
        }
        if (m != layoutMode) onLayoutModeSwitched(m)
        return m
    }
    /**
     * Unlike layoutModeNow, this applies no switch and uses the sideOpen flag as it stands. In
     * two-pane mode with the sidebar open it returns mainWidth; in every other case it returns the
     * full page width.
     */
    internal fun mainWNow(): Float {
        val pw = pagerData.pageViewWidth
        val m = layoutFor(pw, pagerData.pageViewHeight)
        return if (m == PaneLayout.TWO_PANE && sideOpen) mainWidth(pw, m) else pw
    }
    internal fun sideWNow(): Float = sidebarWidth(pagerData.pageViewWidth, layoutModeNow())

    // ---- end responsive ------------------------------------------------------

    internal fun showDrawerHint(text: String) {
        drawerHint = text
        // The timer clears the hint only if it still shows this text. If hint A is set at 0 ms and
        // hint B at 1000 ms, A's timer at 2400 ms leaves B in place, and B clears at 3400 ms.
        setTimeout(pageId, 2400) { if (drawerHint == text) drawerHint = "" }
    }
    internal fun toggleSide() {
        // Does nothing outside two-pane mode, so the persisted flag changes only from the two-pane
        // layout.
        if (layoutModeNow() != PaneLayout.TWO_PANE) return
        sideOpen = !sideOpen
        println("[SK] side toggle open=$sideOpen")
        // sideCollapsed is stored as the inverse of sideOpen, which matches the restore in
        // layoutModeNow.
        BrasaVex.updateSettings { it.copy(sideCollapsed = !sideOpen) }   // persist
    }
    // main-column content width minus the column padding
    internal fun rowWidth(): Float = mainWNow() - 24f

    /**
     * Does nothing until an input view has bound its setter.
     */
    internal fun setDraftInputText(text: String) {
        draftInputSetter?.invoke(text)
    }

    /**
     * super handles the event first. Each recognized name returns once it is routed, and unknown
     * names fall through with no effect.
     */
    override fun onReceivePagerEvent(eventName: String, params: JSONObject) {
        super.onReceivePagerEvent(eventName, params)
        if (eventName == "drawerSwipe") { onDrawerSwipe(); return }
        if (eventName == "drawerDrag") { onDrawerDrag(params.optDouble("dx").toFloat(), params.optDouble("vx").toFloat()); return }
        if (eventName == "drawerRelease") { onDrawerRelease(params.optDouble("vx").toFloat()); return }
        // hardware Back
        if (eventName == "back") { onHostBack(); return }
        if (eventName == "hostForeground") { println("[SK] host event: foreground"); BrasaVex.onForeground(); return }
        if (eventName == "hostNetwork") { BrasaVex.onNetworkChanged(params.optString("what")); return }
        // files handed over by the host
        if (eventName == "hostIntake") { HostIntakeBridge.enqueue(params.optString("files")); return }
        // An empty url is ignored, and an empty text becomes null, so handleDeepLink leaves the
        // draft untouched.
        if (eventName == "deepLink") {
            val url = params.optString("url")
            val text = params.optString("text").takeIf { it.isNotEmpty() }
            if (url.isNotEmpty()) handleDeepLink(url, text)
        }
    }

    /**
     * The loop flags and pageAlive are cleared, and wakeJob is cancelled, before super tears down
     * the pager.
     */
    override fun pageWillDestroy() {
        println("[SK] page destroy mirrorTicks=$mirrorTicks pulseTicks=$pulseTicks")
        loopsStarted = false
        alignInProgress = false
        pageAlive = false
        wakeJob?.cancel(); wakeJob = null
        super.pageWillDestroy()
    }

    /**
     * Recomputed from dark through Sk.of on every read, so a theme flip is seen by the next
     * binding evaluation.
     */
    internal val th: SkTheme
        get() = Sk.of(dark)

    override fun body(): ViewBuilder {
        // The builder lambda's receiver is the view being built, so the page is captured as ctx
        // for the bindings to read.
        val ctx = this
        return {
            attr {
                flex(1f)
                flexDirection(FlexDirection.COLUMN)
                backgroundColor(ctx.th.bgBase)
            }
            // crash banner
            vif({ ctx.crashBanner.isNotEmpty() }) {
                ctx.renderCrashBanner().invoke(this)
            }
            vif({ ctx.phase == 0 }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    ctx.renderLogin().invoke(this)
                }
            }
            // one shell per uiEpoch value, so flipping uiEpoch rebuilds the home subtree
            vif({ ctx.phase != 0 && ctx.uiEpoch && ctx.layoutMode == PaneLayout.TWO_PANE }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    ctx.renderHomeTwoPane().invoke(this)
                }
            }
            vif({ ctx.phase != 0 && ctx.uiEpoch && ctx.layoutMode != PaneLayout.TWO_PANE }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    ctx.renderHome().invoke(this)
                }
            }
            // Whenever phase is not 0, exactly one of these four branches is true: uiEpoch picks
            // the pair and layoutMode picks two-pane or single-pane.
            vif({ ctx.phase != 0 && !ctx.uiEpoch && ctx.layoutMode == PaneLayout.TWO_PANE }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    ctx.renderHomeTwoPane().invoke(this)
                }
            }
            vif({ ctx.phase != 0 && !ctx.uiEpoch && ctx.layoutMode != PaneLayout.TWO_PANE }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    ctx.renderHome().invoke(this)
                }
            }
            // single-pane drawer overlay
            vif({ ctx.layoutMode != PaneLayout.TWO_PANE }) { ctx.renderDrawerOverlay().invoke(this) }
            // These two are added with no condition at this level, so they are part of the tree on
            // the login screen as well.
            ctx.renderDrawerDialogs().invoke(this)
            ctx.renderStripSheet().invoke(this)
            // file-browser overlay
            vif({ ctx.showFileBrowser }) { ctx.renderFileBrowser().invoke(this) }
            // file-preview overlay
            vbind({ ctx.previewState }) { ctx.renderFilePreview().invoke(this) }
            // voice-chat overlay
            vif({ ctx.voiceActive }) { ctx.renderVoiceOverlay().invoke(this) }
        }
    }

}
