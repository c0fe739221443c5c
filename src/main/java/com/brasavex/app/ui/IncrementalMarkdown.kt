/*
 * Keeps the last fed text and its parsed blocks so each streamed frame reparses only the tail.
 * feed serves unchanged text from cache, sends non-prefix text to fullParse, and sends appended
 * text to codeTail or windowTail depending on whether the last block is code; every path rewrites
 * src and doc together.
 */
package com.brasavex.app.ui

/** 流式 markdown 增量解析: 逐帧喂"完整文本"。append-only 时只重解析上帧尾块 + 新增尾部,
 *  其余块对象原样复用; 非单调前进(重置/重生成)时全文 fullParse。
 *
 *  - 尾块是普通块: 从尾块起始行到文末重解析。
 *  - 尾块是 code 块: 已闭合则只解析闭围栏之后的内容; 未闭合则逐行归纳新增代码, 遇闭围栏后重解析其后尾巴。 */
@Suppress("MemberVisibilityCanBePrivate")
class IncrementalMarkdown {
    /**
     * Last fed text, CRLF-normalized; every update of doc also sets this.
     */
    private var src = ""
    /**
     * Blocks plus a parallel list of their 0-based start lines.
     */
    private var doc: MdParsed = MdParsed.EMPTY

    /** 当前全部块。 */
    val blocks: List<MdBlock> get() = doc.blocks

    /** 喂入当前完整文本 → 最新全量块序列(普通块可能复用上次对象同实例)。 */
    fun feed(text: String): List<MdBlock> {
        // src is stored normalized, so CRLF input must be normalized before the prefix test.
        val cur = text.replace("\r\n", "\n")
        if (cur == src) return doc.blocks  // 无变化
        // With no blocks or a non-prefix change there is nothing to reuse.
        if (doc.blocks.isEmpty() || !cur.startsWith(src)) return fullParse(cur)  // 首帧 / 非单调前进(重置/重生成)
        val delta = cur.substring(src.length)
        val tail = doc.blocks.last(); val tp = doc.startLines.last()
        return if (tail is MdBlock.Code) codeTail(tail, tp, delta, cur) else windowTail(tp, delta, cur)
    }

    /** 上帧尾巴在纯文本 → 重解析 [尾巴行起点..末行](头块身份保留,末块可能重建)。 */
    private fun windowTail(tp: Int, delta: String, cur: String): List<MdBlock> {
        val window = src.substring(lineOffset(src, tp)) + delta
        val wr = parseMarkdownWithLines(window)
        // 头块 doc[0..n-2] 原样保留, 尾块换成窗口解析出的块(起始行加上 tp)
        val n = doc.blocks.size
        val newDoc = MdParsed(
            blocks = ArrayList<MdBlock>(wr.blocks.size + n - 1).apply { for (i in 0 until n - 1) add(doc.blocks[i]); addAll(wr.blocks) },
            startLines = ArrayList<Int>(wr.blocks.size + n - 1).apply { for (i in 0 until n - 1) add(doc.startLines[i]); for (s in wr.startLines) add(tp + s) })
        src = cur; doc = newDoc
        return newDoc.blocks
    }

