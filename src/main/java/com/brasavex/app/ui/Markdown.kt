package com.brasavex.app.ui

/**
 * Block-level Markdown parser: fenced code, headings, lists, blockquotes,
 * GFM pipe tables, and horizontal rules — then renders the rest as
 * inline-formatted lines elsewhere. It does NOT attempt full CommonMark
 * (no reference links, no nested blocks, no HTML blocks).
 *
 * Table cells are split escape-aware (so `a\|b` stays in one cell) and
 * rendered through [mdInline], so inline markers never leak out raw.
 */
fun parseMarkdown(src: String): List<MdBlock> = parseMarkdownWithLines(src).blocks

fun parseMarkdownWithLines(src: String): MdParsed {
    // Normalising CRLF first keeps line indices the same for "\r\n" and "\n" input and keeps a
    // trailing '\r' out of every line.
    val lines = src.replace("\r\n", "\n").split("\n")
    val out = ArrayList<MdBlock>()
    val starts = ArrayList<Int>()
    val para = ArrayList<String>()
    // -1 means no paragraph is open; it is set only when the first line goes into an empty para.
    var paraStart = -1
    var i = 0

    // Every block is added together with its first source line, so starts[k] is always the line
    // where out[k] begins.
    fun emit(b: MdBlock, start: Int) { out.add(b); starts.add(start) }
    fun flushPara() {
        if (para.isEmpty()) return
        val b = MdBlock.Para(para.joinToString("\n"))
        if (b.text.isNotEmpty()) emit(b, paraStart)
        para.clear()
        paraStart = -1
    }

    while (i < lines.size) {
        val line = lines[i]
        val t = line.trimStart()

        // The fence is tested first, so lines inside a code block are never read as headings,
        // lists or tables.
        if (t.startsWith("```")) { // fenced code
            flushPara()
            // Only the first word after the backticks counts: "```kotlin title" gives "kotlin".
            val lang = t.removePrefix("```").substringBefore(' ').trim()
            val buf = ArrayList<String>()
            val fenceLine = i
            i++
            while (i < lines.size && !lines[i].trimStart().startsWith("```")) { buf.add(lines[i]); i++ }
            emit(MdBlock.Code(lang, buf.joinToString("\n")), fenceLine)
            // This skips the closing fence; with no closing fence the loop has already reached the
            // end and the extra step only ends the outer loop.
            i++ // closing fence (or EOF — tolerated)
            continue
        }

        // Trimming lets indented headings match; seven '#' or "#x" without a space falls through
        // to paragraph text.
        val h = HEADING.matchEntire(line.trim())
        if (h != null) { flushPara(); emit(MdBlock.Heading(h.groupValues[1].length, h.groupValues[2]), i); i++; continue }

        if (HRULE.matches(line)) { flushPara(); emit(MdBlock.Hr, i); i++; continue }

        if (QUOTE.matchEntire(t) != null) {
            flushPara()
            val quoteStart = i
            val buf = ArrayList<String>()
            while (i < lines.size) {
                // The quote runs only while each line starts with '>'; an unmarked line ends it
                // and is parsed on its own.
                val q = QUOTE.matchEntire(lines[i].trimStart()) ?: break
                buf.add(q.groupValues[1]); i++
            }
            emit(MdBlock.Quote(buf.joinToString("\n")), quoteStart)
            continue
        }

        val li = LIST.matchEntire(t)
        if (li != null) {
            flushPara()
            // Group 2 holds digits only for ordered items, so "3)" is also shown as "3.".
            val num = li.groupValues[2]
            val bullet = if (num.isNotEmpty()) "$num." else "•"
            emit(MdBlock.ListItem(bullet, li.groupValues[3]), i)
            i++; continue
        }

        val blank = t.isEmpty()
        if (blank) { flushPara(); i++; continue }

        // A pipe line followed by another pipe line starts a table; it runs
        // until the first line that does not start with `|`.
        if (t.startsWith("|") && i + 1 < lines.size && lines[i + 1].trimStart().startsWith("|")) {
            flushPara()
            val tableStart = i
            val buf = ArrayList<String>()
            while (i < lines.size && lines[i].trimStart().startsWith("|")) { buf.add(lines[i].trim()); i++ }
            emit(parsePipeTable(buf), tableStart)
            continue
        }

        // A paragraph keeps the index of its first line, not the line where it is flushed.
        if (para.isEmpty()) paraStart = i
        para.add(line)
        i++
    }
    flushPara()
    return MdParsed(out, starts)
}

/**
 * Split a pipe row into cells. Escaped pipes (`\|`) are literal.
 */
