package com.brasavex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.brasavex.app.ui.MainPage
import com.brasavex.example.AppHost
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /** Job 26: a brasavex:// link opens a new chat with its text (cold start, held over the login); a notification tap opens its session. */
    @Test
    fun linksStartAChatOrOpenASession() {
        shadowOf(AppHost.context() as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestGateway.launchLoggedIn().apply { openSessionDrawer(); tap("Quit"); waitText("登录 / Sign In") }.controller.pause().stop().destroy()
        val created = TestGateway.gw.rpcs("session/create").size
        val s = AppHost.launch(link("brasavex://chat?text=from%20a%20link"))
        AppHost.idle(500)
        assertEquals(created, TestGateway.gw.rpcs("session/create").size)
        s.logIn()
        s.waitText("Input value=\"from a link\"")
        // The draft shows before the link's new chat opens, which is when its create has come back.
        s.waitUntil("the link's new chat to open") { TestGateway.gw.rpcs("session/create").size == created + 1 && !BrasaVex.sessionCreating }
        assertEquals(created + 1, TestGateway.gw.rpcs("session/create").size)
        s.type("from a link", "linked session")
        s.tapGlyph("send")
        s.waitText("收到：「linked session」")
        val sid = BrasaVex.currentSession.value!!
        // The task notification's tap leads back to the session (onNewIntent).
        val nm = shadowOf(AppHost.context().getSystemService(NotificationManager::class.java))
        s.waitUntil("the task notification") { nm.allNotifications.isNotEmpty() }
        val tap = shadowOf(nm.allNotifications.last().contentIntent).savedIntent

        s.startNewChat()
        s.controller.newIntent(tap)
        AppHost.idle(300)
        s.waitText("收到：「linked session」")
        assertEquals(sid, BrasaVex.currentSession.value)
    }

    /** A page opened through the router gets the data it was opened with (here Main's link text). */
    @Test
    fun aPageOpenedWithDataGetsIt() {
        val s = TestGateway.launch()
        s.delegator.pager!!.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("Main", JSONObject(mapOf("text" to "from a page")))
        val page = s.openedPage()
        assertEquals("from a page", (page.delegator.pager as MainPage).pendingDeepLinkText)
    }

    /** Job 36: Back closes the topmost overlay (preview, file browser, search, sheet, drawer) and finishes only when none is open. */
    @Test
    fun backClosesTheTopmostOverlayThenFinishes() {
        val s = TestGateway.launchLoggedIn()
        s.startNewChat()
        s.sendPrompt("back topic")
        s.openSessionDrawer()
        java.io.File(TestGateway.workspace, "back.txt").writeText("hello back")
        s.tap("Files", exact = true)
        s.waitText("Text \"back.txt\"")
        s.tap("back.txt", exact = true)
        s.waitText("hello back")
        s.back()
        s.waitGone("hello back")
        assertTrue(s.has("Text \"back.txt\""))
        s.back()
        s.waitGone("Text \"back.txt\"")
        s.openSessionDrawer()
        s.tapGlyph("search")
        s.back()
        assertFalse(s.has("placeholder=\"搜索会话\""))
        s.longPressDrawerRow("back topic")
        s.waitText("分支一条新会话")
        s.back()
        assertFalse(s.has("分支一条新会话"))
        assertTrue(s.has("Text \"Workspaces\""))
        s.back()
        s.waitGone("Text \"Workspaces\"")
        assertFalse(s.activity.isFinishing)
        s.waitUntil("no overlay left") { com.brasavex.app.platform.OverlayBackHost.depth == 0 }
        s.back()
        assertTrue(s.activity.isFinishing)
    }

    /** Job 35: a wide landscape screen shows the sidebar beside the chat; ☰ hides and shows it. */
    @Test
    @Config(qualifiers = "w900dp-h500dp-land")
    fun wideLandscapeShowsTheSidebarWhichMenuToggles() {
        val s = TestGateway.launchLoggedIn()
        s.waitUntil("the sidebar's workspaces, loaded once connected") { TestGateway.gw.rpcs("workspace/list").isNotEmpty() }
        s.startNewChat()
        s.sendPrompt("wide topic")
        s.waitText("Text \"Workspaces\"")
        s.tapGlyph("menu")
        s.waitGone("Text \"Workspaces\"")
        s.tapGlyph("menu")
        s.waitText("Text \"Workspaces\"")
        s.startNewChat()
        s.tap("wide topic", exact = true)
        s.waitText("收到：「wide topic」")
        assertTrue(s.has("Text \"Workspaces\""))
    }
}
