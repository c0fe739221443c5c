/*
 * Works out which workspace files a conversation produced from successful Write, Edit and Present
 * tool calls, and where that output appears in the message list. The scanners walk MessageItem
 * lists in order. Each User item starts a new turn, and the last Assistant item of a turn is its
 * closing row. A turn is attached to that row only once the row is no longer running.
 * producedByClosingRow feeds the chips drawn by renderProducedRow, the present-card helpers split
 * Present cards between inline and hoisted positions, and sessionProducedOf builds the list for
 * the bottom sheet, which openSessionProduced and closeSessionProduced toggle through
 * producedSheetOpen.
 */
package com.brasavex.app.ui

import com.brasavex.app.model.FileTypes
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.PresentedFile
import com.brasavex.app.model.ToolCall
import com.brasavex.app.model.ToolModel
import com.brasavex.app.model.ToolState
import com.brasavex.app.model.ToolVariant
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// 本轮产物行与本会话产物底部抽屉：从成功的 Write/Edit/Present 工具调用派生产物路径，点击定位工作区文件。

const val MAX_PRODUCED_CHIPS = 6  // 本轮产物行 chip 上限；超出部分显示为 +N 个文件
private const val PRODUCED_PER_LINE = 2  // 本轮产物行每行最多 chip 数；超出折行

private const val PRODUCED_SHEET_HEIGHT_RATIO = 0.82f  // 本会话产物底部抽屉高度占页高比例

// older 与 items 首尾相接后，取以 endExclusive 截止、至多 windowSize 项的窗口。
fun windowSlice(older: List<MessageItem>, items: List<MessageItem>, endExclusive: Int, windowSize: Int): List<MessageItem> {
    val oSize = older.size
    // The end is clamped to the combined length, and start is clamped at 0, so near the beginning
    // fewer than windowSize items come back.
    val end = endExclusive.coerceAtMost(items.size + oSize)
    val start = (end - windowSize).coerceAtLeast(0)
    // There are three cases, by where the window falls: wholly in items, wholly in older, or
    // across the seam. Example: older has 3, items has 5, endExclusive 6 and windowSize 4 give
    // start 2 and end 6, so the result is older[2] followed by items[0..2].
    return if (start >= oSize) items.subList(start - oSize, end - oSize)
    else if (end <= oSize) older.subList(start, end)
    else older.subList(start, oSize) + items.subList(0, end - oSize)
}

/**
 * Flattens the produced paths of every Tool item and keeps the first occurrence of each path in
 * message order; non-Tool items add nothing.
 */
fun producedPathsOf(items: List<MessageItem>): List<String> =
    items.filterIsInstance<MessageItem.Tool>().flatMap { producedPathsOfTool(it.call) }.distinct()

/**
 * Only calls in the Ok state count. Write and Edit yield the single path from ToolModel.pathOf, or
 * nothing when it is null. Present yields every presented file's path, possibly several. Any other
 * variant yields nothing.
 */
fun producedPathsOfTool(tool: ToolCall): List<String> {
    if (tool.state != ToolState.Ok) return emptyList()
    return when (tool.variant) {
        ToolVariant.Write, ToolVariant.Edit -> ToolModel.pathOf(tool)?.let { listOf(it) } ?: emptyList()
        ToolVariant.Present -> ToolModel.presentedFilesOf(tool).map { it.path }
        else -> emptyList()
    }
}

// producedByClosingRow 把每轮产物按所属"闭合行"索引（供 renderItem 在该行画 chip）：对每轮找闭合行
//（最后一个 Assistant），其之前的产物挂到该索引；无闭合行的回合不画；该闭合行仍在 running 时不画。
fun producedByClosingRow(items: List<MessageItem>): Map<Int, List<String>> = producedByClosingRow(items) { producedPathsOfTool(it) }

// [memo 重载] 经 memo 取每个调用的产物路径。
fun producedByClosingRow(items: List<MessageItem>, memo: ProducedPathsMemo): Map<Int, List<String>> = producedByClosingRow(items) { memo.pathsFor(it) }

/**
 * One pass with per-turn state. entries gathers (index, path) pairs, closing holds the latest
 * Assistant index, and closingRunning holds its running flag. A later Assistant in the same turn
 * replaces an earlier one, so the closing row is the turn's last Assistant.
 */
