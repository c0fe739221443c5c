/*
 * Renders the session drawer in two forms: a slide-in overlay panel, and an embedded sidebar for
 * the two-pane layout. Both forms share the same header, action bars, session or search list, view
 * options and footer builders, which take a width and a flag for whether taps close the drawer.
 * The overlay's position lives in drawerX, where 0 is fully open and minus the panel width is
 * fully closed. A live edge drag moves it directly; otherwise a decaying spring moves it one timer
 * tick at a time toward the target set by drawerOpen. drawerMounted keeps the overlay in the tree
 * until a closing spring settles, and drawerSpringTicking keeps only one timer chain alive. The
 * physical back key closes whichever overlay overlayDepth reports as topmost.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.PaneLayout
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.springStep
import com.brasavex.app.platform.appVersionLine
import com.brasavex.app.protocol.Rpc
import com.brasavex.app.session.SessionSearch
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs

/** Drawer backdrop + slide-in panel, kept mounted while closing. */
fun MainPage.renderDrawerOverlay(): ViewBuilder {
    return {
        // The overlay depends on drawerMounted rather than drawerOpen, so it stays visible while
        // the closing spring runs. stepDrawerSpring clears drawerMounted only once the panel has
        // settled at the closed position.
        vif({ drawerMounted }) {
            println("[SK] drawer mount")
            View {
                attr {
                    absolutePosition(0f, 0f, 0f, 0f)
                    flexDirection(FlexDirection.COLUMN)
                }
                // scrim: dimmed, tap to close
                View {
                    attr {
                        absolutePosition(0f, 0f, 0f, 0f)
                        backgroundColor(th.dimOverlay)
                        val panel = drawerPanelW()
                        // The scrim fades with the panel position. With a 300 px panel, drawerX of
                        // -300 gives opacity 0, -150 gives 0.5 and 0 gives 1. The clamp absorbs
                        // any spring overshoot past either end.
                        opacity(((drawerX + panel) / panel).coerceIn(0f, 1f))
                    }
                    event { click { closeDrawer() } }
                }
                // panel: full screen height
                View {
                    attr {
                        absolutePosition(0f, 0f, 0f)
                        width(drawerPanelW())
                        height(pagerData.pageViewHeight)
                        backgroundColor(th.sidebarBg)
                        // The transform shifts the panel horizontally by drawerX, so 0 shows it
                        // fully and minus the panel width slides it entirely out of view.
                        transform(Translate(0f, 0f, drawerX))
                    }
                    // These builders are called without a width, so each falls back to
                    // drawerPanelW() and keeps its default of closing the drawer after a tap.
                    renderDrawerHeader()(this)
                    drawerNewChatBar()(this)
                    drawerSkillBar()(this)
                    // workspace row under the nav triple
                    renderWorkspaceRow()(this)
                    // flex(1f) gives the list all the height left between the fixed top bars and
                    // the view options and footer.
                    Scroller {
                        attr { flex(1f) }
                        View {
                            attr { flexDirection(FlexDirection.COLUMN) }
                            // The two vif branches test opposite values of searchUi.open, so the
                            // session rows and the search results never render together.
                            vif({ !searchUi.open }) { renderDrawerRows()(this) }
                            // search list swaps in inside the same scroller
                            vif({ searchUi.open }) {
                                vforIndex({ searchUi.rows }) { row, _, _ ->
                                    renderSearchListRow(row)(this)
                                }
                            }
                        }
                    }
                    renderViewOptions()(this)
                    renderDrawerFooter()(this)
                }
            }
        }
    }
}

/** Drawer-host dialogs. */
fun MainPage.renderDrawerDialogs(): ViewBuilder {
    // Invokes each dialog builder into the same parent so the dialogs are hosted next to the
    // drawer.
    return {
        renderNewWorkspaceDialog()(this)
        renderActionSheet()(this)
        renderSessionProducedSheet()(this)
    }
}

// ── TWO_PANE embedded sidebar ─────────────────────────────────────────────────

