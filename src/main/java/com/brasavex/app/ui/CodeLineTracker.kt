/*
 * Keeps per-line widths of a growing code string so wrapped line counts can be computed without
 * remeasuring everything. update re-measures only the touched tail when text is appended at the
 * same font, and otherwise rebuilds all widths. visualLines and visibleText then read the stored
 * widths and the given string. widths, longest, lineCount and code must stay in step, and only
 * update and fullMeasure change them.
 */
package com.brasavex.app.ui

import kotlin.math.ceil

/**
 * 长代码预览的**增量**测量器：同字号且新串以旧串为前缀时只测新增行，否则回退一次全量重算。
 *
 * 不直接调用平台测量，通过构造注入的 [measure]（返回一行的宽度）解耦，不持有任何 UI 状态。
 */
class CodeLineTracker(private val measure: (String) -> Float) {
    /** 最宽一行的宽度（与 [measure] 返回同单位） */
    private var longest = 0f
    var lineCount = 0
        private set
    private var code = ""
    /**
     * NaN is unequal to every float, so the first update always takes the full path.
     */
    private var font = Float.NaN
    // 每行宽度，行序与 code.split("\n") 完全对齐
    private val widths = ArrayList<Float>()

    /**
     * 把当前累积串更新为 [newCode] 并返回 longest。同字号 + 旧串为 [newCode] 前缀时增量测量，否则全量重算。
     */
    fun update(newCode: String, font: Float): Float {
        // A font change alters every width, so all cached values are discarded.
        if (font != this.font) {
            this.font = font
            fullMeasure(newCode)
            return longest
        }
        if (newCode == code) return longest
        if (!newCode.startsWith(code)) {  // 内容被替换/缩短 → 全量
            fullMeasure(newCode)
            return longest
        }
        // 前缀：只测新增部分。旧串末行若被续接，则丢掉它的宽度、从该行行首起重测；
        // 新增部分以 \n 开头时旧串末行不变，从 \n 之后开始测。
        val delta = newCode.substring(code.length)
        // Example: old "ab" and new "abc" drops the width of "ab" and remeasures "abc" from index
        // 0. Old "ab" and new "ab\ncd" keeps "ab" and measures only "cd".
        val start = when {
            // 旧串为空：丢掉那条空行的宽度，从头测
            code.isEmpty() -> { widths.clear(); 0 }
            code.endsWith("\n") -> {
                // 旧串末尾的空行被新内容续接
                if (widths.isNotEmpty()) widths.removeAt(widths.size - 1)
                code.length
            }
            delta.startsWith("\n") -> code.length + 1
            else -> {
                if (widths.isNotEmpty()) widths.removeAt(widths.size - 1)
                code.lastIndexOf('\n') + 1
            }
        }
        val newSegment = newCode.substring(start)
        for (line in newSegment.split('\n')) {
            val w = measure(line); widths.add(w); if (w > longest) longest = w
        }
        lineCount = countLines(newCode)
        code = newCode
        return longest
    }

    private fun fullMeasure(newCode: String) {
        longest = 0f; widths.clear()
        for (line in newCode.split('\n')) {
            val w = measure(line); widths.add(w); if (w > longest) longest = w
        }
        lineCount = countLines(newCode)
        code = newCode
    }

    // 不分配，避免回到 split 的开销
    private fun countLines(s: String): Int {
        if (s.isEmpty()) return 0
        var n = 1
        for (ch in s) if (ch == '\n') n++
        return n
    }

    /**
     * 每个逻辑行按 [widthDp] 折行后的视觉行数之和。[folded] 时只算前 [previewLines] 行；
     * [widthDp] 不为正时每行按一行计。
     */
    fun visualLines(widthDp: Float, folded: Boolean, previewLines: Int): Int {
        var lines = widths.size
        if (folded) {
            lines = minOf(previewLines, widths.size)
        }
        if (lines == 0) return 0
        if (widthDp <= 0f) return lines
        var total = 0
        for (i in 0 until lines) {
            val w = widths[i]
            // Example: widths 50 and 250 at widthDp 100 give 1 + ceil(2.5) = 4 visual lines.
            total += if (w <= widthDp) 1 else ceil(w / widthDp).toInt()
        }
        return total
    }

    /**
     * 折叠时返回前 [previewLines] 行（不含其后的 \n）；不折叠或行数不够时原样返回。
     */
    fun visibleText(newCode: String, folded: Boolean, previewLines: Int): String {
        if (!folded) return newCode
        var p = 0
        // Each pass moves p just past the next newline. If there are fewer than previewLines
        // newlines the whole string is returned, so "a\nb\nc" with 2 yields "a\nb".
        for (i in 0 until previewLines) {
            val f = newCode.indexOf('\n', p)
            if (f < 0) return newCode
            p = f + 1
        }
        return newCode.substring(0, p - 1)
    }
}
