/*
 * Builds the home chat screen as MainPage extension functions that each return a builder lambda,
 * which the caller runs inside a container, for example renderTopBar()(). renderHome and
 * renderHomeTwoPane both go through renderHomeMain, which stacks the top bar, the strip, up to
 * three conditional banners, the chat area, and then either the question seat or the composer.
 * Every piece reads shared MainPage state such as phase, connError, drawerHint, childParentSession
 * and the chat flags, and taps either write that state or call BrasaVex. The phase values act as a
 * three-way code: 1 shows connecting text, 2 lets the drawer open, and 3 turns the error banner
 * and danger colors on.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.clearLastCrash
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.PaneLayout
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/** A centered line of text with optional top/bottom margins. */
internal fun MainPage.textLine(
        text: String,
        size: Float,
        textColor: Color,
        top: Float = 0f,
        bottom: Float = 0f
): ViewContainer<*, *>.() -> Unit = {
        View {
                // The wrapper centers the Text on both axes, while textAlignCenter below centers
                // each wrapped line inside the Text itself, so multi-line text stays centered too.
                attr {
                        margin(top = top, bottom = bottom)
                        justifyContent(FlexJustifyContent.CENTER)
                        alignItems(FlexAlign.CENTER)
                }
                Text {
                        attr {
                                this.text(text)
                                fontSize(size)
                                color(textColor)
                                textAlignCenter()
                        }
                }
        }
}

internal fun MainPage.renderHome(): ViewContainer<*, *>.() -> Unit {
        // The page is captured before the lambda because inside it the receiver is the container,
        // so page.* calls point clearly at MainPage.
        val page = this
        return {
                // The trailing () runs the returned builder against the current container; without
                // it the main column would be built but never added.
                page.renderHomeMain()()
        }
}

