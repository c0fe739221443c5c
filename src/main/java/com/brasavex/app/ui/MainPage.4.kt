package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.layoutFor
import com.brasavex.app.model.mainWidth
import com.brasavex.app.model.sidebarWidth
import com.brasavex.app.model.PaneLayout
import com.brasavex.app.platform.HostIntakeBridge
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.coroutines.Job
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.View

// This file shows part of the MainPage class: its page-level state, the pager event
// handling, the body builder, and the layout, drawer, side panel and draft helpers.
// The members below are declared in other parts and are used here:
//   val phase: Int
//   var drawerHint: String
//   val uiEpoch: Boolean
//   var drawerOpen: Boolean
//   var drawerX: Float
//   var drawerMounted: Boolean
//   var draft: String
//   val voiceActive: Boolean
//   val crashBanner: String
//   val showFileBrowser: Boolean
//   val previewState: FilePreviewState
//   val dark: Boolean
class MainPage : Pager() {
    var layoutMode: PaneLayout by observable(PaneLayout.TWO_PANE)
    var sideOpen: Boolean by observable(true)
    private var wakeJob: Job? = null
    var copiedCodeKey: String by observable("")
    var copiedMsgKey: String by observable("")
    private var layoutModeSeen: PaneLayout? = null
    private var drawerVel: Float = 0f
    private var drawerSpringTicking = false
    private var pulseTicks = 0
    internal var firstMirrorMarked = false
    private var loopsStarted = false
    private var pageId: String = ""
    private var pageAlive = false
    private var mirrorTicks = 0
    private var alignInProgress = false
    private var draftInputSetter: ((String) -> Unit)? = null
    private var pendingDeepLink: String? = null
    private var pendingDeepLinkText: String? = null

    // deep link -> open the session, or start a new chat with optional draft text.
    // Held until the page reaches phase 2.
    internal fun handleDeepLink(url: String, text: String? = null) {
        // Before phase 2 the link is only stored and nothing is opened. A later link overwrites an
        // earlier one, so only the last is kept.
        if (phase != 2) { pendingDeepLink = url; pendingDeepLinkText = text; return }
        val path = url.removePrefix("brasavex://").removePrefix("brasavex:/")
            .substringBefore('?').trim('/')
        if (path.startsWith("session/")) {
            val sid = path.removePrefix("session/").substringBefore('/')
            if (sid.isNotEmpty()) BrasaVex.openSession(sid)
        } else if (path == "chat" || path.isEmpty()) {
            BrasaVex.newSession()
            // The draft is set first, then pushed into the input on the UI side. If no input
            // setter is registered, the push does nothing.
            if (!text.isNullOrEmpty()) { draft = text; postToUi { setDraftInputText(draft) } }
        }
        // Reached for every path, including ones that match neither branch, so an unrecognised
        // link is dropped rather than kept.
        pendingDeepLink = null; pendingDeepLinkText = null
    }

    // ---- responsive layout --------------------------------------------------
    private fun onLayoutModeSwitched(new: PaneLayout) {
        layoutMode = new
        if (new == PaneLayout.TWO_PANE) {
            // collapse the single-pane drawer
            drawerOpen = false; drawerMounted = false; drawerSpringTicking = false; drawerVel = 0f
            // Puts the drawer fully off-screen, one panel width to the left, so a later switch
            // back to single pane starts closed.
            drawerX = -drawerPanelW(this)
        }
    }
    internal fun layoutModeNow(): PaneLayout {
        val pw = pagerData.pageViewWidth
        val ph = pagerData.pageViewHeight
        var m = layoutFor(pw, ph)
        // Only the first call restores the sidebar from the saved settings. Later calls leave
        // sideOpen as the user set it.
        if (layoutModeSeen == null) {
            layoutModeSeen = m
            sideOpen = !BrasaVex.settings.value.sideCollapsed  // restore sidebar state
        }
        // Switching mode goes through onLayoutModeSwitched so the drawer state is reset, not just
        // the mode field.
        if (m != layoutMode) onLayoutModeSwitched(m)
        return m
    }
    internal fun mainWNow(): Float {
        val pw = pagerData.pageViewWidth
        // Computes the mode directly instead of calling layoutModeNow, so reading a width never
        // triggers a mode switch.
        val m = layoutFor(pw, pagerData.pageViewHeight)
        return if (m == PaneLayout.TWO_PANE && sideOpen) mainWidth(pw, m) else pw
    }
    internal fun sideWNow(): Float = sidebarWidth(pagerData.pageViewWidth, layoutModeNow())

