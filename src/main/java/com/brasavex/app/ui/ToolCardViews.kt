/*
 * Builds the tool-call cards shown on MainPage as Kuikly view builders, one builder each for
 * terminal, file-read, search, diff, presented-file and generic tool results. Every public builder
 * wraps its content in cardShell, so all cards share the same rounded, bordered, clipped
 * code-coloured frame. Long content is cut to the limits below. Terminal and read cards use
 * headTailCap to keep the first and last lines with a hidden-count marker between them; diff,
 * search and generic cards keep only the leading items. Tapping a file path calls tapWorkspaceFile
 * and long-pressing it calls openWorkspaceFileMenu, with colours taken from th and sizes from Sk.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.DiffCard
import com.brasavex.app.model.DiffLineKind
import com.brasavex.app.model.FileTypes
import com.brasavex.app.model.PresentedFile
import com.brasavex.app.model.ReadCard
import com.brasavex.app.model.SearchCard
import com.brasavex.app.model.ToolCall
import com.brasavex.app.model.ToolModel
import com.brasavex.app.model.ToolState
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Per-card display limits. Terminal and read cards split their cap evenly between head and tail,
 * while diff lines, search groups, hits per group and generic lines are cut after the first N
 * items.
 */
private const val MAX_CODE_LINES = 20
private const val MAX_DIFF_LINES = 24
private const val MAX_GENERIC_LINES = 12
private const val MAX_SEARCH_GROUPS = 6
private const val MAX_SEARCH_HITS = 8
private const val MAX_TERM_LINES = 16

// 工具卡通用外壳：圆角代码底色 + 细边框，纵向排列内容。
private fun MainPage.cardShell(content: ViewContainer<*, *>.() -> Unit): ViewBuilder = {
    View {
        // The returned value is a builder lambda rather than a built view, so callers must invoke
        // the result, as the ftypeTile(...)() calls here do.
        attr {
            marginLeft(4f)
            marginBottom(4f)
            marginTop(4f)
            borderRadius(Sk.CARD_RADIUS)
            backgroundColor(th.codeBg)
            hairline(th.borderL1)
            overflow(true) // 子视图裁剪到圆角内
            flexDirection(FlexDirection.COLUMN)
        }
        // Runs the caller's content inside this column, so each card's rows stack vertically under
        // the shared frame.
        content()
    }
}

// 每个文件一行（类型方块 + 文件名 + 说明），行间细分隔线。
fun MainPage.presentCard(files: List<PresentedFile>): ViewBuilder = cardShell {
    View {
        attr {
            paddingTop(4f)
            paddingLeft(14f)
            paddingRight(14f)
            paddingBottom(4f)
            flexDirection(FlexDirection.COLUMN)
        }
        // An empty list renders no rows and no dividers, leaving only the padded frame.
        files.forEachIndexed { index, file ->
            View {
                attr {
                    flexDirection(FlexDirection.ROW)
                    alignItems(FlexAlign.CENTER)
                    paddingTop(7f)
                    paddingBottom(7f)
                }
                // The row and the file-name Text both register the same click and long-press
                // handlers, so either target opens the same path.
                event {
                    click { tapWorkspaceFile(file.path) }
                    longPress { openWorkspaceFileMenu(file.path) }
                }
                // The tile's file type is looked up from the bare file name, not the full path.
                ftypeTile(FileTypes.of(fileNameOf(file.path)), 22f)()
                View {
                    attr {
                        flex(1f)
                        marginLeft(8f)
                        flexDirection(FlexDirection.COLUMN)
                    }
                    Text {
                        attr {
                            text(fileNameOf(file.path))
                            fontSize(Sk.FONT_BODY)
                            color(th.labelPrimary)
                            lines(1)
                            textOverFlowTail()
                        }
                        event {
                            click { tapWorkspaceFile(file.path) }
                            longPress { openWorkspaceFileMenu(file.path) }
                        }
                    }
                    // The caption line is added only when a description exists and is not blank,
                    // so such rows stay one line tall.
                    file.description?.takeIf { it.isNotBlank() }?.let {
                        Text {
                            attr {
                                text(it)
                                fontSize(Sk.FONT_CAPTION)
                                color(th.labelTertiary)
                                lines(1)
                                textOverFlowTail()
                                marginTop(1f)
                            }
                        }
                    }
                }
            }
            // Dividers go only between rows: three files produce two dividers and no trailing
            // line.
            if (index < files.lastIndex) {
                View {
                    attr {
                        height(0.5f)
                        backgroundColor(th.borderL1)
                    }
                }
            }
        }
    }
}

