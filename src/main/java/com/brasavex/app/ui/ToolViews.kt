/*
 * Renders each tool-call row of the chat list on MainPage as a ViewBuilder closure, which the
 * caller runs inside a view context. renderToolItem is the entry point. It can draw a process fold
 * header, hide the row, draw an inline present card, or draw the one-line tool row with an
 * optional expanded card below it. The choice rests on chatDisplay, the row's process slot
 * (leader, member, live, answerThink) and the page's expandedProcess, expandedTools and
 * collapsedTools sets. Conditions are passed to vif as lambdas, so later changes to those sets or
 * to the row's tool state can change what shows without rebuilding these closures.
 */
package com.brasavex.app.ui

import com.brasavex.app.model.ChatDisplay
import com.brasavex.app.model.ToolCall
import com.brasavex.app.model.ToolModel
import com.brasavex.app.model.ToolState
import com.brasavex.app.model.ToolVariant
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/** 单条工具动作的渲染：单行 + 可展开成卡片。
 *  渲染函数都返回渲染闭包，由调用方在视图上下文中执行。 */
internal fun MainPage.renderToolItem(row: ChatRow): ViewBuilder = {
    View {
        attr {
            flexDirection(FlexDirection.COLUMN)
            // 被过程折叠隐藏（且不画 header）的行不留上下外边距
            val blank = processRowBlank(row)
            // A collapsed Compact member is hidden and draws no header, so it gets 0f on both
            // sides. A leader keeps 2f even when its own row is hidden, because it still draws the
            // header.
            margin(top = if (blank) 0f else 2f, bottom = if (blank) 0f else 2f)
        }
        // The header is tested apart from the hidden check, so an expanded leader shows both the
        // header and its own row beneath it.
        vif({ processFoldHeader(row) }) { renderProcessRow(row)() }
        vif({ !processRowHidden(row) }) {
            // An inline present card takes the place of the tool row and its card. If row.tool is
            // null, the builder returns early and draws nothing.
            vif({ isPresentCardRow(row) && row.inlinePresent }) {
                val call = row.tool ?: return@vif
                presentCard(ToolModel.presentedFilesOf(call))()
            }
            velse {
                renderToolRow(row)()
                // The expanded card sits under the one-line row and is only built while
                // toolCardOpen holds.
                vif({ toolCardOpen(row) }) {
                    val call = row.tool ?: return@vif
                    renderToolCard(call)()
                }
            }
        }
    }
}

// ---- Process 折叠 ----
// Compact 模式下，过程区折叠成一行计数总结；leader 行画折叠 header，
// 点击展开/收起全部成员，收起时非 leader 成员隐藏。

/** 仅 leader 画一行"过程"计数 header；live（进行中）的过程不折叠。 */
internal fun MainPage.processFoldHeader(row: ChatRow): Boolean {
    // Outside Compact there is never a fold header, so every process row draws normally.
    if (chatDisplay != ChatDisplay.Compact) return false
    val slot = row.process ?: return false
    // A row with no process slot, a non-leader, or a leader of a live process gets no header.
    return slot.leader && !slot.fold.live
}

/** 该 reason/tool 行是否应被折叠隐藏（仅 Compact 模式；其他模式一律 false）。
 *  present 卡片已上提的行总是隐藏；live 的过程成员不隐藏；已完成的成员在
 *  收起状态下隐藏，点开其 leader 加进 expandedProcess 后全部显示。 */
internal fun MainPage.processRowHidden(row: ChatRow): Boolean {
    // This is checked before the display mode, so hoisted rows are hidden in Verbose and every
    // other mode as well.
    if (row.presentHoisted) return true                      // present 卡片已上提：原位行隐藏
    if (chatDisplay != ChatDisplay.Compact) return false   // 非 Compact 不隐藏成员
    val p = row.process ?: return false
    // inlinePresent 成员由 renderToolItem 单独画内联卡片，绕过下方的 member/fold 隐藏判定。
    if (row.inlinePresent && isPresentCardRow(row)) return false
    // Rows that are not members, and every row of a live process, stay visible so running work is
    // never folded away.
    if (!p.member || p.fold.live) return false
    // When leaderId is missing from expandedProcess the member is hidden. Once a tap on the header
    // puts it there, every member of that process becomes visible.
    return p.fold.leaderId !in expandedProcess
}

