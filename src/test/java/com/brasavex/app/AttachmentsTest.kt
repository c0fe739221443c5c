package com.brasavex.app

import android.content.Intent
import com.brasavex.app.platform.PickedFile
import com.brasavex.app.session.drainPickedFiles
import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Jobs 23 (attach files to a prompt) and 37 (files shared from another app). */
@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {
    private val gw get() = TestGateway.gw

    private fun Screen.openNewSession() {
        val before = BrasaVex.currentSession.value
        tap("ic_new_session")
        waitUntil("a new session") { BrasaVex.currentSession.value.let { it != null && it != before } }
    }

    /** The stand-in's record of [method] for the current session. */
    private fun mine(method: String) = gw.rpcs(method).filter { it["sessionId"]?.jsonPrimitive?.content == BrasaVex.currentSession.value }

    private fun names(method: String) = mine(method).map { it["name"]?.jsonPrimitive?.content }

    @Test
    fun attachUploadsInlineOrChunkedRetriesRemovesAndSendsWithThumbnail() {
        val s = TestGateway.launchLoggedIn()
        s.openNewSession()
        val chunks0 = gw.rpcs("files/uploadChunk").size
        val finish0 = gw.rpcs("files/uploadFinish").size
        val shot = Docs.write("shot.png", pngBytes())
        val big = Docs.write("big.bin", ByteArray(700_000) { (it % 251).toByte() })
        val note = Docs.write("note.txt", "small note".toByteArray())
        val fake = Docs.write("fake.png", "not an image".toByteArray())
        val late = Docs.uri("late.txt") // not readable yet
        s.tap("ic_plus")
        s.answerPicker(shot, big, note, fake, late)
        s.waitText("重试失败 1 项")
        s.waitUntil("uploads to finish") {
            names("files/upload").containsAll(listOf("note.txt", "fake.png")) && gw.rpcs("files/uploadFinish").size == finish0 + 2
        }

        // Images go chunked with their media type (by magic bytes: fake.png is not one); other files
        // inline up to 665 600 B, chunked above it, in pieces of at most maxChunkBytes/4*3 raw bytes
        // (262 144 → 196 608: 4 for big.bin, 1 for shot.png).
        val begins = mine("files/uploadBegin").associateBy { it["name"]!!.jsonPrimitive.content }
        assertEquals("image/png", begins["shot.png"]!!["mediaType"]!!.jsonPrimitive.content)
        assertEquals("image", begins["shot.png"]!!["kind"]!!.jsonPrimitive.content)
        assertEquals(null, begins["big.bin"]!!["kind"])
        assertEquals(listOf("note.txt", "fake.png"), names("files/upload"))
        assertEquals(5, gw.rpcs("files/uploadChunk").size - chunks0)
        assertTrue(s.text().contains("读取文件失败（late.txt）"))

        // The document becomes readable: retry uploads it; then the note is taken off again.
        File(Docs.dir, "late.txt").writeText("now here")
        s.tap("重试失败 1 项")
        s.waitGone("重试失败")
        s.waitUntil("the retried upload") { names("files/upload").contains("late.txt") }
        s.waitText("late.txt")
        s.tapIconNear("note.txt", "ic_close")
        s.waitGone("note.txt")

        s.type("Message BrasaVex", "look at these")
        s.enter("look at these")
        s.waitText("收到：「look at these」")
        val content = gw.rpcs("session/prompt").last()["content"] as JsonArray
        val types = content.map { (it as JsonObject)["type"]!!.jsonPrimitive.content }
        assertEquals(listOf("text", "image", "file", "file", "file"), types)
        // The sent message shows the image as a thumbnail from its local copy, the others as cards.
        assertTrue(s.text().contains(Regex("Image src=file://\\S*/shot.png")))
        assertTrue(s.has("big.bin") && s.has("late.txt") && !s.has("note.txt"))
        s.tap("/shot.png")
        s.waitText("Text \"PNG\"")
        assertTrue(s.has("打开方式"))
    }

    /** A drain whose coroutine is cancelled mid-read ends there: neither that file nor the next is reported as failed. */
    @Test
    fun aCancelledDrainReportsNoFailures() = runBlocking {
        val reading = CountDownLatch(1)
        val release = CountDownLatch(1)
        val files = listOf("a.txt", "b.txt").map { PickedFile(it, 1, { _, _ -> reading.countDown(); release.await(); byteArrayOf(1) }) }
        val errors = mutableListOf<String>()
        val job = launch(Dispatchers.Default) {
            drainPickedFiles(files, { false }, { f, stage, _ -> errors += "${f.name} $stage" }, {}) { _, _ -> }
        }
        reading.await(); job.cancel(); release.countDown(); job.join()
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun imageThumbnailsOfLoadedHistoryAreFetchedFromTheServer() {
        val s = TestGateway.launchLoggedIn()
        s.openNewSession()
        s.tap("ic_plus")
        s.answerPicker(Docs.write("thumb.png", pngBytes(8, 6)))
        s.waitUntil("the image attached") { s.text().contains(Regex("Image src=file://\\S*/thumb.png")) }
        s.type("Message BrasaVex", "thumb check"); s.enter("thumb check")
        s.waitText("收到：「thumb check」")
        // After logging in again nothing is cached for the session: its history comes from the server.
        val logouts = gw.received().count { it.name == "POST /logout" }
        s.openDrawer("Quit"); s.tap("Quit")
        s.waitUntil("the logout") { s.has("登录 / Sign In") && gw.received().count { it.name == "POST /logout" } > logouts }
        AppHost.idle(500)
        s.logIn()
        s.waitText("ic_menu")
        s.openDrawer("Quit"); s.tapLast("thumb check")
        s.waitUntil("the thumbnail") { s.text().contains(Regex("Image src=file://\\S*/att-\\S*.png")) }
        assertTrue(mine("session/attachment").isNotEmpty())
    }

    @Test
    fun filesSharedFromAnotherAppBecomeAttachments() {
        TestGateway.launchLoggedIn().openNewSession()
        val a = Docs.write("shared-a.txt", "from another app".toByteArray())
        val b = Docs.write("shared-b.png", pngBytes())
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(a, b))
        val s = AppHost.launch(share)
        s.waitText("已加入 2 个附件")
        s.waitUntil("both uploaded") { names("files/upload").contains("shared-a.txt") && names("files/uploadBegin").contains("shared-b.png") }
        s.waitText("shared-a.txt")
        s.type("Message BrasaVex", "shared ones"); s.enter("shared ones")
        s.waitText("收到：「shared ones」")
        assertEquals(3, (gw.rpcs("session/prompt").last()["content"] as JsonArray).size)
    }
}
