/*
 * Holds the search bar's open/closed state, typed text, phase and rows as observable page data.
 * Keystrokes only record text and time; the polled tick() decides when to send a query, mirrors
 * the shared search phase, and rebuilds rows. begin() must run before tick() does anything,
 * because tick() returns early while the bar is closed. Two fields act as gates: one stops
 * identical queries from being resent, the other stops rows being rebuilt when nothing has
 * changed. cancel() resets all fields and also clears the shared search state.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.SessionModel
import com.brasavex.app.session.SearchPhase
import com.brasavex.app.session.SearchReply
import com.brasavex.app.session.SessionSearch
import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.InputView

/**
 * 会话搜索的交互状态 —— 只管打开/关闭、输入节奏、输入框焦点，以及把结果整理成要画的几行。
 *
 * 标题匹配和两边结果的合并在 [com.brasavex.app.session.SessionSearch] 里。
 * 发查询由 [tick] 统一节流：[sentQuery] 记着上次发出去的词，没变就不重发；
 * [sig] 记着上次建行时的输入签名，没变就不重建行。
 */
class SearchUi(private val scope: PagerScope) {
    /** 搜索条开着 */
    var open by scope.observable(false)

    /**
     * Raw input text; it is trimmed only when tick() reads it.
     */
    var query by scope.observable("")

    /** "idle" | "loading" | "failed" | "done" */
    var phase by scope.observable("idle")
    /**
     * Reason text shown for a failed search, kept empty in every other phase.
     */
    var failedReason by scope.observable("")

    /** 要画的行 */
    var rows by scope.observableList<SearchListRow>()

    /** 输入框的引用：打开后由 [tick] 给它焦点，[clearQuery] 用它清掉框里的字 */
    var inputRef: ViewRef<InputView>? = null

    /**
     * Time of the last keystroke, used by tick() for debouncing; begin() resets it to 0.
     */
    private var typedAt = 0L
    /**
     * Set by begin() and cleared by tick() once the focus call has gone through.
     */
    private var wantFocus = false
    /** 上一次真正发出去的查询（trim 后）：只有它变了才重新搜，重复的 onText、节流命中的轮询都走这条门 */
    private var sentQuery = ""
    /** 上一次建行时的签名（查询、阶段、会话、回包）：没变就不重建 */
    private var sig = ""

    /**
     * Resetting sentQuery and sig to empty ensures the first tick sees a change and rebuilds rows.
     */
    fun begin() {
        open = true
        query = ""
        phase = "idle"
        failedReason = ""
        typedAt = 0L
        sentQuery = ""
        sig = ""
        wantFocus = true
        rows.clear()
    }

    /**
     * Also drops the input reference and clears the shared search, so a reply that arrives after
     * closing has nothing to show.
     */
    fun cancel() {
        open = false
        query = ""
        phase = "idle"
        failedReason = ""
        sentQuery = ""
        sig = ""
        wantFocus = false
        rows.clear()
        inputRef = null
        BrasaVex.clearSearch()
    }

    /**
     * 输入回调 —— 只记字，不直接发请求：键入节奏由轮询定时器统一操持（[tick]），
     * 两条路径各管各的，发请求的活儿只有一处。
     */
    fun onText(text: String) {
        query = text
        // Each keystroke pushes typedAt forward and restarts the debounce wait in tick().
        typedAt = BrasaVex.nowMs()
    }

    /**
     * 清空输入：清字段，也清掉输入框里的字；下一拍 [tick] 判定空串，顺手把结果收掉。
     */
    fun clearQuery() {
        query = ""
        inputRef?.view?.setText("")
    }

