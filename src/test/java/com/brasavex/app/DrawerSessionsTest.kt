/*
 * Drives the session drawer by walking the view tree: icons are found by their image source and
 * rows by their long-press handler. Events are fired on them, then the host idles. Waits poll both
 * the screen dump and app state such as BrasaVex.currentSession and BrasaVex.action. The tests
 * then check the visible rows and the RPCs recorded by the gateway.
 */
package com.brasavex.app

import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import com.tencent.kuikly.core.base.ClickParams
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.LongPressParams
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.TextView
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Small private helpers for the drawer jobs: icons carry no text, so they are found by their image.

private fun Screen.nodes() = delegator.allNodes()

/**
 * The trailing "?" anchors the name, so "menu" cannot match an icon whose name only begins with
 * menu.
 */
private fun DeclarativeBaseView<*, *>.isIcon(name: String) =
    this is ImageView && (krAttr.krProps["src"] as? String)?.startsWith("drawable://ic_$name?") == true

/** Taps the icon [name]; with [near], the one in the closest row around the text [near]. */
internal fun Screen.tapGlyph(name: String, near: String? = null) {
    val all = nodes()
    var icon = all.firstOrNull { it.isIcon(name) }
    if (near != null) {
        // This keeps the found view only when it is one of the listed nodes; otherwise row stays
        // null and the tap fails below.
        var row: DeclarativeBaseView<*, *>? = all.firstOrNull { delegator.findView(near, true) === it }
        // The reset stops a same-named icon elsewhere on screen from being tapped when no row
        // around near has one.
        icon = null
        while (row != null && icon == null) {
            // Each ancestor's whole subtree is searched, so the first ancestor holding the icon is
            // the closest row. The starting text node is usually not a container and is simply
            // climbed past.
            icon = (row as? ViewContainer<*, *>)?.let { r -> nodesUnder(r).firstOrNull { it.isIcon(name) } }
            row = row.krParent
        }
    }
    // When no icon was found, the tap fails with the screen dump.
    delegator.fireUp(icon ?: throw AssertionError("no icon $name near $near; screen:\n" + text()), "click", ClickParams())
    AppHost.idle(200)
}

/**
 * Returns a depth-first, pre-order list of all descendants, excluding r itself: r→[a→[b], c] gives
 * [a, b, c].
 */
private fun nodesUnder(r: ViewContainer<*, *>): List<DeclarativeBaseView<*, *>> =
    r.krChildren.toList().flatMap { c -> listOf(c) + ((c as? ViewContainer<*, *>)?.let { nodesUnder(it) } ?: emptyList()) }

/** Long-presses the last node reading exactly [t] (the drawer row rather than the top-bar title). */
internal fun Screen.longPressDrawerRow(t: String) {
    // The last action's result lands first: its Done closes whatever sheet is open then.
    waitUntil("the row $t, no action pending") { drawerPos(t) >= 0 && BrasaVex.action.value == ActionUi.Idle }
    fun holder(n: DeclarativeBaseView<*, *>): DeclarativeBaseView<*, *>? {
        var v: DeclarativeBaseView<*, *>? = n
        // Climbs from the text node, starting with the node itself, to the first view with a
        // longPress handler, or null at the root.
        while (v != null && !v.krEvent.krHas("longPress")) v = v.krParent
        return v
    }
    // mapNotNull drops texts that have no long-press ancestor, such as a plain title.
    val row = nodes().filter { it is TextView && it.krText == t }.mapNotNull { holder(it) }.lastOrNull()
        ?: throw AssertionError("no row $t; screen:\n" + text())
    row.krEvent.krFire("longPress", LongPressParams())
    AppHost.idle(200)
}

internal fun Screen.pickViewOption(label: String) { tapGlyph("view_options"); tap(label) }

/** Starts a blank session from the top bar. */
internal fun Screen.startNewChat() {
    // The session before the tap is captured so the wait below needs a different, non-null
    // session.
    val before = BrasaVex.currentSession.value
    tapGlyph("new_session")
    // The default title text must also appear, so the wait covers the UI and not only the state
    // change.
    waitUntil("a new session") { BrasaVex.currentSession.value.let { it != null && it != before } && has("Text \"新会话\"") }
}

/**
 * The "Workspaces" header serves as the sign that the drawer is open.
 */
internal fun Screen.openSessionDrawer() { tapGlyph("menu"); waitText("Workspaces") }

