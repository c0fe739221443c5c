package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.TodoItem
import com.brasavex.app.model.ToolState
import com.brasavex.app.ui.Sk.FONT_CAPTION
import com.brasavex.app.ui.Sk.FONT_SECONDARY
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Height of the hint line under the sheet list, which is reserved even when the hint is empty, so
 * list plus hint always take 260 + 20 = 280.
 */
const val STRIP_HINT_H = 20f
/**
 * Height of the list area and also of each empty placeholder, so the empty state fills the same
 * space as a list would.
 */
const val STRIP_LIST_H = 260f
const val STRIP_MAX_ROWS = 6
const val STRIP_TODO_ROWS = 8

// ═════════════════════════════════════════════════════════════════
// 底部轻摘要条 + 上滑三 Tab 面板
// ═════════════════════════════════════════════════════════════════

/** 打开面板；列表行在下一次 UI 回调时才就绪。 */
internal fun MainPage.openStripSheet() {
    // stripRowsReady is cleared first, so the sheet frame renders without rows on this pass, and
    // each reopen starts without rows again.
    stripSheetOpen = true
    stripRowsReady = false
    postToUi {
        // The check guards against the sheet being closed before the callback runs; in that case
        // rows stay off until the next openStripSheet.
        if (stripSheetOpen) stripRowsReady = true
    }
}

/**
 * Returns a builder lambda instead of building views directly, so the caller decides which
 * container it runs in.
 */
internal fun MainPage.renderStrip(): ViewContainer<*, *>.() -> Unit {
    // Inside the returned lambda `this` is the ViewContainer, so the MainPage is captured here for
    // the nested attr and event blocks.
    val page = this
    return {
        vif({ page.stripVisible }) {
            View {
                attr {
                    margin(left = 12f, bottom = 10f, right = 12f)
                    minHeight(44f)
                    flexDirection(FlexDirection.ROW)
                    alignItems(FlexAlign.CENTER)
                    borderRadius(14f)
                    backgroundColor(page.th.bgBase)
                    padding(top = 8f, left = 12f, bottom = 8f, right = 10f)
                    hairline(page.th.borderL2)
                }
                // The whole strip is the tap target; there is no separate button to open the
                // sheet.
                event { click { page.openStripSheet() } }
                // 条前导：运行中动画或空闲圆圈
                stripLead(page)
                Text {
                    attr {
                        flex(1f)
                        text(page.stripText)
                        fontSize(FONT_SECONDARY)
                        // Idle state dims the summary text to the secondary label color.
                        color(if (page.stripIdle) page.th.labelSecondary else page.th.labelPrimary)
                        lines(1)
                        textOverFlowTail()
                        margin(right = 8f)
                    }
                }
                // 计数区
                stripCounts(page)
                // 分隔 + 待办缩略
                stripTodoZone(page)
                // 指示按钮
                icon("chevron_down", page.th.labelTertiary, 12f)
            }
        }
    }
}

/**
 * A fixed 10×10 slot. Running shows the ongoingMatrix animation at size 10; idle shows an 8×8 ring
 * whose radius of 4 makes it a circle.
 */
