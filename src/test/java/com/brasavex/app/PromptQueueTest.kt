/*
 * Covers sending while a turn runs. A second send waits in a visible queue and is answered after
 * the running turn. A send that is too long or refused leaves the text in the input. A queued
 * prompt removed with its close icon is never answered. Stop cancels a turn and keeps what had
 * streamed. Each test starts a turn with a "slow" prompt and waits for the Running placeholder
 * before sending more. The checks read both the rendered screen dump and the JSON-RPC calls the
 * test gateway recorded.
 */
package com.brasavex.app

import com.brasavex.app.TestGateway.gw
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 13–15: send a prompt (queued while a turn runs, a refused send), remove a queued prompt, stop a turn. */
@RunWith(RobolectricTestRunner::class)
class PromptQueueTest {
    /**
     * Filters by session id because the recorded log can also hold prompts for other sessions.
     */
    private fun prompts(sid: String) = gw.rpcs("session/prompt").filter { it["sessionId"]?.jsonPrimitive?.content == sid }

    @Test
    fun promptSentWhileATurnRunsIsQueuedThenAnswered() {
        val s = TurnUi.freshSession()
        val sid = BrasaVex.currentSession.value!!
        TurnUi.send(s, "slow 5")
        s.waitText("placeholder=\"Running")
        TurnUi.send(s, "第二条 消息")
        s.waitText("待发 1 条")
        // The text after the count header is the queue strip, and the queued message must appear
        // there.
        assertTrue(s.text().substringAfter("待发 1 条").contains("Text \"第二条 消息\""))
        s.waitText("收到：「第二条 消息」", 30)
        s.waitGone("待发 1 条")
        assertTrue(s.has("完毕。"))
        // Both prompts, the first included, went out with mode "queue".
        assertEquals(listOf("queue", "queue"), prompts(sid).map { it["mode"]?.jsonPrimitive?.content })
        // The input is empty again after the queued prompt was answered.
        s.waitText("Input value=\"\" placeholder=\"Message BrasaVex\"")
    }

    @Test
    fun sendsThatCannotGoOutKeepTheDraft() {
        val s = TurnUi.freshSession()
        val sent = gw.rpcs("session/prompt").size
        // 100 001 chars is one over the 100 000 maximum shown in the error.
        TurnUi.send(s, "x".repeat(100_001)) // over the client's limit: not sent at all
        s.waitText("Text too long (100001 chars, max 100000)")
        assertEquals(sent, gw.rpcs("session/prompt").size)
        assertTrue(s.has("Input value=\"" + "x".repeat(100_001) + "\""))
        // The field is found by its current text and typed empty, to clear the oversize draft.
        s.type("x".repeat(100_001), "")
        // While set, the gateway refuses prompt calls with this code. The finally block clears it
        // so that a failed wait does not leave refusals in place for later tests.
        gw.refusePrompts = "agent-busy"
        try {
            TurnUi.send(s, "没发出去的草稿")
            s.waitText("agent-busy")
        } finally {
            gw.refusePrompts = null
        }
        s.waitText("Input value=\"没发出去的草稿\"")
        // The refused text never became a chat message.
        assertFalse(s.has("Text \"没发出去的草稿\""))
        // the restored draft sends as usual
        s.enter("没发出去的草稿")
        s.waitText("收到：「没发出去的草稿」")
    }

    @Test
    fun queuedPromptsAreListedAndTheRemovedOneNeverRuns() {
        val s = TurnUi.freshSession()
        TurnUi.send(s, "slow 6")
        s.waitText("placeholder=\"Running")
        TurnUi.send(s, "一号")
        s.waitText("待发 1 条")
        TurnUi.send(s, "二号")
        s.waitText("待发 2 条")
        val strip = s.text().substringAfter("待发 2 条")
        assertTrue(strip, strip.contains("Text \"一号\"") && strip.contains("Text \"二号\""))
        // nth = 1 picks the second close icon, the one on "二号", as the checks below confirm.
        TurnUi.icon(s, "close", nth = 1)
        s.waitText("待发 1 条")
        val removed = gw.rpcs("session/updateQueue").last()
        assertEquals("remove", removed["action"]?.jsonObject?.get("kind")?.jsonPrimitive?.content)
        assertFalse(s.text().substringAfter("待发 1 条").contains("Text \"二号\""))
        s.waitText("收到：「一号」", 30)
        // Waits until the send icon is back and no queue header remains. The pause then gives a
        // removed prompt time to run if it were going to.
        s.waitUntil("the turns to end") { TurnUi.hasIcon(s, "send") && !s.has("待发") }
        TurnUi.pause(1500)
        assertFalse(s.has("收到：「二号」"))
    }

    @Test
    fun stopEndsTheRunningTurnAndKeepsWhatStreamed() {
        val s = TurnUi.freshSession()
        val sid = BrasaVex.currentSession.value!!
        TurnUi.send(s, "slow 30")
        s.waitText("第 1 段", 30)
        TurnUi.icon(s, "stop")
        s.waitUntil("the send button back") { TurnUi.hasIcon(s, "send") && !s.has("placeholder=\"Running") }
        // The stop icon produced a session/cancel for this session.
        assertTrue(gw.rpcs("session/cancel").any { it["sessionId"]?.jsonPrimitive?.content == sid })
        assertTrue(s.has("第 1 段"))
        TurnUi.pause(1500)
        // Even after the pause, the closing "完毕。" line never arrives.
        assertFalse(s.has("完毕。"))
    }
}
