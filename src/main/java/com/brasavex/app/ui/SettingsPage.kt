/*
 * Settings screen that copies app-wide settings and connection state from BrasaVex into observable
 * fields, draws them as grouped cards of rows, and writes each user choice back through
 * BrasaVex.updateSettings. Each choice also sets the matching local observable, so the screen
 * updates before the next poll. onCreatePager starts a loop that re-reads settings, connection
 * state, latency, sessions and the connection log every 500 ms. The row builders take lambdas
 * instead of values, so the reads happen inside attr and stay reactive. The whole content tree
 * sits under a vif pair keyed on uiEpoch. Flipping it, which rebuildSoon requests and the loop
 * performs, discards the content and builds it again.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.clearLastCrash
import com.brasavex.app.i18n.Tr
import com.brasavex.app.lastCrash
import com.brasavex.app.model.ChatDisplay
import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.model.ThemeMode
import com.brasavex.app.model.VoiceEngine
import com.brasavex.app.model.VoiceLang
import com.brasavex.app.net.GatewayAddress
import com.brasavex.app.platform.DeviceTier
import com.brasavex.app.platform.appVersionLine
import com.brasavex.app.platform.applySystemBars
import com.brasavex.app.platform.deviceTier
import com.brasavex.app.platform.isSystemDark
import com.brasavex.app.protocol.Rpc
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.roundToInt

/**
 * Pager that mirrors BrasaVex settings and connection state into observables. A poll loop
 * refreshes them every 500 ms, so a value changed elsewhere shows up here within one round.
 */
class SettingsPage : Pager() {
    /**
     * Resolved dark flag derived from the theme mode by syncConnAndDark, not the stored mode
     * itself; th is recomputed from it.
     */
    var dark by observable(false)
    var themeMode by observable(ThemeMode.System)
    /**
     * Mirrors the stored font size; the slider only ever writes values in 12..18.
     */
    var fontPt by observable(14)
    var voiceEngine by observable(VoiceEngine.DEFAULT)
    var voiceLang by observable(VoiceLang.Chinese)
    var todoZone by observable(true)
    /**
     * Localized connection word; renderConnSummary also reads it so that its attr blocks depend on
     * the poll.
     */
    var connText by observable(Tr.t("settings.connNone"))
    var cwd by observable("~")
    var crashBrief by observable(Tr.t("settings.crash.no"))
    /**
     * Null means no measurement yet; syncConnObservations requests one while the connection is
     * Ready and this is null.
     */
    var latency by observable<Int?>(null)
    var sessionCount by observable(0)
    var showConnLog by observable(false)
    var liteMotion by observable(false)
    var chatDisplay by observable(ChatDisplay.DEFAULT)
    var tierText by observable(Tr.t("settings.tier.full"))
    var virtualList by observable(false)
    /**
     * Full connection log as last copied from BrasaVex.connLog; only the last 12 entries are
     * drawn.
     */
    var connLogLines by observable<List<String>>(emptyList())
    /**
     * Toggled by the crash-log row; crashText is filled only when the panel opens.
     */
    var showCrash by observable(false)
    var crashText by observable("")

    /**
     * Each segRow's ref callback adds its title and segment container here; the poll loop prints
     * their frames.
     */
    private val dbgSegRefs = mutableListOf<Pair<String, ViewRef<*>>>()
    /**
     * Counts the rounds that printed frames; the loop stops printing once this reaches 3.
     */
    private var dbgSegPrints = 0
    /**
     * Set by the Scroller's ref in renderContent; it is reassigned whenever the content tree is
     * rebuilt.
     */
    private var scrollerRef: ViewRef<ScrollerView<*, *>>? = null
    /**
     * Evaluated on every read from the current dark flag, so attr blocks that read th follow theme
     * changes.
     */
    internal val th: SkTheme get() = Sk.of(dark)

    /**
     * Loop condition for the poll; once it is false the loop exits after its current delay
     * finishes.
     */
    private var pageAlive = true
    override fun pageWillDestroy() {
        println("[SK] settings page destroy")
        pageAlive = false
        super.pageWillDestroy()
    }

    override fun createEvent() = ComposeEvent()

