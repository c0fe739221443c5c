/*
 * Checks how a streamed reply renders and how it is rated. The tests cover streaming with a
 * thinking row, markdown tables and links, tool cards for read, grep, ls, write and present, the
 * Verbose display mode, folding and copying a long code block, thumbs feedback with a version
 * precondition, and session notes. They read the rendered screen dump, the gateway's recorded
 * RPCs, files in the test workspace, and the clipboard.
 */
package com.brasavex.app

import android.content.ClipboardManager
import android.content.Intent
import com.brasavex.app.TestGateway.gw
import com.brasavex.app.model.ChatDisplay
import com.brasavex.example.AppHost
import java.io.File
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 19–20: the streaming reply (thinking, markdown, tool cards, code block) and rating it. */
@RunWith(RobolectricTestRunner::class)
class ReplyViewTest {
    /**
     * The current session is assumed to be non-null once `freshSession` has returned.
     */
    private fun sid() = BrasaVex.currentSession.value!!

    @Test
    fun replyStreamsWithThinkingAndRendersMarkdown() {
        val s = TurnUi.freshSession()
        TurnUi.send(s, "slow 4")
        s.waitText("第 1 段", 30)
        assertFalse(s.has("完毕。"))
        // "Generating" shows while text streams and disappears once the reply completes.
        assertTrue(s.has("Generating"))
        s.waitText("完毕。", 30)
        s.waitGone("Generating")
        // the thinking row opens to the whole reasoning
        assertFalse(s.has("用户发来 6 个字符"))
        s.tap("思考", exact = true)
        s.waitText("用户发来 6 个字符")
        TurnUi.send(s, "表格\n两行")
        s.waitText("收到：「表格」")
        TurnUi.pause(300)
        val reply = s.text().substringAfter("收到：「表格」")
        // Each table cell renders as its own Text node in the reply.
        assertTrue(reply, listOf("统计", "值", "字符", "5", "行", "2").all { reply.contains("Text \"$it\"") })
        // The line above the table renders as RichText.
        assertTrue(s.has("RichText \"收到：「表格」\""))
        // links open in the browser, http(s) only
        TurnUi.send(s, "[文档](https://example.com/doc) 与 [本地](file:///etc/hosts)")
        s.waitText("RichText \"收到：「文档 与 本地」\"")
        // Drains activities started earlier, so the next checks see only what the span taps start.
        while (s.nextStarted() != null) Unit
        TurnUi.tapSpan(s, "本地")
        // Tapping the file: link starts nothing.
        assertEquals(null, s.nextStarted())
        TurnUi.tapSpan(s, "文档")
        val view = s.nextStarted()!!
        // Tapping the https link starts ACTION_VIEW with that URL.
        assertEquals(Intent.ACTION_VIEW to "https://example.com/doc", view.action to view.dataString)
    }

    @Test
    fun toolCardsShowTheirWork() {
        val s = TurnUi.freshSession()
        TurnUi.send(s, "read README.md")
        // The read card shows the file's first line. Tapping its title opens the file content.
        s.waitText("首行：# demo")
        s.tap("读取", exact = true)
        s.waitText("Text \"hello workspace\"")
        TurnUi.send(s, "grep hello")
        s.waitText("「hello」：1 matches in 1 files")
        assertTrue(s.text().substringAfter("grep hello").contains("Text \"搜索\""))
        TurnUi.send(s, "ls")
        s.waitText("下有")
        // The ls card carries the terminal icon.
        assertTrue(s.text().substringAfter("Text \"ls\"").contains("ic_terminal?"))
        val name = "card.txt"
        TurnUi.send(s, "write $name 卡片内容")
        s.waitText("已新建 $name")
        // The write card shows both the write label and the artifact tag.
        assertTrue(s.text().substringAfter("Text \"write $name").let { it.contains("Text \"写入\"") && it.contains("Text \"产物\"") })
        // The write tool really created the file in the test workspace.
        assertEquals("卡片内容", File(TestGateway.workspace, name).readText())
        TurnUi.send(s, "present README.md")
        s.waitText("已交付：README.md")
        TurnUi.pause(300)
        assertTrue(s.text().substringAfter("已交付：README.md").contains("Text \"README.md\""))
    }

    @Test
    fun verboseDisplayOpensAFinishedToolCardOnATap() {
        val s = TurnUi.freshSession()
        val page = s.openSettingsPage()
        page.tap("Verbose", exact = true)
        // Leaves Settings and returns to the chat before sending.
        page.back(); s.back(); s.waitGone("Settings")
        try {
            TurnUi.send(s, "read README.md")
            s.waitText("首行：# demo")
            s.waitText("placeholder=\"Message BrasaVex\"")
            // In Verbose mode the card that was open during the turn closes when the turn ends.
            // After that, each tap on its title toggles it.
            s.waitGone("hello workspace") // the card open while the turn ran closes with it
            s.tap("读取", exact = true)
            s.waitText("Text \"hello workspace\"")
            s.tap("读取", exact = true)
            s.waitGone("hello workspace")
        } finally {
            // Restores Standard display even when a check fails, so later tests start from the
            // default.
            BrasaVex.updateSettings { it.copy(chatDisplay = ChatDisplay.Standard) }
        }
    }

