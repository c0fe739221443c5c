/*
 * Turns a raw tool call (its name, its args JSON text and an optional card object) into what the
 * display shows: a title, a one-line summary, a command, a path and, when present, read, search or
 * diff visuals. Most entry points parse argsRaw on their own through parseArgs, so callers can use
 * them in any order and no state is shared between calls. Summaries try several sources in turn
 * and fall back to the first line of the raw text. Diff cards come from the card's view diffs
 * first, then from edit/write args. They use a line LCS under a cell budget or a prefix/suffix
 * fallback, then fold unchanged context.
 */
package com.brasavex.app.model

import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.Json
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Derives titles, summaries, commands, paths and rich card visuals (read / search / diff)
 * for a ToolCall from its raw args JSON and card view.
 */
object ToolModel {

    /**
     * Keys are tried in list order, so Bash shows a description before the command. Present and
     * Others have no keys and use the scan over any string value in pickSummary.
     */
    private val SUMMARY_KEYS: Map<ToolVariant, List<String>> = mapOf(
        ToolVariant.Bash to listOf("description", "command"),
        ToolVariant.Read to listOf("path", "file_path", "url"),
        ToolVariant.Search to listOf("query", "pattern", "url"),
        ToolVariant.Write to listOf("path", "file_path"),
        ToolVariant.Edit to listOf("path", "file_path"),
        ToolVariant.Code to listOf("description"),
        ToolVariant.Present to emptyList(),
        ToolVariant.Others to emptyList()
    )

    /** tool name → variant */
    fun variantOf(name: String): ToolVariant = when (name) {
        "bash", "pwsh" -> ToolVariant.Bash
        "read", "read_image", "web_fetch" -> ToolVariant.Read
        "grep", "glob", "web_search" -> ToolVariant.Search
        "write" -> ToolVariant.Write
        "edit" -> ToolVariant.Edit
        "run_code" -> ToolVariant.Code
        "present" -> ToolVariant.Present
        else -> ToolVariant.Others
    }

    /**
     * The title depends only on the variant, never on the name. For that reason summaryOf puts the
     * name in front of the summary for Others.
     */
    fun titleOf(tool: ToolCall): String = when (tool.variant) {
        ToolVariant.Bash -> "Bash"
        ToolVariant.Read -> "读取"
        ToolVariant.Search -> "搜索"
        ToolVariant.Write -> "写入"
        ToolVariant.Edit -> "编辑"
        ToolVariant.Code -> "代码"
        ToolVariant.Present -> "交付"
        ToolVariant.Others -> "工具调用"
    }

    /**
     * Precedence: empty argsRaw shows the callId. Args that fail to parse, or parse to something
     * other than an object, show the raw first line. Present shows its file summary. Anything else
     * uses pickSummary and falls back to the raw first line.
     */
    fun summaryOf(tool: ToolCall): String {
        val args = parseArgs(tool.argsRaw)
        val fromArgs = when {
            tool.argsRaw.isEmpty() -> tool.callId
            args == null -> firstLine(tool.argsRaw)
            tool.variant == ToolVariant.Present -> presentedSummaryOf(tool)
            else -> pickSummary(tool.variant, args) ?: firstLine(tool.argsRaw)
        }
        // 未知工具(others)首行反映具体名字：`name · 概要`；已知工具名即标题，保持概要不带前缀。
        return if (tool.variant == ToolVariant.Others && tool.name.isNotEmpty()) {
            "${tool.name} · $fromArgs"
        } else {
            // Example: an Others tool named "foo" whose summary is "bar" gives "foo · bar".
            fromArgs
        }
    }
    /** 交付卡头部摘要：1 个文件显示文件名，多个显示计数。 */
    private fun presentedSummaryOf(tool: ToolCall): String {
        // With zero files the generic label is shown. With one file its path is shown. With three
        // files the text is "3 个文件".
        val files = presentedFilesOf(tool)
        return when {
            files.isEmpty() -> "声明交付"
            files.size == 1 -> files[0].path
            else -> "${files.size} 个文件"
        }
    }
    /** 工具失败时的首行错误作卡头摘要；其余情况为 null。 */
    fun errorSummaryOf(tool: ToolCall): String? {
        // A failed tool with empty or null output gets no error summary, so the normal summary
        // stays in use.
        return if (tool.state == ToolState.Error && !tool.output.isNullOrEmpty()) firstLine(tool.output) else null
    }

