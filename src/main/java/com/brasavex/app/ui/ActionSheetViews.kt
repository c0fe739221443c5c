/*
 * Builds the composer page's overlays as extensions on MainPage: an action sheet driven by sheetUi
 * state, a strip of queued outgoing items, a strip of reference candidates, and the openers for
 * the preset and thinking-effort menus. Each render function returns a builder lambda that
 * captures the page as ctx, so theme, keyboard height and page width stay reachable inside nested
 * view scopes. The openers call sheetUi.menu with a non-empty kind, and with a kind the sheet
 * lists sheetUi.dynItems instead of the static items passed in. The effort picker fills dynItems
 * before it opens, and its row ids carry "provider/model#TierName", which its pick callback splits
 * apart again.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.EffortMap
import com.brasavex.app.model.EffortPreference
import com.brasavex.app.model.EffortTier
import com.brasavex.app.model.QueueLabel
import com.brasavex.app.model.RefCandidate
import com.brasavex.app.protocol.str
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/** 动作表浮层：遮罩 + 菜单/输入卡片。 */
internal fun MainPage.renderActionSheet(): ViewContainer<*, *>.() -> Unit {
    // Inside the View builders `this` is the view being built, so theme and page data are reached
    // through ctx.
    val ctx = this
    // One sheetUi object is captured, and every click, input and reactive read below goes through
    // it.
    val ui = sheetUi
    return {
        // Plain if checks inside this branch run when the branch is built, so whether the pill,
        // subtitles, input, segments and confirm bar exist follows the state when the sheet opens.
        vif({ ui.open }) {
            // 点空白关闭
            View {
                attr {
                    absolutePosition(0f, 0f, 0f, 0f)
                    // Full-page black scrim with 0x66 alpha, declared before the card so the card
                    // draws above it and only clicks outside the card reach this close handler.
                    backgroundColor(Color(0x66000000L))
                }
                event {
                    click {
                        ui.close()
                    }
                }
            }
            // 紧凑扁平的浮层。
            View {
                attr {
                    // 锚定：composer 锚点 → 输入区上方靠右、按页宽比例定宽；其余 → 贴底铺满。
                    if (ui.anchor == "composer") {
                        // The bottom offset rises with the keyboard so the card stays above the
                        // input area, e.g. keyboard height 300 gives bottom 396.
                        absolutePosition(bottom = 96f + ctx.keyboardHeight, right = 12f)
                        // Width follows the page, e.g. a 390-wide page gives a card about 241.8
                        // wide.
                        width(ctx.pagerData.pageViewWidth * 0.62f)
                        borderRadius(16f)
                        padding(10f, 6f, 10f, 6f)
                        border(Border(Sk.HAIRLINE, BorderStyle.SOLID, ctx.th.borderL2))
                    } else {
                        // 底部浮层：贴底铺满。
                        absolutePosition(left = 0f, bottom = 0f, right = 0f)
                        borderRadius(20f, 20f, 0f, 0f)
                        padding(16f, 16f, 20f, 16f)
                    }
                    backgroundColor(ctx.th.bgLayer3)
                    flexDirection(FlexDirection.COLUMN)
                }
                // 提示条
                if (ui.pill.isNotEmpty()) {
                    View {
                        attr {
                            alignSelf(FlexAlign.FLEX_END)
                            backgroundColor(Color(0xFF2B2B2EL))
                            borderRadius(8f)
                            padding(5f, 10f, 5f, 10f)
                            margin(bottom = 6f)
                        }
                        Text {
                            attr {
                                text(ui.pill)
                                fontSize(Sk.FONT_CAPTION)
                                color(Color.WHITE)
                            }
                        }
                    }
                }
                Text {
                    attr {
                        text(ui.title)
                        // The composer-anchored card uses smaller, indented titles to match its
                        // tighter padding.
                        fontSize(if (ui.anchor == "composer") 14f else 16f)
                        margin(left = if (ui.anchor == "composer") 8f else 0f)
                        fontWeightBold()
                        color(ctx.th.labelPrimary)
                    }
                }
                if (ui.subtitle.isNotEmpty()) {
                    Text {
                        attr {
                            text(ui.subtitle)
                            fontSize(Sk.FONT_CAPTION)
                            lineHeight(18f)
                            color(ctx.th.labelTertiary)
                            margin(top = 4f)
                        }
                    }
                }
                if (ui.subtitle2.isNotEmpty()) {
                    Text {
                        attr {
                            text(ui.subtitle2)
                            fontSize(Sk.FONT_CAPTION)
                            color(ctx.th.labelSecondary)
                            margin(2f, 8f, 4f)
                        }
                    }
                }
                // 输入态：输入框 + 底部细分隔线。
                if (ui.inputVisible) {
                    Input {
                        ref {
                            // The input view is stored on sheetUi so sheet code outside this
                            // builder can reach it.
                            ui.inputRef = it
                        }
                        attr {
                            height(38f)
                            fontSize(Sk.FONT_BODY)
                            color(ctx.th.labelPrimary)
                            placeholder(ui.inputPlaceholder)
                            placeholderColor(ctx.th.labelCaption)
                            backgroundColor(Color(0L))
                            margin(top = 8f)
                        }
                        event {
                            textDidChange { t ->
                                ui.inputValue = t.text
                            }
                            inputReturn {
                                ui.submit()
                            }
                            keyboardHeightChange { kb ->
                                ctx.onKeyboardHeightChanged(kb.height)
                            }
                        }
                    }
                    View {
                        attr {
                            height(Sk.HAIRLINE)
                            backgroundColor(ctx.th.borderL2)
                            margin(bottom = 6f)
                        }
                    }
                }
                // With an empty kind the rows come from the items given to menu; with any kind
                // they come from dynItems, which callers fill separately.
                val shown = if (ui.kind.isEmpty()) ui.items else ui.dynItems
                // 分段条：按权重堆叠的色块。
                if (ui.segments.isNotEmpty()) {
                    View {
                        attr {
                            flexDirection(FlexDirection.ROW)
                            height(6f)
                            borderRadius(3f)
                            backgroundColor(ctx.th.borderL1)
                            margin(left = 8f, bottom = 8f, right = 8f)
                        }
                        // Each pair is a weight and an ARGB color; positive weights become flex
                        // values, so widths are shares of their sum, e.g. weights 30 and 70 give
                        // 30% and 70% of the bar.
                        for ((pct, argb) in ui.segments) {
                            View {
                                attr {
                                    if (pct > 0f) flex(pct)
                                    height(6f)
                                    backgroundColor(Color(argb))
                                }
                            }
                        }
                    }
                }
                // 选项列表。
                vforIndex({ shown }) { item, _, _ ->
                    View {
                        attr {
                            height(46f)
                            flexDirection(FlexDirection.ROW)
                            alignItems(FlexAlign.CENTER)
                        }
                        event {
                            click {
                                ui.pick(item.id)
                            }
                        }
                        // A dot value of 0 means no color dot; any other value is drawn as an ARGB
                        // color.
                        if (item.dot != 0L) {
                            View {
                                attr {
                                    width(8f)
                                    height(8f)
                                    borderRadius(2f)
                                    backgroundColor(Color(item.dot))
                                    margin(left = 8f, right = 8f)
                                }
                            }
                        }
                        Text {
                            attr {
                                text(item.label)
                                fontSize(Sk.FONT_BODY)
                                color(if (item.danger) ctx.th.danger else ctx.th.labelPrimary)
                            }
                        }
                        // Either the sub text or an empty spacer takes the remaining width, which
                        // pushes the check mark to the right edge.
                        if (item.sub.isNotEmpty()) {
                            Text {
                                attr {
                                    text(item.sub)
                                    fontSize(Sk.FONT_CAPTION)
                                    color(ctx.th.labelCaption)
                                    margin(left = 8f)
                                    flex(1f)
                                }
                            }
                        } else {
                            View {
                                attr {
                                    flex(1f)
                                }
                            }
                        }
                        // Only rows marked selected show the check mark.
                        if (item.selected) {
                            icon("check", ctx.th.labelPrimary, 18f)
                        }
                    }
                }
                // 错误（提交后才有，随之出现）
                vif({ ui.error.isNotEmpty() }) {
                    Text {
                        attr {
                            text(ui.error)
                            fontSize(Sk.FONT_CAPTION)
                            color(ctx.th.danger)
                            margin(top = 6f)
                        }
                    }
                }
                // 输入流 / 无边框确认的底部动作条
                if (ui.confirmLabel.isNotEmpty()) {
                    View {
                        attr {
                            flexDirection(FlexDirection.ROW)
                            justifyContent(FlexJustifyContent.FLEX_END)
                            alignItems(FlexAlign.CENTER)
                            margin(top = 8f)
                        }
                        View {
                            attr {
                                padding(8f, 14f, 8f, 14f)
                            }
                            event {
                                click {
                                    ui.close()
                                }
                            }
                            Text {
                                attr {
                                    text("取消")
                                    fontSize(Sk.FONT_BODY)
                                    color(ctx.th.labelSecondary)
                                }
                            }
                        }
                        View {
                            attr {
                                padding(8f, 14f, 8f, 6f)
                            }
                            event {
                                click {
                                    ui.submit()
                                }
                            }
                            Text {
                                attr {
                                    // While busy the label switches to a progress text.
                                    text(if (ui.busy) "处理中…" else ui.confirmLabel)
                                    fontSize(Sk.FONT_BODY)
                                    fontWeightBold()
                                    color(
                                        if (ui.busy) ctx.th.labelCaption else if (ui.danger) ctx.th.danger else ctx.th.brand,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 待发队列条，带逐条移除 ×。 */
internal fun MainPage.renderQueueStrip(sid: String): ViewContainer<*, *>.() -> Unit {
    val ctx = this
    return {
        // This plain check decides at build time whether the strip exists at all.
        if (queueItems.isNotEmpty()) {
            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    backgroundColor(ctx.th.bgLayer2)
                    borderRadius(14f)
                    padding(8f, 12f, 8f, 8f)
                    margin(bottom = 6f)
                }
                Text {
                    attr {
                        // The header counts every queued item.
                        text("待发 ${queueItems.size} 条")
                        fontSize(Sk.FONT_CAPTION)
                        color(ctx.th.labelTertiary)
                    }
                }
                // Rows follow the queue as it grows and shrinks (the strip itself is built once per vif).
                vforIndex({ queueItems }) { item, _, _ ->
                    val id = str(item, "id") ?: ""
                    View {
                        attr {
                            flexDirection(FlexDirection.ROW)
                            alignItems(FlexAlign.CENTER)
                            margin(top = 4f)
                        }
                        Text {
                            attr {
                                flex(1f)
                                // Long labels are cut to one line with a tail ellipsis.
                                text(QueueLabel.of(item))
                                fontSize(Sk.FONT_SECONDARY)
                                color(ctx.th.labelSecondary)
                                lines(1)
                                textOverFlowTail()
                            }
                        }
                        // 28pt 触达目标。
                        View {
                            attr {
                                width(28f)
                                height(28f)
                                justifyContent(FlexJustifyContent.CENTER)
                                alignItems(FlexAlign.CENTER)
                            }
                            // Removal goes by session id and item id; the row disappears when
                            // queueItems changes.
                            event { click { if (id.isNotEmpty()) BrasaVex.removeQueueItem(sid, id) } }
                            icon("close", ctx.th.labelTertiary, 13f)
                        }
                    }
                }
            }
        }
    }
}

/** 切换 Preset 菜单——出现时刷新列表；仅对空白会话生效。 */
internal fun MainPage.openPresetPicker() {
    // Without a current, non-empty session id the menu does not open.
    val sid = BrasaVex.currentSession.value?.takeIf { it.isNotEmpty() } ?: return
    // The static list is empty and the kind is set, so the sheet shows dynItems; picks with an
    // empty id are ignored.
    sheetUi.menu("切换 Preset", "只对空白会话有效（跑过轮次的会话服务端会拒绝）", emptyList(), kind = "preset") { id ->
        if (id.isNotEmpty()) BrasaVex.selectPreset(sid, id)
    }
    // Refresh starts after the sheet is already open.
    BrasaVex.refreshPresets()
}

/** 引用选择条：行点击选中。 */
internal fun MainPage.renderRefStrip(onPick: (RefCandidate) -> Unit): ViewContainer<*, *>.() -> Unit {
    val ctx = this
    return {
        // Rebuilt whenever the candidates change (the composer itself is built once).
        vbind({ ctx.refFileItems.toList() to ctx.refSessionItems.toList() }) {
        val files = refFileItems
        val sessions = refSessionItems
        // With no candidates of either type the strip is not drawn.
        if (files.isNotEmpty() || sessions.isNotEmpty()) {
            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    backgroundColor(ctx.th.bgLayer3)
                    borderRadius(14f)
                    border(Border(Sk.HAIRLINE, BorderStyle.SOLID, ctx.th.borderL2))
                    padding(6f, 12f, 6f, 12f)
                    margin(bottom = 6f)
                }
                Text {
                    attr {
                        // The header counts every candidate, even those not shown as rows.
                        text("引用：文件 ${files.size} · 会话 ${sessions.size}")
                        fontSize(Sk.FONT_CAPTION)
                        color(ctx.th.labelTertiary)
                        margin(bottom = 2f)
                    }
                }
                // At most four files and then at most four sessions are shown, files first; e.g.
                // 10 files and 2 sessions gives a header of 10 · 2 and six rows.
                for (c in (files.take(4) + sessions.take(4))) {
                    View {
                        attr {
                            height(32f)
                            flexDirection(FlexDirection.ROW)
                            alignItems(FlexAlign.CENTER)
                        }
                        // Each row passes its own candidate to onPick.
                        event { click { onPick(c) } }
                        Text {
                            attr {
                                text(c.label)
                                fontSize(Sk.FONT_SECONDARY)
                                color(ctx.th.labelPrimary)
                                flex(1f)
                                lines(1)
                                textOverFlowTail()
                            }
                        }
                        Text {
                            attr {
                                text(c.sub)
                                fontSize(Sk.FONT_CAPTION)
                                color(ctx.th.labelCaption)
                                lines(1)
                                textOverFlowTail()
                                // The sub text is capped at 34% of page width, so the flexible
                                // label keeps the rest of the row.
                                maxWidth(ctx.pagerData.pageViewWidth * 0.34f)
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

/** 当前模型支持的思考强度动作表。 */
internal fun MainPage.effortSheetRows(): List<SheetItem> {
    // Rows reflect the model catalog as it stands when this runs.
    val cat = BrasaVex.models.value
    // The provider/model prefix on every row id is how the pick callback recovers which model the
    // row belongs to.
    val modelId = "${cat.currentProvider}/${cat.currentModel}"
    val efforts = EffortPreference.effortsOf(cat, cat.currentProvider, cat.currentModel)
    val current = EffortPreference.tier.value
    // Four is only the starting capacity; the list grows as needed.
    val rows = ArrayList<SheetItem>(4)
    // The Default row is always first and is selected when the stored tier is Default.
    rows += SheetItem("$modelId#${EffortTier.Default.name}", EffortTier.Default.label, selected = current == EffortTier.Default)
    val seen = linkedSetOf<String>()
    // The other tiers are visited in declaration order.
    for (t in EffortTier.entries) {
        if (t == EffortTier.Default) continue
        // Tiers that map to no effort id for this model are skipped.
        val effort = EffortMap.idFor(t, efforts) ?: continue
        // If several tiers map to the same effort id, only the first one gets a row, e.g. two
        // tiers that both map to one id produce a single row.
        if (seen.add(effort)) {
            rows += SheetItem("$modelId#${t.name}", t.label, selected = current == t)
        }
    }
    return rows
}

/**
 * Fills dynItems with the effort rows, then opens a kind "effort" sheet anchored above the
 * composer; a pick stores the tier and switches the session's model to the effort it maps to.
 */
internal fun MainPage.openEffortPicker() {
    val sid = BrasaVex.currentSession.value?.takeIf { it.isNotEmpty() } ?: return
    // The rows must be in place before menu opens, because a sheet with a kind lists dynItems.
    sheetUi.dynItems.diffUpdate(effortSheetRows())
    sheetUi.menu("思考强度", "", emptyList(), kind = "effort", anchor = "composer") { id ->
        val parts = id.split("#", limit = 2).let { it[0] to it.getOrNull(1) }
        val modelId = parts.first
        val tier = EffortTier.of(parts.second)
        val p = modelId.split("/")
        // The pick does nothing unless the model part splits into exactly two pieces with a
        // non-empty provider, so an empty provider or a model name containing "/" is ignored.
        if (p.size == 2 && p[0].isNotEmpty()) {
            // The tier is stored first, then the effort is recomputed from the current catalog,
            // and that same effort, which may be null, is sent to selectModel and recorded for the
            // session.
            EffortPreference.set(tier)
            val effort = EffortMap.idFor(tier, EffortPreference.effortsOf(BrasaVex.models.value, p[0], p[1]))
            BrasaVex.selectModel(sid, p[0], p[1], effort)
            EffortPreference.note(sid, effort)
        }
    }
    // Models are refreshed after the sheet opens, but the rows shown were built from the catalog
    // at open time.
    BrasaVex.refreshModels(sid)
}
