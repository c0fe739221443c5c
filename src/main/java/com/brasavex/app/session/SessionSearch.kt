/*
 * Provides UI-free helpers for session search. parse turns a server reply into hits and a hasMore
 * flag, and titleMatches filters local sessions by title. merge combines both into display rows,
 * and relativeTime formats an age through Tr for the given language. merge calls titleMatches
 * itself with the same query, so callers pass it the raw query along with the parsed reply.
 */
package com.brasavex.app.session

import com.brasavex.app.i18n.AppLang
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.SessionModel
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.JsonObject

// 搜索交互纯函数（不含 UI）：解析搜索回包 → 命中会话；与会话表合并 → 结果行；
// 标题快搜（不走网络）；相对时间格式化。
object SessionSearch {

    const val RESULT_LIMIT = 20

    // 解析搜索回包 -> 匹配会话命中列表；sessionId 缺失或空白的条目丢弃。
    fun parse(result: JsonObject): SearchReply {
        val items = result.arr("items")?.mapNotNull { o ->
            val sid = o.str("sessionId")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            SearchHit(sid, o.str("snippet").orEmpty())
        }.orEmpty()
        // hasMore is true only when the field reads as boolean true; a missing field gives false.
        return SearchReply(items, result.bln("hasMore") == true)
    }

    // 标题快搜（不走网络）：标题含 query（忽略大小写）的会话。
    fun titleMatches(sessions: List<SessionModel>, query: String): List<SessionModel> {
        val q = query.trim()
        // A blank query yields no title matches, so merge then returns only server hits.
        if (q.isEmpty()) return emptyList()
        return sessions.filter { it.title.contains(q, ignoreCase = true) }
    }

    // 与当前 sessions 合并：先放标题命中的会话，再以服务端命中覆盖，按 sessionId 去重并保持插入顺序。
    // 标题取自 sessions，缺失时沿用已有行或 sessionId；updatedAt 取自 sessions，找不到为 0。
    fun merge(sessions: List<SessionModel>, reply: SearchReply, query: String): List<SearchRow> {
        val bySid = sessions.associateBy { it.sessionId }
        val out = linkedMapOf<String, SearchRow>()
        for (s in titleMatches(sessions, query)) {
            // Title-only rows carry an empty snippet.
            out[s.sessionId] = SearchRow(s.sessionId, s.title, "", titleHit = true, running = s.running, updatedAt = s.updatedAt)
        }
        for (h in reply.hits) {
            val prev = out[h.sessionId]
            val s = bySid[h.sessionId]
            // For example, if session A already matched by title, its row keeps titleHit true and
            // its map position, and its snippet becomes the server's. A hit for an id not in
            // sessions gets that id as title, running false and updatedAt 0. Such new hits are
            // appended after the title matches.
            out[h.sessionId] = SearchRow(h.sessionId, s?.title ?: prev?.title ?: h.sessionId, h.snippet, prev?.titleHit ?: false, s?.running ?: false, s?.updatedAt ?: 0L)
        }
        return out.values.toList()
    }

    // updatedAt -> 相对时间（"刚刚"/"N 分钟前"/"N 小时前"/"N 天前"/"N 月前"/"N 年前"），按近似
    // （30 日=月、365 日=年）。lang 为界面语言。
    fun relativeTime(updatedAt: Long, now: Long, lang: AppLang = AppLang.Chinese): String {
        val min = 60_000L; val hour = 60 * min; val day = 24 * hour
        // A timestamp in the future clamps to 0 and reads as just now.
        val d = (now - updatedAt).coerceAtLeast(0L)
        return when {
            d < min -> Tr.t("time.justNow", lang)
            d < hour -> Tr.f("time.minutes", lang, (d / min).toString())
            d < day -> Tr.f("time.hours", lang, (d / hour).toString())
            d < 30 * day -> Tr.f("time.days", lang, (d / day).toString())
            // Integer division floors each unit: 119 minutes gives 1 hour, 45 days gives 1 month,
            // and 400 days gives 1 year.
            d < 365 * day -> Tr.f("time.months", lang, (d / (30 * day)).toString())
            else -> Tr.f("time.years", lang, (d / (365 * day)).toString())
        }
    }
}