    private val WHITESPACE = Regex("\\s+")
    /**
     * 内联 args 行：argsRaw 全文按空白折叠成单行（换行/多空格 → 单空格），超 [limit] 才截断并加「…」；
     * 折叠后为空则返回空串。
     */
    fun argsLineOf(tool: ToolCall, limit: Int = 200): String {
        // Every run of whitespace, including newlines, becomes a single space before the length
        // check. A 250-character result with the default limit gives its first 200 characters plus
        // "…".
        val flat = tool.argsRaw.replace(WHITESPACE, " ").trim()
        if (flat.isEmpty()) return ""
        return if (flat.length <= limit) flat else flat.take(limit) + "…"
    }

    /** args.command；无则 args.text；再无则 callView.title，最后 card.view.title。 */
    fun commandOf(tool: ToolCall): String? {
        // Empty strings count as absent at every step, so an empty command falls through to text
        // and then to the titles.
        val args = parseArgs(tool.argsRaw)
        (args?.let { str(it, "command") })?.takeIf { it.isNotEmpty() }?.let { return it }
        (args?.let { str(it, "text") })?.takeIf { it.isNotEmpty() }?.let { return it }
        // A non-empty callView title wins over the card's view title.
        val viewTitle = tool.callView?.let { str(it, "title") }?.takeIf { it.isNotEmpty() }
        if (viewTitle != null) return viewTitle
        // 回落卡 view 的标题（card.view.title）。
        return tool.card?.let { obj(it, "view") }?.let { str(it, "title") }?.takeIf { it.isNotEmpty() }
    }