private fun splitPipeRow(row: String): List<String> {
    val s = row.trim()
    // Outer pipes are optional: "|a|b|" and "a|b" both give ["a", "b"].
    val start = if (s.startsWith("|")) 1 else 0
    val end = if (s.endsWith("|")) s.length - 1 else s.length
    val cells = ArrayList<String>()
    val cur = StringBuilder()
    var i = start
    while (i < end) {
        val c = s[i]
        // A backslash before anything but '|' is kept as an ordinary character.
        if (c == '\\' && i + 1 < end && s[i + 1] == '|') {
            cur.append('|')   // escaped pipe -> literal inside the cell
            i += 2
        } else if (c == '|') {
            cells.add(cur.toString().trim())
            cur.setLength(0)
            i++
        } else {
            cur.append(c)
            i++
        }
    }
    cells.add(cur.toString().trim())
    return cells
}

private fun isSeparatorRow(row: String): Boolean {
    val cells = splitPipeRow(row)
    // Needs two or more cells, so a one-column "|---|" is not a separator and stays a body row.
    return cells.size >= 2 && cells.all { SEP_CELL.matches(it) }
}

private fun parsePipeTable(rows: List<String>): MdBlock {
    val header = splitPipeRow(rows[0]).map { mdInline(it) }
    // Without a separator, row 1 is body data and every column is left-aligned.
    val hasSep = rows.size >= 2 && isSeparatorRow(rows[1])
    val align = if (hasSep) {
        splitPipeRow(rows[1]).map {
            when {
                // The center check must come first; ":---" ends neither way here and stays left.
                it.startsWith(":") && it.endsWith(":") -> 1 // center
                it.endsWith(":")                       -> 2 // right
                else                                   -> 0 // left
            }
        }
    } else header.map { 0 }
    // Each body row is padded with "" or cut to the header width: header of 3 and ["a"] gives
    // ["a", "", ""].
    val body = (if (hasSep) rows.drop(2) else rows.drop(1)).map { r ->
        splitPipeRow(r).map { mdInline(it) }.let { cells ->
            (cells + List(kotlin.math.max(0, header.size - cells.size)) { "" }).take(header.size)
        }
    }
    return MdBlock.Table(header, body, align)
}

private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")
private val HRULE = Regex("""^\s*(-{3,}|\*{3,}|_{3,})\s*$""")
private val QUOTE = Regex("""^>\s?(.*)$""")
private val LIST = Regex("""^\s*([-*+]|(\d{1,9})[.)])\s+(.*)$""")
private val SEP_CELL = Regex("""^:?-+:?$""")

/** Inline → plain text: stripped of markup, for table columns and fallbacks. */
fun mdInline(s: String): String {
    var r = s
    // The image pattern runs before the link one; otherwise "![alt](src)" would leave a stray '!'.
    r = r.replace(SP_IMAGE, "$1")
    r = r.replace(SP_LINK, "$1")
    // Code content is set aside and put back at the end, so the patterns below leave it literal.
    val codes = ArrayList<String>()
    r = r.replace(SP_CODE) { codes.add(it.groupValues[2]); "$CODE_MARK${codes.size - 1}$CODE_MARK" }
    // `(?!\s)` after the opener: binary expressions like `a ** b and c ** d`
    // must NOT pair as bold across the whole sentence.
    r = r.replace(SP_BOLD_STAR, "$1")
    r = r.replace(SP_BOLD_UNDER, "$1")
    // `(?<![*_])` / `(?![*_])`: don't steal the first/last `*` of a `**bold**` pair.
    r = r.replace(SP_ITALIC_STAR, "$1")
    r = r.replace(SP_ITALIC_UNDER, "$1")
    r = r.replace(SP_STRIKE, "$1")
    r = r.replace(SP_HTML, "")
    return r.replace(CODE_SLOT) { it.groupValues[1].toIntOrNull()?.let(codes::getOrNull) ?: it.value }
}