/** Sends [prompt] from the composer and waits for the stand-in agent's plain answer. */
internal fun Screen.sendPrompt(prompt: String) {
    type("Message BrasaVex", prompt)
    tapGlyph("send")
    // The reply echoes the prompt, so this text proves the answer to this very prompt arrived.
    waitText("收到：「$prompt」")
    waitText("placeholder=\"Message BrasaVex\"")
}

/** Position of the line `Text "t"` in the drawer (-1 when absent). */
internal fun Screen.drawerPos(t: String) = text().substringAfter("Text \"Workspaces\"").indexOf("Text \"$t\"\n")

/**
 * Returns the primitive's content, or null when the key is missing; jsonPrimitive throws on an
 * object or array value.
 */
internal fun JsonObject.param(k: String) = this[k]?.jsonPrimitive?.content

@RunWith(RobolectricTestRunner::class)
class DrawerSessionsTest {
    /**
     * As a getter, each use reads TestGateway.gw afresh rather than one captured at construction.
     */
    private val gw get() = TestGateway.gw

    private fun Screen.createWorkspace(name: String) {
        tapGlyph("workspace_add")
        type("Folder name, e.g. my-project", name)
        // exact = true avoids matching other texts that merely contain "Create".
        tap("Create", exact = true)
        waitText("Text \"$name\"")
        waitUntil("the create's result") { BrasaVex.action.value == ActionUi.Idle } // its Done closes the dialog
    }

    /** Jobs 7 and 10: sessions listed under their workspace or ungrouped, flat on request; a new session inside a workspace. */
    @Test
    fun sessionsGroupedByWorkspaceOrFlatAndNewSessionInWorkspace() {
        val s = TestGateway.launchLoggedIn()
        s.openSessionDrawer()
        s.createWorkspace("ws-list")
        assertTrue(s.has("No sessions in this workspace yet"))
        s.pickViewOption("By workspace")
        // The new_session icon nearest the ws-list row starts a session inside that workspace,
        // which the create RPC's workspaceId confirms.
        s.tapGlyph("new_session", near = "ws-list")
        s.waitUntil("the new session") { gw.rpcs("session/create").lastOrNull()?.param("workspaceId") != null && s.has("Text \"新会话\"") }
        s.sendPrompt("alpha topic")
        // This session is started from the top bar, so it belongs to no workspace.
        s.startNewChat()
        s.sendPrompt("beta topic")
        s.openSessionDrawer()
        // The check "in 0 until" requires each header to be present and above its session: with
        // ws-list at 10 and alpha at 40, 10 lies in 0..39.
        s.waitUntil("both sessions grouped") { s.drawerPos("ws-list") in 0 until s.drawerPos("alpha topic") && s.drawerPos("Ungrouped") in 0 until s.drawerPos("beta topic") }
        assertTrue(s.drawerPos("alpha topic") < s.drawerPos("Ungrouped"))
        // No row may show a digits-then-y age label.
        assertFalse(s.text().contains(Regex("Text \"\\d+y\"")))

        // The single list drops the group headers and workspace names but keeps both sessions.
        s.pickViewOption("Single list")
        s.waitGone("Text \"Ungrouped\"")
        assertTrue(s.has("Text \"alpha topic\"") && s.has("Text \"beta topic\"") && !s.has("Text \"ws-list\""))
        s.pickViewOption("By workspace")
        s.waitText("Text \"Ungrouped\"")
    }