private fun producedByClosingRow(items: List<MessageItem>, produce: (ToolCall) -> List<String>): Map<Int, List<String>> {
    val out = HashMap<Int, List<String>>()
    var entries = ArrayList<Pair<Int, String>>()  // (itemIndex, path) 当前回合内的产物
    var closing = -1
    var closingRunning = false
    // Emits the current turn and resets the state; it runs at each User item and once after the
    // loop. Only paths from items before the closing row are kept. Example: User 0, Tool 1 writing
    // a.kt, Assistant 2, Tool 3 writing b.kt, Assistant 4 finished gives {4: [a.kt, b.kt]}; if
    // Assistant 4 were still running, the turn would be dropped.
    fun flush() {
        if (closing >= 0 && !closingRunning) {
            val paths = entries.filter { it.first < closing }.map { it.second }.distinct()
            if (paths.isNotEmpty()) out[closing] = paths
        }
        entries = ArrayList(); closing = -1; closingRunning = false
    }
    items.forEachIndexed { i, item ->
        when (item) {
            is MessageItem.User -> flush()
            is MessageItem.Assistant -> { closing = i; closingRunning = item.running }
            is MessageItem.Tool -> produce(item.call).forEach { entries.add(i to it) }
            else -> {}
        }
    }
    // The last turn has no User after it, so it is emitted only by this final flush.
    flush()
    return out
}

// present 卡按"所属闭合行"索引，同 producedByClosingRow 逻辑，聚合为该行下的 link 卡列表。
fun presentCardsByClosingRow(items: List<MessageItem>): Map<Int, List<List<PresentedFile>>> = presentCardsByClosingRow(items) { ToolModel.presentedFilesOf(it) }

// [memo 重载] 见 producedByClosingRow memo 重载。
fun presentCardsByClosingRow(items: List<MessageItem>, memo: ProducedPathsMemo): Map<Int, List<List<PresentedFile>>> = presentCardsByClosingRow(items) { memo.presentedFor(it) }

/**
 * Uses the same turn and closing-row rules as producedByClosingRow, but each successful Present
 * call with a non-empty file list becomes one card, and cards after the closing row are kept. A
 * turn without cards adds no key.
 */
private fun presentCardsByClosingRow(items: List<MessageItem>, present: (ToolCall) -> List<PresentedFile>): Map<Int, List<List<PresentedFile>>> {
    val out = HashMap<Int, List<List<PresentedFile>>>()
    var cards = ArrayList<List<PresentedFile>>()
    var closing = -1
    var closingRunning = false
    fun flush() {
        if (closing >= 0 && !closingRunning && cards.isNotEmpty()) out[closing] = cards
        cards = ArrayList(); closing = -1; closingRunning = false
    }
    items.forEachIndexed { i, item ->
        when (item) {
            is MessageItem.User -> flush()
            is MessageItem.Assistant -> { closing = i; closingRunning = item.running }
            is MessageItem.Tool -> {
                val call = item.call
                // This is checked before calling present, so failed calls and other variants never
                // reach the lookup.
                if (call.variant == ToolVariant.Present && call.state == ToolState.Ok) {
                    val files = present(call)
                    if (files.isNotEmpty()) cards.add(files)
                }
            }
            else -> {}
        }
    }
    flush()
    return out
}

// inlinePresentIndexes → 所属回合尚在进行中（有 running 的 Assistant）时，其 present 卡留在原 inline 位置；
// 本集只含这些"进行中回合"的 present 卡 index。
fun inlinePresentIndexes(items: List<MessageItem>): Set<Int> = inlinePresentIndexes(items) { ToolModel.presentedFilesOf(it) }

// [memo 重载] 见 producedByClosingRow memo 重载。
fun inlinePresentIndexes(items: List<MessageItem>, memo: ProducedPathsMemo): Set<Int> = inlinePresentIndexes(items) { memo.presentedFor(it) }

/**
 * Splits items into index ranges first. A new range starts at each User after index 0, so items
 * before the first User form their own range, and an empty list yields one empty range. A range
 * qualifies when any Assistant in it is running, not only the last one.
 */
