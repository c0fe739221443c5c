package com.brasavex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesExploreTest {
    val out = File("/tmp/files-scratch/explore.txt").also { it.writeText("") }
    fun dump(tag: String, s: Screen) { out.appendText("=====$tag\n" + s.text() + "\n") }
    fun stage(tag: String, f: () -> Unit) { try { f() } catch (t: Throwable) { out.appendText("!!!!! $tag: $t\n") } }

    @Test
    fun explore() {
        File(TestGateway.workspace, "notes.txt").writeText("alpha\nbeta\n")
        File(TestGateway.workspace, "sub").mkdirs(); File(TestGateway.workspace, "sub/inner.txt").writeText("inner")
        File(TestGateway.workspace, "Makefile").writeText("# make\nall:\n")
        val s = TestGateway.launchLoggedIn()
        stage("new") { s.tap("ic_new_session"); s.waitUntil("session") { BrasaVex.currentSession.value != null }; dump("NEW", s) }
        stage("pick") {
            s.tap("ic_plus")
            val r = shadowOf(s.activity).nextStartedActivityForResult
            out.appendText("picker: ${r?.intent} req=${r?.requestCode}\n")
            val f = File(AppHost.context().filesDir, "pick.txt"); f.writeText("hello attach")
            val png = File(AppHost.context().filesDir, "dot.png"); png.writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0, 0, 0, 0))
            val data = Intent().setData(Uri.fromFile(f))
            data.clipData = android.content.ClipData.newRawUri("", Uri.fromFile(f)).also { it.addItem(android.content.ClipData.Item(Uri.fromFile(png))) }
            shadowOf(s.activity).receiveResult(r.intent, Activity.RESULT_OK, data)
            AppHost.idle(3000)
            dump("PICKED", s)
            out.appendText("rpcs upload=${TestGateway.gw.rpcs("files/upload")} begin=${TestGateway.gw.rpcs("files/uploadBegin")}\n")
        }
        stage("send") { s.type("Message BrasaVex", "write out.txt hello there"); s.enter("write out.txt"); AppHost.idle(4000); dump("SENT", s) }
        stage("ref") { s.type("Message BrasaVex", "see @note"); AppHost.idle(2000); dump("REF", s) }
        stage("drawer") { s.type("see @note", ""); s.tap("ic_menu"); AppHost.idle(500); dump("DRAWER", s); s.tap("Files"); AppHost.idle(2000); dump("FILES", s) }
        stage("tap txt") { s.tap("notes.txt"); AppHost.idle(2000); dump("PREVIEW", s); s.back(); dump("AFTERBACK", s) }
        stage("longpress") { s.longPress("notes.txt"); AppHost.idle(500); dump("MENU", s) }
        s.back(); s.back(); s.back()
        stage("skills") { s.tap("ic_menu"); AppHost.idle(300); s.tap("Skills"); val p = s.openedPage(); AppHost.idle(2000); dump("SKILLS", p) }
    }
}