private val SP_IMAGE = Regex("!\\[([^\\]]*)\\]\\([^)]*\\)")
private val SP_LINK = Regex("\\[([^\\]]+)\\]\\(([^)]*)\\)")
private val SP_CODE = Regex("(`+)([^`]+)\\1")
private val CODE_MARK = Char(0xE000)
private val CODE_SLOT = Regex("$CODE_MARK(\\d+)$CODE_MARK")
// Left-flanking guard: after the opener, the next char must not be whitespace.
// This rejects binary `a ** b ** c` (the opening `**` is followed by a space).
private val SP_BOLD_STAR = Regex("(?<!\\*)\\*\\*(?!\\s)([^*]+)\\*\\*(?!\\*)")
private val SP_BOLD_UNDER = Regex("(?<!_)__(?!\\s)([^_]+)__(?!_)")
// Single-delimiter guards:
//  - `(?!\s)` after the opener rejects a whitespace-followed opener.
//  - `(?<![*_])` / `(?![*_])` keep `*` from pairing with part of a `**bold**` run;
//    `(?<![_\w])` / `(?![_\w])` keep intraword `_` (snake_case) from italicising.
private val SP_ITALIC_STAR = Regex("(?<![*_])\\*(?!\\s)([^*\\n]+)\\*(?![*_])")
private val SP_ITALIC_UNDER = Regex("(?<![_\\w])_(?!\\s)([^_\\n]+)_(?![_\\w])")
private val SP_STRIKE = Regex("~~([^~]+)~~")
private val SP_HTML = Regex("<[^>\\n]+>")

/**
 * find() alone would return a later match; this accepts only a match that starts exactly at `at`.
 */
private fun matchAt(re: Regex, s: String, at: Int): MatchResult? =
    re.find(s, at)?.takeIf { it.range.first == at }

/**
 * Inline → styled spans. Same grammar as [mdInline] but knows each token's role
 * so the reader can paint it: a link keeps its href, inline code stays literal,
 * images collapse to their alt text, and other span text is flattened through
 * [mdInline]. Markup chars are stripped here too, so the text fed to the
 * soft-wrap map is the rendered string.
 */
fun mdSpans(s: String): List<MdSpan> {
    val out = ArrayList<MdSpan>()
    val plain = StringBuilder()
    fun flush() { if (plain.isNotEmpty()) { out.add(MdSpan(plain.toString())); plain.setLength(0) } }
    fun emit(inner: String, kind: MdSpanKind, url: String = "", flatten: Boolean = true) {
        flush(); out.add(MdSpan(if (flatten) mdInline(inner) else inner, kind, url))
    }
    // True when `m` matched and its first group was emitted as a span of `kind`.
    fun take(m: MatchResult?, kind: MdSpanKind): Boolean {
        if (m == null) return false
        emit(m.groupValues[1], kind)
        return true
    }
    var i = 0
    while (i < s.length) {
        val done = when (s[i]) {
            '!' -> {
                val m = matchAt(SP_IMAGE, s, i)
                if (m != null) { emit(m.groupValues[1], MdSpanKind.Image); i = m.range.last + 1; true } else false
            }
            '[' -> {
                val m = matchAt(SP_LINK, s, i)
                if (m != null) { emit(m.groupValues[1], MdSpanKind.Link, m.groupValues[2]); i = m.range.last + 1; true } else false
            }
            '`' -> {
                val m = matchAt(SP_CODE, s, i)
                // Code text is not flattened, so '*' or '_' inside backticks stays literal.
                if (m != null) { emit(m.groupValues[2], MdSpanKind.Code, flatten = false); i = m.range.last + 1; true } else false
            }
            '*' -> when {
                // The same search runs a second time here to get the match end for advancing i.
                take(matchAt(SP_BOLD_STAR, s, i), MdSpanKind.Bold).also { if (it) i = matchAt(SP_BOLD_STAR, s, i)!!.range.last + 1 } -> true
                take(matchAt(SP_ITALIC_STAR, s, i), MdSpanKind.Italic).also { if (it) i = matchAt(SP_ITALIC_STAR, s, i)!!.range.last + 1 } -> true
                else -> false
            }
            '_' -> when {
                take(matchAt(SP_BOLD_UNDER, s, i), MdSpanKind.Bold).also { if (it) i = matchAt(SP_BOLD_UNDER, s, i)!!.range.last + 1 } -> true
                take(matchAt(SP_ITALIC_UNDER, s, i), MdSpanKind.Italic).also { if (it) i = matchAt(SP_ITALIC_UNDER, s, i)!!.range.last + 1 } -> true
                else -> false
            }
            '~' -> {
                val m = matchAt(SP_STRIKE, s, i)
                if (m != null) { emit(m.groupValues[1], MdSpanKind.Strike); i = m.range.last + 1; true } else false
            }
            '<' -> {
                val m = matchAt(SP_HTML, s, i)
                // HTML tags are dropped and produce no span.
                if (m != null) { i = m.range.last + 1; true } else false
            }
            else -> false
        }
        // A marker that opens no match is kept as plain text.
        if (!done) { plain.append(s[i]); i++ }
    }
    flush()
    // The result always holds at least one span; empty input gives one empty span.
    if (out.isEmpty()) out.add(MdSpan(""))
    return out
}
