package com.brasavex.app

import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import com.tencent.kuikly.core.base.ClickParams
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ImageView
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Small private helpers for the drawer jobs: icons carry no text, so they are found by their image.

private fun Screen.nodes(): List<DeclarativeBaseView<*, *>> {
    val out = ArrayList<DeclarativeBaseView<*, *>>()
    fun walk(v: DeclarativeBaseView<*, *>) { out.add(v); if (v is ViewContainer<*, *>) v.krChildren.toList().forEach { walk(it) } }
    delegator.pager?.let { walk(it) }
    return out
}

private fun DeclarativeBaseView<*, *>.isIcon(name: String) =
    this is ImageView && (krAttr.krProps["src"] as? String)?.startsWith("drawable://ic_$name?") == true

/** Taps the icon [name]; with [near], the one in the closest row around the text [near]. */
internal fun Screen.tapIcon(name: String, near: String? = null) {
    val all = nodes()
    var icon = all.firstOrNull { it.isIcon(name) }
    if (near != null) {
        var row: DeclarativeBaseView<*, *>? = all.firstOrNull { delegator.findView(near, true) === it }
        icon = null
        while (row != null && icon == null) {
            icon = (row as? ViewContainer<*, *>)?.let { r -> nodesUnder(r).firstOrNull { it.isIcon(name) } }
            row = row.krParent
        }
    }
    var v: DeclarativeBaseView<*, *>? = icon ?: throw AssertionError("no icon $name near $near; screen:\n" + text())
    while (v != null && !v.krEvent.krHas("click")) v = v.krParent
    v!!.krEvent.krFire("click", ClickParams())
    AppHost.idle(200)
}

private fun nodesUnder(r: ViewContainer<*, *>): List<DeclarativeBaseView<*, *>> =
    r.krChildren.toList().flatMap { c -> listOf(c) + ((c as? ViewContainer<*, *>)?.let { nodesUnder(it) } ?: emptyList()) }

internal fun Screen.openDrawer() { tapIcon("menu"); waitText("Workspaces") }

/** Sends [prompt] from the composer and waits for the stand-in agent's plain answer. */
internal fun Screen.send(prompt: String) {
    type("Message BrasaVex", prompt)
    tapIcon("send")
    waitText("收到：「$prompt」")
    waitUntil("the turn to end") { !BrasaVex.chat.value[BrasaVex.currentSession.value]!!.running }
}

/** Position of the line `Text "t"` on screen (-1 when absent). */
internal fun Screen.pos(t: String) = text().indexOf("Text \"$t\"\n")

internal fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content

@RunWith(RobolectricTestRunner::class)
class DrawerSessionsTest {
    private val gw get() = TestGateway.gw

    private fun Screen.createWorkspace(name: String) {
        tapIcon("workspace_add")
        type("Folder name, e.g. my-project", name)
        tap("Create", exact = true)
        waitText("Text \"$name\"")
    }

    /** Jobs 7 and 10: sessions listed under their workspace or ungrouped, flat on request; a new session inside a workspace. */
    @Test
    fun sessionsGroupedByWorkspaceOrFlatAndNewSessionInWorkspace() {
        val s = TestGateway.launchLoggedIn()
        s.openDrawer()
        s.createWorkspace("ws-list")
        assertTrue(s.has("No sessions in this workspace yet"))
        s.tapIcon("new_session", near = "ws-list")
        s.waitUntil("the new session") { gw.rpcs("session/create").lastOrNull()?.s("workspaceId") != null && s.has("Text \"新会话\"") }
        s.send("alpha topic")
        s.tapIcon("new_session")
        s.waitUntil("a blank session") { s.has("Start a conversation") }
        s.send("beta topic")
        s.openDrawer()
        s.waitUntil("both sessions grouped") { s.pos("ws-list") in 0 until s.pos("alpha topic") && s.pos("Ungrouped") in 0 until s.pos("beta topic") }
        assertTrue(s.pos("alpha topic") < s.pos("Ungrouped"))

        s.tapIcon("view_options")
        s.tap("Single list")
        s.waitGone("Text \"Ungrouped\"")
        assertTrue(s.has("Text \"alpha topic\"") && s.has("Text \"beta topic\"") && !s.has("Text \"ws-list\""))
        assertEquals("Flat", AppHost.context().getSharedPreferences("brasavex", 0).getString("sk-session-group", null))
        s.tapIcon("view_options")
        s.tap("By workspace")
        s.waitText("Text \"Ungrouped\"")
    }