    @Test
    fun longCodeBlockFoldsAndCopies() {
        // A 20-line file, long enough to fold.
        File(TestGateway.workspace, "long.kt").writeText((1..20).joinToString("\n") { "val x$it = $it" })
        val s = TurnUi.freshSession()
        TurnUi.send(s, "code long.kt")
        s.waitText("展开全部 20 行")
        assertTrue(s.has("val x12 = 12\""))
        assertFalse(s.has("val x13 = 13"))
        s.tap("展开全部 20 行")
        s.waitText("val x20 = 20\"")
        s.tap("收起")
        s.waitGone("val x20 = 20")
        s.tap("复制", exact = true)
        s.waitText("已复制")
        val clip = AppHost.context().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Copy puts the whole file on the clipboard, not only the visible part.
        assertEquals(File(TestGateway.workspace, "long.kt").readText(), clip)
        TurnUi.icon(s, "copy") // the copy icon under the prompt
        // The copy icon under the user's prompt copies the prompt text.
        assertEquals("code long.kt", AppHost.context().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun thumbsRateAndClearAndANoteIsRecorded() {
        val s = TurnUi.freshSession()
        val sid = sid()
        TurnUi.send(s, "请评价")
        s.waitText("收到：「请评价」")
        // The thumbs appear only after the reply has closed.
        s.waitUntil("the reply to close") { TurnUi.hasIcon(s, "like") }
        TurnUi.icon(s, "like")
        s.waitUntil("the thumb to fill") { TurnUi.hasIcon(s, "like_fill") }
        val put = gw.rpcs("messageFeedback/put").last()
        assertEquals("positive", put["rating"]?.jsonPrimitive?.content)
        // The first rating is sent with a null ifVersion because no rating existed yet.
        assertEquals(JsonNull, put["ifVersion"])
        TurnUi.icon(s, "like_fill")
        s.waitUntil("the thumb to clear") { TurnUi.hasIcon(s, "like") && !TurnUi.hasIcon(s, "like_fill") }
        val del = gw.rpcs("messageFeedback/delete").last()
        assertEquals(put["messageId"], del["messageId"])
        // The delete carries a version string (starting with "v") rather than null.
        assertTrue(del["ifVersion"]?.jsonPrimitive?.content.orEmpty().startsWith("v"))
        // the reply's long-press menu rates it down
        s.longPress("收到：「请评价」")
        s.tap("没帮助", exact = true)
        s.waitUntil("the thumb-down to fill") { TurnUi.hasIcon(s, "dislike_fill") }
        assertEquals("negative", gw.rpcs("messageFeedback/put").last()["rating"]?.jsonPrimitive?.content)
        // a note from the session settings menu (long-press the title)
        s.longPress("请评价", exact = true)
        s.tap("记录会话备注")
        s.type("一句话说明", "工具太慢")
        s.tap("记录", exact = true)
        s.waitUntil("the note to be recorded") { gw.rpcs("sessionFeedback/record").any { it["sessionId"]?.jsonPrimitive?.content == sid } }
        assertEquals("工具太慢", gw.rpcs("sessionFeedback/record").last()["text"]?.jsonPrimitive?.content)
        // The note dialog closes once the note is recorded.
        s.waitGone("一句话说明")
    }

    @Test
    fun ratingChangedElsewhereIsAdoptedAndTheThumbRetriedOnce() {
        val s = TurnUi.freshSession()
        val sid = sid()
        TurnUi.send(s, "别处评过")
        s.waitText("收到：「别处评过」")
        s.waitUntil("the reply to close") { TurnUi.hasIcon(s, "like") }
        // another device rated this reply down: the server holds a version this app never saw
        val session = gw.rpc.sessions[sid]!!
        // Under the gateway's lock, cuts the id out of the last assistant/message event's JSON
        // text. It then stores a negative rating with a version the app has not seen.
        val mid = synchronized(gw.rpc.lock) {
            session.events.last { it["type"]?.jsonPrimitive?.content == "assistant/message" }.toString()
                .substringAfter("\"id\":\"").substringBefore("\"")
                .also { session.feedback[it] = "negative" to "v-elsewhere" }
        }
        TurnUi.icon(s, "like")
        s.waitUntil("the thumb to fill") { TurnUi.hasIcon(s, "like_fill") }
        val puts = gw.rpcs("messageFeedback/put").filter { it["messageId"]?.jsonPrimitive?.content == mid }
        // Exactly two puts went out for this message: the first with a null version, the retry
        // with the server's "v-elsewhere".
        assertEquals(listOf(JsonNull.toString(), "\"v-elsewhere\""), puts.map { it["ifVersion"].toString() })
        // The retried thumb-up is what the server now holds.
        assertEquals("positive", session.feedback[mid]?.first)
    }
}
