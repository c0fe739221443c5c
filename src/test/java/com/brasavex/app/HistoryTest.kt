package com.brasavex.app

import android.content.Intent
import android.net.Uri
import com.brasavex.app.ui.MainPage
import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import com.tencent.kuikly.core.views.ScrollerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * Job 9: a long session shows its latest 50 rows with "显示更早消息"; a session opened from the
     * server gets its latest page and pages older ones in with beforeSeq; away from the bottom,
     * new rows raise the pill, and tapping it returns to the latest.
     */
    @Test
    fun longHistoryIsWindowedAndPagedOlderFromTheServer() {
        val s = TestGateway.launchLoggedIn()
        s.startNewChat()
        for (i in 1..27) s.sendPrompt("m%02d".format(i))
        assertFalse(s.has("收到：「m01」"))
        s.tap("显示更早消息")
        s.waitText("收到：「m01」")
        s.waitText("显示更新消息")

        val original = BrasaVex.currentSession.value
        s.openSessionDrawer()
        s.longPressDrawerRow("m01")
        s.tap("分支一条新会话", exact = true)
        s.tap("分支", exact = true)
        s.waitUntil("the fork's latest page") { BrasaVex.currentSession.value != original && s.has("收到：「m27」") }
        val child = BrasaVex.currentSession.value
        s.back()
        assertFalse(s.has("收到：「m02」"))
        s.tap("显示更早消息")
        s.waitText("收到：「m01」")
        val paged = TestGateway.gw.rpcs("session/history").filter { it.param("sessionId") == child }
        assertEquals(2, paged.size)
        assertTrue(paged.last().param("beforeSeq")!!.toLong() > 0)

        // Away from the bottom (the stand-in has no layout engine: give the chat its heights as one
        // would), a new reply shows the pill; tapping it returns to the latest.
        s.tap("显示更新消息")
        s.waitGone("显示更新消息")
        val scroller = s.layOutChat("收到：「m27」")
        s.waitUntil("the latest rows in view") { scroller.curOffsetY == 5400f && !(s.delegator.pager as MainPage).alignInProgress }
        s.delegator.scrollTo(100f, "收到：「m27」")
        s.type("Message BrasaVex", "m28")
        s.tapGlyph("send")
        s.waitUntil("the new-content pill") { s.text().contains(Regex("有 \\d+ 条新消息 ↓|有新内容 ↓")) }
        s.tap("↓")
        AppHost.idle(300)
        s.waitUntil("the pill to go") { !s.text().contains("↓\"") }
    }

    /** Job 9: a session left away from its latest rows opens again (here from a link) at that reading position. */
    @Test
    fun aSessionOpensAgainAtItsReadingPosition() {
        val s = TestGateway.launchLoggedIn()
        s.startNewChat()
        s.sendPrompt("r01")
        val first = BrasaVex.currentSession.value!!
        val before = s.layOutChat("收到：「r01」")
        s.waitUntil("the latest rows in view") { before.curOffsetY == 5400f && !(s.delegator.pager as MainPage).alignInProgress }
        s.delegator.scrollTo(100f, "收到：「r01」")
        s.startNewChat()
        s.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("brasavex://session/$first")))
        // The chat is built anew for the session and laid out a moment later.
        s.waitUntil("the session's chat built again") { s.has("收到：「r01」") && s.chatScroller("收到：「r01」") !== before }
        val again = s.layOutChat("收到：「r01」")
        s.waitUntil("the reading position") { again.curOffsetY == 100f && !(s.delegator.pager as MainPage).alignInProgress }
    }

    private fun Screen.chatScroller(text: String): ScrollerView<*, *> {
        var v = delegator.findView(text)
        while (v != null && v !is ScrollerView<*, *>) v = v.krParent
        return v as ScrollerView<*, *>
    }

    /** Gives the chat its heights as a layout would (the stand-in has no layout engine): 600 of 6000 in view. */
    private fun Screen.layOutChat(text: String): ScrollerView<*, *> = chatScroller(text).apply {
        frame.height = 600f
        krChildren.first().frame.height = 6000f
    }
}