    /** 上帧尾巴是代码块:
     *  - src 最后一个非空行是 fenceLine 之后的围栏 → 代码块已闭合, 原样保留, 只重解析闭行之后的内容。
     *  - 否则代码块仍 open → 用 (src 尾行 + delta) 逐行续写代码, 遇闭围栏则其后内容重解析。 */
    private fun codeTail(code: MdBlock.Code, fenceLine: Int, delta: String, cur: String): List<MdBlock> {
        // lineCount is newlines plus one, so l0 - 1 indexes src's last line, which delta
        // continues.
        val l0 = lineCount(src)  // delta 起始行号 = src 总行数 - 1
        val oldTail = src.substring(src.lastIndexOf('\n') + 1)  // src 尾行(delta 接在它后面)
        // 倒扫找 src 最后一个非空行 [leStart, leEnd)
        var leEnd = src.length
        var leStart = -1
        // Drops one trailing newline per pass and stops at the first line holding any character,
        // or at the start of src.
        while (true) {
            if (leEnd > 0 && src[leEnd - 1] == '\n') leEnd--
            val ls = if (leEnd == 0) 0 else src.lastIndexOf('\n', leEnd - 1) + 1
            if (leEnd > ls) { leStart = ls; break }
            if (leEnd == 0) break
            leEnd = ls - 1
        }
        val closedLine =  // 绝对行号,无闭合 = -1
            if (leStart >= 0 && src.substring(leStart, leEnd).trimStart().startsWith("```")) countNewlinesBefore(src, leStart) else -1
        if (closedLine > fenceLine) {
            // These lines are all empty, the last one being oldTail.
            val k = l0 - 1 - closedLine  // 闭行之后 src 里剩余的行数
            // The fence is src's last line, so the first merged line is the fence plus whatever
            // delta appended; drop it.
            val trailing = if (k == 0) {
                val merged = (oldTail + delta).split('\n')
                parseMarkdownWithLines(merged.subList(1, merged.size).joinToString("\n"))
            } else {
                // k - 1 newlines keep line numbers relative to closedLine + 1; with k = 2 and
                // delta "x", "\nx" puts x at closedLine + 2.
                parseMarkdownWithLines("\n".repeat(k - 1) + delta)
            }
            return assemble(code, fenceLine, trailing, closedLine + 1, cur)
        }
        val newLines = (oldTail + delta).split('\n')
        // If so, newLines[0] is the opener, possibly lengthened by delta: it is skipped as code
        // and its language reread.
        val fenceWasLastLine = fenceLine == l0 - 1
        var closeIdx = -1
        for (k in (if (fenceWasLastLine) 1 else 0) until newLines.size) {
            if (newLines[k].trimStart().startsWith("```")) { closeIdx = k; break }
        }
        val head: String
        val tailPart: List<String>
        if (fenceWasLastLine) {
            head = ""
            tailPart = if (closeIdx < 0) newLines.subList(1, newLines.size) else newLines.subList(1, closeIdx)
        } else {
            // 旧代码去掉末行(即 oldTail), 由 newLines[0] 重新接上
            val base = code.code
            val cut = base.lastIndexOf('\n')
            head = if (cut < 0) "" else base.substring(0, cut)
            tailPart = if (closeIdx < 0) newLines.subList(0, newLines.size) else newLines.subList(0, closeIdx)
        }
        val newCode = if (head.isEmpty()) tailPart.joinToString("\n")
            else if (tailPart.isEmpty()) head
            else head + "\n" + tailPart.joinToString("\n")
        val lang = if (fenceWasLastLine) codeLangOf(newLines[0]) else code.lang
        val trailing = if (closeIdx < 0) MdParsed.EMPTY
            else parseMarkdownWithLines(newLines.subList(closeIdx + 1, newLines.size).joinToString("\n"))
        // Absolute line after the closing fence; when none closed, trailing is empty and this is
        // unused.
        val trailingStart = if (closeIdx >= 0) l0 - 1 + closeIdx + 1 else 0
        return assemble(MdBlock.Code(lang, newCode), fenceLine, trailing, trailingStart, cur)
    }

    /** 头块 doc[0..n-2] + 代码块 + trailing(起始行加 trailingStart)。 */
    private fun assemble(code: MdBlock.Code, fenceLine: Int, trailing: MdParsed, trailingStart: Int, cur: String): List<MdBlock> {
        val preCount = doc.blocks.size - 1
        val blocks = ArrayList<MdBlock>(preCount + 1 + trailing.blocks.size)
        val starts = ArrayList<Int>(blocks.size)
        // Earlier blocks keep their instances and start lines; only the code block and what
        // follows are replaced.
        for (k in 0 until preCount) { blocks.add(doc.blocks[k]); starts.add(doc.startLines[k]) }
        blocks.add(code); starts.add(fenceLine)
        for (k in 0 until trailing.blocks.size) { blocks.add(trailing.blocks[k]); starts.add(trailing.startLines[k] + trailingStart) }
        src = cur
        doc = MdParsed(blocks, starts)
        return doc.blocks
    }

    private fun fullParse(raw: String): List<MdBlock> {
        val p = parseMarkdownWithLines(raw)
        doc = p; src = raw
        return p.blocks
    }

    private fun countNewlinesBefore(s: String, off: Int): Int {
        var c = 0
        for (i in 0 until off) if (s[i] == '\n') c++
        return c
    }

    /** 围栏行 "```lang xxx" → "lang"。 */
    private fun codeLangOf(fenceLineText: String): String =
        fenceLineText.trimStart().removePrefix("```").substringBefore(' ').trim()

    /** 第 line 行的起始字符偏移; 行数不足时返回 s.length。 */
    private fun lineOffset(s: String, line: Int): Int {
        var p = 0
        for (l in 0 until line) {
            val n = s.indexOf('\n', p)
            if (n < 0) return s.length
            p = n + 1
        }
        return p
    }

    /**
     * "" counts as one line, and a trailing newline adds an empty last line.
     */
    private fun lineCount(s: String): Int {
        var c = 1
        for (i in 0 until s.length) if (s[i] == '\n') c++
        return c
    }

    /** 重置增量状态。 */
    fun reset() { src = ""; doc = MdParsed.EMPTY }
}
