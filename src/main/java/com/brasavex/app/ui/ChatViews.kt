/*
 * Builds the Kuikly view tree for MainPage's chat message list. chatRows lays out the visible
 * window: optional buttons that page to earlier or later messages, one view per row, a turn-status
 * row while running, and a bottom spacer. Each row goes through renderMessage, which branches on
 * the row kind to a user bubble, assistant content, a tool item, an injected card or a system
 * notice. The injected card and the thinking row open and close by testing whether their row id is
 * in MainPage's expandedInject or expandedThink collections, so reactive vif/vbind branches
 * re-render when those change. thinkTail supplies the one-line reasoning preview shown while the
 * thinking row is collapsed.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.TextMetrics
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.max

// ═══════ 行渲染 ═══════

internal fun MainPage.chatRows(): ViewBuilder {
    // ctx keeps the MainPage receiver, because inside the returned builder lambdas `this` is the
    // view container, not the page.
    val ctx = this
    return {
        // 有隐藏的更早消息时，列表顶部出现「显示更早消息」，点击展示更早一批。
        vif({ ctx.canShowPrevious }) {
            View {
                attr { height(44f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                event { click { ctx.showPreviousWindow() } }
                Text { attr { text("显示更早消息"); fontSize(14f); color(ctx.th.labelSecondary) } }
            }
        }
        // Each row's builder from renderMessage is invoked on the current container, so its views
        // attach directly to the list.
        vforIndex({ ctx.messagesObs }) { m, _, _ ->
            renderMessage(m).invoke(this)
        }
        // 有隐藏的更新消息时出现「显示更新消息」。
        vif({ ctx.canShowNext }) {
            View {
                attr { height(44f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                event { click { ctx.showNextWindow() } }
                Text { attr { text("显示更新消息"); fontSize(14f); color(ctx.th.labelSecondary) } }
            }
        }
        // 运行中在消息流尾部显示回合状态；下方 spacer 为底部输入区留出空间。
        vif({ ctx.isRunning }) { renderTurnStatus().invoke(this) }
        // The spacer is the bottom inset plus 16. For example, an inset of 100 gives 116, so the
        // last row can scroll clear of the input area.
        View { attr { height(ctx.chatBottomInset() + 16f) } }
    }
}

/**
 * row.kind is read once, when the builder is created and outside any vif or vbind, so the chosen
 * layout is fixed for that builder.
 */