// 终端卡：状态点 + 提示符 + 命令 + 头 8 尾 8 cap 的输出。
fun MainPage.terminalCard(call: ToolCall): ViewBuilder {
    val rawLines = call.output.orEmpty().split("\n")
    // Splitting empty or null output gives a single empty string. That case is turned into an
    // empty list so the separator and output block below are skipped.
    val lines = if (rawLines.size == 1 && rawLines[0].isEmpty()) emptyList() else rawLines
    val (shown, hiddenCount, capped) = headTailCap(lines, MAX_TERM_LINES)
    return cardShell {
        View {
            attr {
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                paddingTop(9f)
                paddingBottom(9f)
                paddingLeft(8f)
                paddingRight(14f)
            }
            View {
                attr {
                    width(10f)
                    height(16f)
                    justifyContent(FlexJustifyContent.CENTER)
                }
                // Each ToolState shows exactly one indicator. An Ok state still shows the danger
                // dot when ToolModel.terminalFailed reports the command as failed.
                when (call.state) {
                    ToolState.Running -> ongoingMatrix(10f)()
                    ToolState.Error -> stateDot(th.danger)()
                    ToolState.Stopped -> stateDot(th.warn)()
                    ToolState.Ok -> if (ToolModel.terminalFailed(call)) stateDot(th.danger)() else stateDot(th.ok)()
                }
            }
            View { attr { width(12f) } }
            Text {
                attr {
                    // Prefers the card's own working directory and falls back to the page-level
                    // cwd when the call carries none.
                    text(promptLabel(call.cardCwd ?: cwd))
                    fontSize(Sk.FONT_CODE)
                    color(th.labelTertiary)
                    marginRight(8f)
                }
            }
            Text {
                attr {
                    flex(1f)
                    // Falls back to the call summary when no command string is present.
                    text(call.command ?: call.summary)
                    fontSize(Sk.FONT_CODE)
                    color(th.labelPrimary)
                    lines(2)
                    textOverFlowTail()
                }
            }
            // The exit label appears only for a known non-zero code; a null or zero exit code
            // shows nothing.
            if (call.exitCode != null && call.exitCode != 0) {
                Text {
                    attr {
                        text("exit ${call.exitCode}")
                        fontSize(Sk.FONT_CAPTION)
                        color(th.danger)
                        marginLeft(8f)
                    }
                }
            }
        }
        if (shown.isNotEmpty()) {
            View {
                attr {
                    height(0.5f)
                    backgroundColor(th.borderL2)
                }
            }
            View {
                attr {
                    paddingTop(12f)
                    paddingBottom(12f)
                    paddingLeft(30f)
                    paddingRight(14f)
                    flexDirection(FlexDirection.COLUMN)
                }
                // The value 8 must match the head size headTailCap computes for cap 16, (16 + 1) /
                // 2 = 8, so the marker lands exactly between head and tail.
                val headCount = if (capped) 8 else shown.size
                shown.forEachIndexed { index, line ->
                    if (capped && index == headCount) {
                        Text {
                            attr {
                                text("$hiddenCount")
                                fontSize(Sk.FONT_CAPTION)
                                color(th.labelCaption)
                                marginTop(6f)
                                marginBottom(6f)
                            }
                        }
                    }
                    Text {
                        attr {
                            text(line)
                            fontSize(Sk.FONT_CODE)
                            color(th.labelSecondary)
                        }
                    }
                }
            }
        }
    }
}

/** 提示符目录段：与 home 相同时为 "~"，否则取拆分后的末段，末段为空时用原路径。 */
fun promptLabel(cwd: String, home: String = BrasaVex.hostCwd): String {
    val trimmed = cwd.trimEnd(*charArrayOf())
    // A blank home never matches, so "~" is returned only when a real home is configured and
    // equals the trimmed cwd.
    if (home.isNotBlank() && trimmed == home.trimEnd(*charArrayOf())) return "~"
    return trimmed.split(*charArrayOf()).lastOrNull()?.takeIf { it.isNotEmpty() } ?: cwd
}