private fun inlinePresentIndexes(items: List<MessageItem>, present: (ToolCall) -> List<PresentedFile>): Set<Int> {
    val turns = ArrayList<IntRange>()  // 各回合（以 User 起、下一 User 前止）的 index 区间
    var start = 0
    items.forEachIndexed { i, item -> if (i > 0 && item is MessageItem.User) { turns.add(start until i); start = i } }
    turns.add(start until items.size)
    val out = HashSet<Int>()
    for (range in turns) {
        if (range.none { items[it].let { a -> a is MessageItem.Assistant && a.running } }) continue  // 无 running 的 Assistant → 跳过
        for (i in range) {
            val item = items[i]
            // Example: User 0, Present 1 with files, Assistant 2 running gives {1}.
            if (item is MessageItem.Tool && item.call.variant == ToolVariant.Present
                && item.call.state == ToolState.Ok && present(item.call).isNotEmpty()) out.add(i)
        }
    }
    return out
}

// presentHoistedIndexes → 已定稿回合（有闭合 Assistant 且不在 running）中声明了文件的 present 卡 index，
// 供渲染时提到闭合行之后。
fun presentHoistedIndexes(items: List<MessageItem>): Set<Int> = presentHoistedIndexes(items) { ToolModel.presentedFilesOf(it) }

// [memo 重载] 见 producedByClosingRow memo 重载。
fun presentHoistedIndexes(items: List<MessageItem>, memo: ProducedPathsMemo): Set<Int> = presentHoistedIndexes(items) { memo.presentedFor(it) }

/**
 * Collects the same kind of Present indexes as inlinePresentIndexes, but for turns whose last
 * Assistant exists and is not running. Cards before and after the closing row are both included. A
 * turn with no Assistant lands in neither set.
 */
private fun presentHoistedIndexes(items: List<MessageItem>, present: (ToolCall) -> List<PresentedFile>): Set<Int> {
    val out = HashSet<Int>()
    var declared = ArrayList<Int>()  // 当前回合内、声明了可下载文件的 present 卡 index
    var closing = -1
    var closingRunning = false
    fun flush() {
        if (closing >= 0 && !closingRunning) out.addAll(declared)  // 闭合行已定稿 → 声明卡提到其后
        declared = ArrayList(); closing = -1; closingRunning = false
    }
    items.forEachIndexed { i, item ->
        when (item) {
            is MessageItem.User -> flush()
            is MessageItem.Assistant -> { closing = i; closingRunning = item.running }
            is MessageItem.Tool -> {
                val call = item.call
                if (call.variant == ToolVariant.Present && call.state == ToolState.Ok && present(call).isNotEmpty()) declared.add(i)
            }
            else -> {}
        }
    }
    flush()  // 尾回合
    return out
}