internal fun MainPage.renderMessage(row: ChatRow): ViewBuilder {
    val ctx = this
    return when (row.kind) {
        ChatRow.Kind.User -> {
            {
                View {
                    attr { flexDirection(FlexDirection.COLUMN); alignItems(FlexAlign.FLEX_END); margin(top = 8f, bottom = 8f) }
                    // 文本气泡：气泡限宽 min(rowWidth, mainW×0.78)，文字给固定宽 min(自然宽, 气泡内容宽)，
                    // 短文本得到窄气泡，长文本在气泡内折行。
                    if (row.text.isNotBlank()) {
                        // Worked example: rowWidth 400 and mainWNow 600 give 600×0.78 = 468, so
                        // bubbleMaxW = 400 and textMaxW = 368 (32 is the 16 + 16 horizontal
                        // padding). Text that measures 120 wide gets a width of 120 and a narrow
                        // bubble. The clamps keep widths from going negative, and text width never
                        // drops below 1.
                        val rowW = ctx.rowWidth().coerceAtLeast(0f)
                        val bubbleMaxW = minOf(rowW, ctx.mainWNow() * 0.78f)
                        val textMaxW = max(1f, bubbleMaxW - 32f)
                        // The text is measured at FONT_BODY, the same size the Text below renders
                        // with, so naturalW matches the drawn width.
                        val naturalW = TextMetrics.width(row.text, Sk.FONT_BODY)
                        View {
                            attr {
                                maxWidth(bubbleMaxW); backgroundColor(ctx.th.bubble); borderRadius(Sk.BUBBLE_RADIUS)
                                padding(top = 10f, bottom = 10f, left = 16f, right = 16f)
                            }
                            Text {
                                attr {
                                    // The width is fixed rather than capped. Text shorter than
                                    // textMaxW keeps its natural width, and longer text wraps at
                                    // textMaxW.
                                    width(minOf(naturalW, textMaxW)); text(row.text); fontSize(Sk.FONT_BODY)
                                    lineHeight(Sk.FONT_BODY_LINE); color(ctx.th.labelPrimary)
                                }
                            }
                        }
                    }
                    // 用户附件：位于文本气泡之下，右对齐。
                    vif({ row.attachments.isNotEmpty() }) {
                        // Attachments get a wider cap (0.82 of the main width) than the text
                        // bubble (0.78). The cap is passed as a lambda rather than a computed
                        // value.
                        messageAttachments(row.attachments, { minOf(ctx.rowWidth().coerceAtLeast(0f), ctx.mainWNow() * 0.82f) }).invoke(this)
                    }
                    vif({ row.text.isNotBlank() }) {
                        View {
                            attr { margin(top = 2f) }
                            // While copiedMsgKey equals this row's id, the icon shows "check" in
                            // the brand colour. A click calls copyMessage with the row's id and
                            // text.
                            actionIcon({ if (ctx.copiedMsgKey == row.id) "check" else "copy" },
                                { if (ctx.copiedMsgKey == row.id) ctx.th.brand else ctx.th.labelTertiary },
                                { copyMessage(row.id, row.text) }).invoke(this)
                        }
                    }
                }
            }
        }
        ChatRow.Kind.Assistant -> {
            {
                View {
                    attr {
                        // 整段内容被过程折叠收起（processRowBlank）时上下不留间距。
                        flexDirection(FlexDirection.COLUMN)
                        // The top and bottom margins both follow processRowBlank: 0 when it is
                        // true, otherwise 8.
                        margin(top = if (processRowBlank(row)) 0f else 8f, bottom = if (processRowBlank(row)) 0f else 8f)
                    }
                    // 长按打开消息菜单（需有当前会话）。
                    event { longPress({
                        // The session is read when the press happens. A null or empty id opens no
                        // menu.
                        val sid = BrasaVex.currentSession.value
                        if (!sid.isNullOrEmpty()) ctx.openMessageMenu(sid, row.id)
                    }) }
                    // 过程折叠标题行。
                    vif({ ctx.processFoldHeader(row) }) { ctx.renderProcessRow(row).invoke(this) }
                    // 有推理内容且未被过程折叠隐藏时显示思考行。
                    vif({ row.reasoning.isNotEmpty() && !processRowHidden(row) && !processHidesThink(row) }) { ctx.renderThinkRow(row).invoke(this) }
                    // 正文 markdown 块与错误提示；被过程折叠隐藏时不渲染。
                    vif({ !processRowHidden(row) }) {
                        vforIndex({ row.mdSlots }) { slot, _, _ ->
                            // 按块内容 vbind，块变化时重建
                            View { vbind({ slot.block }) { mdSlotView(row, slot).invoke(this) } }
                        }
                        vif({ row.error.isNotEmpty() }) {
                            Text { attr { text(row.error); fontSize(Sk.FONT_SECONDARY); color(ctx.th.danger); margin(top = 4f) } }
                        }
                    }
                    // 产出文件行。
                    vif({ row.produced.isNotEmpty() }) { renderProducedRow(row.produced).invoke(this) }
                    // 展示卡片：每组文件一张卡。
                    vif({ row.presentCards.isNotEmpty() }) {
                        // This is a plain loop, not vforIndex, so the cards are enumerated when
                        // this vif branch is built.
                        for (fl in row.presentCards) {
                            presentCard(fl).invoke(this)
                        }
                    }
                    // 回合收尾时显示消息操作条。
                    vif({ row.closing }) { renderMessageActions(row).invoke(this) }
                }
            }
        }
        // Tool rows are rendered entirely by renderToolItem.
        ChatRow.Kind.Tool -> { { ctx.renderToolItem(row).invoke(this) } }
        ChatRow.Kind.Injected -> { { renderInjectedCard(row).invoke(this) } }
        ChatRow.Kind.System -> {
            {
                View {
                    attr {
                        margin(top = 6f, bottom = 6f); padding(top = 6f, bottom = 6f, left = 10f, right = 10f)
                        if (!row.systemInfo) backgroundColor(ctx.th.brandSoft)   // 系统信息提示不加底色
                        borderRadius(8f)
                    }
                    Text { attr {
                        text(row.text)
                        // systemInfo rows use caption size, an 18 line height and tertiary colour
                        // with no background. Other system rows use secondary size, a 20 line
                        // height, danger colour and a brandSoft background.
                        fontSize(if (row.systemInfo) Sk.FONT_CAPTION else Sk.FONT_SECONDARY)
                        lineHeight(if (row.systemInfo) 18f else 20f)
                        color(if (row.systemInfo) ctx.th.labelTertiary else ctx.th.danger)
                    } }
                }
            }
        }
    }
}