/** Column-embedded sidebar host for the two-pane layout. */
fun MainPage.renderSidebar(): ViewBuilder {
    return {
        View {
            attr {
                width(sideWNow())
                backgroundColor(th.sidebarBg)
                flexDirection(FlexDirection.COLUMN)
                overflow(true)
            }
            // Every sidebar builder gets sideWNow() as its width and false for its close flag.
            // That hides the close button, and taps leave the sidebar in place.
            renderDrawerHeader(sideWNow(), false)(this)
            drawerNewChatBar(false)(this)
            drawerSkillBar(false)(this)
            // workspace row
            renderWorkspaceRow(sideWNow())(this)
            // The list area has the same structure as the overlay's, so search and session rows
            // behave alike in both forms.
            Scroller {
                attr { flex(1f) }
                View {
                    attr { flexDirection(FlexDirection.COLUMN) }
                    vif({ !searchUi.open }) { renderDrawerRows(sideWNow(), false)(this) }
                    vif({ searchUi.open }) {
                        vforIndex({ searchUi.rows }) { row, _, _ ->
                            renderSearchListRow(row, sideWNow(), false)(this)
                        }
                    }
                }
            }
            renderViewOptions(sideWNow())(this)
            renderDrawerFooter(sideWNow(), false)(this)
        }
    }
}

// ── Drawer sections ───────────────────────────────────────────────────────────

/** Drawer top bar — brand icon + wordmark + optional close button.
 *  [panelW] null = the slide-in drawer width (drawerPanelW). */
fun MainPage.renderDrawerHeader(panelW: Float? = null, showClose: Boolean = true): ViewBuilder {
    return {
        View {
            attr {
                // A null width means the overlay drawer, whose width comes from drawerPanelW().
                width(panelW ?: drawerPanelW())
                padding(14f, 16f, 12f, 8f)
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
            }
            Image {
                attr {
                    width(30f)
                    height(29f)
                    src(ImageUri.commonAssets("brand-icon.png"))
                    resizeContain()
                }
            }
            Image {
                attr {
                    // A zero width with flex 1 lets the wordmark fill whatever space the icon and
                    // optional close button leave over.
                    width(0f)
                    height(22f)
                    flex(1f)
                    margin(left = 8f)
                    src(ImageUri.commonAssets("brand-wordmark.png"))
                    resizeContain()
                }
            }
            // close button — only inside the slide-in drawer
            if (showClose) {
                View {
                    attr {
                        width(40f); height(40f)
                        justifyContent(FlexJustifyContent.CENTER)
                        alignItems(FlexAlign.CENTER)
                    }
                    event { click { closeDrawer() } }
                    icon("close", th.labelTertiary, 14f)
                }
            }
        }
    }
}

/** New chat — new-session glyph + label; starts a new top-level session.
 *  [closeAfter] false → persistent sidebar (the drawer is not closed). */
fun MainPage.drawerNewChatBar(closeAfter: Boolean = true): ViewBuilder {
    return {
        View {
            attr {
                height(38f)
                margin(left = 14f, right = 14f, bottom = 8f)
                borderRadius(12f)
                border(Border(1f, BorderStyle.SOLID, th.borderL2))
                backgroundColor(th.bgLayer3)
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                // brand 图标 + 文字, 整组居中
                justifyContent(FlexJustifyContent.CENTER)
            }
            event {
                click {
                    println("[SK] drawer new chat")
                    // The parent link is cleared first, so the new session is created as
                    // top-level.
                    childParentSession = ""     // top-level session, not a child of the current parent
                    BrasaVex.newSession()
                    // When closeAfter is false, the persistent sidebar stays on screen after a new
                    // chat starts.
                    if (closeAfter) closeDrawer()
                }
            }
            icon("new_session", th.brand, 15f)
            Text {
                attr {
                    text(Tr.t("drawer.newChat"))
                    fontSize(Sk.scale * 14f)
                    fontWeightBold()
                    color(th.labelPrimary)
                    margin(left = 6f)
                }
            }
        }
    }
}

/** Skills — same affordance as 新对话：launches Skills page directly.
 *  [closeAfter] false keeps the persistent sidebar open. */
fun MainPage.drawerSkillBar(closeAfter: Boolean = true): ViewBuilder {
    return {
        View {
            attr {
                height(38f)
                margin(left = 14f, right = 14f, bottom = 8f)
                borderRadius(12f)
                border(Border(1f, BorderStyle.SOLID, th.borderL2))
                backgroundColor(th.bgLayer3)
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                justifyContent(FlexJustifyContent.CENTER)
            }
            event {
                click {
                    println("[SK] drawer skills")
                    // The drawer starts its closing spring before the Skills page is pushed
                    // through the router module.
                    if (closeAfter) closeDrawer()
                    getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("Skills")
                }
            }
            icon("skill", th.brand, 15f)
            Text {
                attr {
                    text(Tr.t("drawer.skills"))
                    fontSize(Sk.scale * 14f)
                    fontWeightBold()
                    color(th.labelPrimary)
                    margin(left = 6f)
                }
            }
        }
    }
}

