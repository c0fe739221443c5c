/*
 * Builds the question card that sits above the keyboard, made of a header, the current question's
 * scrollable options and a footer. renderQuestionSeat stacks them. The header flips
 * ctx.qMinimized. The footer moves ctx.qIndex and calls skipQuestion or continueFlow. The body
 * height is estimated from TextMetrics line counts and capped by a budget taken from page height,
 * keyboard height and the measured host, header and footer heights. Those heights are read one
 * frame after each body render and stored on MainPage, so every later layout depends on that
 * shared state.
 */
package com.brasavex.app.ui

import com.brasavex.app.model.QuestionCard
import com.brasavex.app.model.QuestionOption
import com.brasavex.app.model.TextMetrics
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 结构化提问卡片：底部贴在键盘上沿，题目正文超出预算时纵向滚动；
 * 头部为题目与折叠按钮，正文为选项行与自定义输入行，底部为翻页、错误提示、跳过与继续按钮。
 */
fun MainPage.renderQuestionSeat(): (ViewContainer<*, *>) -> Unit {
    // Captures the MainPage receiver, because inside View and attr blocks `this` becomes the view
    // being built.
    val ctx = this
    return { container ->
        container.View {
            // Hands the outer seat view to MainPage through seatRef.
            ref { ctx.seatRef = it }
            attr {
                width(ctx.mainWNow())
                backgroundColor(ctx.th.bgBase)
                padding(6f, 28f, 10f, 28f)
                // 底边抬到键盘高度，封顶 0.85 页高
                absolutePosition(bottom = ctx.keyboardHeight.coerceIn(0f, ctx.pagerData.pageViewHeight * 0.85f))
            }
            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    // Uses the same budget that questionBodyH caps the body against, so the card
                    // and its scrolling body share one height limit.
                    maxHeight(ctx.questionCardBudgetH())
                    backgroundColor(ctx.th.inputMajor)
                    hairline(ctx.th.borderL2)
                    borderRadius(16f)
                    padding(bottom = 10f)
                    overflow(true)
                    boxShadow(BoxShadow(0f, 3f, 16f, Color(0x0A000000)))
                }
                renderQuestionHeader(ctx)(this)
                // Only the body and footer are hidden when minimized; the header and its toggle
                // stay visible.
                vif({ !ctx.qMinimized }) {
                    ctx.questionBatch?.let { batch ->
                        for (i in batch.questions.indices) {
                            // Each question gets its own vif keyed on its index, so exactly the
                            // body whose index equals qIndex is shown. The loop covers the
                            // questions present when this builder runs.
                            vif({ ctx.qIndex == i }) {
                                renderQuestionBody(ctx, i)(this)
                            }
                        }
                    }
                    renderQuestionFooter(ctx)(this)
                }
            }
        }
    }
}

/**
 * The header's ref is stored so scheduleQuestionMeasure can read its laid-out height into
 * questionHeaderH.
 */
private fun renderQuestionHeader(ctx: MainPage): (ViewContainer<*, *>) -> Unit = { container ->
    container.View {
        ref { ctx.questionHeaderRef = it }
        attr {
            flexDirection(FlexDirection.ROW)
            alignItems(FlexAlign.FLEX_START)
            padding(10f, 18f, right = 12f)
        }
        View {
            attr {
                flex(1f)
                flexDirection(FlexDirection.COLUMN)
            }
            // The small caption appears only when header is non-null; an empty string still
            // produces an empty caption line with its 5f margin.
            vif({ ctx.currentQuestion()?.header != null }) {
                Text {
                    attr {
                        margin(bottom = 5f)
                        text(ctx.currentQuestion()?.header.orEmpty())
                        fontSize(11f)
                        color(ctx.th.labelTertiary)
                    }
                }
            }
            Text {
                attr {
                    text(ctx.currentQuestion()?.text.orEmpty())
                    fontSize(Sk.FONT_BODY)
                    lineHeight(Sk.FONT_BODY_LINE)
                    fontWeightMedium()
                    color(ctx.th.labelPrimary)
                }
            }
        }
        // A 48×48 tap area wraps the 24×24 visual circle, and a click flips qMinimized, which
        // collapses or restores the body.
        View {
            attr {
                width(48f)
                height(48f)
                justifyContent(FlexJustifyContent.CENTER)
                alignItems(FlexAlign.CENTER)
            }
            event {
                click { ctx.qMinimized = !ctx.qMinimized }
            }
            View {
                attr {
                    width(24f)
                    height(24f)
                    borderRadius(12f)
                    justifyContent(FlexJustifyContent.CENTER)
                    alignItems(FlexAlign.CENTER)
                }
                // The chevron is drawn turned 180° while the card is minimized.
                chevron(ctx, up = { ctx.qMinimized })(this)
            }
        }
    }
}

