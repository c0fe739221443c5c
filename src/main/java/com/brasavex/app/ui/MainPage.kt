package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.ChatDisplay
import com.brasavex.app.model.PaneLayout
import com.brasavex.app.session.UploadQueueProgress
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import kotlinx.coroutines.channels.Channel

class MainPage : Pager() {

    private val CHAT_WINDOW_SIZE = 50
    private val ALIGN_MAX_ATTEMPTS = 20
    private val ALIGN_PROBE_MS = 80
    private val FONT_RESTORE_MS = 120
    /**
     * 16 ms is about one frame at 60 Hz, roughly 62 steps per second.
     */
    private val DRAWER_SPRING_STEP_MS = 16
    /**
     * C is about 2·√K (√438.6 ≈ 20.94, doubled 41.89); on a unit mass that is critical damping, so
     * the drawer settles without overshoot.
     */
    private val DRAWER_SPRING_K = 438.6f
    private val DRAWER_SPRING_C = 41.9f
    private val ALIGN_LIST_STRIDE_SCREENS = 1.0f

    private val ALIGN_LIST_STEP_MS = 96
    private val RESTICK_STRIDE_SCREENS = 0.9f
    private val RESTICK_MAX_STEPS = 24
    private val RESTICK_STEP_GRACE_MS = 260L
    private val MAX_SCROLL_OFFSET = 1_000_000f
    private val MAX_INJECT_CHARS = 4000
    private val MAX_PROMPT_CHARS = 100000

    private var phase by observable(0)
    private var connError by observable("")
    private var drawerHint by observable("")

    private var pageId: String = ""

    private var loginLoading by observable(false)
    private var loginError by observable("")
    private var loginNotice by observable("")

    private var passVisible by observable(false)

    private var account by observable("")
    private var password by observable("")

    private var messagesObs by observableList<Message>()

    private val rowReg = RowRegistry(this)
    private val producedMemo = ProducedPathsMemo()

    private var sessionsObs by observableList<ChatSession>()

    private val searchUi = SearchUi(this)

    /**
     * The lambda reads draft only when called, and draft's delegate is set up later in
     * construction, so the reader must not run before the page is built.
     */
    init {
        // Lets the app object read the current composer text.
        BrasaVex.bindDraftReader { draft }
    }

    private val workspaceUi = WorkspaceUi(this)
    private val sheetUi = SheetUi(this)

    private var modelChipText by observable("")
    private var modelEffortText by observable("默认")

    private var contextPercent by observable(0)
    private var queueItems by observableList<QueuedMessage>()

    private var refFileItems by observableList<RefFile>()

    private var refSessionItems by observableList<RefSession>()
    private var lastFileEpoch: Int = -1
    private var fileHint by observable("")

    private var sessionProduced by observable<List<String>>(emptyList())
    private var producedSheetOpen by observable(false)
    private var currentTitle by observable("BrasaVex")
    private var isRunning by observable(false)
    private var questionBatch: QuestionBatch? by observable(null)
    private var stripVisible by observable(false)
    private var stripIdle by observable(false)
    private var stripText by observable("")
    private var stripJobs by observable(0)
    private var stripAgents by observable(0)
    private var stripTodoDone by observable(0)
    private var stripTodoTotal by observable(0)
    private var stripCountsIcons by observable(false)
    private var stripTodoIcon by observable(false)
    private var stripSheetOpen by observable(false)
    private var stripTab by observable("agents")
    private var stripMoreHint by observable("")
    private var stripJobsRows by observableList<StripJobRow>()
    private var stripAgentRows by observableList<StripAgentRow>()
    private var stripTodoRows by observableList<StripTodoRow>()

    private var qIndex by observable(0)
    private var qDrafts by observable<List<String>>(emptyList())
    private var qMinimized by observable(false)
    private var qError by observable("")
    private var cwd by observable("~")

    private var uiEpoch by observable(true)

    private var stripTodoEnabled by observable(true)

    private var virtualList by observable(false)