    /**
     * 轮询一拍：需要时给输入框焦点；输入停住 260ms 才真正发一次查询；
     * 同步搜索阶段；把当前查询、会话目录和搜索结果揉成一份有序的行列表，过 diff 才写回响应式数据。
     */
    fun tick(now: Long) {
        // While the bar is closed, no query is sent and no rows are built.
        if (!open) return
        if (wantFocus) {
            // If the view is not attached yet, wantFocus stays true and the next tick tries again.
            inputRef?.view?.let { it.focus(); wantFocus = false }
        }
        val q = query.trim()
        // Fires only when the trimmed text differs from the last query sent and typing has paused
        // for the debounce window. For example, " foo " trims to "foo", which matches sentQuery
        // "foo", so nothing is resent.
        if (q != sentQuery && now - typedAt >= SEARCH_DEBOUNCE_MS) {
            sentQuery = q
            // An empty query clears the shared search instead of sending a request.
            if (q.isEmpty()) BrasaVex.clearSearch() else BrasaVex.searchSessions(q)
        }
        val req = BrasaVex.search.value
        // The phase is synced before rows are built because buildRows reads the phase and
        // failedReason fields.
        when (val p = req.phase) {
            is SearchPhase.Idle -> if (phase != "idle") { phase = "idle"; failedReason = "" }
            is SearchPhase.Loading -> if (phase != "loading") { phase = "loading"; failedReason = "" }
            is SearchPhase.Failed -> if (phase != "failed" || failedReason != p.message) {
                phase = "failed"; failedReason = p.message
            }
            is SearchPhase.Done -> if (phase != "done") { phase = "done"; failedReason = "" }
        }
        // Blank sessions are left out of title matching.
        val sessionsList = BrasaVex.sessions.value.filter { !it.blank }
        val reply = req.reply
        // A change in the query, phase, non-blank session list or reply produces a new signature.
        val nextSig = "$q|$phase|${sessionsList.hashCode()}|${reply?.hashCode() ?: 0}"
        if (nextSig == sig) return
        sig = nextSig
        val next = buildRows(q, sessionsList, reply, now)
        // diffUpdate runs only when the built rows actually differ from the current ones.
        if (rows.toList() != next) rows.diffUpdate(next)
    }

    private fun buildRows(
        q: String,
        sessionsList: List<SessionModel>,
        reply: SearchReply?,
        now: Long,
    ): List<SearchListRow> {
        // An empty query shows only a single hint row, whatever reply is held.
        if (q.isEmpty()) {
            return listOf(SearchListRow.Note(
                "输入关键词搜索会话：标题立即命中，消息内容走服务器",
                kind = "empty",
            ))
        }
        // With no reply yet, title hits are still merged against an empty result.
        val results = reply ?: SearchReply.EMPTY
        val merged = SessionSearch.merge(sessionsList, results, q)
        val titleHits = merged.filter { it.titleHit }
        // 内容命中：不是标题命中，且带着非空摘录
        val contentHits = merged.filter { !it.titleHit && it.snippet.isNotEmpty() }

        // The extra capacity of 4 covers at most two section headers plus two notes.
        val out = ArrayList<SearchListRow>(merged.size + 4)
        if (titleHits.isNotEmpty()) {
            out.add(SearchListRow.Section("标题匹配", titleHits.size))
            titleHits.forEach { out.add(SearchListRow.Hit(it)) }
        }
        // The content section header is always added, even when its count is 0.
        out.add(SearchListRow.Section("消息内容", contentHits.size))
        contentHits.forEach { out.add(SearchListRow.Hit(it)) }

        when {
            phase == "loading" -> out.add(SearchListRow.Note("正在检索消息内容…", kind = "loading"))
            // With no title hits, the failure reason is shown bare; otherwise it gets the
            // content-failure prefix.
            phase == "failed" && titleHits.isEmpty() ->
                out.add(SearchListRow.Note(failedReason, kind = "failed"))
            phase == "failed" -> out.add(SearchListRow.Note("内容检索失败：$failedReason", kind = "failed"))
            // In the idle phase no status note is added.
            phase == "done" && contentHits.isEmpty() && titleHits.isEmpty() ->
                out.add(SearchListRow.Note("没有匹配「$q」的内容", kind = "empty"))
            phase == "done" && contentHits.isEmpty() ->
                out.add(SearchListRow.Note("消息内容里没有命中", kind = "empty"))
        }
        // The "more results" note is independent of phase and is appended after any status note.
        if (reply?.hasMore == true) {
            out.add(SearchListRow.Note(
                "还有更多命中：接口一次最多 20 条、没有分页游标，缩小关键词再试",
                kind = "more",
            ))
        }
        return out
    }
}
