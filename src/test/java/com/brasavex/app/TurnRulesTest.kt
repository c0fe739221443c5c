/*
 * Plain JUnit tests, with no Android runtime, for pure chat-turn rules: stream frame admission in
 * SessionStore, effort tier mapping and sync, answers built from drafts, code line rows and queue
 * labels. The stream helpers build frames for session s by hand and read back the assistant
 * bubbles, so each assertion shows the bubble list after a sequence of frames.
 */
package com.brasavex.app

import com.brasavex.app.model.EffortMap
import com.brasavex.app.model.EffortPreference
import com.brasavex.app.model.EffortTier
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.ModelCatalog
import com.brasavex.app.model.ModelGroup
import com.brasavex.app.model.ModelOption
import com.brasavex.app.model.QuestionAnswer
import com.brasavex.app.model.QuestionCard
import com.brasavex.app.model.QuestionDraft
import com.brasavex.app.model.QueueLabel
import com.brasavex.app.model.buildAnswers
import com.brasavex.app.session.SessionStore
import com.brasavex.app.ui.CodeLineTracker
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The rules under jobs 13–22: stream frame admission, effort mapping and its sync, answers, code line widths, queue labels. */
class TurnRulesTest {
    private fun json(s: String) = Json.parseToJsonElement(s).jsonObject

    /**
     * Turn and step are fixed at 1, so every frame belongs to the same turn and step; extra is raw
     * JSON spliced into the frame object and must start with a comma.
     */
    private fun SessionStore.frame(type: String, attempt: String, rev: Long, extra: String = "") =
        applyAssistantStream("s", json("""{"sessionId":"s","frame":{"type":"$type","attemptId":"$attempt","revision":$rev,"turn":1,"step":1$extra}}"""))

    private fun SessionStore.text(attempt: String, rev: Long, t: String) =
        frame("chunk", attempt, rev, ""","chunk":{"type":"text-delta","text":"$t"}""")

    /**
     * Attempt id and text of each assistant bubble in session s, in item order; the !! fails the
     * test if no chat exists for s.
     */
    private fun SessionStore.replies() = chat.value["s"]!!.items.filterIsInstance<MessageItem.Assistant>().map { it.id to it.text }

    @Test
    fun streamFramesAreAdmittedByRevisionAndAttempt() {
        val store = SessionStore()
        store.frame("start", "A", 1); store.text("A", 2, "Hel"); store.text("A", 3, "lo")
        store.text("A", 3, "lo") // a replayed frame of a known attempt
        store.text("A", 2, "Hel")
        // Trace: revision 2 adds Hel, 3 adds lo, and the replays of 3 and 2 are dropped, so the
        // bubble reads Hello rather than Hellolo.
        assertEquals(listOf("A" to "Hello"), store.replies())
        // a retry of the same turn and step restarts the revisions and takes the bubble over
        store.frame("start", "B", 1); store.text("B", 2, "Hi")
        assertEquals(listOf("B" to "Hi"), store.replies())
        store.frame("end", "B", 3, ""","outcome":{"kind":"committed"}""")
        assertFalse(store.chat.value["s"]!!.items.filterIsInstance<MessageItem.Assistant>().single().running)
        // a chunk whose start frame was lost still gets a bubble
        store.text("C", 5, "orphan")
        assertEquals(listOf("B" to "Hi", "C" to "orphan"), store.replies())
    }

    @Test
    fun effortTiersMapOntoTheModelsEfforts() {
        val three = listOf("minimal" to "最低", "low" to "低", "high" to "高")
        // The first tier always maps to null; with three efforts the other tiers take them in
        // order.
        assertEquals(listOf(null, "minimal", "low", "high"), EffortTier.entries.map { EffortMap.idFor(it, three) })
        val four = listOf("low" to "低", "medium" to "中", "high" to "高", "xhigh" to "极高")
        // With four efforts the tiers take low, medium and high, and xhigh goes unused.
        assertEquals(listOf(null, "low", "medium", "high"), EffortTier.entries.map { EffortMap.idFor(it, four) })
        val unnamed = listOf("fast" to "Fast", "deep" to "Deep")
        // With two efforts the top two tiers share the last one, deep; an empty list still yields
        // low, medium and xhigh.
        assertEquals(listOf(null, "fast", "deep", "deep"), EffortTier.entries.map { EffortMap.idFor(it, unnamed) })
        assertEquals(listOf(null, "low", "medium", "xhigh"), EffortTier.entries.map { EffortMap.idFor(it, emptyList()) })
    }