// ── Session rows ──────────────────────────────────────────────────────────────

/** Session row — running indicator, title and relative update time; tap opens, long-press shows the menu. */
fun MainPage.renderSessionRow(s: SessionModel, closeAfter: Boolean = true): ViewBuilder {
    return {
        View {
            attr {
                padding(11f, 16f, 11f, 16f)
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                borderRadius(10f)
                margin(left = 6f, right = 6f)
                // Only the row whose id matches currentSessionId gets the active background. Every
                // other row gets a zero colour value, which leaves its background clear.
                backgroundColor(if (currentSessionId == s.sessionId) th.active else Color(0))
            }
            event {
                click {
                    // open as a top-level session — never inherit a stale parent.
                    childParentSession = ""
                    // The session opens scrolled to its latest content, again with the parent link
                    // cleared.
                    openSessionToLatest(s.sessionId)
                    if (closeAfter) closeDrawer()
                }
                // long-press opens the session menu
                longPress { openSessionMenu(s.sessionId, s.title) }
            }
            // The running indicator and its 8 px spacer show only while s.running is true. While
            // running, the title is also drawn in the brand colour.
            vif({ s.running }) {
                View {
                    attr {
                        flexDirection(FlexDirection.ROW)
                        alignItems(FlexAlign.CENTER)
                    }
                    ongoingMatrix(10f)(this)
                    // keep 8px gap so title doesn't hug the matrix
                    View { attr { width(8f) } }
                }
            }
            Text {
                attr {
                    flex(1f)
                    // ifBlank swaps an empty or whitespace-only title for the localized
                    // placeholder.
                    text(s.title.ifBlank { Tr.t("session.blankTitle") })
                    fontSize(14f)
                    lines(1)
                    textOverFlowTail()
                    color(if (s.running) th.brand else th.labelPrimary)
                }
            }
            Text {
                attr {
                    // The relative time is measured from the current clock and formatted for the
                    // active locale.
                    text(SessionSearch.relativeTime(s.updatedAt, BrasaVex.nowMs(), Tr.locale()))
                    fontSize(Sk.FONT_CAPTION)
                    color(th.labelCaption)
                    margin(left = 8f)
                }
            }
        }
    }
}

/** Drawer footer — hairline + 3 icon|label columns (files, settings, logout) + centred version line.
 *  Logout is the destructive action and is danger-coloured. */
fun MainPage.renderDrawerFooter(panelW: Float? = null, closeAfter: Boolean = true): ViewBuilder {
    // ftool is a local builder for one footer column. flex(1f) splits the row width equally among
    // the three columns, and danger switches both icon and label to the danger colour.
    fun ftool(iconName: String, label: String, danger: Boolean, onClick: () -> Unit): ViewBuilder = {
        View {
            attr {
                flex(1f)
                flexDirection(FlexDirection.COLUMN)
                alignItems(FlexAlign.CENTER)
                padding(top = 8f, bottom = 6f)
                borderRadius(14f)
            }
            event { click { onClick() } }
            icon(iconName, if (danger) th.danger else th.labelSecondary, 20f)
            Text {
                attr {
                    text(label)
                    fontSize(Sk.FONT_CAPTION)
                    color(if (danger) th.danger else th.labelSecondary)
                    margin(5f)
                }
            }
        }
    }

    return {
        View {
            attr {
                width(panelW ?: drawerPanelW())
                padding(6f, 10f, 14f, 10f)
            }
            View {
                attr {
                    height(Sk.HAIRLINE)
                    backgroundColor(th.borderL2)
                    margin(bottom = 8f)
                }
            }
            View {
                attr { flexDirection(FlexDirection.ROW) }
                ftool("folder", Tr.t("footer.files"), false) {
                    if (closeAfter) closeDrawer()
                    openFileBrowser()
                }.invoke(this)
                ftool("settings", Tr.t("footer.settings"), false) {
                    if (closeAfter) closeDrawer()
                    getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("Settings")
                }.invoke(this)
                // Logout ignores closeAfter and never calls closeDrawer.
                ftool("logout", Tr.t("footer.logout"), true) {
                    BrasaVex.logout()
                }.invoke(this)
            }
            Text {
                attr {
                    // The version line fills a localized template with the app version and the
                    // protocol version.
                    text(Tr.f("drawer.versionLine", appVersionLine(), Rpc.PROTOCOL_VERSION))
                    fontSize(Sk.FONT_CAPTION)
                    color(th.labelCaption)
                    margin(top = 8f)
                    textAlignCenter()
                }
            }
        }
    }
}