// 读文件卡：路径 + 行数 + 带行号的代码行。
fun MainPage.readCard(call: ToolCall, card: ReadCard): ViewBuilder {
    val (shown, hiddenCount, capped) = headTailCap(card.lines, MAX_CODE_LINES)
    return cardShell {
        View {
            attr {
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                paddingTop(9f)
                paddingBottom(9f)
                paddingLeft(14f)
                paddingRight(14f)
            }
            Text {
                attr {
                    flex(1f)
                    // An empty path falls back to the call summary, both for the label and for the
                    // path passed to the tap and long-press handlers.
                    text(card.path.ifEmpty { call.summary })
                    fontSize(Sk.FONT_CODE)
                    color(th.brand)
                    lines(1)
                    textOverFlowTail()
                }
                event {
                    click { tapWorkspaceFile(card.path.ifEmpty { call.summary }) }
                    longPress { openWorkspaceFileMenu(card.path.ifEmpty { call.summary }) }
                }
            }
            Text {
                attr {
                    // The left figure is the number of rows displayed, at most 20, while the right
                    // is the card's reported total. A capped read therefore shows something like
                    // 20 / 100.
                    text("${shown.size} / ${card.totalLines}")
                    fontSize(Sk.FONT_CAPTION)
                    color(th.labelCaption)
                    marginLeft(8f)
                }
            }
        }
        View {
            attr {
                height(0.5f)
                backgroundColor(th.borderL2)
            }
        }
        View {
            attr {
                paddingTop(8f)
                paddingBottom(8f)
                paddingRight(14f)
                flexDirection(FlexDirection.COLUMN)
            }
            // 10 equals (20 + 1) / 2, the head size headTailCap uses for MAX_CODE_LINES, so the
            // marker splits head from tail.
            val headCount = if (capped) 10 else shown.size
            shown.forEachIndexed { index, line ->
                if (capped && index == headCount) {
                    Text {
                        attr {
                            text("$hiddenCount")
                            fontSize(Sk.FONT_CAPTION)
                            color(th.labelCaption)
                            marginTop(6f)
                            marginBottom(6f)
                            // 42 is the line-number column width of 32 plus its right margin of
                            // 10, which aligns the marker with the code text column.
                            marginLeft(42f)
                        }
                    }
                }
                View {
                    attr {
                        flexDirection(FlexDirection.ROW)
                        minHeight(18f)
                    }
                    // Line numbers come from each line's own number field, so after capping they
                    // keep jumping from the head range to the tail range rather than being
                    // renumbered.
                    Text {
                        attr {
                            width(32f)
                            text(line.number.toString())
                            fontSize(Sk.FONT_CODE)
                            color(th.labelCaption)
                            textAlignRight()
                            marginRight(10f)
                        }
                    }
                    Text {
                        attr {
                            flex(1f)
                            text(line.text)
                            fontSize(Sk.FONT_CODE)
                            color(th.labelSecondary)
                        }
                    }
                }
            }
        }
    }
}

// 搜索卡：统计行 + 按文件分组的路径行与行内匹配。
fun MainPage.searchCard(call: ToolCall, card: SearchCard): ViewBuilder = cardShell {
    View {
        attr {
            paddingTop(9f)
            paddingBottom(9f)
            paddingLeft(14f)
            paddingRight(14f)
        }
        Text {
            attr {
                // The summary line draws on the matches and files counts when grouped results
                // exist, and on total otherwise.
                text(
                    if (card.groups.isNotEmpty()) {
                        "${card.matches}${card.files}" + if (card.truncated) "" else ""
                    } else {
                        "${card.total}" + if (card.truncated) "" else ""
                    }
                )
                fontSize(Sk.FONT_CAPTION)
                color(th.labelTertiary)
            }
        }
    }
    View {
        attr {
            height(0.5f)
            backgroundColor(th.borderL2)
        }
    }
    View {
        attr {
            paddingTop(6f)
            paddingBottom(8f)
            paddingLeft(14f)
            paddingRight(14f)
            flexDirection(FlexDirection.COLUMN)
        }
        // Grouped results take priority. The flat path list is used only when there are no groups
        // at all.
        if (card.groups.isNotEmpty()) {
            // At most 6 groups of 8 hits each are shown, so a grouped card draws at most 48 hit
            // rows; extra groups and hits are dropped without a marker.
            card.groups.take(MAX_SEARCH_GROUPS).forEach { group ->
                Text {
                    attr {
                        text(group.path)
                        fontSize(Sk.FONT_CODE)
                        fontWeightBold()
                        color(th.labelPrimary)
                        marginTop(6f)
                        marginBottom(2f)
                    }
                }
                group.hits.take(MAX_SEARCH_HITS).forEach { hit ->
                    View {
                        attr {
                            flexDirection(FlexDirection.ROW)
                        }
                        Text {
                            attr {
                                // Each hit row puts its line number before the matched text, and
                                // the text wraps to at most two lines before being cut at the
                                // tail.
                                text("${hit.lineNumber}: ")
                                fontSize(Sk.FONT_CODE)
                                color(th.labelCaption)
                            }
                        }
                        Text {
                            attr {
                                flex(1f)
                                text(hit.line)
                                fontSize(Sk.FONT_CODE)
                                color(th.labelSecondary)
                                lines(2)
                                textOverFlowTail()
                            }
                        }
                    }
                }
            }
        } else {
            // 无分组时：前六条路径逐行呈现
            card.paths.take(6).forEach { path ->
                Text {
                    attr {
                        text(path)
                        fontSize(Sk.FONT_CODE)
                        color(th.labelSecondary)
                        marginTop(4f)
                    }
                }
            }
        }
    }
}