/**
 * Draws a V from two 6.5×1.6 bars placed at y 1.5 and 4.5 and rotated +45° and −45°. The whole
 * 12×12 box turns 180° when up() returns true, and up() is re-read on each attr evaluation.
 */
private fun chevron(ctx: MainPage, up: () -> Boolean): (ViewContainer<*, *>) -> Unit = { container ->
    container.View {
        attr {
            width(12f)
            height(12f)
            justifyContent(FlexJustifyContent.CENTER)
            alignItems(FlexAlign.CENTER)
            transform(Rotate(if (up()) 180f else 0f))
        }
        View {
            attr {
                width(12f)
                height(12f)
            }
            View {
                attr {
                    absolutePosition(5.5f, 1.5f)
                    width(6.5f)
                    height(1.6f)
                    borderRadius(1f)
                    backgroundColor(ctx.th.labelTertiary)
                    transform(Rotate(45f))
                }
            }
            View {
                attr {
                    absolutePosition(5.5f, 4.5f)
                    width(6.5f)
                    height(1.6f)
                    borderRadius(1f)
                    backgroundColor(ctx.th.labelTertiary)
                    transform(Rotate(-45f))
                }
            }
        }
    }
}

// 选项行宽 = 卡片可用宽；选项文字宽再减去左侧 seat、间距与行内边距
private const val BADGE_RESERVE = 36f   // 推荐徽章占位宽
/**
 * The 72f is the seat's 28f left and right padding plus the body's 8f left and right padding; for
 * example, a main width of 400 gives a 328 row.
 */
private fun questionRowWidth(ctx: MainPage) = ctx.mainWNow() - 72f
/**
 * The 42f is the 20f seat or checkbox, the 8f copy margin and the row's 8f left and 6f right
 * padding, so a 328 row leaves 286 for text.
 */
private fun optionCopyWidth(ctx: MainPage) = questionRowWidth(ctx) - 42f
/**
 * Example: 3 wrapped lines give 3 × 14 × 1.35 = 56.7. A single line gives 18.9, which is raised to
 * 24, and 8 lines give 151.2, which is cut to 144. The Input below uses this same value, so the
 * estimate and the box agree.
 */
private fun questionAnswerHeight(ctx: MainPage, i: Int) =
    (TextMetrics.wrappedLines(ctx.draftOf(i).custom, 14f, optionCopyWidth(ctx)) * 14f * 1.35f)
        .coerceIn(24f, 144f)  // 按折行数估算输入框高度，限制在 24..144

// 题卡高度预算：页高 − 宿主上方占用（未测得宿主高时取 96）− 键盘高（封顶 0.85 页高）
fun MainPage.questionCardBudgetH(): Float {
    // Example: page 800 and host 600 give top 200, and a 300 keyboard leaves 300. With the host
    // unmeasured and no keyboard the budget is 800 − 96 = 704. A negative result becomes 0.
    val pageH = pagerData.pageViewHeight
    val top = if (questionHostH > 0f) pageH - questionHostH else 96f
    return (pageH - top - keyboardHeight.coerceIn(0f, pageH * 0.85f)).coerceAtLeast(0f)
}

// 选项区高 = 自然高与（预算 − 头尾实测高 − 24，至少 80）取小；超出时由 Scroller 滚动
private fun questionBodyH(ctx: MainPage, i: Int): Float {
    // Example: a budget of 300 with a 60 header and a 50 footer gives 166. A budget of 150 gives
    // 16, which is raised to 80, so the body never falls below 80 even if the card overflows.
    val cap = (ctx.questionCardBudgetH() - ctx.questionHeaderH - ctx.questionFooterH - 24f).coerceAtLeast(80f)
    return minOf(questionBodyNaturalH(ctx, i), cap)
}

