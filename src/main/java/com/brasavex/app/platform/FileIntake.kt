package com.brasavex.app.platform

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.brasavex.app.net.SkAndroid
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * 其他应用分享进来的文件（SEND / SEND_MULTIPLE）：宿主把 content URI 编成 entries JSON
 * （`[{"uri","name","size","mime"}]`）交给页面，经 [HostIntakeBridge] 入队；
 * 主页面就绪后 [drain] 取走，加入上传队列。入队时记下当时的用户名，[drain] 只交给同一账号
 * （入队时未登录的交给下一个取用的账号）；账号重置时 [discard] 清空。
 */
object FileIntake {
    private const val TAG = "SK-Intake"
    private class Entry(val owner: String, val file: PickedFile)

    private val lock = Any()
    private val pending = ArrayList<Entry>()
    private var skipped = 0

    /** 分享 URI → entries JSON（宿主侧调用）。 */
    fun entriesJson(context: Context, uris: List<Uri>): String = buildJsonArray {
        uris.forEach { uri ->
            val (name, size) = describe(context, uri)
            add(buildJsonObject {
                put("uri", uri.toString()); put("name", name); put("size", size)
                context.contentResolver.getType(uri)?.let { put("mime", it) }
            })
        }
    }.toString()

    /** 解析 entries JSON 入队，记在 [owner] 名下。 */
    fun enqueue(entriesJson: String, owner: String) {
        val arr = runCatching { Json.parseToJsonElement(entriesJson) as? JsonArray }.getOrNull() ?: return
        val ctx = SkAndroid.context
        synchronized(lock) {
            arr.forEach { e ->
                val o = e as? JsonObject
                val uri = o?.get("uri")?.jsonPrimitive?.contentOrNull?.let(Uri::parse)
                if (uri == null) { skipped++; return@forEach }
                val name = o["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "file"
                val size = o["size"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: -1L
                val mime = o["mime"]?.jsonPrimitive?.contentOrNull
                pending.add(Entry(owner, pickedFromUri(ctx, uri, name, size, mime)))
            }
        }
        Log.i(TAG, "enqueue ${arr.size} pending=${pending.size}")
    }

    /** 取走归 [username]（或入队时未登录）的文件；[IntakeBatch.note] 报告无法读取而跳过的个数。 */
    fun drain(username: String): IntakeBatch = synchronized(lock) {
        if (pending.isEmpty() && skipped == 0) return IntakeBatch(emptyList(), "")
        val mine = pending.filter { it.owner.isEmpty() || it.owner == username }
        pending.removeAll(mine.toSet())
        val note = if (skipped > 0) "有 $skipped 个分享内容无法读取，已跳过" else ""
        skipped = 0
        IntakeBatch(mine.map { it.file }, note)
    }

    /** 清空所有未取走的分享。 */
    fun discard() = synchronized(lock) {
        pending.clear()
        skipped = 0
    }

    /** URI 的显示名与大小（未知为 -1）。 */
    fun describe(context: Context, uri: Uri): Pair<String, Long> {
        var name = uri.lastPathSegment ?: "file"
        var size = -1L
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !c.isNull(it) }?.let { name = c.getString(it) }
                    c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let { size = c.getLong(it) }
                }
            }
        }
        return name to size
    }

    /** content URI → [PickedFile]：read(limit, onProgress) 读全部字节，超过 limit 抛 IOException。 */
    fun pickedFromUri(context: Context, uri: Uri, name: String, size: Long, mime: String?): PickedFile =
        PickedFile(name, size, { limit, onProgress ->
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("打不开 $name")
            input.use {
                val out = ByteArrayOutputStream(if (size in 1..limit) size.toInt() else 64 * 1024)
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = it.read(buf)
                    if (n < 0) break
                    done += n
                    if (done > limit) throw IOException("$name 超过 ${limit / 1024 / 1024} MB 上限")
                    out.write(buf, 0, n)
                    onProgress(done, if (size > 0) size else done)
                }
                out.toByteArray()
            }
        }, mime)
}
