/*
 * Plain JUnit tests, with no Robolectric, of the rules behind the session screens. They check how
 * SessionStore merges history pages and prepends older ones, and how `backfillMissing` and
 * `mergeHistoryPage` place items. They also check how SessionSearch parses server hits, merges
 * them with title matches and formats relative times, and how DrawerGrouping lays out rows by
 * workspace or flat. Events are built as JSON objects by small helpers, so each case states only
 * seq numbers and ids.
 */
package com.brasavex.app

import com.brasavex.app.i18n.AppLang
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.DrawerGrouping
import com.brasavex.app.model.DrawerRowUi
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.SessionGroup
import com.brasavex.app.model.SessionModel
import com.brasavex.app.model.SessionOrder
import com.brasavex.app.model.WorkspaceInfo
import com.brasavex.app.model.WorkspaceState
import com.brasavex.app.protocol.Json
import com.brasavex.app.session.SearchHit
import com.brasavex.app.session.SearchReply
import com.brasavex.app.session.SessionSearch
import com.brasavex.app.session.SessionStore
import com.brasavex.app.session.backfillMissing
import com.brasavex.app.session.mergeHistoryPage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under jobs 7, 8 and 9: drawer grouping and order, search merge, history merge and paging. */
class SessionRulesTest {
    /**
     * Parses with the app's own Json configuration.
     */
    private fun ev(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject
    /**
     * A user event whose id doubles as its text.
     */
    private fun user(seq: Long, id: String) =
        ev("""{"seq":$seq,"type":"user/message","data":{"id":"$id","content":[{"type":"text","text":"$id"}]}}""")
    /**
     * Assistant events nest the id one level deeper, under `data.message`.
     */
    private fun reply(seq: Long, id: String) =
        ev("""{"seq":$seq,"type":"assistant/message","data":{"message":{"id":"$id","role":"assistant","content":[{"type":"text","text":"$id"}]}}}""")
    /**
     * Any item that is not User is cast to Assistant, so another item kind would throw
     * ClassCastException.
     */
    private fun ids(items: List<MessageItem>) = items.map { (it as? MessageItem.User)?.id ?: (it as MessageItem.Assistant).id }

    @Test
    fun historyPagesMergeWithoutDuplicatesAndOlderPagesPrepend() {
        val store = SessionStore()
        // The page arrives newest first (seq 4, then 3) and is stored in seq order.
        store.commitHistoryReplay("s", listOf(reply(4, "a2"), user(3, "u2")), hasMore = true, oldestSeq = 3)
        // A repeated latest page with one more message adds only the new one.
        store.commitHistoryReplay("s", listOf(user(3, "u2"), reply(4, "a2"), user(5, "u3")), hasMore = true, oldestSeq = 3)
        // getValue throws if "s" has no log.
        var log = store.chat.value.getValue("s")
        assertEquals(listOf("u2", "a2", "u3"), ids(log.items))
        assertTrue(log.hasMoreOlder)
        assertEquals(3L, log.oldestSeq)
        // An older page (overlapping by one) goes before, without the item already known.
        store.prependOlder("s", listOf(user(1, "u1"), reply(2, "a1"), user(3, "u2")), hasMore = false, oldestSeq = 1)
        log = store.chat.value.getValue("s")
        assertEquals(listOf("u1", "a1"), ids(log.olderItems))
        assertEquals(listOf("u2", "a2", "u3"), ids(log.items))
        assertFalse(log.hasMoreOlder)
        assertEquals(1L, log.oldestSeq)
        // An empty older page for a session never loaded creates no log.
        store.prependOlder("other", emptyList(), hasMore = false, oldestSeq = 1)
        // An empty page for an unknown session leaves the map without that key.
        assertNull(store.chat.value["other"])

        // Backfill: missing items go after their nearest known predecessor; with the anchor only in
        // older items they go to the head.
        fun u(id: String) = MessageItem.User(id, id)
        // B goes right after A, and D after C.
        val filled = backfillMissing(ChatLog(items = listOf(u("A"), u("C"))), ChatLog(items = listOf(u("A"), u("B"), u("C"), u("D"))))
        assertEquals(listOf("A", "B", "C", "D"), ids(filled.items))
        // The anchor A exists only in `olderItems`, so B goes to the head of `items` and A is not
        // copied into `items`.
        val head = backfillMissing(ChatLog(olderItems = listOf(u("A")), items = listOf(u("C"))), ChatLog(items = listOf(u("A"), u("B"), u("C"))))
        assertEquals(listOf("B", "C"), ids(head.items))
        // Events are folded in seq order; an empty page keeps the smaller cursor.
        val fold = { l: ChatLog, e: JsonObject -> l.copy(items = l.items + u(e["data"]!!.jsonObject["id"].toString().trim('"'))) }
        // Given seq 2 before seq 1, the fold still yields u1 then u2.
        assertEquals(listOf("u1", "u2"), ids(mergeHistoryPage(ChatLog(), listOf(user(2, "u2"), user(1, "u1")), false, 1, fold).items))
        // With the log at 25 and an empty page reporting 40, the smaller cursor 25 is kept, and
        // hasMore is taken from the page.
        val empty = mergeHistoryPage(ChatLog(oldestSeq = 25), emptyList(), true, 40, fold)
        assertEquals(25L, empty.oldestSeq)
        assertTrue(empty.hasMoreOlder)
    }

    @Test
    fun searchMergesTitleHitsFirstWithServerSnippets() {
        val sessions = listOf(
            SessionModel("a", "Alpha plan", 10, false),
            SessionModel("b", "beta PLAN", 20, true),
            SessionModel("c", "gamma", 30, false),
        )
        // Entries whose sessionId is blank or missing are dropped, leaving two hits and hasMore
        // true.
        val reply = SessionSearch.parse(ev("""{"items":[{"sessionId":"b","snippet":"…plan B…"},{"sessionId":"c","snippet":"…the plan…"},{"sessionId":" ","snippet":"x"},{"snippet":"y"}],"hasMore":true}"""))
        assertEquals(SearchReply(listOf(SearchHit("b", "…plan B…"), SearchHit("c", "…the plan…")), true), reply)
        // The query " plan " is trimmed and matched without regard to case. Title hits a and b
        // come first in session order, then the server-only hit c. A title hit keeps the server
        // snippet when there is one.
        val rows = SessionSearch.merge(sessions, reply, " plan ")
        assertEquals(listOf("a", "b", "c"), rows.map { it.sessionId })
        assertEquals(listOf(true, true, false), rows.map { it.titleHit })
        assertEquals(listOf("", "…plan B…", "…the plan…"), rows.map { it.snippet })
        // The running flag comes from each SessionModel.
        assertEquals(listOf(false, true, false), rows.map { it.running })
        // A hit for a session not in the list uses its id as the title.
        assertEquals("gone", SessionSearch.merge(emptyList(), SearchReply(listOf(SearchHit("gone", "s")), false), "q").single().title)
        // A blank query matches no title.
        assertTrue(SessionSearch.titleMatches(sessions, "   ").isEmpty())

        // Times are in milliseconds. now is day 1000, so every offset below stays positive.
        val min = 60_000L
        val day = 24 * 60 * min
        val now = 1_000 * day
        // A future time and 59 999 ms ago both read "just now". One minute reads "1m". A day minus
        // 1 ms reads "23h". 30 days minus 1 ms reads "29d". 45 days reads "1mo". 364 days reads
        // "12mo". 365 days reads "1y".
        assertEquals(
            listOf("just now", "just now", "1m", "23h", "29d", "1mo", "12mo", "1y"),
            listOf(now + 5 * min, now - 59_999, now - min, now - day + 1, now - 30 * day + 1, now - 45 * day, now - 364 * day, now - 365 * day)
                .map { SessionSearch.relativeTime(it, now, AppLang.English) },
        )
    }

    @Test
    fun drawerGroupsByWorkspaceOrFlatInRecentOrServerOrder() {
        val s1 = SessionModel("s1", "one", 10, false)
        val s2 = SessionModel("s2", "two", 30, false)
        val s3 = SessionModel("s3", "three", 20, false)
        val s4 = SessionModel("s4", "four", 40, false)
        // w1 has a blank name. It lists s1, s3, the unknown id "gone" and the archived s4. s1 is
        // also listed by w2.
        val ws = WorkspaceState(
            items = listOf(
                WorkspaceInfo("w1", "", "/home/me/proj", listOf("s1", "s3", "gone", "s4")),
                WorkspaceInfo("w2", "Two", "/p2", listOf("s1")),
                WorkspaceInfo("w3", "Three", "/p3", listOf("s2")),
            ),
            archived = setOf("s4"),
        )
        // Renders each row compactly: groups as "[title count]" with "folded" where applicable,
        // sessions by id, notes as "note".
        fun show(rows: List<DrawerRowUi>) = rows.map {
            when (it) {
                is DrawerRowUi.Group -> "[${it.title} ${it.count}${if (it.folded) " folded" else ""}]"
                is DrawerRowUi.Session -> it.session.sessionId
                is DrawerRowUi.Note -> "note"
            }
        }
        val all = listOf(s1, s2, s3, s4)
        // The archived group is folded by default, as the outputs show, and w3 is folded as well.
        val folded = DrawerGrouping.defaultFolded() + "w3"
        // Sets a global language override so the group titles are in English.
        com.brasavex.app.i18n.Tr.override = AppLang.English
        // w1 is titled from the last path segment, "proj". Its count of 2 skips "gone" and the
        // archived s4. In recent order s3 (20) comes before s1 (10). s1 appears under w1 only, so
        // w2 shows 0 with a note. w3 is folded, so s2 is hidden.
        assertEquals(
            listOf("[proj 2]", "s3", "s1", "[Two 0]", "note", "[Three 1 folded]", "[Archived 1 folded]"),
            show(DrawerGrouping.build(all, ws, SessionGroup.Workspace, SessionOrder.Recent, folded)),
        )
        // Manual order keeps w1's own listing order, s1 then s3.
        assertEquals(
            listOf("[proj 2]", "s1", "s3", "[Two 0]", "note", "[Three 1 folded]", "[Archived 1 folded]"),
            show(DrawerGrouping.build(all, ws, SessionGroup.Workspace, SessionOrder.Manual, folded)),
        )
        // Flat and recent order by time, newest first: s2 (30), s3 (20), s1 (10). With nothing
        // folded, the archived group shows s4.
        assertEquals(
            listOf("s2", "s3", "s1", "[Archived 1]", "s4"),
            show(DrawerGrouping.build(all, ws, SessionGroup.Flat, SessionOrder.Recent, emptySet())),
        )
        // With no workspaces, every session that is not archived falls under Ungrouped, in input
        // order.
        assertEquals(
            listOf("[Ungrouped 3]", "s1", "s2", "s3", "[Archived 1 folded]"),
            show(DrawerGrouping.build(all, WorkspaceState(archived = setOf("s4")), SessionGroup.Workspace, SessionOrder.Manual, folded)),
        )
    }
}