/** The main content column (top bar, strip, chat, composer) */
internal fun MainPage.renderHomeMain(): ViewContainer<*, *>.() -> Unit {
    val page = this
    return {
        // Children are added in call order, so the top bar and strip always sit above the banners,
        // and the banners sit above the chat area.
        page.renderTopBar()()
        page.renderStrip()()
        // Back bar, shown while viewing a child (subagent) session.
        vif({ page.childParentSession.isNotEmpty() }) {
                page.renderChildBackBar()()
        }
        // Connection error banner, only while the connection has failed.
        vif({ page.phase == 3 && page.connError.isNotEmpty() }) {
                page.renderConnErrorBar()()
        }
        // Why the drawer didn't open (still connecting / connect error).
        vif({ page.drawerHint.isNotEmpty() }) {
                page.renderDrawerHint()()
        }
        // This host takes the leftover height through flex(1f). It also contains the new-content
        // pill, which is absolutely positioned inside it, so the pill floats over the chat rows.
        View {
            ref { page.questionHostRef = it }
            attr {
                flex(1f)
                width(page.mainWNow())
            }
            vif({ page.chatContentReady }) {
                // The host choice is logged each time this branch builds, which shows which
                // scrolling container is in use.
                val chatHost = if (page.virtualList) "List" else "Scroller"
                println("[SK] chat host=$chatHost")
                // Both hosts get the same scroll and contentSizeChanged handlers and the same
                // chatRows(), so the scroll logic works with either one; the only difference is
                // whether the ref is stored in listRef or scrollerRef.
                if (page.virtualList) {
                    View {
                        attr {
                            flex(1f)
                            width(page.mainWNow())
                            // Rows are laid out while fully transparent, and the fade-in runs as a
                            // 0.16s ease-out when chatRevealed flips. In this branch the fade sits
                            // on a wrapper View; in the Scroller branch it sits on the Scroller
                            // itself.
                            opacity(if (page.chatRevealed) 1f else 0f)
                            animate(Animation.easeOut(0.16f), page.chatRevealed)
                        }
                        List {
                            ref { page.listRef = it }
                            attr {
                                flex(1f)
                                width(page.mainWNow())
                                padding(left = 12f, right = 12f)
                                preloadViewDistance(
                                    600f
                                )
                                // The first load is bounded by CHAT_WINDOW_SIZE, the same constant
                                // the page uses for its chat window.
                                firstContentLoadMaxIndex(
                                        page.CHAT_WINDOW_SIZE
                                )
                            }
                            event {
                                scroll { p -> page.onChatScroll(p) }
                                // Any change in content size, such as a new row or a streaming row
                                // growing, calls stickToBottom with the tag "size"; stickToBottom
                                // decides whether to pin to the bottom.
                                contentSizeChanged { _, _ -> page.stickToBottom("size") }
                            }
                            page.chatRows()()
                        }
                    }
                } else {
                    Scroller {
                        ref { page.scrollerRef = it }
                        attr {
                            flex(1f)
                            width(page.mainWNow())
                            opacity(if (page.chatRevealed) 1f else 0f)
                            animate(Animation.easeOut(0.16f), page.chatRevealed)
                        }
                        event {
                            scroll { p -> page.onChatScroll(p) }
                            contentSizeChanged { _, _ -> page.stickToBottom("size") }
                        }
                        // Without a virtual list, the rows go in one inner column that carries the
                        // same 12-unit horizontal padding the List applies directly.
                        View {
                            attr {
                                flexDirection(FlexDirection.COLUMN)
                                padding(left = 12f, right = 12f)
                            }
                            page.chatRows()()
                        }
                    }
                }
            }
            // This pairs with the vif on chatContentReady, so exactly one of the chat host or the
            // placeholder is present.
            velse {
                // Connecting or empty-state hint while the chat isn't ready.
                View {
                    attr {
                        flex(1f)
                        alignItems(FlexAlign.CENTER)
                    }
                    Text {
                        attr {
                            // Phase 1 shows the connecting text. Any other phase, including a
                            // failed one, shows the empty-state hint, because a failure is
                            // reported by the banner above.
                            text(if (page.phase == 1) Tr.t("chat.connecting") else Tr.t("chat.emptyHint"))
                            fontSize(14f)
                            color(page.th.labelTertiary)
                            margin(top = 140f)
                        }
                    }
                }
            }
            // The pill shows when there is an unseen count or an ongoing stream; for example, a
            // count of 0 while streaming still shows it.
            vif({ page.newContentCount > 0 || page.newContentStreaming }) {
                View {
                    attr {
                        // The pill sits 18 units above the chat bottom inset. Stretching from left
                        // 0 to right 0, with centered justify, places the pill in the horizontal
                        // middle.
                        absolutePosition(bottom = page.chatBottomInset() + 18f)
                        left(0f)
                        right(0f)
                        flexDirection(FlexDirection.ROW)
                        justifyContent(FlexJustifyContent.CENTER)
                    }
                    View {
                        attr {
                            flexDirection(FlexDirection.ROW)
                            alignItems(FlexAlign.CENTER)
                            padding(7f, 14f, 7f, 16f)
                            borderRadius(18f)
                            backgroundColor(page.th.brand)
                        }
                        event { click { page.jumpToNewContent() } }
                        Text {
                            attr {
                                // The label text comes from newContentLabel, which combines the
                                // count and the streaming flag.
                                text(newContentLabel(page.newContentCount, page.newContentStreaming))
                                fontSize(Sk.FONT_SECONDARY)
                                fontWeightBold()
                                color(page.th.onBrand)
                            }
                        }
                    }
                }
            }
        }
        // A non-null questionBatch takes the composer's slot, so the user answers the questions
        // before the composer comes back.
        vif({ page.questionBatch != null }) {
                page.renderQuestionSeat()()
        }
        velse {
                page.renderComposer()()
        }
    }
}

/**
 * Two-pane root: the session sidebar (when open) beside the entire main column, in a
 * side-by-side row instead of a single column.
 */
internal fun MainPage.renderHomeTwoPane(): ViewContainer<*, *>.() -> Unit {
    // The row spans the whole page width. When the sidebar is open it takes its own width first,
    // and the main column's flex(1f) takes what is left. The main column's inner widths come from
    // mainWNow(), so that value has to match the space left after the sidebar.
    val page = this
    return {
        View {
                attr {
                        flex(1f)
                        flexDirection(FlexDirection.ROW)
                        width(page.pagerData.pageViewWidth)
                }
                // Session sidebar, hidden when toggled off via ☰.
                vif({ page.sideOpen }) {
                        page.renderSidebar()()
                }
                View {
                        attr {
                                flex(1f)
                                flexDirection(FlexDirection.COLUMN)
                        }
                        // The whole single-column layout is reused unchanged as the right pane.
                        page.renderHomeMain()()
                }
        }
    }
}

internal fun MainPage.renderTurnStatus(): ViewContainer<*, *>.() -> Unit {
    // The status row is 24 units tall. It adds, in order, the sweep band sized from rowWidth(), a
    // 16×16 box that centers the ongoingMatrix indicator, a 6-unit spacer and the generating
    // label.
    val page = this
    return {
        View {
                attr {
                        height(24f)
                        flexDirection(FlexDirection.ROW)
                        alignItems(FlexAlign.CENTER)
                        overflow(true)
                }
                page.sweepBand(page.rowWidth())()
                View {
                        attr {
                                width(16f)
                                height(16f)
                                justifyContent(FlexJustifyContent.CENTER)
                                alignItems(FlexAlign.CENTER)
                        }
                        page.ongoingMatrix(10f)()
                }
                View { attr { width(6f) } }
                Text {
                        attr {
                                text(Tr.t("chat.generating"))
                                fontSize(Sk.FONT_SECONDARY)
                                color(page.th.labelTertiary)
                        }
                }
        }
    }
}

