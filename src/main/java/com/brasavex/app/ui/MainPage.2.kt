package com.brasavex.app.ui

import com.brasavex.app.model.ChatDisplay
import com.brasavex.app.model.MessageItem
import com.brasavex.app.platform.TaskPhase
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.Job
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.ScrollerView

internal class MainPage : Pager() {
    /**
     * Observable properties notify the reactive UI on each assignment. The plain vars in this
     * class change without triggering that.
     */
    var fileListError: String by observable("")
    var childParentSession: String by observable("")
    internal var previewJob: Job? = null
    /**
     * This is a kotlinx.coroutines Job, a different type from the Kuikly Job held by previewJob,
     * so the two cannot be swapped.
     */
    internal var previewToken: kotlinx.coroutines.Job? = null
    internal var previewRequest: Long = 0L
    internal var fileListJob: Job? = null
    internal var fileListRequest: Long = 0L
    // File preview state; null when no preview is open.
    var previewState: FilePreviewState? by observable(null)
    // Deep link received before the page could handle it.
    internal var pendingDeepLink: String? = null
    // Draft text carried by a pending deep link.
    internal var pendingDeepLinkText: String? = null
    // Start point of an edge swipe.
    internal var swipeX0: Float = 0f
    internal var swipeY0: Float = 0f
    var animMs: Int by observable(0)
    var matrixPhase: Int by observable(0)
    // Ticks during which clock-driven work is skipped.
    internal var clockPauseTicks: Int = 0
    // Whether the list keeps following the newest content.
    internal var followBottom: Boolean = false
    // Last measured viewport height of the scroller.
    internal var scrollViewH: Float = 0f
    // Whether a delayed re-stick is already scheduled.
    internal var stickScheduled: Boolean = false
    // Last measured viewport height, and whether the viewport was last at the bottom.
    internal var viewportH: Float = 0f
    internal var viewportAtBottom: Boolean = false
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
            // Checked with isInitialized because reading an unbound lateinit ref throws.
            if (::listRef.isInitialized) listRef.view else null
        } else if (::scrollerRef.isInitialized) {
            // Reached only when virtualList is false. In virtual-list mode an unbound list gives
            // null even if the outer scroller is bound.
            scrollerRef.view
        } else {
            null
        }

    // Extra bottom padding below the chat, and its upper bound.
    var chatTailPad: Float by observable(0f)
    internal val MAX_TAIL_PAD = 1080f
    // Last re-stick target, and the time until which re-sticking continues.
    internal var restickLastMaxY = 0f
    internal var restickLastOff = 0f
    internal var restickUntilMs = 0L
    // Values last logged or mirrored, kept to detect changes.
    internal var lastLoggedSession: String? = null
    internal var lastItemCount = 0
    internal var lastRunning = false
    internal var lastLoggedSynced = 0
    internal var lastMirroredSession: String? = null
    /**
     * Nullable so that null means nothing has been recorded yet, which stays distinct from a
     * closed drawer.
     */
    internal var lastLoggedDrawerOpen: Boolean? = null
    internal var lastMirroredItems: List<MessageItem>? = null
    internal var lastMirroredOlderItems: List<MessageItem>? = null
    internal var lastMirroredChatDisplay: ChatDisplay? = null

    // Whether the mirrored items currently carry a running tool card.
    internal var runningToolsPresent = false

    /**
     * Null until a task phase has been recorded.
     */
    internal var lastNotifyPhase: TaskPhase? = null
    internal var notifyPermissionAsked = false

    var dark: Boolean by observable(true)    // default dark theme
    /**
     * Reading any lateinit ref before its view is bound throws. In this class scrollHost guards
     * only listRef and scrollerRef.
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
    // Measured heights of the question panel parts.
    var questionHostH: Float by observable(0f)
    var questionHeaderH: Float by observable(0f)
    var questionFooterH: Float by observable(0f)
    // Current prompt-seat height.
    var seatH: Float by observable(0f)
    internal var longHistoryFollowActivated = false
    // Requests one bottom alignment after the next window change.
    internal var alignAfterWindowChange = false
    // Session whose current window may be aligned.
    internal var windowSession: String? = null
    internal val pageStartedAt = 0L
    // Last computed overlay depth.
    internal var lastOverlayDepth = 0
    // Whether the native splash has been hidden.
    internal var splashHidden = false
    // True while the drawer is being dragged.
    internal var drawerDragging = false
    // Drawer position captured when a drag starts.
    internal var drawerDragBase = 0f

}