    /** Job 11: rename, fork, archive and delete through the long-press menu. */
    @Test
    fun longPressMenuRenamesForksArchivesAndDeletes() {
        val s = TestGateway.launchLoggedIn()
        s.tapIcon("new_session")
        s.waitUntil("a blank session") { s.has("Start a conversation") }
        s.send("gamma topic")
        s.openDrawer()
        s.longPress("gamma topic", exact = true)
        s.tap("改名", exact = true)
        s.type("gamma topic", "renamed gamma")
        s.tap("保存", exact = true)
        s.waitText("Text \"renamed gamma\"")
        assertEquals("renamed gamma", gw.rpcs("session/rename").last().s("title"))

        s.longPress("renamed gamma", exact = true)
        s.tap("分支一条新会话", exact = true)
        s.tap("分支", exact = true)
        s.waitText("Text \"renamed gamma (fork)\"")
        val child = gw.received().last { it.name == "session/fork" }
        s.waitUntil("the fork to open") { BrasaVex.currentSession.value != child.params?.s("sessionId") && s.has("收到：「gamma topic」") }

        s.longPress("renamed gamma (fork)", exact = true)
        s.tap("归档", exact = true)
        s.tap("归档", exact = true)
        s.waitText("Text \"Archived\"")
        assertFalse(s.has("Text \"renamed gamma (fork)\""))

        s.longPress("renamed gamma", exact = true)
        s.tap("删除会话", exact = true)
        s.tap("删除", exact = true)
        s.waitGone("Text \"renamed gamma\"\n")
        assertEquals(child.params?.s("sessionId"), gw.rpcs("session/delete").last().s("sessionId"))
    }

    /** Job 12: create, rename, move up/down by exactly one place, delete. */
    @Test
    fun workspacesCreateRenameMoveAndDelete() {
        val s = TestGateway.launchLoggedIn()
        s.openDrawer()
        for (n in listOf("w-one", "w-two", "w-three")) s.createWorkspace(n)
        fun order() = listOf("w-one", "w-two", "w-three", "w-2").filter { s.pos(it) >= 0 }.sortedBy { s.pos(it) }
        assertEquals(listOf("w-one", "w-two", "w-three"), order())

        s.longPress("w-three", exact = true)
        assertFalse(s.has("Move down"))
        s.tap("Move up")
        s.waitUntil("w-three one place up") { order() == listOf("w-one", "w-three", "w-two") }
        s.longPress("w-one", exact = true)
        s.tap("Move down")
        s.waitUntil("w-one one place down") { order() == listOf("w-three", "w-one", "w-two") }

        s.longPress("w-two", exact = true)
        s.tap("Rename", exact = true)
        s.type("w-two", "w-2")
        s.tap("Save", exact = true)
        s.waitUntil("the new name") { order() == listOf("w-three", "w-one", "w-2") }

        s.longPress("w-2", exact = true)
        s.tap("Delete workspace", exact = true)
        s.tap("Delete", exact = true)
        s.waitUntil("the workspace to go") { order() == listOf("w-three", "w-one") }
    }

    /** Job 8: drawer search finds a session by its title and by a message's content, and opens it. */
    @Test
    fun searchFindsTitleAndMessageContent() {
        val s = TestGateway.launchLoggedIn()
        s.tapIcon("new_session")
        s.waitUntil("a blank session") { s.has("Start a conversation") }
        s.send("zebra crossing")
        s.send("where the quokka sleeps")
        s.tapIcon("new_session")
        s.waitUntil("a blank session") { s.has("Start a conversation") }
        s.openDrawer()
        s.tapIcon("search")
        s.type("搜索会话", "quokka")
        s.waitUntil("the content hit") { s.has("Text \"消息内容\"") && s.text().contains(Regex("Text \"[^\"]*where the quokka sleeps")) }
        assertEquals("quokka", gw.rpcs("session/search").last().s("query"))
        s.type("quokka", "ZEBRA")
        s.waitText("Text \"标题匹配\"")
        s.tap("zebra crossing", exact = true)
        s.waitGone("Text \"标题匹配\"")
        s.waitText("收到：「where the quokka sleeps」")
    }
}
