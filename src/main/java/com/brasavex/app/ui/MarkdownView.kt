/*
 * Turns parsed Markdown blocks of a chat row into Kuikly view-builder lambdas, and handles copying
 * code and opening links. mdSlotView gets the slot's MdCodeState, or creates one and caches it on
 * the slot, then hands it to mdBlock. mdBlock switches on the block type and returns a lambda that
 * builds the views only when it is invoked on a container. Code blocks are the complex case: they
 * measure their widest line, switch to a horizontal Scroller when that width reaches the space
 * available, and fold long code behind a toggle. Fold and copied state are read through small
 * functions each time an attr or vif block runs, so those blocks see the current row, slot and
 * page state.
 */
package com.brasavex.app.ui

import com.brasavex.app.model.TextMetrics
import com.brasavex.app.platform.InputBridge
import com.brasavex.app.platform.nativeCodeLineWidth
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.ceil

/** 代码行宽度：优先使用原生测量，结果为 NaN 时回退到估算宽度。 */
internal fun codeLineWidth(line: String): Float {
    val native = nativeCodeLineWidth(line, Sk.FONT_CODE)
    return if (native.isNaN()) {
        TextMetrics.width(line, Sk.FONT_CODE, 0.60f)
    } else {
        native
    }
}

/**
 * The full text is copied whatever the key. Only a non-empty key sets the copied marker. The timer
 * clears the marker only if it still holds this key. For example, if block A is copied and block B
 * is copied 1 s later, A's timer fires at 1.6 s, finds B's key and leaves B's marker alone.
 */
internal fun MainPage.copyCode(key: String, code: String) {
    println("[SK] code copy key=$key len=${code.length}")
    InputBridge.copyText(code)
    // mdBlock called without a code state yields an empty key, so copying still works but no
    // copied label appears.
    if (key.isEmpty()) return
    copiedCodeKey = key
    setTimeout(pagerId, 1600) {
        if (copiedCodeKey == key) copiedCodeKey = ""
    }
}

internal fun MainPage.openLink(url: String) {
    // Only the first 96 characters are logged, which keeps long URLs out of the log line.
    println("[SK] open link ${url.take(96)}")
    InputBridge.openExternalUrl(url)
}

internal fun MainPage.mdSlotView(
    row: ChatRow,
    slot: MdSlot,
): ViewContainer<*, *>.() -> Unit {
    val first = slot.index == 0
    // ListItem uses this to space consecutive items 6f apart instead of the usual 16f.
    val prevIsList = row.blockAt(slot.index - 1) is MdBlock.ListItem
    // The state is cached on the slot so its tracker and toggle survive rebuilds of the row. The
    // key joins row id and block index, so it is unique within a row. The running and expanded
    // lambdas read the row and slot live instead of copying their values.
    val code = slot.codeState ?: MdCodeState(
        key = "${row.id}#${slot.index}",
        running = { row.running },
        expanded = { slot.codeExpanded },
        toggle = { slot.codeExpanded = !slot.codeExpanded },
    ).also { slot.codeState = it }
    return mdBlock(slot.block, first, prevIsList, code)
}

/**
 * Returns a builder and creates no views itself. first removes the leading margin for the block at
 * the top.
 */