/** Edge swipe opens the drawer, or in the two-pane layout reveals a hidden sidebar (never hides it).
 *  Open sheets, the file browser or a preview block it. */
fun MainPage.onDrawerSwipe() {
    // A swipe acts only when phase is 2 and the drawer is not already open.
    if (phase != 2 || drawerOpen) return                 // already open → swiping is a no-op
    // The two-pane check runs before the overlay checks, so open sheets, the file browser or a
    // preview do not stop the sidebar from being revealed.
    if (layoutModeNow() == PaneLayout.TWO_PANE) {
        if (!sideOpen) toggleSide()                      // show-if-hidden, never hide
        return
    }
    if (stripSheetOpen || showFileBrowser || previewState != null) return
    println("[SK] drawer open by swipe")
    // 1200 becomes the starting spring velocity, but openDrawer applies it only when no spring
    // chain is already running.
    openDrawer(1200f)
}

// ── gestures (decaying spring) ────────────────────────────────────────────────

/** Live edge drag: follows the finger offset [dx] and records the velocity [vx]. */
fun MainPage.onDrawerDrag(dx: Float, vx: Float) {
    // Dragging is limited to the single-pane overlay and to phase 2.
    if (phase != 2 || layoutModeNow() == PaneLayout.TWO_PANE) return
    if (stripSheetOpen || showFileBrowser || previewState != null) return
    val w = drawerPanelW()
    // The first drag event of a gesture sets up its state. Later events skip this block and only
    // update the position.
    if (!drawerDragging) {
        if (dx <= 0f && !drawerMounted) return           // leftward noise while closed → ignore
        drawerDragging = true
        // Grabbing a panel that is already partly visible continues from its current drawerX.
        // Otherwise the drag starts from the fully closed position.
        drawerDragBase = if (drawerMounted) drawerX else -w
        // The starting offset is recorded so the panel moves by how far the finger has travelled
        // since this event, not by the absolute gesture offset.
        drawerDragDx0  = dx
        drawerMounted  = true
        drawerSpringTicking = false                      // a releasing spring must not fight the finger
    }
    // Example with a 300 px panel: base -300, start offset 20, current offset 170 gives -300 + 150
    // = -150. The result is clamped between -300 and 0.
    drawerX = (drawerDragBase + (dx - drawerDragDx0)).coerceIn(-w, 0f)
    drawerVel = vx                                       // seeds the release spring
    // Dragging can set drawerOpen to true but never back to false; only the release decides the
    // final state.
    if (drawerX > -w + 1f) drawerOpen = true             // moved past the closed edge → mark open
}

/** Release: a flick faster than 0.6 × panel width decides, else the half-way line; then the decaying spring. */
fun MainPage.onDrawerRelease(vx: Float) {
    // A release with no drag in progress is ignored.
    if (!drawerDragging) return
    if (layoutModeNow() == PaneLayout.TWO_PANE) { drawerDragging = false; return }   // drag ended by layout flip
    drawerDragging = false
    val w = drawerPanelW()
    drawerVel = vx
    // Example with a 300 px panel: the flick threshold is 180. vx of 200 opens and -200 closes. vx
    // of 50 with drawerX at -100 opens, because -100 is past the -150 half-way line.
    drawerOpen = when {
        vx >  0.60f * w -> true
        vx < -0.60f * w -> false
        else            -> drawerX > -w * 0.5f
    }
    // The drag start cleared drawerSpringTicking, so this starts a new chain that carries the
    // release velocity toward the chosen target.
    scheduleDrawerSpring(true)
}

// ── physical-back depth dispatcher (topmost first) ────────────────────────────

