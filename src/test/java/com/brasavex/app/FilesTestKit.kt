package com.brasavex.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import com.brasavex.example.Screen
import com.tencent.kuikly.core.base.ClickParams
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.Event
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ImageView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

/**
 * Test kit for the file jobs: another app's documents (what a picker or a share hands over:
 * content:// URIs with a display name and size), the picker's answer, a real PNG, and taps on
 * unlabelled controls (a chip's close icon, a menu row whose label the code leaves blank).
 */
object Docs {
    const val AUTHORITY = "org.example.docs"
    val dir: File by lazy { Files.createTempDirectory("docs").toFile() }

    /**
     * Registers the provider (once per test: Robolectric resets providers) and returns the file's URI.
     * Its bytes are streamed through Robolectric's resolver (a provider's ParcelFileDescriptor cannot
     * be read on the app's background threads under Java 17 modules).
     */
    fun uri(name: String): Uri {
        Robolectric.setupContentProvider(Provider::class.java, AUTHORITY)
        val uri = Uri.parse("content://$AUTHORITY/$name")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { File(dir, name).inputStream() }
        return uri
    }

    fun write(name: String, bytes: ByteArray): Uri = File(dir, name).writeBytes(bytes).let { uri(name) }

    class Provider : ContentProvider() {
        private fun file(uri: Uri) = File(dir, uri.lastPathSegment.orEmpty())
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? {
            val f = file(uri).takeIf { it.isFile } ?: return null
            return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(f.name, f.length())) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}

/** A small real PNG. */
fun pngBytes(w: Int = 4, h: Int = 3): ByteArray = ByteArrayOutputStream().also {
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()

/** The system picker (request 82, started by this MainActivity) answers with [uris]. */
fun Screen.answerPicker(vararg uris: Uri) {
    val req = shadowOf(activity).nextStartedActivityForResult ?: error("no picker was started; screen:\n" + text())
    check(req.requestCode == 82 && req.intent.action == Intent.ACTION_OPEN_DOCUMENT) { "started ${req.intent}" }
    val data = Intent().setData(uris[0])
    if (uris.size > 1) data.clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
    shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, data)
    com.brasavex.example.AppHost.idle(300)
}

private fun Screen.node(text: String): DeclarativeBaseView<*, *> =
    delegator.findView(text) ?: throw AssertionError("no \"$text\"; screen:\n" + text())

private fun fire(v: DeclarativeBaseView<*, *>, name: String = Event.CLICK): Boolean =
    v.krEvent.krHas(name) && v.krEvent.krFire(name, ClickParams())

/** Taps the icon [icon] in the nearest enclosing row of [anchor] that has one (e.g. a chip's close). */
fun Screen.tapIconNear(anchor: String, icon: String) {
    fun find(v: DeclarativeBaseView<*, *>): DeclarativeBaseView<*, *>? {
        if (v is ImageView && (v.krAttr.krProps["src"] as? String).orEmpty().contains(icon)) return v
        return (v as? ViewContainer<*, *>)?.krChildren?.firstNotNullOfOrNull { find(it) }
    }
    var p: DeclarativeBaseView<*, *>? = node(anchor)
    while (p != null) {
        var img = find(p)
        while (img != null) { if (fire(img)) { com.brasavex.example.AppHost.idle(200); return }; img = img.krParent }
        p = p.krParent
    }
    throw AssertionError("no $icon near \"$anchor\"; screen:\n" + text())
}

/** Taps the menu row [offset] places after the row holding [label] (rows whose label the code leaves blank). */
fun Screen.tapRowAfter(label: String, offset: Int) {
    var row: DeclarativeBaseView<*, *> = node(label)
    while (!row.krEvent.krHas(Event.CLICK)) row = row.krParent ?: error("no row")
    val rows = row.krParent!!.krChildren
    check(fire(rows[rows.indexOf(row) + offset]))
    com.brasavex.example.AppHost.idle(200)
}

/** Taps the last view (in drawing order, i.e. the topmost) whose text is exactly [text]. */
fun Screen.tapLast(text: String) = lastFire(text, Event.CLICK)

/** Long-presses the topmost view whose text is exactly [text]. */
fun Screen.longPressLast(text: String) = lastFire(text, Event.LONG_PRESS)

private fun Screen.lastFire(text: String, event: String) {
    val v = delegator.allNodes().lastOrNull { (it as? com.tencent.kuikly.core.views.TextView)?.krText == text }
        ?: throw AssertionError("no \"$text\"; screen:\n" + text())
    delegator.fireUp(v, event, ClickParams())
    com.brasavex.example.AppHost.idle(200)
}

/** Opens the drawer (the page may still be catching up with a fresh connection). */
fun Screen.openDrawer(item: String) = waitUntil("the drawer") { tap("ic_menu"); has(item) }
