package com.brasavex.app

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 24 ("@" references), 29 (file browser), 30 (preview), 31 (open with / share / copy path), 32 (produced files). */
@RunWith(RobolectricTestRunner::class)
class WorkspaceFilesTest {
    private val ws get() = TestGateway.workspace

    @Before
    fun files() {
        File(ws, "notes.txt").writeText("alpha\nbeta\n")
        File(ws, "docs").mkdirs(); File(ws, "docs/inner.txt").writeText("inner")
        File(ws, "Makefile").writeText("# Title\n\n- item\n")
        File(ws, "pic.png").writeBytes(pngBytes(20, 10))
        File(ws, "bin.txt").writeBytes(byteArrayOf(0, 1, 2, 3))
        File(ws, "report.docx").writeBytes(byteArrayOf(0x50, 0x4b, 3, 4))
        File(ws, "doc.pdf").writeText("%PDF-1.4\n%%EOF\n")
    }

    private fun session(): Screen = TestGateway.launchLoggedIn().apply {
        val before = BrasaVex.currentSession.value
        tap("ic_new_session")
        waitUntil("a new session") { BrasaVex.currentSession.value.let { it != null && it != before } }
    }

    private fun browser(): Screen = session().apply {
        openDrawer("Files"); tap("Files", true)
        waitText("notes.txt")
    }

    /** Sends [prompt] and waits for [reply] and the end of the turn. */
    private fun Screen.ask(prompt: String, reply: String) {
        type("Message BrasaVex", prompt); enter(prompt); waitText(reply); waitText("placeholder=\"Message BrasaVex\"")
    }

    /** The next Intent started with [action] (others, such as a permission request, are passed over). */
    private fun Screen.started(action: String): Intent {
        var found: Intent? = null
        waitUntil("an Intent $action") { found = generateSequence { nextStarted() }.firstOrNull { it.action == action }; found != null }
        return found!!
    }

    /** The file browser part of the screen (it is drawn over the chat). */
    private fun Screen.listing() = text().substringAfterLast("Text \"文件\"")

    /** Another app that views text and images and takes shares. */
    private fun installViewer() {
        val pm = shadowOf(AppHost.context().packageManager)
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.Viewer")
        pm.addActivityIfNotPresent(viewer)
        pm.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/*"); addDataType("image/*") })
        pm.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
    }

    @Test
    fun browseFoldersSizesErrorsAndReloadOnChange() {
        File(ws, "gone").mkdirs()
        val s = browser()
        assertTrue(s.listing().contains("Text \"notes.txt\"\n") && s.listing().contains("Text \"11 B\""))
        s.tap("docs", true)
        s.waitText("/docs"); s.waitText("inner.txt")
        s.tap("返回上一级")
        s.waitGone("/docs")

        File(ws, "gone").deleteRecursively()
        s.tap("gone", true)
        s.waitText("这个会话的工作区里没有这个目录")
        File(ws, "gone").mkdirs()
        s.tap("点这里重试")
        s.waitText("这个会话的工作区还没有文件")
        s.tap("返回上一级")
        s.waitText("notes.txt")

        // The agent writes a file while the browser is open: the listing reloads by itself.
        s.ask("write fresh.txt hi", "已新建 fresh.txt")
        s.waitUntil("fresh.txt in the listing") { s.listing().contains("fresh.txt") }
    }

    @Test
    fun previewTextMarkdownImagePdfAndErrors() {
        val s = browser()
        s.tap("notes.txt", true); s.waitText("alpha\nbeta"); s.back()
        s.tap("Makefile", true); s.waitText("Text \"Title\""); assertTrue(!s.has("# Title")); s.back()
        s.tap("pic.png", true)
        s.waitUntil("the image page") { s.text().contains(Regex("Image src=file://\\S*/pic.png")) }
        assertTrue(s.has("打开方式")); s.back()
        // A PDF is fetched to the device (its pages are rendered by the platform, which Robolectric lacks).
        s.tap("doc.pdf", true)
        s.waitUntil("the PDF downloaded") { s.has("Text \"PDF\"") && s.has("打开方式") }
        s.back()
        s.tap("bin.txt", true); s.waitText("这是二进制文件，用图片/文档预览打开")
    }

    @Test
    fun openWithAnotherAppShareAndCopyPath() {
        installViewer()
        val s = browser()
        s.longPressLast("notes.txt")
        s.tap("用其他应用打开")
        s.waitText("已交给系统打开")
        val view = s.started(Intent.ACTION_VIEW)
        assertEquals("text/plain", view.type)
        // The other app can read the file through the URI it was given.
        assertEquals("alpha\nbeta\n", AppHost.context().contentResolver.openInputStream(view.data!!)!!.reader().readText())

        s.longPressLast("notes.txt")
        s.tapRowAfter("用其他应用打开", 1) // share (its label is left blank)
        val chooser = s.started(Intent.ACTION_CHOOSER)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("alpha\nbeta\n", AppHost.context().contentResolver.openInputStream(stream)!!.reader().readText())
        s.longPressLast("notes.txt")
        s.tapRowAfter("用其他应用打开", 2) // copy path
        AppHost.idle(300)
        val clip = (AppHost.context().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("notes.txt", clip.getItemAt(0).text.toString())

        // Word files are not previewed in the app: a tap hands them to another app, and none takes them.
        s.tap("report.docx", true)
        s.waitText("手机里没有能打开它的应用")
    }

    @Test
    fun producedFilesSheetChipsAndPresentCards() {
        File(ws, "draft.txt").writeText("temporary")
        val s = session()
        s.ask("present notes.txt pic.png draft.txt", "已交付")
        assertTrue(s.has("产物") && s.has("11 字节"))
        s.tap("ic_folder")
        s.waitText("本会话产物"); s.waitText("3 个文件")
        s.tapLast("notes.txt")
        s.waitGone("本会话产物"); s.waitText("alpha\nbeta"); s.back()
        File(ws, "draft.txt").delete()
        s.tap("draft.txt", true)
        s.waitText("文件不存在（可能已删除，或不在本会话工作区）")
    }

    @Test
    fun atMentionSuggestsWorkspaceFilesAndOtherSessions() {
        File(ws, "zebra-notes.txt").writeText("z")
        val s = session()
        s.ask("zebra plan", "收到：「zebra plan」")
        val other = BrasaVex.currentSession.value!!
        s.tap("ic_new_session")
        s.waitUntil("another session") { BrasaVex.currentSession.value != other }
        s.type("Message BrasaVex", "compare @zebra")
        s.waitText("引用：文件 1 · 会话 1")
        assertTrue(s.has("zebra-notes.txt"))
        s.tap("zebra plan", true)
        s.waitText("compare @session:$other ")
        s.waitGone("引用：")
    }
}