/** 该 reason 是否是会被 Compact 折叠的 answer-think（live 的过程不折叠）。 */
internal fun MainPage.processHidesThink(row: ChatRow): Boolean {
    if (chatDisplay != ChatDisplay.Compact) return false
    val p = row.process ?: return false
    // Unlike processRowHidden, this does not require the member flag. Any answerThink reason in a
    // finished, collapsed Compact process is hidden.
    return p.answerThink && !p.fold.live && p.fold.leaderId !in expandedProcess
}

/** 行被过程折叠隐藏且不画折叠 header 时为 true，此时不留外边距。 */
internal fun MainPage.processRowBlank(row: ChatRow): Boolean = processRowHidden(row) && !processFoldHeader(row)

/** 单个工具卡片是否渲染。Verbose：live 过程中的工具自动展开（排除用户手动收起的 collapsedTools）；
 *  其余的卡片（含其他模式）：仅 expandedTools 命中才开。 */
internal fun MainPage.toolCardOpen(row: ChatRow): Boolean {
    val call = row.tool ?: return false
    // In modes other than Verbose, including Compact, liveness is ignored and only expandedTools
    // decides.
    return when (chatDisplay) {
        // In Verbose, a card of a live process opens by itself until the user collapses it, and
        // closes once the process finishes; a finished or process-less card opens from expandedTools.
        ChatDisplay.Verbose -> if (row.process?.fold?.live == true) call.callId !in collapsedTools else call.callId in expandedTools
        else -> call.callId in expandedTools
    }
}

/** 工具调用是否是成功的 present 且有展示文件。 */
internal fun MainPage.isPresentCardRow(row: ChatRow): Boolean {
    val call = row.tool ?: return false
    // This is the same test the Present branch of renderToolCard uses, so a row that counts as a
    // present card always has files to show.
    return call.variant == ToolVariant.Present && call.state == ToolState.Ok &&
        ToolModel.presentedFilesOf(call).isNotEmpty()
}

/** 过程折叠行：`[图标] 思考 4 · 消息 2 · 工具 6 ▸`。点击展开/收起全部成员。 */
internal fun MainPage.renderProcessRow(row: ChatRow): ViewBuilder {
    // ctx keeps the page, because inside the nested View builders the receiver is the view, not
    // MainPage.
    val ctx = this
    // fold is read once when the closure is built and is used for the click target and the arrow.
    // The icon and colour conditions re-read row.process each time they are evaluated.
    val fold = row.process?.fold
    return {
        View {
            attr {
                height(Sk.ROW_H); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); overflow(true)
            }
            // If the row has no fold or no leaderId, the tap does nothing.
            event { click { fold?.leaderId?.let { toggleProcess(it) } } }
            // 状态图标：有失败工具显示 danger 点，否则显示工具图标
            View {
                attr {
                    width(16f); height(16f)
                    justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                }
                // Any failed tool in the process puts a danger dot in place of the leader's tool
                // icon.
                vif({ (row.process?.fold?.failedTools ?: 0) > 0 }) {
                    stateDot(ctx.th.danger)()
                }
                velse {
                    // 用 leader 的工具类型图标
                    toolIcon(row.tool?.variant ?: ToolVariant.Others)()
                }
            }
            View { attr { width(6f) } }
            // 计数总结
            Text {
                attr {
                    text(processSummary(row))
                    fontSize(Sk.FONT_SECONDARY)
                    // 失败时用 danger 色
                    val failed = (row.process?.fold?.failedTools ?: 0) > 0
                    color(if (failed) ctx.th.danger else ctx.th.labelSecondary)
                }
            }
            View { attr { flex(1f) } }   // 右侧留白
            View { attr { width(8f) } }
            Text {
                attr {
                    // contains takes a nullable key, so a missing fold simply shows the collapsed
                    // arrow.
                    text(if (ctx.expandedProcess.contains(fold?.leaderId)) "▾" else "▸")
                    fontSize(Sk.FONT_CAPTION)
                    color(ctx.th.labelSecondary)
                }
            }
        }
    }
}