/** Top bar: ☰ • title • connection dot • produced files • new session. */
internal fun MainPage.renderTopBar(): ViewContainer<*, *>.() -> Unit {
    // The bar is 52 units tall and as wide as the main column. The title's flex(1f) pushes the dot
    // and the icon buttons to the right edge.
    val page = this
    return {
        View {
                attr {
                        height(52f)
                        width(page.mainWNow())
                        flexDirection(FlexDirection.ROW)
                        alignItems(FlexAlign.CENTER)
                        padding(left = 6f, right = 6f)
                }
                // ☰ — toggles the sidebar in two-pane mode, opens the drawer once connected,
                // otherwise explains why it can't.
                View {
                        attr {
                                width(44f)
                                height(44f)
                                justifyContent(FlexJustifyContent.CENTER)
                                alignItems(FlexAlign.CENTER)
                        }
                        event {
                                click {
                                        println("[SK] tap drawer")
                                        // Two-pane mode always toggles the sidebar, whatever the
                                        // phase. In single-pane mode only phase 2 opens the
                                        // drawer; phase 3 shows the error hint, and any other
                                        // phase, for example 1, shows the connecting hint.
                                        if (page.layoutModeNow() == PaneLayout.TWO_PANE) {
                                                page.toggleSide()
                                        } else if (page.phase != 2) {
                                                page.showDrawerHint(
                                                        Tr.t(
                                                                if (page.phase ==
                                                                                3
                                                                )
                                                                        "chat.drawerHintError"
                                                                else
                                                                        "chat.drawerHintConnecting"
                                                        )
                                                )
                                        } else {
                                                page.openDrawer()
                                        }
                                }
                        }
                        icon("menu", page.th.labelPrimary, 22f)
                }
                // Title — one tail-ellipsized line; long-press opens the session settings menu
                Text {
                        attr {
                                flex(1f)
                                lines(1)
                                textOverFlowTail()
                                text(page.currentTitle)
                                fontSize(15f)
                                fontWeightBold()
                                color(page.th.labelPrimary)
                        }
                        // The settings menu opens only on a long press; a plain tap on the title
                        // does nothing.
                        event { longPress { page.openSessionSettingsMenu() } }
                }
                // Connection dot: danger on failure, ok while a turn runs, else the connection
                // state color.
                View {
                        attr {
                                width(8f)
                                height(8f)
                                borderRadius(4f)
                                // The order decides the color: a failed connection wins over a
                                // running turn, so phase 3 with isRunning set shows danger.
                                // Because phase 3 is handled here first, colorForConn returns only
                                // warn or ok in this spot.
                                backgroundColor(
                                        when {
                                                page.phase == 3 -> page.th.danger
                                                page.isRunning -> page.th.ok
                                                else -> page.colorForConn()
                                        }
                                )
                        }
                }
                // Session-produced files, shown once the session has produced any.
                vif({ page.sessionProduced.isNotEmpty() }) {
                        View {
                                attr {
                                        width(44f)
                                        height(44f)
                                        justifyContent(FlexJustifyContent.CENTER)
                                        alignItems(FlexAlign.CENTER)
                                }
                                event {
                                        click {
                                                // The log records how many produced files there are
                                                // at tap time.
                                                println("[SK] tap session-produced n=${page.sessionProduced.size}")
                                                page.openSessionProduced()
                                        }
                                }
                                icon("folder", page.th.labelPrimary, 20f)
                        }
                }
                // New session, in the brand accent.
                View {
                        attr {
                                width(44f)
                                height(44f)
                                justifyContent(FlexJustifyContent.CENTER)
                                alignItems(FlexAlign.CENTER)
                        }
                        event {
                                click {
                                        println("[SK] tap new-session")
                                        // The child link is cleared before the new session starts,
                                        // so the back bar does not stay pointing at an old parent.
                                        page.childParentSession = ""
                                        BrasaVex.newSession()
                                }
                        }
                        icon("new_session", page.th.brand, 20f)
                }
        }
    }
}