    /**
     * ensureInit runs before any read of BrasaVex.settings. The font call is wrapped in
     * runCatching, so a throw there cannot stop page creation.
     */
    override fun onCreatePager(pagerId: String, pageData: JSONObject) {
        super.onCreatePager(pagerId, pageData)
        BrasaVex.ensureInit()
        runCatching { Sk.setFontPt(BrasaVex.settings.value.fontPt) }
        // One synchronous sync, so the observables hold real values before the loop's first round.
        syncFromSettings()
        // Poll app state every 500 ms while the page is alive.
        lifecycleScope.launch {
            while (pageAlive) {
                syncFromSettings()
                syncConnAndDark()
                // The three syncs run in this order each round; syncFromSettings already ends by
                // calling syncConnAndDark.
                syncConnObservations()
                // Log segment frames for the first three rounds only.
                if (dbgSegPrints < 3 && dbgSegRefs.isNotEmpty()) {
                    dbgSegPrints++
                    for ((n, r) in dbgSegRefs) {
                        val f = r.view?.frame
                        println("[SK-DBG] seg=$n x=${f?.x} y=${f?.y} w=${f?.width} h=${f?.height}")
                    }
                }
                // Any number of rebuildSoon calls within one 500 ms window collapse into a single
                // flip, so at most one rebuild happens per round.
                if (pendingEpoch) { pendingEpoch = false; uiEpoch = !uiEpoch }
                // Called every round, but it does work only until the scroller has been reset
                // once.
                resetScrollOnce()
                delay(500)
            }
        }
    }

    /**
     * Copies one settings snapshot into the observables. crashBrief depends only on whether
     * lastCrash is non-null, and tierText compares deviceTier with Lite. The method finishes with
     * the connection and theme sync.
     */
    private fun syncFromSettings() {
        val s = BrasaVex.settings.value
        themeMode = s.themeMode
        fontPt = s.fontPt
        voiceEngine = s.voiceEngine
        voiceLang = s.voiceLang
        todoZone = s.todoZone
        crashBrief = if (BrasaVex.lastCrash() != null) Tr.t("settings.crash.yes") else Tr.t("settings.crash.no")
        liteMotion = s.liteMotion
        virtualList = s.virtualList
        chatDisplay = s.chatDisplay
        tierText = if (deviceTier() == DeviceTier.Lite) Tr.t("settings.tier.lite") else Tr.t("settings.tier.full")
        cwd = BrasaVex.hostCwd
        syncConnAndDark()
    }

    /**
     * The else branch covers every connection state other than Ready, Connecting and Error.
     */
    private fun syncConnAndDark() {
        val cs = BrasaVex.connState.value
        connText = when (cs) {
            is ConnStateUi.Ready -> Tr.t("settings.connYes")
            is ConnStateUi.Connecting -> Tr.t("settings.connBusy")
            is ConnStateUi.Error -> Tr.t("settings.connError")
            else -> Tr.t("settings.connNotIn")
        }
        // Reads the stored mode rather than the themeMode field, so it works even before themeMode
        // has been mirrored.
        val mode = BrasaVex.settings.value.themeMode
        val d = when (mode) {
            ThemeMode.Dark -> true
            ThemeMode.Light -> false
            // System mode asks isSystemDark on every call, so an OS theme change shows up within
            // one poll round.
            ThemeMode.System -> isSystemDark()
        }
        // applySystemBars runs only when the resolved value actually changes, not on every 500 ms
        // poll.
        if (d != dark) { dark = d; applySystemBars(d) }
    }
    /**
     * Returns early without marking the reset as done while no scroller exists yet, so it retries
     * on the next round. After the first success it never runs again, even for a scroller rebuilt
     * later.
     */
    private fun resetScrollOnce() {
        if (scrollResetDone) return
        val v = scrollerRef?.view ?: return
        scrollResetDone = true
        if (v.curOffsetY != 0f) println("[SK] settings scroll reset from ${v.curOffsetY}")
        // The offset is set without animation.
        v.setContentOffset(0f, 0f, false)
    }
    private var scrollResetDone = false
    /**
     * Its value has no meaning of its own; only changes matter, because each flip swaps which of
     * body's two vif branches is live.
     */
    var uiEpoch by observable(true)
    private var pendingEpoch = false

    /**
     * Only records the request; the poll loop flips uiEpoch, so the rebuild can come up to 500 ms
     * later.
     */
    private fun rebuildSoon() {
        pendingEpoch = true
    }