    // ---- end responsive ------------------------------------------------------

    internal fun showDrawerHint(text: String) {
        drawerHint = text
        // Clears the hint only if it is unchanged after 2400 ms. A newer hint is left for its own
        // timer to clear.
        setTimeout(pageId, 2400) { if (drawerHint == text) drawerHint = "" }
    }
    internal fun toggleSide() {
        // The sidebar only exists in two-pane mode, so toggling elsewhere does nothing and nothing
        // is persisted.
        if (layoutModeNow() != PaneLayout.TWO_PANE) return
        sideOpen = !sideOpen
        println("[SK] side toggle open=$sideOpen")
        BrasaVex.updateSettings { it.copy(sideCollapsed = !sideOpen) }   // persist
    }
    // main-column content width minus the column padding
    internal fun rowWidth(): Float = mainWNow() - 24f

    internal fun setDraftInputText(text: String) {
        draftInputSetter?.invoke(text)
    }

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
        if (eventName == "deepLink") {
            val url = params.optString("url")
            // An empty "text" becomes null, so a link without text never sets an empty draft. An
            // empty url is ignored entirely.
            val text = params.optString("text").takeIf { it.isNotEmpty() }
            if (url.isNotEmpty()) handleDeepLink(url, text)
        }
    }

    override fun pageWillDestroy() {
        println("[SK] page destroy mirrorTicks=$mirrorTicks pulseTicks=$pulseTicks")
        // Flags are cleared and the wake job is cancelled before the base class tears the page
        // down.
        loopsStarted = false
        alignInProgress = false
        pageAlive = false
        wakeJob?.cancel(); wakeJob = null
        super.pageWillDestroy()
    }

    internal val th: SkTheme
        get() = Sk.of(dark)

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            attr {
                flex(1f)
                flexDirection(FlexDirection.COLUMN)
                backgroundColor(ctx.th.bgBase)
            }
            // crash banner
            vif({ ctx.crashBanner.isNotEmpty() }) {
                renderCrashBanner(ctx).invoke(this)
            }
            vif({ ctx.phase == 0 }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    renderLogin(ctx).invoke(this)
                }
            }
            // one shell per uiEpoch value, so flipping uiEpoch rebuilds the home subtree
            vif({ ctx.phase != 0 && ctx.uiEpoch && ctx.layoutMode == PaneLayout.TWO_PANE }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    renderHomeTwoPane(ctx).invoke(this)
                }
            }
            // Together the four home branches cover every uiEpoch and layout pair, so exactly one
            // home shell exists once phase is not 0.
            vif({ ctx.phase != 0 && ctx.uiEpoch && ctx.layoutMode != PaneLayout.TWO_PANE }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    renderHome(ctx).invoke(this)
                }
            }
            vif({ ctx.phase != 0 && !ctx.uiEpoch && ctx.layoutMode == PaneLayout.TWO_PANE }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    renderHomeTwoPane(ctx).invoke(this)
                }
            }
            vif({ ctx.phase != 0 && !ctx.uiEpoch && ctx.layoutMode != PaneLayout.TWO_PANE }) {
                View {
                    attr { flex(1f); flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgBase) }
                    renderHome(ctx).invoke(this)
                }
            }
            // single-pane drawer overlay
            vif({ ctx.layoutMode != PaneLayout.TWO_PANE }) { renderDrawerOverlay(ctx).invoke(this) }
            renderDrawerDialogs(ctx).invoke(this)
            renderStripSheet(ctx).invoke(this)
            // file-browser overlay
            vif({ ctx.showFileBrowser }) { renderFileBrowser(ctx).invoke(this) }
            // file-preview overlay
            vbind({ ctx.previewState }) { renderFilePreview(ctx).invoke(this) }
            // voice-chat overlay
            vif({ ctx.voiceActive }) { renderVoiceOverlay(ctx).invoke(this) }
        }
    }

}