    private var hasMoreOlder by observable(false)

    private var loadingOlder by observable(false)
    private var drawerOpen by observable(false)

    private var drawerX by observable(0f)

    private var drawerMounted by observable(false)
    private var draft: String by observable("")
    private var keyboardHeight by observable(0f)
    /**
     * Starts at -1 so it differs from phase's initial 0.
     */
    private var lastPhase: Int = -1

    /**
     * These are read-only sets, so a change must assign a new set for the observable to see it.
     */
    private var expandedThink by observable<Set<String>>(emptySet())
    private var expandedTools by observable<Set<String>>(emptySet())

    private var chatDisplay by observable(ChatDisplay.DEFAULT)
    private var expandedProcess by observable<Set<String>>(emptySet())
    private var collapsedTools by observable<Set<String>>(emptySet())
    private var expandedInject by observable<Set<String>>(emptySet())
    private var attachObs by observableList<String>()
    private var stripRowsReady by observable(false)
    private var uploadingNames by observableList<String>()
    private var failedUploadNames by observableList<String>()
    private var uploadProgressMap by observable<Map<String, Float>>(emptyMap())
    private var uploadQueue by observable(UploadQueueProgress())
    private var attachExpanded by observable(false)
    private var newContentCount by observable(0)
    private var newContentStreaming by observable(false)
    private var newContent = NewContentCounter()

    /**
     * Plain map, not observable: updating it does not re-render anything.
     */
    private var readingOffsets: MutableMap<String, Float> = hashMapOf()
    private var fontRestoreOffset: Float = -1f
    private var fontRestoreFollow: Boolean = true
    private var attachError by observable("")
    private var thumbsMap by observable<Map<String, String?>>(emptyMap())
    private var voiceActive by observable(false)
    private var voiceText by observable("")
    private var voiceUploading by observable(false)
    private var voiceFinishing by observable(false)
    private var voiceError by observable("")
    private var voiceAnimMs by observable(0L)
    private var voiceLevel by observable(0f)
    private var crashBanner by observable("")

    private var showFileBrowser by observable(false)
    private var fileListDir by observable("")
    private var fileListLoading by observable(false)
    private var fileRows by observableList<FileListRow>()
    private var fileListTruncated by observable(0)
    private var fileListError by observable("")

    private var childParentSession by observable("")

    private var previewState by observable<PreviewState?>(null)
    private var animMs by observable(0)
    private var matrixPhase by observable(0)

    /**
     * Plain field, not observable: setting it triggers no UI update.
     */
    private var followBottom: Boolean = true

    private var viewportAtBottom: Boolean = true

    private var chatTailPad by observable(0f)

    private val MAX_TAIL_PAD = 400f

    private var lastItemCount: Int = -1
    private var lastLoggedSynced: Int = -1
    private var dark by observable(false)

    private var questionHostH by observable(0f)

    private var questionHeaderH by observable(64f)

    private var questionFooterH by observable(58f)

    private var seatH by observable(0f)

    /**
     * Taken once, when the page object is constructed.
     */
    private var pageStartedAt: Long = BrasaVex.nowMs()

    private var lastOverlayDepth: Int = -1

    private var windowEnd: Int = Int.MAX_VALUE

    private var canShowPrevious by observable(false)
    private var canShowNext by observable(false)
    private var chatContentReady by observable(false)
    private var currentSessionId by observable("")
    private var chatRevealed by observable(false)

    /**
     * Plain field, not observable: setting it triggers no UI update.
     */
    private var pageAlive: Boolean = true

    private var mirrorStage: String = "idle"

    /**
     * Conflated: sending never suspends, and wakes sent before the receiver runs collapse into
     * one.
     */
    private var mirrorWake = Channel<Unit>(Channel.CONFLATED)

    private var selfTestPath: String = ""

    private var layoutMode by observable(PaneLayout.SINGLE)

    private var sideOpen by observable(true)

    private var copiedCodeKey by observable("")

    private var copiedMsgKey by observable("")
}
