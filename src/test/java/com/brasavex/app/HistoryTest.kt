package com.brasavex.app

import com.brasavex.app.ui.MainPage
import com.brasavex.example.AppHost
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
        var v = s.delegator.findView("收到：「m27」")
        while (v != null && v !is ScrollerView<*, *>) v = v.krParent
        val scroller = v as ScrollerView<*, *>
        scroller.frame.height = 600f
        scroller.krChildren.first().frame.height = 6000f
        s.waitUntil("the latest rows in view") { scroller.curOffsetY == 5400f && !(s.delegator.pager as MainPage).alignInProgress }
        s.delegator.scrollTo(100f, "收到：「m27」")
        s.type("Message BrasaVex", "m28")
        s.tapGlyph("send")
        s.waitUntil("the new-content pill") { s.text().contains(Regex("有 \\d+ 条新消息 ↓|有新内容 ↓")) }
        s.tap("↓")
        AppHost.idle(300)
        s.waitUntil("the pill to go") { !s.text().contains("↓\"") }
    }
}