/** Danger-colored banner showing the last crash, dismissable with a close button. */
internal fun MainPage.renderCrashBanner(): ViewContainer<*, *>.() -> Unit {
    val page = this
    return {
        View {
                attr {
                        width(page.pagerData.pageViewWidth)
                        backgroundColor(page.th.danger)
                        padding(8f, 12f, 8f, 12f)
                        flexDirection(FlexDirection.ROW)
                        alignItems(FlexAlign.FLEX_START)
                }
                Text {
                        attr {
                                flex(1f)
                                text(Tr.f("home.crashBanner", page.crashBanner.lines().take(4).joinToString("\n")))
                                fontSize(Sk.FONT_CAPTION)
                                lineHeight(16f)
                                color(Color.WHITE)
                        }
                }
                View {
                        attr {
                                width(28f)
                                height(28f)
                                justifyContent(FlexJustifyContent.CENTER)
                                alignItems(FlexAlign.CENTER)
                        }
                        event {
                                click {
                                        // Dismissing clears both the stored crash through BrasaVex
                                        // and the page's crashBanner copy.
                                        BrasaVex.clearLastCrash()
                                        page.crashBanner = ""
                                }
                        }
                        icon("close", Color.WHITE, 14f)
                }
        }
    }
}

/** The three-state connection indicator color (shared by top-bar dot). */
internal fun MainPage.colorForConn(): Color =
        when (phase) {
            // Phase 1 maps to warn and 3 to danger; every other value, 2 included, maps to ok.
            1 -> th.warn
            3 -> th.danger
            else -> th.ok
        }

/**
 * Inline reason banner for a failed connection: shows connError verbatim, with a one-tap retry
 * that reconnects.
 */
internal fun MainPage.renderConnErrorBar(): ViewContainer<*, *>.() -> Unit {
    val page = this
    return {
        View {
                attr {
                        width(page.mainWNow())
                        backgroundColor(page.th.brandSoft)
                        padding(8f, 14f, 8f, 14f)
                        flexDirection(FlexDirection.ROW)
                        alignItems(FlexAlign.CENTER)
                }
                Text {
                        attr {
                                flex(1f)
                                // connError is shown as it is, with no translation, and is cut to
                                // two lines.
                                text(page.connError)
                                fontSize(Sk.FONT_SECONDARY)
                                color(page.th.danger)
                                lines(2)
                        }
                }
                View {
                        attr { padding(8f, 4f, 8f, 4f) }
                        // Retry reconnects. The bar stays until phase or connError changes.
                        event { click { BrasaVex.forceReconnect() } }
                        Text {
                                attr {
                                        text(Tr.t("home.retry"))
                                        fontSize(Sk.FONT_SECONDARY)
                                        color(page.th.brand)
                                }
                        }
                }
        }
    }
}

/**
 * Single-line inline hint explaining why ☰ didn't open the drawer (still connecting, or a
 * connect error).
 */
internal fun MainPage.renderDrawerHint(): ViewContainer<*, *>.() -> Unit {
    val page = this
    return {
        View {
                attr {
                        width(page.mainWNow())
                        backgroundColor(page.th.sectionBg)
                        padding(6f, 14f, 6f, 14f)
                        flexDirection(FlexDirection.ROW)
                        alignItems(FlexAlign.CENTER)
                }
                Text {
                        attr {
                                flex(1f)
                                // The hint is one line with a tail ellipsis, so a long translated
                                // message is cut instead of growing the bar.
                                text(page.drawerHint)
                                fontSize(Sk.FONT_CAPTION)
                                color(page.th.labelCaption)
                                lines(1)
                                textOverFlowTail()
                        }
                }
        }
    }
}

/** Child-session back bar: a back-to-parent label plus a subagent note, so a subagent
 *  transcript is never a dead end. Tapping opens the recorded parent session. */
internal fun MainPage.renderChildBackBar(): ViewContainer<*, *>.() -> Unit {
    val page = this
    return {
        View {
                attr {
                        width(page.mainWNow())
                        backgroundColor(page.th.brandSoft)
                        padding(8f, 14f, 8f, 14f)
                        flexDirection(FlexDirection.ROW)
                        alignItems(FlexAlign.CENTER)
                }
                event {
                        click {
                                // The parent id is read before the field is cleared, because
                                // clearing hides this bar. If the id was already empty, the tap
                                // only clears and opens nothing.
                                val parent = page.childParentSession
                                page.childParentSession = ""
                                if (parent.isNotEmpty()) BrasaVex.openSession(parent)
                        }
                }
                Text {
                        attr {
                                text(Tr.t("home.backToParent"))
                                fontSize(Sk.FONT_SECONDARY)
                                color(page.th.brand)
                                fontWeightBold()
                        }
                }
                Text {
                        attr {
                                // The subagent note takes the width left after the bold back
                                // label.
                                flex(1f)
                                text(Tr.t("home.viewingSubagent"))
                                fontSize(Sk.FONT_SECONDARY)
                                color(page.th.labelSecondary)
                        }
                }
        }
    }
}
