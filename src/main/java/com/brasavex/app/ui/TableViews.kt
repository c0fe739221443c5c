/*
 * Renders a parsed Markdown table block as Kuikly views from a TablePlan that TableLayout.plan
 * computes once from the header, rows, content width and Sk.scale. skTable wraps the body either
 * in a plain column or in a horizontal Scroller with a hint caption, and passes the same plan to
 * both. tableBody stacks the header row and every data row. rowView places the cells side by side
 * over a hairline, and cell applies the plan's width, font, line height, padding and alignment.
 */
package com.brasavex.app.ui

import com.brasavex.app.model.TableLayout
import com.brasavex.app.model.TablePlan
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 表格。
 *
 * 布局由 [TableLayout.plan] 一次算好（字号 / 行高 / 列宽 / 是否横滑）。
 * 不横滑 → 列宽竖排，不出滚动条；需要横滑才原地横滑。
 * 这里只照 [TablePlan] 摆元素，绝不在 DSL 里回头判断内容。
 */
internal fun ViewContainer<*, *>.skTable(
    b: MdBlock.Table, contentWidth: Float, th: SkTheme, topMargin: Float
) {
    val cols = b.header.size
    // A table with no header columns renders nothing at all, not even its top margin.
    if (cols == 0) return
    val plan = TableLayout.plan(b.header, b.rows, contentWidth, Sk.scale)
    val widths = plan.widths
    val tableW = plan.tableWidth

    println(
        "[SK] table rows=${b.rows.size} scrollX=${plan.scrollX} h=${plan.height} " +
            "widths=${widths.map { (it * 10).toInt() / 10f }} rowLines=${plan.rowLines}"
    )

    // Both branches build the same tableBody and differ only in the wrapper, so sizing changes
    // belong in the plan or in tableBody.
    if (!plan.scrollX) {
        // 不横滑：竖排（每列宽度由 plan 给），不横滚也不出滚动条。
        View {
            attr {
                width(contentWidth)
                flexDirection(FlexDirection.COLUMN)
                margin(topMargin)
            }
            tableBody(b, th, tableW, cols, widths, plan)
        }
        return
    }

    // 横滑：表格原地横滑（嵌套滚动自身优先），下方提示可拖动。
    View {
        attr {
            width(contentWidth)
            flexDirection(FlexDirection.COLUMN)
            margin(topMargin)
        }
        Scroller {
            attr {
                width(contentWidth)
                // The scroller's height is fixed to plan.height, so it has to match the rows the
                // plan measured.
                height(plan.height)
                flexDirection(FlexDirection.ROW)
                // SELF_FIRST in both directions lets the table take a drag before any enclosing
                // scroll view does.
                nestedScroll(
                    KRNestedScrollMode.SELF_FIRST,
                    KRNestedScrollMode.SELF_FIRST
                )
                showScrollerIndicator(false)
            }
            tableBody(b, th, tableW, cols, widths, plan)
        }
        Text {
            attr {
                text("← 左右滑动查看全表 →")
                fontSize(Sk.FONT_CAPTION)
                color(th.labelCaption)
                margin(6f)
            }
        }
    }
}

/** 表体：表头 + 全部数据行。 */
private fun ViewContainer<*, *>.tableBody(
    b: MdBlock.Table,
    th: SkTheme,
    tableW: Float,
    cols: Int,
    widths: List<Float>,
    plan: TablePlan
) {
    View {
        attr {
            width(tableW)
            flexDirection(FlexDirection.COLUMN)
        }
        // The header row is underlined with borderL3 and the data rows with borderL2.
        rowView(cols, widths, plan, th, b, b.header, isHeader = true, underline = th.borderL3)
        for (row in b.rows) {
            rowView(cols, widths, plan, th, b, row, isHeader = false, underline = th.borderL2)
        }
    }
}

/** 单行：一排 cell（列宽由 [plan] 给，超出列数的格子丢弃）+ 细底线。 */
private fun ViewContainer<*, *>.rowView(
    cols: Int, widths: List<Float>, plan: TablePlan, th: SkTheme, b: MdBlock.Table,
    cells: List<String>, isHeader: Boolean, underline: Color
) {
    View {
        attr { flexDirection(FlexDirection.COLUMN) }
        View {
            attr {
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.STRETCH)
            }
            // Cells beyond the header's column count are dropped, and a shorter row just renders
            // fewer cells; with 3 columns, a 5-cell row shows cells 0 to 2.
            cells.forEachIndexed { i, v ->
                if (i < cols) {
                    cell(widths, cols, plan, th, b, v, isHeader, i)
                }
            }
        }
        line(underline)
    }
}

/** 某列左右内边距之和（首列无左距，末列无右距）。 */
private fun padOf(cols: Int, c: Int) =
    (if (c == 0) 0f else TableLayout.CELL_PAD_H) + (if (c != cols - 1) TableLayout.CELL_PAD_H else 0f)

/** 单格：定宽 + 内边距 + 对齐。 */
private fun ViewContainer<*, *>.cell(
    widths: List<Float>, cols: Int, plan: TablePlan, th: SkTheme, b: MdBlock.Table, cellText: String,
    isHeader: Boolean, col: Int
) {
    View {
        attr {
            width(widths[col])
            // Padding order is top, left, bottom, right; with 3 columns, column 0 has no left pad,
            // column 2 has no right pad and column 1 has both, so the outer text lines up with the
            // table edges.
            padding(TableLayout.CELL_PAD_V, if (col == 0) 0f else TableLayout.CELL_PAD_H, TableLayout.CELL_PAD_V, if (col != cols - 1) TableLayout.CELL_PAD_H else 0f)
        }
        Text {
            attr {
                text(cellText)
                fontSize(plan.cellFont)
                lineHeight(plan.cellLine)
                if (isHeader) fontWeight500()
                color(th.labelPrimary)
                // Code 1 centers and code 2 right-aligns, while 0, any other value or a missing
                // align entry keeps the default alignment.
                when (b.align.getOrNull(col) ?: 0) {
                    1 -> textAlignCenter()
                    2 -> textAlignRight()
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.line(color: Color) {
    // Draws the row separator as a view HAIRLINE tall, filled with the given color.
    View { attr { height(TableLayout.HAIRLINE); backgroundColor(color) } }
}