// 逐文件 diff 卡：路径 + 前若干行 +/- 行 + 汇总行。
fun MainPage.diffCard(call: ToolCall, cards: List<DiffCard>): ViewBuilder {
    // Totals are summed over every card's added and removed counts, so they cover changes beyond
    // the 24 lines each card displays.
    val added = cards.sumOf { it.added }
    val removed = cards.sumOf { it.removed }
    return cardShell {
        // Each card renders its bold, tappable path followed by its own diff lines; the shared
        // separator and summary come once, after all cards.
        cards.forEach { card ->
            View {
                attr {
                    paddingTop(9f)
                    paddingBottom(6f)
                    paddingLeft(14f)
                    paddingRight(14f)
                }
                Text {
                    attr {
                        text(card.path)
                        fontSize(Sk.FONT_CODE)
                        fontWeightBold()
                        color(th.brand)
                        lines(1)
                        textOverFlowTail()
                    }
                    event {
                        click { tapWorkspaceFile(card.path) }
                        longPress { openWorkspaceFileMenu(card.path) }
                    }
                }
            }
            View {
                attr {
                    paddingBottom(8f)
                    flexDirection(FlexDirection.COLUMN)
                }
                // Only the first 24 lines of each file's diff are drawn, with no hidden-line
                // marker.
                card.lines.take(MAX_DIFF_LINES).forEach { line ->
                    val (prefix, tint) = when (line.kind) {
                        DiffLineKind.Add -> "+ " to th.ok
                        DiffLineKind.Del -> "- " to th.danger
                        DiffLineKind.Context -> "  " to th.labelTertiary
                        DiffLineKind.Gap -> "  " to th.labelCaption
                    }
                    Text {
                        attr {
                            text(prefix + line.text)
                            fontSize(Sk.FONT_CODE)
                            color(tint)
                        }
                    }
                }
            }
        }
        View {
            attr {
                height(0.5f)
                backgroundColor(th.borderL2)
            }
        }
        View {
            attr {
                paddingTop(7f)
                paddingBottom(7f)
                paddingLeft(14f)
                paddingRight(14f)
            }
            Text {
                attr {
                    // Reports the summed added and removed counts together with the number of file
                    // cards; an empty list still renders this line with +0 -0.
                    text("+$added -$removed${cards.size}")
                    fontSize(Sk.FONT_CAPTION)
                    color(th.labelCaption)
                }
            }
        }
    }
}

// 通用工具：输出/参数按行 cap 呈现，出错且无内容时显示错误摘要。
fun MainPage.genericCard(call: ToolCall): ViewBuilder {
    // The body falls back in order: non-blank output, then non-blank raw arguments, then for error
    // states the non-blank error summary or the fixed failure text, and otherwise an empty string.
    val body = call.output?.takeIf { it.isNotBlank() }
        ?: call.argsRaw.takeIf { it.isNotBlank() }
        ?: if (call.state == ToolState.Error) {
            call.errorSummary?.takeIf { it.isNotBlank() } ?: "工具执行失败"
        } else {
            ""
        }
    // An empty body still splits into one empty string, so the card shows one blank line rather
    // than nothing.
    val lines = body.split("\n")
    val shown = lines.take(MAX_GENERIC_LINES)
    // Head-only cap: 30 lines show the first 12 and report 18 hidden.
    val hidden = lines.size - shown.size
    return cardShell {
        View {
            attr {
                paddingTop(10f)
                paddingBottom(10f)
                paddingLeft(14f)
                paddingRight(14f)
                flexDirection(FlexDirection.COLUMN)
            }
            shown.forEach { line ->
                Text {
                    attr {
                        text(line)
                        fontSize(Sk.FONT_CODE)
                        // Every line turns the danger colour when the call is in the Error state,
                        // whatever its source.
                        color(if (call.state == ToolState.Error) th.danger else th.labelSecondary)
                    }
                }
            }
            if (hidden > 0) {
                Text {
                    attr {
                        text("$hidden")
                        fontSize(Sk.FONT_CAPTION)
                        color(th.labelCaption)
                        marginTop(6f)
                    }
                }
            }
        }
    }
}

/** 头尾各取一半的 cap：返回 (显示的行, 省略行数, 是否截断)。 */
fun <T> headTailCap(lines: List<T>, cap: Int): Triple<List<T>, Int, Boolean> {
    // Lists at or under the cap, including empty ones, are returned as they are, with zero hidden
    // and capped false.
    if (lines.size <= cap) return Triple(lines, 0, false)
    // The head gets the extra item when cap is odd: cap 5 gives head 3 and tail 2. Even caps split
    // evenly, so 16 gives 8 and 8.
    val head = (cap + 1) / 2
    val tail = cap - head
    // The shown list always has exactly cap items here, so the hidden count is lines.size − cap.
    // For example, 50 lines with cap 16 hides 34.
    return Triple(lines.take(head) + lines.takeLast(tail), lines.size - cap, true)
}