private fun questionBodyNaturalH(ctx: MainPage, i: Int): Float {
    // A missing batch or an out-of-range index yields 0, so questionBodyH then returns 0 as well.
    val q = ctx.questionBatch?.questions?.getOrNull(i) ?: return 0f
    // option 行行高 = 折行行数(label + 可选 description) × 24 + padding 8+8 + 行间距 2
    var h = 8f
    q.options.forEach {
        // Each option adds its label lines plus description lines, times 24, plus 18. Example: a
        // 2-line label with a 1-line description adds 3 × 24 + 18 = 90. The starting 8f covers the
        // body's 4f top and bottom padding.
        h += (TextMetrics.wrappedLines(it.label, 14f, optionCopyWidth(ctx)) +
            (it.description?.let { d -> TextMetrics.wrappedLines(d, 14f, optionCopyWidth(ctx)) } ?: 0)) * 24f + 16f + 2f
    }
    // The custom row adds its estimated input height plus a fixed 40f.
    h += questionAnswerHeight(ctx, i) + 40f    // 自定义输入行
    return h
}

// 下一帧读取宿主、头、尾的实测高度；头尾高度只接受不低于当前值一半的结果
private fun scheduleQuestionMeasure(ctx: MainPage) {
    // The 16 ms delay lets the frames be read after the current layout pass instead of before it.
    setTimeout(ctx.pagerId, 16) {
        // Any positive host height is accepted as it is.
        ctx.questionHostRef?.view?.frame?.height?.let { h -> if (h > 0f) ctx.questionHostH = h }
        // Example: with a stored 60, a reading of 29 is ignored and 30 is accepted, so growth is
        // taken freely but one reading can at most halve the value.
        ctx.questionHeaderRef?.view?.frame?.height?.let { h ->
            if (h > 0f && h >= ctx.questionHeaderH * 0.5f) ctx.questionHeaderH = h
        }
        ctx.questionFooterRef?.view?.frame?.height?.let { h ->
            if (h > 0f && h >= ctx.questionFooterH * 0.5f) ctx.questionFooterH = h
        }
    }
}

// 聚焦自定义输入后，下一帧把正文滚到底部
private fun scrollQuestionBodyToCustom(ctx: MainPage) {
    setTimeout(ctx.pagerId, 16) {
        // Nothing happens if no body ref is set or the ref is not a Scroller.
        val body = ctx.questionBodyRef?.view as? ScrollerView ?: return@setTimeout
        val viewH = body.frame?.height ?: 0f
        val contentH = body.contentView?.frame?.height ?: 0f
        // Scrolls with animation only when the content is taller than the view. Example: content
        // 400 in a view of 166 scrolls to offset 234, the bottom where the custom row sits.
        if (contentH > viewH) body.setContentOffset(0f, contentH - viewH, true)
    }
}

/**
 * Renders nothing when the question at i no longer exists, and then also schedules no measurement.
 */
private fun renderQuestionBody(ctx: MainPage, i: Int): (ViewContainer<*, *>) -> Unit = { container ->
    val q = ctx.questionBatch?.questions?.getOrNull(i)
    if (q != null) {
        container.Scroller {
            // Only one body is visible at a time, so this ref ends up pointing at the body
            // rendered last.
            ref { ctx.questionBodyRef = it }
            attr {
                height(questionBodyH(ctx, i))   // = min(自然高, 预算上限)
                showScrollerIndicator(false)
            }
            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    padding(4f, 8f, 4f, 8f)
                }
                q.options.forEachIndexed { oi, opt ->
                    optionRow(ctx, i, q, oi, opt)(this)
                }
                customRow(ctx, i, q)(this)
            }
        }
        // Queued on every build of a present body, so the measured heights follow content and
        // keyboard changes one frame later.
        scheduleQuestionMeasure(ctx)
    }
}

/**
 * Pick state and clicks pass the option's label, not oi, so two options with identical labels look
 * the same to isPicked and chooseOption.
 */
private fun optionRow(ctx: MainPage, i: Int, q: QuestionCard, oi: Int, opt: QuestionOption): (ViewContainer<*, *>) -> Unit = { container ->
    container.View {
        attr {
            flexDirection(FlexDirection.ROW)
            alignItems(FlexAlign.FLEX_START)
            width(questionRowWidth(ctx))
            minHeight(40f)
            borderRadius(12f)
            border(Border(1f, BorderStyle.SOLID,
                if (ctx.isPicked(i, opt.label)) ctx.th.borderL2 else Color(0)))
            backgroundColor(if (ctx.isPicked(i, opt.label)) ctx.th.hover else Color(0))
            // The border and background changes fade over 0.12 s, keyed on the picked state.
            animate(Animation.easeInOut(0.12f), ctx.isPicked(i, opt.label))
            padding(8f, 8f, 8f, 6f)
        }
        event {
            click { ctx.chooseOption(i, opt.label) }
        }
        // Multi-select rows show a checkbox tied to the pick state. Single-select rows show a
        // 1-based number, so oi 0 shows "1".
        if (q.multiSelect) {
            checkbox(ctx, { ctx.isPicked(i, opt.label) })(this)
        } else {
            numberSeat(ctx, (oi + 1).toString())(this)
        }
        View {
            attr {
                flex(1f)
                flexDirection(FlexDirection.COLUMN)
                margin(left = 8f)
            }
            optionCopy(ctx, opt)(this)
        }
    }
}