/** 「思考 1 · 消息 2 · 工具 4 · 1 次失败」。零数段落省略，bullet 分隔；没有计数时为「过程」。
 *  失败工具数也写进文案，让折叠行本身就能传达异常。 */
internal fun MainPage.processSummary(row: ChatRow): String {
    val f = row.process?.fold ?: return "过程"
    val parts = ArrayList<String>(4)
    if (f.thinks > 0) parts += "思考 ${f.thinks}"
    if (f.messages > 0) parts += "消息 ${f.messages}"
    if (f.tools > 0) parts += "工具 ${f.tools}"
    if (f.failedTools > 0) parts += "${f.failedTools} 次失败"
    // With thinks 4, messages 0, tools 6 and failedTools 1, the result is 思考 4 · 工具 6 · 1 次失败. A
    // fold whose counts are all zero falls back to 过程, the same as having no fold at all.
    return parts.joinToString(" · ").ifEmpty { "过程" }
}

/** 工具调用行：[16pt 状态/工具图标] 工具名 · 摘要  [▸/▾]。
 *
 *  1. 点击行展开/收起工具卡片，长按打开文件菜单；running 时叠加扫光 band。
 *  2. 摘要拆成前缀 + 文件段，文件段独立 Text，点击打开文件、长按打开文件菜单，
 *     避免路径误触发工具卡展开。非文件摘要整段不可点。
 *  3. 失败摘要用 danger 色。
 *  4. Verbose 下工具行下方再显示一行参数。 */
internal fun MainPage.renderToolRow(row: ChatRow): ViewBuilder {
    val ctx = this
    // The row width is read once when building and handed to sweepBand for the running overlay.
    val rowW = ctx.rowWidth()
    return {
        View {
            attr { flexDirection(FlexDirection.COLUMN) }
            View {
                attr {
                    height(Sk.ROW_H); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); overflow(true)
                }
                event {
                    // It passes whether the process is live, because toolCardOpen decides live
                    // Verbose cards from collapsedTools rather than expandedTools.
                    click { row.tool?.callId?.let { toggleToolCard(it, row.process?.fold?.live == true) } }
                    longPress { row.tool?.let { openToolFileMenu(it) } }
                }
                // 状态图标：错误时 danger 点，停止时 warn 点，否则显示工具图标
                View {
                    attr {
                        width(16f); height(16f)
                        justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                    }
                    // Error wins over Stopped. Every other state, Running included, shows the
                    // variant icon.
                    vif({ row.tool?.state == ToolState.Error }) {
                        stateDot(ctx.th.danger)()
                    }
                    velseif({ row.tool?.state == ToolState.Stopped }) {
                        stateDot(ctx.th.warn)()
                    }
                    velse {
                        toolIcon(row.tool?.variant ?: ToolVariant.Others)()
                    }
                }
                // 6pt 间距
                View { attr { width(6f) } }
                // 标题；其后是 `·` 分隔的摘要，文件段可单独点击
                Text {
                    attr {
                        text(row.tool?.title ?: "")
                        fontSize(Sk.FONT_SECONDARY)
                        color(ctx.th.labelSecondary)
                    }
                }
                // errorSummary takes precedence over summary. If both are absent or empty, the
                // else branch below only adds a spacer.
                vif({ (row.tool?.errorSummary ?: row.tool?.summary ?: "").isNotEmpty() }) {
                    View {
                        attr {
                            width(2f); height(2f); borderRadius(1f)
                            margin(left = 8f, right = 8f); backgroundColor(ctx.th.labelCaption)
                        }
                    }
                    val summaryText = row.tool?.errorSummary ?: row.tool?.summary ?: ""
                    // A file path is looked up only when there is no error summary, so an error
                    // summary never gets a clickable file segment.
                    val filePath = if (row.tool?.errorSummary == null) (row.tool?.let { ToolModel.pathOf(it) } ?: "") else ""
                    // The summary is split into a command prefix and a file segment, and only the
                    // file segment can be tapped.
                    val (cmdPrefix, filePart) = splitToolSummary(summaryText, filePath)
                    if (cmdPrefix.isNotEmpty()) {
                        Text {
                            attr {
                                text(cmdPrefix)
                                fontSize(Sk.FONT_SECONDARY)
                                lines(1)
                                // 子文案 tertiary
                                color(ctx.th.labelTertiary)
                            }
                        }
                    }
                    Text {
                        attr {
                            flex(1f)
                            // With no file segment the whole summary is shown as plain,
                            // non-clickable text.
                            text(if (filePart.isEmpty()) summaryText else filePart)
                            fontSize(Sk.FONT_SECONDARY)
                            lines(1)
                            textOverFlowTail()
                            // 文件路径用 brand 色强调可点击；错误用 danger；普通文本 tertiary
                            val hasLink = filePart.isNotEmpty()
                            color(
                                if (hasLink) ctx.th.brand
                                else if (row.tool?.errorSummary != null) ctx.th.danger
                                else ctx.th.labelTertiary
                            )
                        }
                        if (filePart.isNotEmpty()) {
                            event {
                                click { tapWorkspaceFile(filePart) }
                                longPress { openWorkspaceFileMenu(filePart) }
                            }
                        }
                    }
                }
                // The flexible spacer keeps the arrow pinned to the right edge when there is no
                // summary.
                velse { View { attr { flex(1f) } } }
                // 8pt 间距 · 展开箭头
                View { attr { width(8f) } }
                Text {
                    attr {
                        text(if (toolCardOpen(row)) "▾" else "▸")
                        fontSize(Sk.FONT_CAPTION)
                        color(ctx.th.labelSecondary)
                    }
                }
                // The sweep band is drawn on top of the row only while the call is Running.
                vif({ row.tool?.state == ToolState.Running }) { sweepBand(rowW)() }
            }
            // Verbose：工具行下第二行小字显示该调用的参数行；其他模式不显示。
            vif({ ctx.chatDisplay == ChatDisplay.Verbose && row.toolArgsLine.isNotEmpty() }) {
                Text {
                    attr {
                        text(row.toolArgsLine)
                        fontSize(Sk.FONT_CAPTION)
                        lineHeight(Sk.FONT_CAPTION + 5f)
                        // 调试行 tertiary 色、caption 字号
                        color(ctx.th.labelTertiary)
                        lines(1)
                        textOverFlowTail()
                        margin(left = 22f, bottom = 2f, right = 8f)   // 与工具名文字左对齐
                    }
                }
            }
        }
    }
}