// 本轮产物行：前置"产物"标签 + chip 排（PRODUCED_PER_LINE 枚/行折行），单个 chip 为 ftypeTile(16dp)+文件名，
// 点击/长按 tapWorkspaceFile/openWorkspaceFileMenu；超 MAX_PRODUCED_CHIPS 截断，末行显示 +N 个文件。
fun MainPage.renderProducedRow(paths: List<String>): ViewContainer<*, *>.() -> Unit {
    // ctx keeps the MainPage receiver, because inside the returned builder this refers to the view
    // container.
    val ctx = this
    return {
        // An empty list renders nothing, not even the label.
        if (paths.isNotEmpty()) {
            val shown = paths.take(MAX_PRODUCED_CHIPS)
            // Example: 9 paths give 6 shown, hidden 3, and three lines of 2 chips; the "+3" label
            // then sits at the end of the third line.
            val hidden = paths.size - shown.size
            val lines = shown.chunked(PRODUCED_PER_LINE)
            View {
                attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.FLEX_START); margin(top = 6f, bottom = 2f) }
                // 前置标签：FLEX_START + 5dp 顶 margin，与首行 chip 对齐。
                Text { attr { text("产物"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); margin(top = 5f, right = 8f) } }
                View {
                    attr { flexDirection(FlexDirection.COLUMN) }
                    lines.forEachIndexed { lineIdx, line ->
                        View {
                            attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); if (lineIdx > 0) margin(top = 4f) }
                            // Each chip builder is applied to the current line's row container.
                            line.forEach { ctx.producedChip(it)(this) }
                            if (hidden > 0 && lineIdx == lines.lastIndex) Text { attr { text("+$hidden 个文件"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); margin(top = 3f, bottom = 3f) } }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one pill for a path: a file-type tile chosen from the file name, followed by the name
 * truncated at the tail.
 */
private fun MainPage.producedChip(path: String): ViewContainer<*, *>.() -> Unit {
    val ctx = this
    val name = fileNameOf(path)
    return {
        View {
            attr {
                flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                borderRadius(999f); backgroundColor(ctx.th.bgLayer2)
                border(Border(0.5f, BorderStyle.SOLID, ctx.th.borderL1))
                padding(3f, 6f, 3f, 9f); margin(top = 2f, bottom = 2f, right = 6f)
                // maxWidth 约束使长文件名文本得剩余宽度 → tail 省略。
                maxWidth(ctx.pagerData.pageViewWidth * 0.42f)
            }
            // A tap opens the file and a long press opens its menu. The same handlers are repeated
            // on the name text, so touching the name behaves like touching the pill.
            event {
                click { ctx.tapWorkspaceFile(path) }
                longPress { ctx.openWorkspaceFileMenu(path) }
            }
            ctx.ftypeTile(FileTypes.of(name), 16f)(this)
            Text {
                attr {
                    text(name); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelPrimary)
                    lines(1); textOverFlowTail(); margin(left = 5f)
                }
                event {
                    click { ctx.tapWorkspaceFile(path) }
                    longPress { ctx.openWorkspaceFileMenu(path) }
                }
            }
        }
    }
}

// 本会话产物：path → 最近一次产出（所在回合、item 序号），按序号倒序（最新在上）。
fun sessionProducedOf(items: List<MessageItem>): List<SessionProduced> = scanProduced(items) { producedPathsOfTool(it) }

// [memo 重载] 经 memo 取每个调用的产物路径。
fun sessionProducedOf(items: List<MessageItem>, memo: ProducedPathsMemo): List<SessionProduced> = scanProduced(items) { memo.pathsFor(it) }

// 两段重载：older 与 items 首尾相接后按同一序号扫描。
fun sessionProducedOf(older: List<MessageItem>, items: List<MessageItem>, memo: ProducedPathsMemo): List<SessionProduced> {
    // Mirrors scanProduced over the concatenated list, so at is an index into older + items rather
    // than into items alone, and turns count Users from the start of older. Paths are always read
    // through the memo.
    val byPath = LinkedHashMap<String, SessionProduced>()  // path -> 最近一次产出（覆写更新）
    var turn = 0
    var i = 0
    (older + items).forEach { item ->
        when (item) {
            is MessageItem.User -> turn++
            is MessageItem.Tool -> for (p in memo.pathsFor(item.call)) byPath[p] = SessionProduced(p, turn.coerceAtLeast(1), i)
            else -> {}
        }
        // Incremented for every item, not only Tools, so at matches positions in the
        // concatenation.
        i++
    }
    return byPath.values.sortedByDescending { it.at }
}

/**
 * A later production of a path overwrites the earlier one, so each path keeps its last turn and
 * index. turn is the number of User items seen so far, raised to at least 1. Example: User 0, Tool
 * 1 writing a, User 2, Tool 3 writing a, Tool 4 writing b gives b (turn 2, at 4), then a (turn 2,
 * at 3).
 */
private fun scanProduced(items: List<MessageItem>, produce: (ToolCall) -> List<String>): List<SessionProduced> {
    val byPath = LinkedHashMap<String, SessionProduced>()  // path -> 最近一次产出（覆写更新）
    var turn = 0
    items.forEachIndexed { i, item ->
        when (item) {
            is MessageItem.User -> turn++
            is MessageItem.Tool -> produce(item.call).forEach { p ->
                byPath[p] = SessionProduced(p, turn.coerceAtLeast(1), i)
            }
            else -> {}
        }
    }
    return byPath.values.sortedByDescending { it.at }  // 按产出序号倒序（最新在上）
}

/**
 * Does nothing when sessionProduced is empty, so an empty sheet is never opened.
 */
fun MainPage.openSessionProduced() { if (sessionProduced.isNotEmpty()) producedSheetOpen = true }
fun MainPage.closeSessionProduced() { producedSheetOpen = false }

fun MainPage.renderSessionProducedSheet(): ViewContainer<*, *>.() -> Unit {
    val ctx = this
    return {
        // vif re-evaluates producedSheetOpen, so toggling it adds or removes both the backdrop and
        // the sheet.
        vif({ ctx.producedSheetOpen }) {
            View {
                // A full-page backdrop drawn before the sheet, so it sits behind it; tapping it
                // closes the sheet.
                attr { absolutePosition(0f, 0f, 0f, 0f); backgroundColor(Color(0x66000000)) }
                event { click { ctx.closeSessionProduced() } }
            }
            View {
                attr {
                    absolutePosition(left = 0f, bottom = 0f, right = 0f)
                    borderRadius(20f, 20f, 0f, 0f)
                    padding(16f, 16f, 20f, 16f)
                    backgroundColor(ctx.th.bgLayer3); flexDirection(FlexDirection.COLUMN)
                    // Anchored to the bottom edge, with a fixed fraction of the page height.
                    height(ctx.pagerData.pageViewHeight * PRODUCED_SHEET_HEIGHT_RATIO)
                }
                View {
                    attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
                    Text { attr { text("本会话产物"); fontSize(16f); fontWeightBold(); color(ctx.th.labelPrimary) } }
                    Text { attr { text("${ctx.sessionProduced.size} 个文件"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); margin(left = 8f) } }
                    // A flexible spacer that pushes the close button to the right edge.
                    View { attr { flex(1f) } }
                    View {
                        attr { width(36f); height(36f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                        event { click { ctx.closeSessionProduced() } }
                        icon("close", ctx.th.labelSecondary, 16f)
                    }
                }
                Text { attr { text("这个会话产出的文件（不是工作区目录）"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); margin(top = 2f, bottom = 6f) } }
                View { attr { height(0.5f); backgroundColor(ctx.th.borderL2) } }
                Scroller {
                    // flex(1) gives the list the height left between the header and the footnote,
                    // and the list scrolls when rows overflow.
                    attr { flex(1f) }
                    View {
                        attr { flexDirection(FlexDirection.COLUMN) }
                        ctx.sessionProduced.forEach { ctx.sessionProducedRow(it)(this) }
                    }
                }
                Text { attr { text("只列已加载的历史；脚本/子代理生成的文件，模型声明交付（present）过的才在此列"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelCaption); margin(top = 6f) } }
            }
        }
    }
}

/**
 * One row per entry: a large file-type tile, the name with its turn label, and an open-with action
 * at the end. Every handler closes the sheet before acting on the path.
 */
private fun MainPage.sessionProducedRow(entry: SessionProduced): ViewContainer<*, *>.() -> Unit {
    val ctx = this
    val name = fileNameOf(entry.path)
    return {
        View {
            attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); padding(9f, 2f, 9f, 2f) }
            event {
                click { ctx.closeSessionProduced(); ctx.tapWorkspaceFile(entry.path) }
                longPress { ctx.closeSessionProduced(); ctx.openWorkspaceFileMenu(entry.path) }
            }
            ctx.ftypeTile(FileTypes.of(name), 30f)(this)
            View {
                attr { flexDirection(FlexDirection.COLUMN); flex(1f); margin(left = 10f, right = 8f) }
                Text {
                    attr { text(name); fontSize(Sk.FONT_BODY); color(ctx.th.labelPrimary); lines(1); textOverFlowTail() }
                    event {
                        click { ctx.closeSessionProduced(); ctx.tapWorkspaceFile(entry.path) }
                        longPress { ctx.closeSessionProduced(); ctx.openWorkspaceFileMenu(entry.path) }
                    }
                }
                Text {
                    attr { text("第 ${entry.turn} 轮"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary) }
                    event {
                        click { ctx.closeSessionProduced(); ctx.tapWorkspaceFile(entry.path) }
                        longPress { ctx.closeSessionProduced(); ctx.openWorkspaceFileMenu(entry.path) }
                    }
                }
            }
            Text {
                attr { text("打开方式"); fontSize(Sk.FONT_CAPTION); color(ctx.th.brand); margin(left = 8f) }
                // Only this label calls runFileAction; the rest of the row opens the file or its
                // menu.
                event { click { ctx.closeSessionProduced(); ctx.runFileAction("other", entry.path) } }
            }
        }
        // A divider follows every row, including the last.
        View { attr { height(0.5f); backgroundColor(ctx.th.borderL1) } }
    }
}