// 推荐后缀：标签内 "…(推荐)" / "…（推荐）" → 标签去后缀 + 徽章
private val RECOMMENDED_SUFFIX = Regex("""\s*(?:\((?:recommended|推荐)\)|（(?:recommended|推荐)）)\s*$""", RegexOption.IGNORE_CASE)

private fun optionCopy(ctx: MainPage, opt: QuestionOption): (ViewContainer<*, *>) -> Unit {
    // Matches a trailing "(推荐)", "（推荐）" or the "recommended" forms, case-insensitively, with
    // surrounding whitespace. Example: "Use cache (Recommended)" shows "Use cache" with a badge.
    val badge = RECOMMENDED_SUFFIX.find(opt.label)
    val isRecommended = badge != null
    // Everything from the match start onward is dropped and the rest is trimmed; without a match
    // the label is shown unchanged.
    val displayLabel = if (badge != null) opt.label.substring(0, badge.range.first).trim() else opt.label
    return { container ->
        container.View {
            attr {
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
            }
            Text {
                attr {
                    text(displayLabel)
                    fontSize(14f)
                    lineHeight(24f)
                    fontWeightMedium()
                    color(ctx.th.labelPrimary)
                    // With a badge the text width shrinks by BADGE_RESERVE so the badge still fits
                    // on the row.
                    maxWidth(optionCopyWidth(ctx) - if (isRecommended) BADGE_RESERVE else 0f)
                }
            }
            if (isRecommended) {
                View {
                    attr {
                        margin(left = 6f)
                        borderRadius(6f)
                        backgroundColor(ctx.th.badgeBg)
                        padding(left = 4f, right = 4f)
                    }
                    Text {
                        attr {
                            text("推荐")
                            fontSize(11f)
                            lineHeight(18f)
                            fontWeightBold()
                            color(ctx.th.badgeFg)
                        }
                    }
                }
            }
        }
        // The description is added to the passed container, the column in optionRow, so it sits
        // below the label and badge row.
        opt.description?.let { desc ->
            container.Text {
                attr {
                    text(desc)
                    fontSize(14f)
                    lineHeight(24f)
                    color(ctx.th.labelTertiary)
                }
            }
        }
    }
}

/**
 * rowInput is captured per builder call and filled by the Input's ref, so each row focuses its own
 * field.
 */
private fun customRow(ctx: MainPage, i: Int, q: QuestionCard): (ViewContainer<*, *>) -> Unit {
    // 本行的输入框，供点击整行时聚焦
    var rowInput: InputView? = null
    return { container ->
        container.View {
            attr {
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.FLEX_START)
                width(questionRowWidth(ctx))
                minHeight(40f)
                borderRadius(12f)
                border(Border(1f, BorderStyle.SOLID,
                    if (ctx.draftOf(i).custom.isNotEmpty()) ctx.th.borderL2 else Color(0)))
                backgroundColor(if (ctx.draftOf(i).custom.isNotEmpty()) ctx.th.hover else Color(0))
                animate(Animation.easeInOut(0.12f), ctx.draftOf(i).custom.isNotEmpty())
                padding(8f, 8f, 8f, 6f)
            }
            // 点击整行：聚焦输入框并把正文滚到底
            event {
                click {
                    // Focus comes first, and the scroll is deferred one frame by
                    // scrollQuestionBodyToCustom so it can read the Scroller's size.
                    rowInput?.focus()
                    scrollQuestionBodyToCustom(ctx)
                }
            }
            // In multi-select a non-empty custom answer shows as checked; single-select shows the
            // edit icon in place of a number.
            if (q.multiSelect) {
                checkbox(ctx, { ctx.draftOf(i).custom.isNotEmpty() })(this)
            } else {
                editSeat(ctx)(this)
            }
            Input {
                // Both MainPage.customRef and this row's local rowInput receive the field.
                ref { ctx.customRef = it; rowInput = it.view }
                attr {
                    flex(1f)
                    minHeight(24f)
                    lines(6)
                    maxHeight(144f)
                    height(questionAnswerHeight(ctx, i))
                    returnKeyTypeSend()
                    margin(2f, 8f)
                    fontSize(14f)
                    text(ctx.draftOf(i).custom)
                    color(ctx.th.labelPrimary)
                    placeholder("输入你的答案")
                    placeholderColor(ctx.th.labelCaption)
                    selectionColor(ctx.th.brand)
                    backgroundColor(Color(0))  // 行底由外层选中态决定
                }
                event {
                    // Every edit is written to the draft for question i, which drives the row
                    // highlight, the input height and the estimated body height.
                    textDidChange { ctx.writeCustom(i, it.text) }
                    // The return key runs the same continueFlow as the footer's main button.
                    inputReturn { ctx.continueFlow() }
                    // Keyboard height changes go to MainPage, which feeds both the seat's bottom
                    // offset and questionCardBudgetH.
                    keyboardHeightChange { e -> ctx.onKeyboardHeightChanged(e.height) }
                }
            }
        }
    }
}