// 注入卡片：默认折叠为一行标签，点开展示正文与来源；pending 时高亮。
internal fun MainPage.renderInjectedCard(row: ChatRow): ViewBuilder {
    val ctx = this
    // The badge text chooses the icon. "下一回合" and "待生效" share arrow-right, and any other badge
    // falls back to info.
    val badgeIcon = when (row.badge) {
        "更新" -> "edit"
        "下一回合" -> "arrow-right"
        "待生效" -> "arrow-right"
        else -> "info"
    }
    return {
        View {
            attr {
                margin(top = 8f, bottom = 8f); borderRadius(12f)
                backgroundColor(ctx.th.bgBase)                           // 卡片底色
                // Clipping keeps the header's pending background inside the 12-radius corners.
                flexDirection(FlexDirection.COLUMN); overflow(true)
                if (row.pending) {
                    border(Border(1f, BorderStyle.SOLID, ctx.th.brand))   // 待生效：品牌色描边
                } else { hairline(ctx.th.borderL2) }                      // 发丝描边
            }
            // ── 标题行（点击切 展开/折叠）──
            View {
                attr {
                    height(32f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                    padding(left = 10f, right = 10f)
                    if (row.pending) backgroundColor(ctx.th.brandSoft)    // 待生效底色
                }
                // A click calls toggleInject with the row id. Both the chevron vif and the body
                // vif test whether expandedInject contains that id.
                event { click { ctx.toggleInject(row.id) } }
                vif({ ctx.expandedInject.contains(row.id) }) { icon("chevron_down", color = ctx.th.labelTertiary, size = 12f) }
                velse { icon("chevron_right", color = ctx.th.labelTertiary, size = 12f) }
                View { attr { width(6f) } }
                icon(badgeIcon, color = if (row.pending) ctx.th.brand else ctx.th.labelTertiary, size = 14f)
                View { attr { width(6f) } }
                // 标签胶囊
                View {
                    attr {
                        borderRadius(6f)
                        backgroundColor(if (row.pending) ctx.th.brandSoft else ctx.th.hover)
                        padding(left = 4f, right = 4f)
                    }
                    Text { attr { text(row.badge); fontSize(Sk.FONT_CAPTION); lineHeight(18f); fontWeightBold(); color(if (row.pending) ctx.th.brand else ctx.th.labelSecondary) } }
                }
                Text { attr { flex(1f); margin(left = 8f); lines(1); textOverFlowTail(); text(row.label); fontSize(Sk.FONT_SECONDARY); color(ctx.th.labelPrimary) } }
                // The count is the full length of row.text, even when the expanded body shows
                // truncated text.
                Text { attr { text("${row.text.length} 字"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelCaption) } }
            }
            // ── 展开体：Markdown 正文 + 截断提示 + 来源（等宽）──
            vif({ ctx.expandedInject.contains(row.id) }) {
                // 0.5px 分隔线
                View { attr { height(Sk.HAIRLINE); backgroundColor(ctx.th.borderL2) } }
                View { attr { padding(top = 10f, bottom = 10f, left = 12f, right = 12f); flexDirection(FlexDirection.COLUMN) }
                    // 正文按 Markdown 渲染，超出上限时截断
                    vbind({ row.text.ifEmpty { null } }) {
                        val bodyFull = row.text
                        // Worked example: if MAX_INJECT_CHARS were 2000, a 2500-character text
                        // would have its first 2000 characters parsed, and the note below would
                        // read 原 2500 字.
                        val body = if (bodyFull.length > ctx.MAX_INJECT_CHARS) bodyFull.take(ctx.MAX_INJECT_CHARS) else bodyFull
                        val blocks = parseMarkdown(body)
                        blocks.forEachIndexed { bi, b ->
                            // 每块用独立的代码块状态 key
                            mdBlock(b, bi == 0, blocks.getOrNull(bi - 1) is MdBlock.ListItem,
                                MdCodeState("inject#${row.id}#$bi")).invoke(this)
                        }
                    }
                    // This is a plain if, so the truncation note is decided when the enclosing vif
                    // branch builds, not on each text change.
                    if (row.text.length > ctx.MAX_INJECT_CHARS) { Text { attr { text("… 已截断（原 ${row.text.length} 字）"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelCaption); margin(top = 4f) } } }
                    Text { attr { text(row.sourceLabel); fontFamily("monospace"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelCaption); margin(top = 6f); lines(1); textOverFlowTail() } }
                }
            }
        }
    }
}

// 思考行：点击展开/折叠全文 reasoning；折叠时单行显示末行预览。
internal fun MainPage.renderThinkRow(row: ChatRow): ViewBuilder {
    val ctx = this
    return {
        View {
            attr { flexDirection(FlexDirection.COLUMN) }
            // ── 行：chevron + 「思考」+ reasoning 末行预览，点整行切换 ──
            View {
                attr { height(24f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); overflow(true) }   // 固定行高
                event { click {
                    // Reassigns expandedThink to a new collection with this id removed or added.
                    // Both the chevron and the expanded-body vif test membership of this id.
                    ctx.expandedThink = if (ctx.expandedThink.contains(row.id)) ctx.expandedThink - row.id else ctx.expandedThink + row.id
                } }
                // chevron 槽（宽 16），加 6 间距与展开体的 22 左缩进对齐
                View {
                    attr { width(16f); height(16f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                    vif({ ctx.expandedThink.contains(row.id) }) { icon("chevron_down", color = ctx.th.labelSecondary, size = 14f) }
                    velse { icon("chevron_right", color = ctx.th.labelSecondary, size = 14f) }
                }
                View { attr { width(6f) } }
                Text { attr { text("思考"); fontSize(Sk.FONT_SECONDARY); color(ctx.th.labelSecondary) } }
                // 分隔点 + 末行预览；运行中叠加扫光
                View {
                    attr { width(2f); height(2f); borderRadius(1f); margin(left = 8f, right = 8f); backgroundColor(ctx.th.labelCaption) }
                }
                // Binding on the computed tail rebuilds the preview Text only when the last
                // non-blank line changes.
                vbind({ ctx.thinkTail(row.reasoning) }) { Text { attr { flex(1f); text(ctx.thinkTail(row.reasoning)); fontSize(Sk.FONT_SECONDARY); lines(1); textOverFlowTail(); color(ctx.th.labelTertiary) } } }
                // The sweep band appears only while row.running is true, and it spans rowWidth.
                vif({ row.running }) { ctx.sweepBand(ctx.rowWidth()).invoke(this) }
            }
            // ── 展开：全文 reasoning ──
            vif({ ctx.expandedThink.contains(row.id) }) {
                // 左缩进 22 = chevron 槽 16 + 间距 6，与「思考」对齐
                vbind({ row.reasoning }) {
                    View { attr { padding(top = 4f, bottom = 4f, left = 22f) }
                        Text { attr { text(row.reasoning); fontSize(Sk.FONT_SECONDARY); lineHeight(Sk.FONT_SECONDARY_LINE); color(ctx.th.labelTertiary) } }
                    }
                }
            }
        }
    }
}

internal fun MainPage.thinkTail(reasoning: String): String {
    // Trailing whitespace is trimmed, the text is split on newlines, and the last non-blank line
    // is taken and trimmed. For example, "a\nfoo  \n\n" gives "foo". Reasoning with no non-blank
    // line gives "".
    val last = reasoning.trimEnd().split("\n").lastOrNull { it.isNotBlank() }?.trim() ?: ""
    // The last 80 characters are kept, so a long line previews its newest text. A 100-character
    // line keeps characters 20 to 99.
    return if (last.length > 80) last.substring(last.length - 80) else last
}