private fun ViewContainer<*, *>.stripLead(page: MainPage) {
    View {
        attr { width(10f); height(10f); margin(right = 9f) }
        vif({ !page.stripIdle }) { page.ongoingMatrix(10f).invoke(this) }
        velse {
            View {
                attr {
                    width(8f); height(8f); borderRadius(4f)
                    border(Border(1.5f, BorderStyle.SOLID, page.th.labelCaption))
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.stripCounts(page: MainPage) {
    View {
        attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
        vif({ page.stripCountsIcons }) {
            icon("terminal", page.th.labelTertiary, 12f)
            stripNum(page) { page.stripJobs.toString() }
            icon("agent", page.th.labelTertiary, 12f)
            stripNum(page) { page.stripAgents.toString() }
            vif({ page.stripTodoTotal > 0 }) {
                icon("todo", page.th.labelTertiary, 12f)
                stripNum(page) { "${page.stripTodoDone}/${page.stripTodoTotal}" }
            }
        }
        velse {
            Text {
                attr {
                    text("${page.stripJobs} 任务 · ${page.stripAgents} 子代理")
                    fontSize(12f)
                    color(page.th.labelTertiary)
                }
            }
        }
    }
}

/**
 * The value lambda is called inside attr, so the number is read when attributes are applied, not
 * when the row is declared.
 */
private fun ViewContainer<*, *>.stripNum(page: MainPage, value: () -> String) {
    Text {
        attr { text(value()); fontSize(12f); color(page.th.labelTertiary); margin(left = 3f, right = 8f) }
    }
}

private fun ViewContainer<*, *>.stripTodoZone(page: MainPage) {
    vif({ page.stripTodoTotal > 0 && !page.stripCountsIcons && page.stripTodoEnabled }) {
        View {
            attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); margin(right = 6f) }
            Text { attr { text("·"); fontSize(12f); color(page.th.labelCaption); margin(right = 5f) } }
            vif({ page.stripTodoIcon }) {
                icon("todo", page.th.labelTertiary, 12f)
                Text {
                    attr {
                        text("${page.stripTodoDone}/${page.stripTodoTotal}")
                        fontSize(12f); color(page.th.labelTertiary); margin(left = 4f)
                    }
                }
            }
            velse {
                Text {
                    attr {
                        text("${page.stripTodoDone}/${page.stripTodoTotal} 待办")
                        fontSize(12f); color(page.th.labelTertiary)
                    }
                }
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════
// 上滑面板：蒙层 + 面板 + Tab + 列表
// （点击蒙层关闭）
// ═════════════════════════════════════════════════════════════════

internal fun MainPage.renderStripSheet(): ViewContainer<*, *>.() -> Unit {
    val page = this
    return {
        // The overlay fills the page with zero insets. The backdrop is declared before the panel,
        // so the panel is drawn on top of it.
        vif({ page.stripSheetOpen }) {
            View {
                attr { absolutePosition(top = 0f, left = 0f, bottom = 0f, right = 0f); flexDirection(FlexDirection.COLUMN) }
                // 蒙层
                View {
                    attr { absolutePosition(top = 0f, left = 0f, bottom = 0f, right = 0f); backgroundColor(page.th.dimOverlay) }
                    // Closing only clears stripSheetOpen. stripRowsReady is not reset here;
                    // openStripSheet resets it on the next open.
                    event { click { page.stripSheetOpen = false } }
                }
                // 面板
                View {
                    attr {
                        // The panel is pinned to the bottom edge and given the page width
                        // explicitly.
                        absolutePosition(right = 0f, bottom = 0f, left = 0f)
                        width(page.pagerData.pageViewWidth)
                        backgroundColor(page.th.bgLayer3)
                        borderRadius(topLeft = 20f, topRight = 20f, bottomRight = 0f, bottomLeft = 0f)
                        padding(top = 8f, right = 14f, bottom = 24f, left = 14f)
                        flexDirection(FlexDirection.COLUMN)
                    }
                    // 把手
                    View {
                        attr { flexDirection(FlexDirection.ROW); justifyContent(FlexJustifyContent.CENTER); margin(bottom = 8f) }
                        View {
                            attr { width(36f); height(4f); borderRadius(2f); backgroundColor(page.th.borderL3) }
                        }
                    }
                    // 三 Tab
                    renderStripTabs(page)
                    // 列表
                    renderStripList(page)
                }
            }
        }
    }
}

/**
 * A segmented control. Each button takes equal width via flex(1f), and the counts are computed per
 * button through lambdas.
 */
private fun ViewContainer<*, *>.renderStripTabs(page: MainPage) {
    View {
        attr {
            flexDirection(FlexDirection.ROW)
            backgroundColor(page.th.hover)
            borderRadius(12f)
            padding(2f)
            margin(bottom = 6f)
        }
        stripTabBtn(page, "jobs", "后台任务") { "${page.stripJobs}" }
        stripTabBtn(page, "agents", "子代理") { "${page.stripAgents}" }
        stripTabBtn(page, "todos", "待办") { "${page.stripTodoDone}/${page.stripTodoTotal}" }
    }
}

private fun ViewContainer<*, *>.stripTabBtn(page: MainPage, key: String, label: String, count: () -> String) {
    View {
        attr {
            flex(1f); height(30f); borderRadius(10f)
            flexDirection(FlexDirection.ROW); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
            // Only the selected button gets the base background and hairline; the others stay
            // transparent over the hover-colored track.
            if (page.stripTab == key) { backgroundColor(page.th.bgBase); hairline(page.th.borderL2) }
        }
        event { click { page.stripTab = key } }
        Text {
            attr {
                text(label); fontSize(12f); fontWeightBold()
                color(if (page.stripTab == key) page.th.labelPrimary else page.th.labelSecondary)
            }
        }
        Text {
            attr {
                text(count()); fontSize(12f); margin(left = 5f); color(page.th.labelTertiary)
            }
        }
    }
}

/**
 * The three tab branches are independent vif checks, so only the branch matching stripTab renders.
 * Any other value renders an empty scroller.
 */
private fun ViewContainer<*, *>.renderStripList(page: MainPage) {
    View {
        attr { height(STRIP_LIST_H); flexDirection(FlexDirection.COLUMN) }
        // 行在 stripRowsReady 置位后才渲染
        Scroller {
            attr { flex(1f) }
            // Rows depend on stripRowsReady, so on the first pass after opening the scroller is
            // empty even when rows exist.
            vif({ page.stripRowsReady }) {
                View {
                    attr { flexDirection(FlexDirection.COLUMN); padding(top = 2f) }
                    vif({ page.stripTab == "jobs" }) {
                        vif({ page.stripJobsRows.isEmpty() }) { stripEmpty(page, "暂无后台任务") }
                        velse { vforIndex({ page.stripJobsRows }) { row, _, _ -> jobRow(page, row) } }
                    }
                    vif({ page.stripTab == "agents" }) {
                        vif({ page.stripAgentRows.isEmpty() }) { stripEmpty(page, "暂无子代理") }
                        velse { vforIndex({ page.stripAgentRows }) { row, _, _ -> agentRow(page, row) } }
                    }
                    vif({ page.stripTab == "todos" }) {
                        vif({ page.stripTodoRows.isEmpty() }) { stripEmpty(page, "暂无待办") }
                        velse { vforIndex({ page.stripTodoRows }) { item, _, _ -> todoRow(page, item) } }
                    }
                }
            }
        }
    }
    // Sits outside the list container, under the scroller, at a fixed height whether or not
    // stripMoreHint has text.
    View {
        attr { height(STRIP_HINT_H); justifyContent(FlexJustifyContent.CENTER) }
        vif({ page.stripMoreHint.isNotEmpty() }) {
            Text { attr { text(page.stripMoreHint); fontSize(FONT_CAPTION); color(page.th.labelCaption) } }
        }
    }
}

private fun ViewContainer<*, *>.stripEmpty(page: MainPage, textValue: String) {
    View {
        attr { height(STRIP_LIST_H); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
        Text { attr { text(textValue); fontSize(FONT_SECONDARY); color(page.th.labelTertiary) } }
    }
}

// ── 任务行三件套 ────────────────────────────────────────────────

private fun ViewContainer<*, *>.rowLead(page: MainPage, state: ToolState, running: Boolean) {
    View {
        attr { width(10f); height(10f); margin(right = 10f) }
        if (running) {
            page.ongoingMatrix(10f).invoke(this)
        } else {
            // The Running arm keeps the when exhaustive. Both callers pass running = (state ==
            // Running), so they reach the animation branch first.
            val col = when (state) {
                ToolState.Ok -> page.th.ok
                ToolState.Error -> page.th.danger
                ToolState.Stopped -> page.th.warn
                ToolState.Running -> page.th.ok
            }
            page.stateDot(col, 10f).invoke(this)
        }
    }
}

/**
 * When danger is true, both the label and the sub line use the danger color. An empty sub omits
 * the second line entirely.
 */
private fun ViewContainer<*, *>.rowMain(page: MainPage, label: String, sub: String, danger: Boolean) {
    View {
        attr { flex(1f); flexDirection(FlexDirection.COLUMN) }
        Text {
            attr {
                text(label); fontSize(FONT_SECONDARY); lines(1); textOverFlowTail()
                color(if (danger) page.th.danger else page.th.labelPrimary)
            }
        }
        if (sub.isNotEmpty()) {
            Text {
                attr {
                    text(sub); fontSize(FONT_CAPTION); lines(1); textOverFlowTail()
                    color(if (danger) page.th.danger else page.th.labelTertiary)
                    margin(top = 2f)
                }
            }
        }
    }
}

/**
 * A right-aligned column of up to two short lines. Each line is dropped when its string is empty.
 */
private fun ViewContainer<*, *>.rowMetrics(page: MainPage, top: String, bottom: String) {
    View {
        attr { flexDirection(FlexDirection.COLUMN); alignItems(FlexAlign.FLEX_END); margin(left = 10f) }
        if (top.isNotEmpty()) {
            Text { attr { text(top); fontSize(FONT_CAPTION); fontWeightBold(); color(page.th.labelSecondary) } }
        }
        if (bottom.isNotEmpty()) {
            Text { attr { text(bottom); fontSize(FONT_CAPTION); color(page.th.labelCaption); margin(top = 1f) } }
        }
    }
}

/**
 * brand switches both the background and the text to the brand palette; otherwise the layer-2
 * background and the secondary label are used.
 */
private fun ViewContainer<*, *>.rowBadge(page: MainPage, value: String, brand: Boolean = false) {
    View {
        attr {
            margin(left = 8f)
            padding(top = 1f, right = 6f, bottom = 1f, left = 6f)
            borderRadius(6f)
            backgroundColor(if (brand) page.th.brandSoft else page.th.bgLayer2)
        }
        Text {
            attr { text(value); fontSize(FONT_CAPTION); color(if (brand) page.th.brand else page.th.labelSecondary) }
        }
    }
}

/**
 * Running state shows the animation and Error turns the text red. The kind badge appears only when
 * kind is non-empty. elapsed goes on top of the metrics and elapsedLabel below it.
 */
private fun ViewContainer<*, *>.jobRow(page: MainPage, row: JobRowUi) {
    View {
        attr { minHeight(44f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
        rowLead(page, row.state, row.state == ToolState.Running)
        rowMain(page, row.label, row.sub, row.state == ToolState.Error)
        if (row.kind.isNotEmpty()) rowBadge(page, row.kind)
        rowMetrics(page, row.elapsed, row.elapsedLabel)
    }
}

/** 子代理行：点击进入子会话并记录父会话。 */
private fun ViewContainer<*, *>.agentRow(page: MainPage, row: AgentRowUi) {
    View {
        attr { minHeight(50f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
        event { click { page.openSubagent(row.id) } }
        rowLead(page, row.state, row.state == ToolState.Running)
        rowMain(page, row.label, row.sub, row.state == ToolState.Error)
        rowBadge(page, if (row.continuable) "可续" else "一次性", row.continuable)
        rowMetrics(page, row.elapsed, row.statusText)
    }
}

/** 进入子代理子会话，记录父会话，并收起抽屉/面板。 */
internal fun MainPage.openSubagent(childSessionId: String) {
    // An empty id is ignored, so nothing is closed or opened.
    if (childSessionId.isEmpty()) return
    // The current session is read before openSession is called, so it is the session being left.
    val parent = BrasaVex.currentSession.value
    // Ids are cut to 20 and 12 characters for the log line.
    println("[SK] open subagent id=${childSessionId.take(20)} parent=${parent?.take(12)}")
    stripSheetOpen = false
    closeDrawer()
    // The parent is recorded only when one exists and differs from the child, so opening the
    // current session does not overwrite childParentSession with itself.
    if (parent != null && parent != childSessionId) childParentSession = parent
    BrasaVex.openSession(childSessionId)
}

/** 待办行：圆点态 + 内容（待办不暴露任何写入口）。 */
private fun ViewContainer<*, *>.todoRow(page: MainPage, item: TodoItem) {
    // Both flags are read once when the row is built. If both are set, done takes priority in
    // every when below.
    val done = item.done
    val doing = item.doing
    View {
        attr {
            minHeight(40f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.FLEX_START)
            padding(top = 8f, bottom = 8f)
        }
        View {
            attr {
                width(16f); height(16f); borderRadius(8f); margin(top = 2f, right = 10f)
                when {
                    done -> backgroundColor(page.th.ok)
                    else -> border(
                        Border(
                            if (doing) 1.5f else 1f, BorderStyle.SOLID,
                            if (doing) page.th.brand else page.th.borderL3
                        )
                    )
                }
            }
            when {
                // The white check sits on the ok-colored fill.
                done -> icon("check", Color(0xFFFFFFFFL), 11f)
                // Top and left offsets of 5 plus a size of 6 give 5 + 6 + 5 = 16, so the dot sits
                // about centred in the 16×16 circle.
                doing -> View {
                    attr { width(6f); height(6f); borderRadius(3f); backgroundColor(page.th.brand); margin(top = 5f, left = 5f) }
                }
            }
        }
        Text {
            attr {
                // Content wraps to at most two lines and is cut at the tail after that.
                flex(1f); text(item.content); fontSize(FONT_SECONDARY); lines(2); textOverFlowTail()
                // 已完成 tertiary；进行中 primary；待办 secondary
                color(
                    when {
                        done -> page.th.labelTertiary
                        doing -> page.th.labelPrimary
                        else -> page.th.labelSecondary
                    }
                )
            }
        }
    }
}