internal fun MainPage.mdBlock(
    b: MdBlock,
    first: Boolean,
    prevIsList: Boolean,
    code: MdCodeState? = null,
): ViewContainer<*, *>.() -> Unit = when (b) {
    is MdBlock.Heading -> {
        {
            Text {
                attr {
                    text(b.text)
                    // Levels above 3 fall back to the body size and line height.
                    fontSize(
                        when (b.level) {
                            1 -> Sk.FONT_H1
                            2 -> Sk.FONT_H2
                            3 -> Sk.FONT_H3
                            else -> Sk.FONT_BODY
                        },
                    )
                    lineHeight(
                        when (b.level) {
                            1 -> Sk.FONT_H1_LINE
                            2 -> Sk.FONT_H2_LINE
                            3 -> Sk.FONT_H3_LINE
                            else -> Sk.FONT_MD_LINE
                        },
                    )
                    fontWeightBold()
                    color(th.labelPrimary)
                    // No margin for the first block, 32f before levels 1–3, 16f before deeper
                    // headings.
                    margin(if (first) 0f else if (b.level <= 3) 32f else 16f)
                }
            }
        }
    }

    is MdBlock.Code -> {
        // The Scroller below is given width avail + 2 * pad, which comes back to exactly
        // rowWidth().
        val avail = rowWidth() - 32f
        val tracker = code?.tracker
        // With a tracker, the widest line comes from tracker.update. Otherwise each line is
        // measured here. split always returns at least one element, so the 0f fallback is not
        // reached for empty code.
        val maxLine = if (tracker != null) {
            tracker.update(b.code, Sk.FONT_CODE)
        } else {
            b.code.split("\n").maxOfOrNull { codeLineWidth(it) } ?: 0f
        }
        // Rounding up keeps the content view from being narrower than the measured text, e.g.
        // 231.4 becomes 232.
        val naturalW = ceil(maxLine)
        val totalLines = if (tracker != null) tracker.lineCount else CodeFold.lines(b.code)
        // Example: with rowWidth 360, avail is 328, so a widest line of 330 (or exactly 328)
        // switches to the Scroller and the lines are not wrapped.
        val needsScroll = naturalW >= avail
        val pad = 16f
        val key = code?.key ?: ""
        // False when no code state was passed, which hides the fold footer.
        val foldable = code?.toggle != null
        // These are functions, not values, so each call rereads the row and slot state.
        fun runningNow() = code?.running?.invoke() == true
        fun expandedNow() = code?.expanded?.invoke() == true
        // 超过 12 行且未运行、未展开时折叠
        fun foldedNow() = !runningNow() && !expandedNow() && totalLines > CodeFold.PREVIEW_LINES
        // The tracker path decides folding through foldedNow. The fallback passes the expanded and
        // running flags to CodeFold directly.
        fun shownText(): String = if (tracker != null) {
            tracker.visibleText(b.code, foldedNow(), CodeFold.PREVIEW_LINES)
        } else {
            CodeFold.visible(b.code, expandedNow(), runningNow())
        }
        // Only the fallback branch of the Scroller height calls this.
        fun shownLines(): Int = if (tracker != null) {
            if (foldedNow()) CodeFold.PREVIEW_LINES else totalLines
        } else {
            CodeFold.visibleLines(b.code, expandedNow(), runningNow())
        }
        // An empty key can never match, so blocks without a code state never show the copied
        // label.
        fun isCopied(): Boolean = key.isNotEmpty() && copiedCodeKey == key
        val codeView: ViewContainer<*, *>.() -> Unit = {
            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    backgroundColor(th.codeBg)
                    borderRadius(12f)
                    margin(if (first) 0f else 16f)
                    overflow(true)
                }
                View {
                    attr {
                        flexDirection(FlexDirection.ROW)
                        alignItems(FlexAlign.CENTER)
                        padding(9f, 14f, 9f, 10f)
                    }
                    Text {
                        attr {
                            text(b.lang.ifEmpty { "代码" })
                            fontFamily("monospace")
                            fontSize(Sk.FONT_CAPTION)
                            lineHeight(Sk.FONT_CODE_LINE)
                            color(th.labelPrimary)
                        }
                    }
                    Text {
                        attr {
                            // Shows the total line count, even while the block is folded.
                            text(" · $totalLines 行")
                            fontSize(Sk.FONT_CAPTION)
                            lineHeight(Sk.FONT_CODE_LINE)
                            color(th.labelCaption)
                        }
                    }
                    // The flexible spacer pushes the copy button to the right edge of the header.
                    View { attr { flex(1f) } }
                    View {
                        attr {
                            padding(4f, 10f, 4f, 10f)
                            borderRadius(8f)
                            backgroundColor(if (isCopied()) th.brandSoft else th.hover)
                        }
                        // Copies the full code, not the folded preview.
                        event { click { copyCode(key, b.code) } }
                        Text {
                            attr {
                                text(if (isCopied()) "已复制" else "复制")
                                fontSize(Sk.FONT_CAPTION)
                                color(if (isCopied()) th.brand else th.labelSecondary)
                            }
                        }
                    }
                }
                // Narrow code: the text sits in a padded view and gets no explicit height.
                if (!needsScroll) {
                    View {
                        attr { padding(pad, pad, pad, pad) }
                        Text {
                            attr {
                                text(shownText())
                                fontFamily("monospace")
                                fontSize(Sk.FONT_CODE)
                                lineHeight(Sk.FONT_CODE_LINE)
                                color(th.labelPrimary)
                            }
                        }
                    }
                } else {
                    // The Scroller needs an explicit height, equal to the shown lines times the
                    // code line height plus top and bottom padding. With a line height of 20, a
                    // 12-line preview gives 12 * 20 + 32 = 272.
                    Scroller {
                        attr {
                            width(avail + 2 * pad)
                            height(
                                (
                                    if (tracker != null) {
                                        tracker.visualLines(
                                            naturalW,
                                            foldedNow(),
                                            CodeFold.PREVIEW_LINES,
                                        )
                                    } else {
                                        shownLines()
                                    }
                                    ) * Sk.FONT_CODE_LINE + 2 * pad,
                            )
                            flexDirection(FlexDirection.ROW)
                            // SELF_FIRST on both axes lets the code scroller take drag gestures
                            // before its parent does.
                            nestedScroll(
                                KRNestedScrollMode.SELF_FIRST,
                                KRNestedScrollMode.SELF_FIRST,
                            )
                            showScrollerIndicator(true)
                        }
                        View {
                            attr {
                                // The content is as wide as the longest line plus padding. That is
                                // wider than the Scroller, so it scrolls sideways.
                                width(naturalW + 2 * pad)
                                padding(pad, pad, pad, pad)
                            }
                            Text {
                                attr {
                                    text(shownText())
                                    fontFamily("monospace")
                                    fontSize(Sk.FONT_CODE)
                                    lineHeight(Sk.FONT_CODE_LINE)
                                    color(th.labelPrimary)
                                }
                            }
                        }
                    }
                }
                // The footer appears only when a toggle exists and the code is longer than the
                // preview.
                if (foldable && totalLines > CodeFold.PREVIEW_LINES) {
                    View {
                        attr { padding(6f, pad, 10f, pad) }
                        // The toggle flips slot.codeExpanded, and vif rereads foldedNow to swap
                        // the label. While running, foldedNow is false, so the collapse label
                        // shows even if the block was never expanded.
                        event { click { code?.toggle?.invoke() } }
                        vif({ foldedNow() }) {
                            Text {
                                attr {
                                    text("展开全部 $totalLines 行")
                                    fontSize(Sk.FONT_CAPTION)
                                    color(th.brand)
                                }
                            }
                        }
                        velse {
                            Text {
                                attr {
                                    text("收起")
                                    fontSize(Sk.FONT_CAPTION)
                                    color(th.brand)
                                }
                            }
                        }
                    }
                }
            }
        }
        codeView
    }

    is MdBlock.Quote -> {
        {
            View {
                attr {
                    flexDirection(FlexDirection.ROW)
                    margin(if (first) 0f else 16f)
                }
                View {
                    attr {
                        width(2f)
                        borderRadius(1f)
                        backgroundColor(th.labelCaption)
                        margin(right = 14f)
                    }
                }
                // mdInlineView returns a builder that is applied to the current row. flex(1f)
                // fills the width left after the 2f bar and its 14f margin.
                mdInlineView(b, th.labelPrimary, Sk.FONT_BODY, Sk.FONT_MD_LINE) { flex(1f) }.invoke(this)
            }
        }
    }

    is MdBlock.ListItem -> {
        {
            // Ordered markers (ending in ".") are sized by the sample "88.", so items with up to
            // two-digit numbers line up. Bullets are sized by "•". The extra 6f is the gap before
            // the text.
            val markerW = TextMetrics.width(
                if (b.marker.endsWith(".")) "88." else "•",
                Sk.FONT_BODY,
            ) + 6f
            View {
                attr {
                    flexDirection(FlexDirection.ROW)
                    // 6f between consecutive list items, 16f after any other block, and a constant
                    // 18f left indent.
                    margin(if (first) 0f else if (prevIsList) 6f else 16f, left = 18f)
                }
                View {
                    attr { width(markerW) }
                    Text {
                        attr {
                            text(b.marker)
                            fontSize(Sk.FONT_BODY)
                            lineHeight(Sk.FONT_MD_LINE)
                            color(th.labelPrimary)
                        }
                    }
                }
                mdInlineView(b, th.labelPrimary, Sk.FONT_BODY, Sk.FONT_MD_LINE) { flex(1f) }.invoke(this)
            }
        }
    }

    is MdBlock.Para -> {
        {
            // Paragraphs get no extra layout beyond the shared 16f spacing from the block before.
            mdInlineView(b, th.labelPrimary, Sk.FONT_BODY, Sk.FONT_MD_LINE) {
                margin(if (first) 0f else 16f)
            }.invoke(this)
        }
    }

    is MdBlock.Hr -> {
        {
            // A 1f rule with 32f spacing, matching major headings.
            View {
                attr {
                    height(1f)
                    backgroundColor(th.borderL2)
                    margin(if (first) 0f else 32f)
                }
            }
        }
    }

    is MdBlock.Table -> {
        {
            // The table gets the full row width and the theme, plus the same spacing rule as the
            // other blocks.
            skTable(b, rowWidth(), th, if (first) 0f else 16f)
        }
    }
}
