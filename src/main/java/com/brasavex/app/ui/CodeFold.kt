/*
 * Decides whether code collapses to its first PREVIEW_LINES lines; the hidden count, shown text
 * and shown line count all derive from that one folded check.
 */
package com.brasavex.app.ui

/**
 * 长代码折叠策略：超过 [PREVIEW_LINES] 行默认只露前几行；运行中或已展开时不折叠。
 */
object CodeFold {
    /** 超过此行数默认折叠。 */
    const val PREVIEW_LINES: Int = 12

    /** 空串返回 0，否则为按 \n 切分后的段数。 */
    fun lines(code: String): Int = if (code.isEmpty()) 0 else code.split("\n").size

    fun folded(code: String, expanded: Boolean, running: Boolean): Boolean =
        !running && !expanded && lines(code) > PREVIEW_LINES

    /**
     * Example: 20 lines, not running and not expanded gives 20 - 12 = 8 hidden lines.
     */
    fun hiddenLines(code: String, expanded: Boolean, running: Boolean): Int =
        if (folded(code, expanded, running)) lines(code) - PREVIEW_LINES else 0

    fun visible(code: String, expanded: Boolean, running: Boolean): String =
        if (!folded(code, expanded, running)) code
        else code.split("\n").take(PREVIEW_LINES).joinToString("\n")

    fun visibleLines(code: String, expanded: Boolean, running: Boolean): Int =
        lines(visible(code, expanded, running))
}