// 单选项左侧的序号
private fun numberSeat(ctx: MainPage, text: String): (ViewContainer<*, *>) -> Unit = { container ->
    container.View {
        attr {
            width(20f)
            height(20f)
            margin(top = 2f)
            borderRadius(6f)
            backgroundColor(ctx.th.bgOverlay)
            justifyContent(FlexJustifyContent.CENTER)
            alignItems(FlexAlign.CENTER)
        }
        Text {
            attr {
                text(text)
                fontSize(12f)
                lineHeight(18f)
                fontWeightMedium()
                color(ctx.th.labelSecondary)
            }
        }
    }
}

// 单选题自定义输入行左侧的编辑图标：笔杆 + 笔尖，尺寸与序号 seat 相同
private fun editSeat(ctx: MainPage): (ViewContainer<*, *>) -> Unit = { container ->
    container.View {
        attr {
            width(20f)
            height(20f)
            margin(top = 2f)
            borderRadius(6f)
            backgroundColor(ctx.th.bgOverlay)
            justifyContent(FlexJustifyContent.CENTER)
            alignItems(FlexAlign.CENTER)
        }
        View {
            attr {
                absolutePosition(5.5f, 5f)
                width(9f)
                height(2.4f)
                borderRadius(1f)
                backgroundColor(ctx.th.labelSecondary)
                transform(Rotate(-45f))
            }
        }
        View {  // 笔尖
            attr {
                absolutePosition(3.5f, 13.5f)
                width(3f)
                height(3f)
                backgroundColor(ctx.th.labelSecondary)
            }
        }
    }
}

// 多选复选框：选中时填充并显示勾，边框与底色变化带 0.12s 动画
private fun checkbox(ctx: MainPage, checked: () -> Boolean): (ViewContainer<*, *>) -> Unit = { container ->
    container.View {
        attr {
            width(20f)
            height(20f)
            margin(top = 2f)
            justifyContent(FlexJustifyContent.CENTER)
            alignItems(FlexAlign.CENTER)
        }
        View {
            attr {
                width(14f)
                height(14f)
                borderRadius(4f)
                border(Border(0.5f, BorderStyle.SOLID,
                    if (checked()) ctx.th.labelPrimary else ctx.th.borderL4))
                backgroundColor(if (checked()) ctx.th.labelPrimary else Color(0))
                animate(Animation.easeInOut(0.12f), checked())
            }
            // The check icon exists only while checked() is true; the fill color animates
            // separately.
            vif({ checked() }) {
                icon("check", ctx.th.labelPrimaryFg, 10f)
            }
        }
    }
}