fun MainPage.overlayDepth(): Int = when {
    voiceActive                                         -> 6   // discard the in-flight voice take
    previewState != null                                -> 5
    showFileBrowser                                     -> 4
    sheetUi.open || stripSheetOpen || producedSheetOpen -> 3
    searchUi.open                                       -> 2
    drawerOpen || drawerMounted                         -> 1
    else                                                -> 0
}

/**
 * Each back press closes only the topmost layer that overlayDepth reports.
 */
fun MainPage.onHostBack() {
    when (overlayDepth()) {
        6 -> { println("[SK] back: discard voice");  discardVoiceInput() }
        5 -> { println("[SK] back: close preview");  closeFilePreview() }
        4 -> { println("[SK] back: close files");    showFileBrowser = false }
        // Depth 3 closes all three sheet kinds together, because any one of them produces the same
        // depth.
        3 -> { println("[SK] back: close sheet");    sheetUi.close(); stripSheetOpen = false; producedSheetOpen = false }
        2 -> { println("[SK] back: close search");   searchUi.cancel() }
        1 -> { println("[SK] back: close drawer");   closeDrawer() }
        // At depth 0 this function does nothing.
        0 -> Unit
    }
}

// ── spring helpers ────────────────────────────────────────────────────────────

fun MainPage.drawerPanelW(): Float = pagerData.pageViewWidth * 0.78f

fun MainPage.openDrawer(velocity: Float = 0f) {
    // The call returns early only when the drawer is both open and mounted. An open but unmounted
    // drawer still gets mounted and animated.
    if (phase != 2 || (drawerOpen && drawerMounted)) return
    drawerOpen = true
    drawerMounted = true
    // If a spring is already moving, its current velocity is kept and only its target changes, so
    // the motion stays continuous.
    if (!drawerSpringTicking) drawerVel = velocity
    scheduleDrawerSpring(true)
}

fun MainPage.closeDrawer(velocity: Float = 0f) {
    // drawerMounted is left as it is here; stepDrawerSpring unmounts the overlay once the panel
    // reaches the closed position.
    if (!drawerOpen && !drawerMounted) return
    drawerOpen = false
    if (!drawerSpringTicking) drawerVel = velocity
    scheduleDrawerSpring(true)
}

fun MainPage.scheduleDrawerSpring(first: Boolean = false) {
    // Prevents a second timer chain: a running chain picks up the new target. first = true runs
    // the first step with no delay.
    if (drawerSpringTicking) return
    drawerSpringTicking = true
    // The first step runs with no delay when first is true; otherwise it waits one spring
    // interval.
    setTimeout(pagerId, if (first) 0 else DRAWER_SPRING_STEP_MS) { stepDrawerSpring() }
}

fun MainPage.stepDrawerSpring() {
    // If the page is gone, the chain stops and the ticking flag is cleared.
    if (!pageAlive) { drawerSpringTicking = false; return }
    // An active drag ends the chain and leaves drawerX to the finger.
    if (drawerDragging) { drawerSpringTicking = false; return }          // a new drag owns the motion
    // Each step uses the fixed timer interval, in seconds, as its time step rather than measuring
    // the real time that elapsed.
    val dt = DRAWER_SPRING_STEP_MS / 1000f
    // The target is recomputed on every step, so changing drawerOpen in mid-motion turns the same
    // chain around.
    val target = if (drawerOpen) 0f else -drawerPanelW()
    // springStep returns the next position and velocity using the spring constants DRAWER_SPRING_K
    // and DRAWER_SPRING_C.
    val st = springStep(drawerX, drawerVel, target, dt, DRAWER_SPRING_K, DRAWER_SPRING_C)
    drawerX = st.x; drawerVel = st.v
    // The spring counts as settled once it is within half a pixel of the target and its speed is
    // under 10. It then snaps exactly to the target and stops.
    if (abs(target - drawerX) < 0.5f && abs(drawerVel) < 10f) {
        drawerX = target; drawerVel = 0f
        drawerSpringTicking = false
        // Only a drawer that has settled closed is unmounted, which removes the overlay from the
        // tree.
        if (!drawerOpen) drawerMounted = false
        return
    }
    // The chain reschedules itself directly, because drawerSpringTicking is still true and
    // scheduleDrawerSpring would return without starting a timer.
    setTimeout(pagerId, DRAWER_SPRING_STEP_MS) { stepDrawerSpring() }
}