    /**
     * Copies latency, session count and log lines, then requests at most one latency measurement
     * per gap. For example, once the state becomes Ready with latency null, measureLatency runs
     * and latencyPending blocks further calls. When a value arrives, the flag clears, so a later
     * return to null triggers a new request.
     */
    private fun syncConnObservations() {
        latency = BrasaVex.latencyMs.value
        sessionCount = BrasaVex.sessions.value.size
        connLogLines = BrasaVex.connLog.value
        if (BrasaVex.connState.value is ConnStateUi.Ready && latency == null && !latencyPending) {
            latencyPending = true
            BrasaVex.measureLatency()
        }
        if (latency != null) latencyPending = false
    }
    private var latencyPending = false
    /**
     * The nav bar sits outside the vif pair, so an epoch flip rebuilds only the scrolling content.
     */
    override fun body(): ViewBuilder = {
        attr { backgroundColor(th.bgBase) }
        renderNavBar().invoke(this)
        // Two identical branches: flipping uiEpoch rebuilds the whole content tree.
        vif({ uiEpoch }) { renderContent().invoke(this) }
        vif({ !uiEpoch }) { renderContent().invoke(this) }
    }

    /**
     * Builds the scroller with every group in fixed order; bottom padding 28 leaves room after the
     * account card.
     */
    private fun renderContent(): ViewBuilder = {
        Scroller {
            // Each rebuild creates a new Scroller, and this ref points scrollerRef at it.
            ref { scrollerRef = it }
            attr { flex(1f) }
            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    padding(4f, 16f, 28f, 16f)
                }
                renderConnSummary().invoke(this)
                renderConnGroup() .invoke(this)
                renderLookGroup() .invoke(this)
                renderVoiceGroup().invoke(this)
                renderSessionGroup().invoke(this)
                renderPerfGroup() .invoke(this)
                renderAboutGroup().invoke(this)
                renderAccountGroup().invoke(this)
            }
        }
    }

    /**
     * The back button closes the page through RouterModule. The empty 44-wide view on the right
     * balances the 44-wide button, so the flex title stays centred.
     */
    private fun renderNavBar(): ViewBuilder = {
        View {
            attr {
                height(52f)
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                padding(left = 6f, right = 6f)
            }
            View {
                attr {
                    width(44f); height(44f); borderRadius(12f)
                    justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                }
                event { click { pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage() } }
                icon("arrow_back", th.labelPrimary, 20f)
            }
            Text {
                attr {
                    flex(1f); text(Tr.t("settings.title")); fontSize(17f); fontWeightBold()
                    color(th.labelPrimary); textAlignCenter()
                }
            }
            View { attr { width(44f) } }
        }
    }

    /**
     * state and detail are local functions called from inside attr, so their reads of page
     * observables are tracked each time the attr runs.
     */
    private fun renderConnSummary(): ViewBuilder {
        // The status color, word and detail line are read inside attr, so each poll that changes
        // connText, cwd, sessionCount or latency updates them.
        fun state(): Pair<Color, String> {
          // Reading connText ties the attr to the poll, which updates it with the state.
          connText
          // Same mapping as syncConnAndDark, plus a status colour for the dot.
          return when (BrasaVex.connState.value) {
            is ConnStateUi.Ready -> th.ok to Tr.t("settings.connYes")
            is ConnStateUi.Connecting -> th.warn to Tr.t("settings.connBusy")
            is ConnStateUi.Error -> th.danger to Tr.t("settings.connError")
            else -> th.labelCaption to Tr.t("settings.connNotIn")
          }
        }
        // The blank check uses "~", and a missing latency uses "—". For example, cwd "/srv", 3
        // sessions and latency 42 pass "/srv", "3" and "42ms" to the template.
        fun detail() = Tr.f("settings.connBanner", cwd.ifBlank { "~" }, sessionCount.toString(), latency?.let { "${it}ms" } ?: "—")
        return {
            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    backgroundColor(th.bgLayer2); borderRadius(16f)
                    hairline(th.borderL1)
                    padding(14f, 16f, 14f, 16f)
                    margin(top = 12f)
                }
                View {
                    attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
                    View {
                        attr { width(8f); height(8f); borderRadius(4f); backgroundColor(state().first) }
                    }
                    Text {
                        attr {
                            // The gateway part comes from the constant BrasaVex.GATEWAY_BASE, so
                            // only the status word changes here.
                            text("${state().second} · ${GatewayAddress.display(BrasaVex.GATEWAY_BASE)}")
                            fontSize(15f); fontWeightBold(); color(th.labelPrimary)
                            margin(left = 8f)
                        }
                    }
                }
                Text {
                    attr { text(detail()); fontSize(12f); color(th.labelTertiary); margin(top = 4f) }
                }
                View {
                    attr { flexDirection(FlexDirection.ROW); margin(top = 12f) }
                    View {
                        attr {
                            flex(1f); height(36f); borderRadius(10f)
                            backgroundColor(th.brand); justifyContent(FlexJustifyContent.CENTER)
                            alignItems(FlexAlign.CENTER)
                        }
                        event {
                            // Clearing latency and latencyPending lets syncConnObservations
                            // request a fresh measurement once the reconnect reaches Ready.
                            click { latency = null; latencyPending = false; BrasaVex.forceReconnect() }
                        }
                        Text {
                            attr { text(Tr.t("settings.reconnect")); fontSize(13f); fontWeightBold(); color(th.labelPrimaryFg) }
                        }
                    }
                    View {
                        attr {
                            flex(1f); height(36f); margin(left = 8f); borderRadius(10f)
                            backgroundColor(th.bgBase); hairline(th.borderL2)
                            justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                        }
                        // Flipping this changes the vbind key below between the line list and
                        // null, which adds or removes the log block.
                        event { click { showConnLog = !showConnLog } }
                        Text {
                            attr {
                                text(if (showConnLog) Tr.t("settings.hideLog") else Tr.t("settings.viewConnLog"))
                                fontSize(13f); color(th.labelPrimary)
                            }
                        }
                    }
                }
                // Rebuilt on each poll that changes the lines, and only while the log is shown.
                vbind({ if (showConnLog) connLogLines else null }) {
                    View {
                        attr { flexDirection(FlexDirection.COLUMN); margin(top = 10f) }
                        // With no lines, only the placeholder is shown, and the loop below adds
                        // nothing.
                        if (connLogLines.isEmpty()) {
                            Text {
                                attr { text(Tr.t("settings.noConnEvents")); fontSize(Sk.FONT_CAPTION); color(th.labelCaption) }
                            }
                        }
                        connLogLines.takeLast(12).forEach { line ->
                            Text {
                                attr {
                                    text(line); fontSize(Sk.FONT_CAPTION); lineHeight(16f)
                                    fontFamily("monospace"); color(th.labelTertiary)
                                    margin(bottom = 2f)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The server row opens the Gateway page. The work-dir and state rows show cwd and connText,
     * which the poll keeps current.
     */
    private fun renderConnGroup(): ViewBuilder = {
        groupCard(Tr.t("settings.grp.connection")) {
            settingRow("globe", Tr.t("settings.row.server"),
                valueOf = { GatewayAddress.display(BrasaVex.GATEWAY_BASE) }, chev = true,
                onClick = { pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("Gateway") }).invoke(this)
            settingRow("folder", Tr.t("settings.row.workdir"), valueOf = { cwd }).invoke(this)
            settingRow("plug", Tr.t("settings.row.connState"), valueOf = { connText }).invoke(this)
        }.invoke(this)
    }

    /**
     * Each option is a Triple of label, a selected predicate read in attr, and a tap action.
     */
    private fun renderLookGroup(): ViewBuilder = {
        groupCard(Tr.t("settings.grp.appearance")) {
            segRow("palette", Tr.t("settings.row.theme"),
                options = listOf(
                    Triple(Tr.t("settings.theme.system"), { themeMode == ThemeMode.System }) { pickTheme(ThemeMode.System) },
                    Triple(Tr.t("settings.theme.light"),  { themeMode == ThemeMode.Light })  { pickTheme(ThemeMode.Light) },
                    Triple(Tr.t("settings.theme.dark"),   { themeMode == ThemeMode.Dark })   { pickTheme(ThemeMode.Dark) },
                )).invoke(this)
            fontSliderBlock().invoke(this)
            // The option set comes from ChatDisplay.SELECTABLE, and each label key is built from
            // the enum constant's name.
            segRow("list", Tr.t("settings.row.chatDisplay"),
                options = ChatDisplay.SELECTABLE.map { d ->
                    Triple(Tr.t("settings.chatDisplay.${d.name}"), { chatDisplay == d }) { pickChatDisplay(d) }
                }).invoke(this)
            appLangSegRow().invoke(this)
        }.invoke(this)
    }

    private fun renderVoiceGroup(): ViewBuilder = {
        groupCard(Tr.t("settings.grp.voice")) {
            segRow("plug", Tr.t("settings.row.voiceEngine"),
                options = engineOptions(this@SettingsPage)).invoke(this)
            // Re-evaluated when voiceEngine changes, so picking an engine that VoiceLang does not
            // apply to hides the language row.
            vif({ VoiceLang.appliesTo(voiceEngine) }) {
                segRow("globe", Tr.t("settings.row.voiceLang"),
                    options = listOf(
                        Triple(Tr.t("settings.voiceLang.zh"), { voiceLang == VoiceLang.Chinese }) { pickVoiceLang(VoiceLang.Chinese) },
                        Triple(Tr.t("settings.voiceLang.en"), { voiceLang == VoiceLang.English }) { pickVoiceLang(VoiceLang.English) },
                    )).invoke(this)
            }
        }.invoke(this)
    }

    /**
     * Lists every selectable engine, then appends System only if it is the current engine. The
     * list is built when the group is built, so whether System appears reflects voiceEngine at
     * that moment.
     */
    private fun engineOptions(ctx: SettingsPage): List<Triple<String, () -> Boolean, () -> Unit>> {
        val out = ArrayList<Triple<String, () -> Boolean, () -> Unit>>()
        for (e in VoiceEngine.SELECTABLE) {
            out.add(Triple(Tr.t("settings.voiceEngine.${e.name}"), { ctx.voiceEngine == e }) { ctx.pickVoiceEngine(e) })
        }
        // The system engine is only listed while it is the current choice.
        if (ctx.voiceEngine == VoiceEngine.System) {
            out.add(Triple(Tr.t("settings.voiceEngine.System"), { ctx.voiceEngine == VoiceEngine.System }) {
                ctx.pickVoiceEngine(VoiceEngine.System)
            })
        }
        return out
    }

    /**
     * Outlined capsule whose border and label share the given colour; the tap runs onClick.
     */
    private fun pillButton(label: String, color: Color, onClick: () -> Unit): ViewBuilder = {
        View {
            attr {
                height(30f); padding(left = 14f, right = 14f); borderRadius(15f)
                margin(left = 8f)
                border(Border(1f, BorderStyle.SOLID, color))
                justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
            }
            event { click { onClick() } }
            Text {
                attr { text(label); fontSize(Sk.FONT_CAPTION); color(color) }
            }
        }
    }

    private fun renderSessionGroup(): ViewBuilder = {
        groupCard(Tr.t("settings.grp.session")) {
            // The toggle inverts the stored value, not the local mirror, then writes it back and
            // mirrors it so the switch redraws at once.
            switchRow("todo", Tr.t("settings.row.todoPill"), on = { todoZone }) {
                val next = !BrasaVex.settings.value.todoZone
                BrasaVex.updateSettings { it.copy(todoZone = next) }; todoZone = next
            }.invoke(this)
        }.invoke(this)
    }

    private fun renderPerfGroup(): ViewBuilder = {
        groupCard(Tr.t("settings.grp.perf")) {
            switchRow("font", Tr.t("settings.row.liteMotion"), on = { liteMotion }) {
                val next = !BrasaVex.settings.value.liteMotion
                BrasaVex.updateSettings { it.copy(liteMotion = next) }; liteMotion = next
            }.invoke(this)
            switchRow("list", Tr.t("settings.row.virtualList"), on = { virtualList }) {
                val next = !BrasaVex.settings.value.virtualList
                BrasaVex.updateSettings { it.copy(virtualList = next) }; virtualList = next
            }.invoke(this)
            // Display only; tierText is set from deviceTier on every poll.
            settingRow("info", Tr.t("settings.row.deviceTier"), valueOf = { tierText }).invoke(this)
        }.invoke(this)
    }

    private fun renderAboutGroup(): ViewBuilder = {
        groupCard(Tr.t("settings.grp.about")) {
            settingRow("info", Tr.t("settings.row.version"), valueOf = { appVersionLine() }).invoke(this)
            settingRow("plug", Tr.t("settings.row.protocol"), valueOf = { Rpc.PROTOCOL_VERSION }).invoke(this)
            // Opening the panel loads the crash text at that moment. Closing it leaves crashText
            // unchanged, and each reopen reloads it, falling back to the no-record text.
            settingRow("trash", Tr.t("settings.row.crashLog"), valueOf = { crashBrief },
                chev = true,
                onClick = {
                    showCrash = !showCrash
                    if (showCrash) crashText = BrasaVex.lastCrash() ?: Tr.t("settings.crash.noRecord")
                }).invoke(this)
            vif({ showCrash }) {
                View {
                    attr { flexDirection(FlexDirection.COLUMN); padding(left = 14f, bottom = 12f, right = 14f) }
                    Text {
                        // At most 12 lines are shown, and longer text is cut at the tail.
                        attr { text(crashText); fontSize(Sk.FONT_CAPTION); lineHeight(16f); fontFamily("monospace"); color(th.labelTertiary); lines(12); textOverFlowTail() }
                    }
                    View {
                        attr {
                            height(34f); margin(top = 10f); borderRadius(10f)
                            backgroundColor(th.bgLayer1); justifyContent(FlexJustifyContent.CENTER)
                            alignItems(FlexAlign.CENTER)
                        }
                        // Sets crashBrief and crashText directly so the row and panel change
                        // without waiting for the next poll.
                        event { click { BrasaVex.clearLastCrash(); crashBrief = Tr.t("settings.crash.no"); crashText = Tr.t("settings.crash.cleared") } }
                        Text { attr { text(Tr.t("settings.clear")); fontSize(Sk.FONT_SECONDARY); color(th.danger) } }
                    }
                }
            }
        }.invoke(this)
    }

    private fun renderAccountGroup(): ViewBuilder = {
        groupCard(Tr.t("settings.grp.account")) {
            settingRow("key", Tr.t("settings.row.pwd"), chev = true,
                onClick = { pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("Password") }).invoke(this)
            View {
                attr { height(52f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); padding(left = 14f, right = 14f) }
                // The whole row is the target: logout runs first, then the settings page closes.
                event { click { BrasaVex.logout(); pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage() } }
                View {
                    attr { width(28f); height(28f); borderRadius(8f); backgroundColor(Color(0x1AEC1313)); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                    icon("logout", th.danger, 16f)
                }
                Text { attr { text(Tr.t("settings.signOut")); fontSize(15f); fontWeightBold(); color(th.danger); margin(left = 12f) } }
            }
        }.invoke(this)
    }

    /**
     * Puts a caption above a rounded card and runs content inside the card's column container, so
     * rows stack inside it.
     */
    private fun groupCard(title: String, content: ViewBuilder): ViewBuilder = {
        View {
            attr { flexDirection(FlexDirection.COLUMN); margin(top = 12f) }
            Text {
                attr {
                    text(title); fontSize(12f); color(th.labelTertiary)
                    margin(left = 4f, bottom = 6f)
                }
            }
            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    backgroundColor(th.bgLayer2); borderRadius(16f)
                    hairline(th.borderL1)
                }
                content()
            }
        }
    }

    /**
     * Fixed 28x28 rounded tile with the named icon at 16.
     */
    private fun rowIcon(name: String): ViewBuilder = {
        View {
            attr {
                width(28f); height(28f); borderRadius(8f)
                backgroundColor(th.hover)
                justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
            }
            icon(name, th.labelSecondary, 16f)
        }
    }

    /**
     * valueOf is invoked inside attr, so a lambda reading an observable keeps the value text live.
     * A click handler is attached only when onClick is given. The value is limited to one line
     * within 160 wide. A 0.5-high divider inset by 14 follows every row as a sibling.
     */
    private fun settingRow(
        icon: String, title: String, sub: String? = null, valueOf: (() -> String)? = null,
        chev: Boolean = false, onClick: (() -> Unit)? = null,
    ): ViewBuilder = {
        View {
            attr {
                minHeight(50f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                padding(8f, 14f, 8f, 14f)
            }
            if (onClick != null) event { click { onClick() } }
            rowIcon(icon).invoke(this)
            View {
                attr { flex(1f); flexDirection(FlexDirection.COLUMN); margin(left = 12f) }
                Text { attr { text(title); fontSize(14f); color(th.labelPrimary) } }
                if (sub != null) Text {
                    attr { text(sub); fontSize(Sk.FONT_CAPTION); color(th.labelTertiary); margin(top = 2f); lines(2); textOverFlowTail() }
                }
            }
            valueOf?.let { v ->
                Text { attr { text(v()); fontSize(13f); color(th.labelTertiary); maxWidth(160f); lines(1); textOverFlowTail() } }
            }
            if (chev) {
                View {
                    attr { margin(left = 6f) }
                    icon("chevron_right", th.labelCaption, 14f)
                }
            }
        }
        View { attr { height(0.5f); backgroundColor(th.borderL1); margin(left = 14f) } }
    }

    /**
     * The whole row toggles. The 24-wide knob sits in a 46-wide track at left 20 when on (46 − 24
     * − 2) and at left 2 when off, giving a 2-wide inset on either side.
     */
    private fun switchRow(icon: String, title: String, sub: String? = null, on: () -> Boolean, onToggle: () -> Unit): ViewBuilder = {
        View {
            attr {
                minHeight(50f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                padding(8f, 14f, 8f, 14f)
            }
            event { click { onToggle() } }
            rowIcon(icon).invoke(this)
            View {
                attr { flex(1f); flexDirection(FlexDirection.COLUMN); margin(left = 12f) }
                Text { attr { text(title); fontSize(14f); color(th.labelPrimary) } }
                if (sub != null) Text {
                    attr { text(sub); fontSize(Sk.FONT_CAPTION); color(th.labelTertiary); margin(top = 2f); lines(2); textOverFlowTail() }
                }
            }
            View {
                attr {
                    width(46f); height(28f); borderRadius(14f)
                    backgroundColor(if (on()) th.brand else th.borderL2)
                    justifyContent(FlexJustifyContent.CENTER)
                }
                View {
                    attr {
                        width(24f); height(24f); borderRadius(12f)
                        backgroundColor(th.bgBase)
                        margin(left = if (on()) 20f else 2f)
                    }
                }
            }
        }
        View { attr { height(0.5f); backgroundColor(th.borderL1); margin(left = 14f) } }
    }

    /**
     * Each option's predicate is read in attr for both background and text colour, so the
     * highlight follows the observable it checks.
     */
    internal fun segRow(icon: String, title: String, sub: (() -> String)? = null, options: List<Triple<String, () -> Boolean, () -> Unit>>): ViewBuilder = {
        View {
            attr {
                minHeight(50f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                padding(8f, 14f, 8f, 14f)
            }
            rowIcon(icon).invoke(this)
            Text { attr { text(title); fontSize(14f); color(th.labelPrimary); margin(left = 12f) } }
            View {
                // Flexible spacer that pushes the segment group to the row's right edge.
                attr { flex(1f) }
            }
            View {
                // Registers the segment container for the poll loop's frame printing.
                ref { r -> dbgSegRefs.add(title to r) }
                attr {
                    flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                    backgroundColor(th.hover); borderRadius(12f); padding(3f)
                    hairline(th.borderL1)
                }
                for ((label, on, tap) in options) {
                    View {
                        attr {
                            height(30f); borderRadius(9f)
                            justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                            padding(left = 10f, right = 10f); margin(left = 2f, right = 2f)
                            backgroundColor(if (on()) th.brand else Color.TRANSPARENT)
                        }
                        event { click { tap() } }
                        Text {
                            attr { text(label); fontSize(12f); fontWeightBold(); color(if (on()) th.onBrand else th.labelSecondary) }
                        }
                    }
                }
            }
        }
        View { attr { height(0.5f); backgroundColor(th.borderL1); margin(left = 14f) } }
    }

    /**
     * trackW is computed once, when the builder is created, from the page width. For example, a
     * 390-wide page gives 390 − 70 − 16 − 14 = 290.
     */
    private fun fontSliderBlock(): ViewBuilder {
        // Equals page padding 16 plus block padding 14 plus the slider row's left margin 40, so it
        // is the track's page x.
        val trackLeft = 70f
        // Track runs from trackLeft to the card's right edge (page and card paddings).
        val trackW = pagerData.pageViewWidth - trackLeft - 16f - 14f

        // Maps a touch x onto 12..18pt and stores it when it changed.
        fun pick(pageX: Float) {
            val frac = ((pageX - trackLeft) / trackW).coerceIn(0f, 1f)
            // Six equal steps above 12. For example, with trackW 290, pageX 215 gives frac 0.5,
            // then 3, then 15pt; any x left of the track clamps to 12.
            val pt = ((6 * frac).roundToInt() + 12).coerceIn(12, 18)
            // Skipping unchanged values means a drag within one step does not write settings again
            // on every touchMove.
            if (pt != BrasaVex.settings.value.fontPt) {
                BrasaVex.updateSettings { it.copy(fontPt = pt) }
                fontPt = pt
            }
        }

        // Inverse of pick's mapping; for example, 15pt gives 0.5.
        fun fracNow() = (fontPt - 12) / 6f

        return {
            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    padding(12f, 14f, 12f, 14f)
                }
                View {
                    attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
                    rowIcon("font").invoke(this)
                    Text {
                        attr {
                            text(Tr.t("settings.row.fontSize")); fontSize(14f); color(th.labelPrimary)
                            margin(left = 12f); flex(1f)
                        }
                    }
                    Text {
                        attr { text("${fontLabel(fontPt)} · ${fontPt}pt"); fontSize(13f); color(th.labelTertiary) }
                    }
                }
                View {
                    attr {
                        height(28f); margin(top = 10f, left = 40f)
                        flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                    }
                    event {
                        touchDown { p -> pick(p.pageX) }
                        touchMove { p -> pick(p.pageX) }
                        touchUp { p ->
                            pick(p.pageX)
                            // A rebuild is requested only when the finger lifts, not on every move
                            // during the drag.
                            rebuildSoon()
                        }
                    }
                    View {
                        attr { width(trackW); height(4f); borderRadius(2f); backgroundColor(th.borderL2) }
                    }
                    View {
                        attr {
                            // Top 12 centres the 4-high fill in the 28-high row.
                            absolutePosition(top = 12f, left = 0f)
                            width(fracNow() * trackW); height(4f); borderRadius(2f)
                            backgroundColor(th.brand)
                        }
                    }
                    View {
                        attr {
                            // Top 3 centres the 22-high thumb, and subtracting 11 centres it on
                            // the fill's end. For example, 12pt gives left −11, and 18pt with
                            // trackW 290 gives 279.
                            absolutePosition(top = 3f, left = (fracNow() * trackW - 11f).coerceAtLeast(-11f))
                            width(22f); height(22f); borderRadius(11f)
                            backgroundColor(th.bgBase); hairline(th.borderL3)
                        }
                    }
                }
                View {
                    attr {
                        flexDirection(FlexDirection.ROW); justifyContent(FlexJustifyContent.SPACE_BETWEEN)
                        margin(top = 2f, left = 40f)
                    }
                    // Three fixed labels are spread across the row; one is highlighted only when
                    // fontPt equals its value exactly, so 12, 15, 17 and 18 highlight none.
                    for ((pt, label) in listOf(
                        13 to Tr.t("settings.font.small"),
                        14 to Tr.t("settings.font.standard"),
                        16 to Tr.t("settings.font.large"),
                    )) {
                        Text {
                            attr {
                                text(label); fontSize(Sk.FONT_CAPTION)
                                color(if (fontPt == pt) th.brand else th.labelCaption)
                            }
                        }
                    }
                }
                Text {
                    attr {
                        text(Tr.t("settings.row.fontSizeSub")); fontSize(Sk.FONT_BODY); lineHeight(Sk.FONT_BODY_LINE)
                        color(th.labelPrimary); margin(top = 10f, left = 40f)
                    }
                }
            }
        }
    }

    /**
     * Buckets are 12 and 13 small, 14 standard, 15 plus, and 16 to 18 large.
     */
    private fun fontLabel(pt: Int): String = when {
        pt <= 13 -> Tr.t("settings.font.small")
        pt == 14 -> Tr.t("settings.font.standard")
        pt <= 15 -> Tr.t("settings.font.plus")
        else -> Tr.t("settings.font.large")
    }

    /**
     * syncConnAndDark reads the mode from BrasaVex.settings rather than from themeMode, so the settings
     * update must come first.
     */
    private fun pickTheme(mode: ThemeMode) {
        BrasaVex.updateSettings { it.copy(themeMode = mode) }
        themeMode = mode; syncConnAndDark()
    }
    /**
     * Stores then mirrors the choice; the voice-language row's vif reacts to the mirrored field.
     */
    private fun pickVoiceEngine(engine: VoiceEngine) {
        BrasaVex.updateSettings { it.copy(voiceEngine = engine) }
        voiceEngine = engine
    }
    private fun pickVoiceLang(lang: VoiceLang) {
        BrasaVex.updateSettings { it.copy(voiceLang = lang) }
        voiceLang = lang
    }
    /**
     * Stores the chosen mode, then mirrors it so the segment highlight moves at once.
     */
    private fun pickChatDisplay(display: ChatDisplay) {
        BrasaVex.updateSettings { it.copy(chatDisplay = display) }
        chatDisplay = display
    }
}