    /** args 中的单文件路径（path，缺省 file_path）；present 仅 1 个文件时返该文件路径。 */
    fun pathOf(tool: ToolCall): String? {
        // If args do not parse, no path is returned, not even for present files. presentedFilesOf
        // parses the args again on its own.
        val args = parseArgs(tool.argsRaw) ?: return null
        (str(args, "path") ?: str(args, "file_path"))?.takeIf { it.isNotEmpty() }?.let { return it }
        val files = presentedFilesOf(tool)
        // With several presented files no single path applies, so the result is null.
        if (files.size == 1) return files[0].path
        return null
    }
    /** present 工具声明交付的全部文件：从 args.files[] 取，附可选 description。非 present 返 []。 */
    fun presentedFilesOf(tool: ToolCall): List<PresentedFile> {
        // This matches on the raw name, not the variant; "present" is the only name variantOf maps
        // to Present.
        if (tool.name != "present") return emptyList()
        val args = parseArgs(tool.argsRaw) ?: return emptyList()
        val files = args["files"] as? JsonArray ?: return emptyList()
        // Entries that are not objects, or have a blank path, are dropped. The description is
        // optional and may be null.
        return files.mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            val path = str(item, "path")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            PresentedFile(path = path, description = str(item, "description"))
        }
    }

    /**
     * Returns null only when the args hold no non-empty string anywhere. Numbers and booleans are
     * never used.
     */
    private fun pickSummary(variant: ToolVariant, args: JsonObject): String? {
        // 搜索类多子查询（args.queries）时合并为逗号拼接。
        if (variant == ToolVariant.Search) {
            val queries = args["queries"] as? JsonArray
            // Non-string and empty queries are dropped. Only the first line of each one is joined.
            // If nothing is left, the key lookup below runs instead.
            val joined = queries?.mapNotNull { primitiveText(it) }?.filter { it.isNotEmpty() }
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString(", ") { firstLine(it) }
            if (joined != null) return joined
        }
        for (key in SUMMARY_KEYS[variant].orEmpty()) {
            str(args, key)?.let {
                if (it.isNotEmpty()) return firstLine(it)
            }
        }
        // Last resort: the first non-empty string value, in the object's own key order.
        for ((_, value) in args) {
            primitiveText(value)?.let {
                if (it.isNotEmpty()) return firstLine(it)
            }
        }
        return null
    }

    // --- facade: rich card visuals ---

    /** tool.card（view.card==="read"）→ 读取卡。 */
    fun readCardOf(tool: ToolCall): ReadCard? {
        // No card, or a view whose card is not "read", gives null.
        val view = tool.card?.let { obj(it, "view") } ?: return null
        if (str(view, "card") != "read") return null
        // Rows without text are dropped. A missing or non-integer number becomes 0.
        val lines = arr(view, "lines")?.mapNotNull { row ->
            str(row, "text")?.let { ReadLine(number = row["number"]?.jsonPrimitive?.intOrNull ?: 0, text = it) }
        }.orEmpty()
        // The path falls back to cardPath and then to "". totalLines falls back to the count of
        // rows kept.
        return ReadCard(
            path = str(view, "path") ?: tool.cardPath ?: "",
            lines = lines,
            totalLines = view["totalLines"]?.jsonPrimitive?.intOrNull ?: lines.size,
            lang = str(view, "lang")
        )
    }

    /** tool.card（view.card==="search"，按 shape 分 matches / paths）→ 分段命中 / 路径。 */
    fun searchCardOf(tool: ToolCall): SearchCard? {
        // Missing truncated or total become false and 0.
        val view = tool.card?.let { obj(it, "view") } ?: return null
        if (str(view, "card") != "search") return null
        val truncated = view["truncated"]?.jsonPrimitive?.booleanOrNull ?: false
        val total = view["total"]?.jsonPrimitive?.intOrNull ?: 0
        // The shape decides the layout. An unknown or missing shape gives null even for a search
        // card.
        return when (str(view, "shape")) {
            "matches" -> {
                // Files are kept even without a path (shown as ""). Hits with no line text are
                // dropped.
                val groups = arr(view, "files")?.map { file ->
                    SearchGroup(
                        path = str(file, "path") ?: "",
                        hits = arr(file, "matches")?.mapNotNull { m ->
                            str(m, "line")?.let { SearchHit(lineNumber = m["lineNumber"]?.jsonPrimitive?.intOrNull ?: 0, line = it) }
                        }.orEmpty()
                    )
                }.orEmpty()
                SearchCard(groups = groups, paths = emptyList(), total = total, truncated = truncated)
            }
            "paths" -> SearchCard(
                groups = emptyList(),
                paths = (view["paths"] as? JsonArray)?.mapNotNull { primitiveText(it) }.orEmpty(),
                total = total, truncated = truncated
            )
            else -> null
        }
    }

    /**
     * view.card==="diff" 时 view.diffs[] 优先（每项即一个 diff）；无 diffs 降级 args
     * （edit=old_string/new_string、write=content 无 old）。命中任一即返 [DiffCard]，否则空。
     */
    fun diffCardsOf(tool: ToolCall): List<DiffCard> {
        // View diffs take priority only when the view is a diff card with a non-empty diffs array.
        val view = tool.card?.let { obj(it, "view") }
        if (view != null && str(view, "card") == "diff") {
            val diffs = arr(view, "diffs").orEmpty()
            if (diffs.isNotEmpty()) {
                // Entries missing a path or newText are dropped. Once diffs is non-empty the args
                // path below is skipped, even if every entry is dropped.
                return diffs.mapNotNull { d ->
                    val path = str(d, "path") ?: return@mapNotNull null
                    buildDiff(path, str(d, "oldText"), str(d, "newText") ?: return@mapNotNull null)
                }
            }
        }
        val args = parseArgs(tool.argsRaw) ?: return emptyList()
        // Without a path no diff is built.
        val path = str(args, "path") ?: str(args, "file_path") ?: return emptyList()
        val oldText = str(args, "old_string") ?: str(args, "oldText")
        // newText is taken from new_string, newText or content, in that order. With no old text
        // the diff shows every line as added.
        val newText = str(args, "new_string") ?: str(args, "newText") ?: str(args, "content")
            ?: return emptyList()
        return listOf(buildDiff(path, oldText, newText))
    }

    /** 工具以终端态失败：exitCode 非零或被信号终止。 */
    fun terminalFailed(tool: ToolCall): Boolean =
        (tool.exitCode != null && tool.exitCode != 0) || tool.signal != null

    /**
     * Any parse exception, and any JSON that is not an object, both give null.
     */
    private fun parseArgs(raw: String): JsonObject? {
        if (raw.isEmpty()) return null
        return try {
            Json.parseToJsonElement(raw) as? JsonObject
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Splits only on '\n'. A "\r" before it stays at the end of the line.
     */
    private fun firstLine(text: String): String {
        val nl = text.indexOf('\n')
        return if (nl == -1) text else text.substring(0, nl)
    }

    /** 字符串 primitive → content；数字/布尔/null/非 primitive → null。 */
    private fun primitiveText(value: JsonElement): String? {
        // A JSON string gives its content. Other primitives give null, even though their content
        // would be text.
        val p = value as? JsonPrimitive ?: return null
        return if (p.isString) p.content else null
    }

    /** oldText==null（write/新建）→ 全行 add；否则 LCS 行 diff + 上下文折叠。 */
    private fun buildDiff(path: String, oldText: String?, newText: String): DiffCard {
        // Splitting "a\n" gives ["a", ""], so a trailing newline adds one empty line to the diff.
        val oldLines = oldText?.split("\n") ?: emptyList()
        val newLines = newText.split("\n")
        // Folding keeps every Add and Del line, so the counts below cover the whole change.
        val lines = if (oldText == null) newLines.map { DiffLine(DiffLineKind.Add, it) } else lcsDiff(oldLines, newLines)
        return DiffCard(
            path = path,
            lines = lines,
            added = lines.count { it.kind == DiffLineKind.Add },
            removed = lines.count { it.kind == DiffLineKind.Del }
        )
    }

    /** LCS 动态规划 n*m 单元格上限（~4M int = 16MB），超出退化为头尾裁剪。 */
    private const val LCS_DP_CELL_BUDGET = 4_000_000L

    /**
     * 行 diff：equal → context；仅旧 → del；仅新 → add。LCS 用 DP 求后缀长度，再正向回溯。
     */
    private fun lcsDiff(old: List<String>, new: List<String>): List<DiffLine> {
        val n = old.size
        val m = new.size
        // 2000×2000 is exactly 4,000,000 cells and still uses the DP. 2001×2000 switches to the
        // prefix/suffix fallback.
        if (n.toLong() * m > LCS_DP_CELL_BUDGET) return headTailDiff(old, new)
        // dp[i][j] = LCS 长度，基于 old[i..] 与 new[j..]。
        val dp = Array(n + 1) { IntArray(m + 1) }
        // Filled from the ends backwards so dp[i+1][*] and dp[i][j+1] are ready. Equal lines
        // extend the match. Otherwise the longer of skipping an old line or a new line is taken.
        for (i in n - 1 downTo 0) {
            for (j in m - 1 downTo 0) {
                dp[i][j] = if (old[i] == new[j]) dp[i + 1][j + 1] + 1
                else maxOf(dp[i + 1][j], dp[i][j + 1])
            }
        }
        val out = ArrayList<DiffLine>(n + m)
        var i = 0
        var j = 0
        while (i < n && j < m) {
            when {
                old[i] == new[j] -> { out.add(DiffLine(DiffLineKind.Context, old[i])); i++; j++ }
                // On ties the old line is deleted first, so within a changed block removals come
                // before additions.
                dp[i + 1][j] >= dp[i][j + 1] -> { out.add(DiffLine(DiffLineKind.Del, old[i])); i++ }
                else -> { out.add(DiffLine(DiffLineKind.Add, new[j])); j++ }
            }
        }
        // Whatever is left on one side after the other runs out is all deletions or all additions.
        while (i < n) { out.add(DiffLine(DiffLineKind.Del, old[i])); i++ }
        while (j < m) { out.add(DiffLine(DiffLineKind.Add, new[j])); j++ }
        return foldContext(out)
    }

    /**
     * 头尾裁剪退化 diff：公共前缀/后缀 Context，中段旧内容 Del + 新内容 Add。O(n+m)。
     */
    private fun headTailDiff(old: List<String>, new: List<String>): List<DiffLine> {
        var prefix = 0
        while (prefix < old.size && prefix < new.size && old[prefix] == new[prefix]) prefix++
        var suffix = 0
        // The suffix is limited to what the prefix left over, so the two never claim the same
        // line.
        while (suffix < old.size - prefix && suffix < new.size - prefix &&
            old[old.size - 1 - suffix] == new[new.size - 1 - suffix]) suffix++
        val out = ArrayList<DiffLine>(old.size + new.size)
        for (idx in 0 until prefix) out.add(DiffLine(DiffLineKind.Context, old[idx]))
        // Example: old [a,b,c] and new [a,x,c] give prefix 1 and suffix 1, so the output is a, −b,
        // +x, c.
        for (idx in prefix until old.size - suffix) out.add(DiffLine(DiffLineKind.Del, old[idx]))
        for (idx in prefix until new.size - suffix) out.add(DiffLine(DiffLineKind.Add, new[idx]))
        // Suffix lines are taken from old, which equals new in that region.
        for (idx in old.size - suffix until old.size) out.add(DiffLine(DiffLineKind.Context, old[idx]))
        return foldContext(out)
    }

    /** 变更行两侧各保留 ±context 上下文，其余折叠为一条 Gap。 */
    private fun foldContext(lines: List<DiffLine>, context: Int = 2): List<DiffLine> {
        // Marks each changed line and the context lines on each side of it. Indices outside the
        // list are skipped.
        val keep = BooleanArray(lines.size)
        for (idx in lines.indices) {
            val kind = lines[idx].kind
            if (kind == DiffLineKind.Add || kind == DiffLineKind.Del) {
                // Example: 10 lines with a change at index 5 and context 2 keep indices 3 to 7.
                for (k in (idx - context)..(idx + context)) if (k in lines.indices) keep[k] = true
            }
        }
        val out = ArrayList<DiffLine>(lines.size)
        // A Gap is written only just before a kept line. So folded lines at the end leave no
        // marker, and a diff with no changes comes out empty.
        var gap = false
        for (idx in lines.indices) {
            if (keep[idx]) {
                if (gap) { out.add(DiffLine(DiffLineKind.Gap, "···")); gap = false }
                out.add(lines[idx])
            } else {
                gap = true
            }
        }
        return out
    }
}