    @Test
    fun effortSyncSendsOnlyWhatTheSessionLacksAndRetriesAfterAFailure() = runBlocking {
        val efforts = listOf("low" to "低", "medium" to "中", "high" to "高")
        fun catalog(current: String?) = ModelCatalog(listOf(ModelGroup("p", "P", listOf(ModelOption("p", "m", "M", efforts)))), currentEffort = current)
        val sent = ArrayList<JsonObject>()
        var fail = false
        // Records each request it accepts and throws while fail is set, so a failed sync leaves
        // nothing in sent.
        val call: suspend (JsonObject) -> JsonObject = { if (fail) error("offline"); sent.add(it); JsonObject(emptyMap()) }
        EffortPreference.set(EffortTier.High)
        fail = true
        EffortPreference.sync("s1", "p", "m", catalog(null), call)
        fail = false
        EffortPreference.sync("s1", "p", "m", catalog(null), call)
        EffortPreference.sync("s1", "p", "m", catalog("high"), call)
        EffortPreference.sync("s1", "p", "m", catalog("low"), call) // the server moved away from it
        // Two sends: the retry after the failed sync and the sync where the session reported low;
        // the sync where the session already had high sends nothing.
        assertEquals(2, sent.size)
        assertEquals(json("""{"sessionId":"s1","provider":"p","model":"m","reasoningEffort":"high"}"""), sent[0])
        EffortPreference.set(EffortTier.Default)
        EffortPreference.sync("s1", "p", "m", catalog("high"), call)
        // With the Default tier the request leaves out reasoningEffort, and it is sent although
        // the session reports high.
        assertEquals(json("""{"sessionId":"s1","provider":"p","model":"m"}"""), sent.last())
        assertEquals(3, sent.size)
    }

    @Test
    fun answersFollowSkipOverrideAndAdditiveRules() {
        val single = QuestionCard("q1", "?", options = emptyList())
        val multi = QuestionCard("q2", "?", multiSelect = true)
        val drafts = listOf(QuestionDraft(listOf("A"), "  自定义 ", false), QuestionDraft(listOf("A", "B"), "丁", false))
        // The single question's trimmed custom text replaces its selection A; the multi-select
        // question keeps A and B and adds its custom text.
        assertEquals(listOf(QuestionAnswer("q1", emptyList(), "自定义"), QuestionAnswer("q2", listOf("A", "B"), "丁")),
            buildAnswers(listOf(single, multi), drafts))
        val plain = listOf(QuestionDraft(listOf("A"), "   "), QuestionDraft(listOf("B"), "x", skipped = true))
        assertEquals(listOf(QuestionAnswer("q1", listOf("A"), null), QuestionAnswer("q2", emptyList(), null)),
            buildAnswers(listOf(single, multi), plain))
        // a missing draft answers with nothing
        assertEquals(listOf(QuestionAnswer("q1", emptyList(), null)), buildAnswers(listOf(single), emptyList()))
    }

    @Test
    fun codeLineWidthsFollowABlockStreamedFromEmpty() {
        val tracker = CodeLineTracker { it.length * 10f }
        tracker.update("", 14f)
        // Each character measures 10, so abc is 30 and de is 20; the update returns the widest
        // line, 30.
        assertEquals(30f, tracker.update("abc\nde", 14f))
        assertEquals(2, tracker.visualLines(0f, false, 12))
        assertEquals(3, tracker.visualLines(20f, false, 12)) // 30 wraps to 2 rows, 20 fits in 1
        tracker.update("abc\ndefg", 14f)
        // defg now measures 40, two rows at width 20, so the total rises from 3 to 4.
        assertEquals(4, tracker.visualLines(20f, false, 12))
    }

    @Test
    fun queueLabelIsTheFirstTextLineOrTheAttachmentCount() {
        fun item(content: String) = json("""{"id":"1","content":$content}""")
        assertEquals("第一行", QueueLabel.of(item("""[{"type":"text","text":"\n  第一行  \n第二行"}]""")))
        // 41 characters are cut to 39 plus an ellipsis, 40 in all.
        assertEquals("a".repeat(39) + "…", QueueLabel.of(item("""[{"type":"text","text":"${"a".repeat(41)}"}]""")))
        assertEquals("（2 个附件）", QueueLabel.of(item("""[{"type":"file"},{"type":"image"}]""")))
        assertEquals("（空）", QueueLabel.of(item("[]")))
        // A text part after an image still gives the label; only without any text part are the
        // parts counted as attachments.
        assertEquals("看图", QueueLabel.of(item("""[{"type":"image"},{"type":"text","text":"看图"}]""")))
    }
}