/** 工具类型图标（16pt）。 */
internal fun MainPage.toolIcon(variant: ToolVariant): ViewBuilder {
    val ctx = this
    // The when has no else branch, so a new ToolVariant must be added here before this compiles.
    // Bash and Code share one icon, as do Write and Edit.
    val name = when (variant) {
        ToolVariant.Bash, ToolVariant.Code -> "terminal"
        ToolVariant.Search -> "search"
        ToolVariant.Read -> "file"
        ToolVariant.Write, ToolVariant.Edit -> "edit"
        ToolVariant.Present -> "download"
        ToolVariant.Others -> "dot"
    }
    return { icon(name, ctx.th.labelTertiary, 16f) }
}

/**
 * Picks the expanded card by variant. Search and Read fall back to genericCard when ToolModel
 * returns null, Write and Edit fall back when there are no diffs, and Code and Others always use
 * genericCard.
 */
internal fun MainPage.renderToolCard(call: ToolCall): ViewBuilder = {
    when (call.variant) {
        ToolVariant.Bash -> terminalCard(call)()
        ToolVariant.Search -> ToolModel.searchCardOf(call)?.let { searchCard(call, it)() } ?: genericCard(call)()
        ToolVariant.Read -> ToolModel.readCardOf(call)?.let { readCard(call, it)() } ?: genericCard(call)()
        ToolVariant.Write, ToolVariant.Edit -> {
            val diffs = ToolModel.diffCardsOf(call)
            if (diffs.isNotEmpty()) diffCard(call, diffs)() else genericCard(call)()
        }
        ToolVariant.Present -> {
            val files = ToolModel.presentedFilesOf(call)
            // A present call that failed, is still running, or listed no files is shown as a
            // generic card.
            if (call.state == ToolState.Ok && files.isNotEmpty()) presentCard(files)() else genericCard(call)()
        }
        else -> genericCard(call)()
    }
}