    /** Job 11: rename, fork, archive and delete through the long-press menu. */
    @Test
    fun longPressMenuRenamesForksArchivesAndDeletes() {
        val s = TestGateway.launchLoggedIn()
        s.startNewChat()
        s.sendPrompt("gamma topic")
        s.openSessionDrawer()
        s.longPressDrawerRow("gamma topic")
        s.tap("改名", exact = true)
        // A title of a single space must be refused with the empty-title error before a real name
        // is saved.
        s.type("新的标题", " ")
        s.tap("保存", exact = true)
        s.waitText("标题不能为空")
        s.type("新的标题", "renamed gamma")
        s.tap("保存", exact = true)
        s.waitText("Text \"renamed gamma\"")
        assertEquals("renamed gamma", gw.rpcs("session/rename").last().param("title"))

        val original = BrasaVex.currentSession.value
        s.longPressDrawerRow("renamed gamma")
        s.tap("分支一条新会话", exact = true)
        // The first tap picks the menu entry and the second confirms it in the dialog.
        s.tap("分支", exact = true)
        s.waitText("Text \"renamed gamma (fork)\"")
        assertEquals(original, gw.rpcs("session/fork").last().param("sessionId"))
        // The fork must open as the current session and already show the parent's reply.
        s.waitUntil("the fork to open with the copied history") { BrasaVex.currentSession.value != original && s.has("收到：「gamma topic」") }
        val child = BrasaVex.currentSession.value

        s.longPressDrawerRow("renamed gamma (fork)")
        s.tap("归档", exact = true)
        // The menu entry and its confirm button share a label, hence two taps.
        s.tap("归档", exact = true)
        s.waitText("Text \"Archived\"")
        assertEquals(-1, s.drawerPos("renamed gamma (fork)"))

        s.longPressDrawerRow("renamed gamma")
        s.tap("删除会话", exact = true)
        s.tap("删除", exact = true)
        // The "\n" anchors the exact title, so the fork's row cannot satisfy the wait.
        s.waitGone("Text \"renamed gamma\"\n")
        assertEquals(original, gw.rpcs("session/delete").last().param("sessionId"))
        assertEquals(child, gw.rpcs("workspace/archiveSession").last().param("sessionId"))
        // The next login's session list still holds the archived chat.
        s.openDrawer("Quit"); s.tap("Quit"); s.waitText("登录 / Sign In"); s.logIn()
        // After signing in again, the Archived section reappears from the freshly loaded session
        // list.
        s.openDrawer("Workspaces")
        s.waitText("Text \"Archived\"")
    }

    /** Job 12: create, rename, move up/down by exactly one place, delete. */
    @Test
    fun workspacesCreateRenameMoveAndDelete() {
        val s = TestGateway.launchLoggedIn()
        s.openSessionDrawer()
        s.pickViewOption("By workspace")
        for (n in listOf("w-one", "w-two", "w-three")) s.createWorkspace(n)
        // Lists the names present in the drawer, sorted by their position in the dump.
        fun order() = listOf("w-one", "w-two", "w-three", "w-2").filter { s.drawerPos(it) >= 0 }.sortedBy { s.drawerPos(it) }
        assertEquals(listOf("w-one", "w-two", "w-three"), order())
        s.tapGlyph("workspace_add")
        s.type("Folder name, e.g. my-project", "w-one")
        s.tap("Create", exact = true)
        // A duplicate workspace name is refused with an error, and Cancel clears it.
        s.waitText("已有同名工作区")
        s.tap("Cancel", exact = true)
        s.waitGone("已有同名工作区")

        s.longPressDrawerRow("w-three")
        // The last workspace offers no Move down.
        assertFalse(s.has("Move down"))
        s.tap("Move up")
        s.waitUntil("w-three one place up") { order() == listOf("w-one", "w-three", "w-two") }
        s.longPressDrawerRow("w-one")
        s.tap("Move down")
        s.waitUntil("w-one one place down") { order() == listOf("w-three", "w-one", "w-two") }

        s.longPressDrawerRow("w-two")
        s.tap("Rename", exact = true)
        s.type("New name", "w-2")
        s.tap("Save", exact = true)
        // The rename keeps the workspace's place in the order.
        s.waitUntil("the new name") { order() == listOf("w-three", "w-one", "w-2") }

        s.longPressDrawerRow("w-2")
        s.tap("Delete workspace", exact = true)
        s.tap("Delete", exact = true)
        s.waitUntil("the workspace to go") { order() == listOf("w-three", "w-one") }
    }

    /** Job 8: drawer search finds a session by its title and by a message's content, and opens it. */
    @Test
    fun searchFindsTitleAndMessageContent() {
        val s = TestGateway.launchLoggedIn()
        s.startNewChat()
        s.sendPrompt("zebra crossing")
        // Both prompts go to one session, whose title is "zebra crossing", the text the tap below
        // relies on.
        s.sendPrompt("where the quokka sleeps")
        // A fresh chat is current, so opening the search hit must switch sessions.
        s.startNewChat()
        s.openSessionDrawer()
        s.tapGlyph("search")
        s.type("搜索会话", "quokka")
        s.waitUntil("the content hit") { s.has("Text \"消息内容\"") && s.text().contains(Regex("Text \"[^\"]*where the quokka sleeps")) }
        assertEquals("quokka", gw.rpcs("session/search").last().param("query"))
        // The field is found by its current value; the upper-case query still finds the lower-case
        // title.
        s.type("quokka", "ZEBRA")
        s.waitText("Text \"标题匹配\"")
        s.tap("zebra crossing", exact = true)
        // Opening a hit closes the search and shows that session's messages.
        s.waitGone("Text \"标题匹配\"")
        s.waitText("收到：「where the quokka sleeps」")
    }
}
