/*
 * Plans a table's column widths and height from its cell text. Each column starts at its widest
 * measured cell, capped. If those widths add up to more than the content width, they are kept and
 * the table scrolls horizontally; otherwise the spare width is shared out in proportion. Row
 * heights come from wrapped line counts at the final widths and are stored in rowLines, header
 * first.
 */
package com.brasavex.app.model

object TableLayout {
    const val MAX_COL_RATIO = 0.62f
    const val MAX_COL_MIN = 180f
    const val MIN_COL = 68f
    const val CELL_FONT = 13f
    const val CELL_LINE = 22f
    const val CELL_PAD_H = 16f
    const val CELL_PAD_V = 10f
    const val HAIRLINE = 0.5f

    fun plan(
        header: List<String>,
        rows: List<List<String>>,
        contentWidth: Float,
        fontScale: Float = 1f,
    ): TablePlan {
        val cols = header.size
        // With no header there are no columns, and cells beyond the header's count are ignored
        // throughout.
        if (cols == 0) return TablePlan(emptyList(), 0f, 0f, false)
        // All table metrics scale with fontScale, so column measurement,
        // wrapped-row height and the cell text stay in sync.
        val font = CELL_FONT * fontScale
        val line = CELL_LINE * fontScale
        fun padOf(c: Int) =
            (if (c == 0) 0f else CELL_PAD_H) + (if (c == cols - 1) 0f else CELL_PAD_H)
        // A content width of 200 gives 124, so the 180 floor wins.
        val maxColW = maxOf(contentWidth * MAX_COL_RATIO, MAX_COL_MIN)
        val natural = MutableList(cols) { MIN_COL }
        val rowLines = ArrayList<Int>()
        fun measure(cells: List<String>) {
            cells.forEachIndexed { i, v ->
                if (i >= cols) return@forEachIndexed
                val want = TextMetrics.width(v, font) + padOf(i)
                natural[i] = maxOf(natural[i], want.coerceAtMost(maxColW))
            }
        }
        measure(header)
        rows.forEach(::measure)
        val naturalTotal = natural.sum()
        // Totals up to one unit over the width still count as fitting.
        val scrollX = naturalTotal > contentWidth + 1f
        val widths =
            if (scrollX) natural.toList() // fixed columns; wide tables scroll
            else {
                val slack = contentWidth - naturalTotal
                // Slack 40 over widths 80 and 120 adds 16 and 24.
                natural.map { w -> w + slack * (w / naturalTotal) } // spread slack
            }
        // Measured cell heights, wrapped at the cell width minus its padding.
        var height = rowH(rowLines, cols, font, line, widths, header)
        height += rows.sumOf { rowH(rowLines, cols, font, line, widths, it).toDouble() }.toFloat()
        height += (rows.size + 1) * HAIRLINE
        return TablePlan(widths, if (scrollX) naturalTotal else contentWidth, height, scrollX, font, line, rowLines)
    }

    private fun rowH(
        rowLines: MutableList<Int>, cols: Int, font: Float, line: Float, widths: List<Float>, cells: List<String>,
    ): Float {
        var lines = 1
        fun padOf(c: Int) = (if (c == 0) 0f else CELL_PAD_H) + (if (c == cols - 1) 0f else CELL_PAD_H)
        cells.forEachIndexed { i, v ->
            if (i >= cols) return@forEachIndexed
            lines = maxOf(lines, TextMetrics.lines(v, font, widths[i] - padOf(i)))
        }
        rowLines.add(lines)
        // Three lines at scale 1 give 3 * 22 + 20 = 86.
        return lines * line + CELL_PAD_V * 2
    }
}