private fun renderQuestionFooter(ctx: MainPage): (ViewContainer<*, *>) -> Unit {
    // last is fixed when the footer builder is created. With no batch the size defaults to 1, so
    // last is 0.
    val last = (ctx.questionBatch?.questions?.size ?: 1) - 1
    return { container ->
        container.View {
            ref { ctx.questionFooterRef = it }
            attr {
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                margin(12f, 18f, right = 10f)
            }
            View {
                attr {
                    flexDirection(FlexDirection.ROW)
                    alignItems(FlexAlign.CENTER)
                }
                // The previous button is never made unclickable, so the lambda repeats the qIndex
                // > 0 guard; enabled only changes its color.
                pagerButton(ctx, next = false, enabled = { ctx.qIndex > 0 }) { if (ctx.qIndex > 0) ctx.qIndex-- }(this)
                Text {
                    attr {
                        margin(left = 6f, right = 6f)
                        // Shows a 1-based position, for example "2 / 5" when qIndex is 1 with five
                        // questions.
                        text("${ctx.qIndex + 1} / ${ctx.questionBatch?.questions?.size ?: 1}")
                        fontSize(14f)
                        lineHeight(24f)
                        fontWeightMedium()
                        color(ctx.th.labelSecondary)
                    }
                }
                pagerButton(ctx, next = true, enabled = { ctx.qIndex < last }) { if (ctx.qIndex < last) ctx.qIndex++ }(this)
            }
            // 提交校验错误提示
            View {
                attr {
                    flex(1f)
                    minHeight(16f)
                    justifyContent(FlexJustifyContent.CENTER)
                    alignItems(FlexAlign.FLEX_END)
                    margin(left = 6f, right = 6f)
                }
                Text {
                    attr {
                        // Shows qError in the danger color, right-aligned; the 16f minimum height
                        // keeps the row's layout stable when the text is empty.
                        text(ctx.qError)
                        fontSize(11f)
                        lineHeight(16f)
                        color(ctx.th.danger)
                        textAlignRight()
                    }
                }
            }
            View {
                attr {
                    height(36f)
                    borderRadius(18f)
                    border(Border(0.5f, BorderStyle.SOLID, ctx.th.borderL3))
                    padding(left = 14f, right = 14f)
                    justifyContent(FlexJustifyContent.CENTER)
                    alignItems(FlexAlign.CENTER)
                }
                event {
                    // Skips the question currently shown at qIndex.
                    click { ctx.skipQuestion(ctx.qIndex) }
                }
                Text {
                    attr {
                        text("跳过本题")
                        fontSize(14f)
                        lineHeight(22f)
                        color(ctx.th.labelPrimary)
                    }
                }
            }
            View {
                attr {
                    height(36f)
                    margin(left = 12f)
                    borderRadius(18f)
                    backgroundColor(ctx.th.brand)
                    // The button is dimmed to 0.4 while the current draft is unanswered, but the
                    // click handler below is attached in both states.
                    opacity(if (ctx.draftOf(ctx.qIndex).answered) 1f else 0.4f)
                    animate(Animation.easeInOut(0.12f), ctx.draftOf(ctx.qIndex).answered)
                    padding(left = 14f, right = 14f)
                    justifyContent(FlexJustifyContent.CENTER)
                    alignItems(FlexAlign.CENTER)
                }
                event {
                    click { ctx.continueFlow() }
                }
                Text {
                    attr {
                        // The label switches to "提交" on the last question and "下一题" before it.
                        text(if (ctx.qIndex == last) "提交" else "下一题")
                        fontSize(14f)
                        lineHeight(22f)
                        fontWeightMedium()
                        color(ctx.th.labelPrimaryFg)
                    }
                }
            }
        }
    }
}

// 翻页键颜色：可用时 labelTertiary，不可用时 labelDimmed
private fun pagerInk(ctx: MainPage, enabled: Boolean): Color =
    if (enabled) ctx.th.labelTertiary else ctx.th.labelDimmed

/**
 * Reuses the chevron's two-bar V, rotated 270° for next and 90° for previous. Clicks always reach
 * onClick, so enabled() only picks the color through pagerInk and callers must guard the action.
 */
private fun pagerButton(ctx: MainPage, next: Boolean, enabled: () -> Boolean, onClick: () -> Unit): (ViewContainer<*, *>) -> Unit = { container ->
    container.View {
        attr {
            width(24f)
            height(24f)
            borderRadius(12f)
            justifyContent(FlexJustifyContent.CENTER)
            alignItems(FlexAlign.CENTER)
        }
        event {
            click { onClick() }
        }
        View {
            attr {
                width(12f)
                height(12f)
                transform(Rotate(if (next) 270f else 90f))
            }
            View {
                attr {
                    absolutePosition(5.5f, 1.5f)
                    width(6.5f)
                    height(1.6f)
                    borderRadius(1f)
                    backgroundColor(pagerInk(ctx, enabled()))
                    transform(Rotate(45f))
                }
            }
            View {
                attr {
                    absolutePosition(5.5f, 4.5f)
                    width(6.5f)
                    height(1.6f)
                    borderRadius(1f)
                    backgroundColor(pagerInk(ctx, enabled()))
                    transform(Rotate(-45f))
                }
            }
        }
    }
}
