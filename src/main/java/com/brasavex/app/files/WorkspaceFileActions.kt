package com.brasavex.app.files

import com.brasavex.app.net.GatewayHttp
import com.brasavex.app.protocol.RpcException
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Extract the relative path of a session cwd under hostCwd.
 * Returns null when the session isn't under hostCwd, when either path is empty,
 * or when both paths are equal.
 */
internal fun sessionPathRelativeTo(sessionCwd: String, hostCwd: String): String? {
    val ws = sessionCwd.trimEnd(*charArrayOf())
    val host = hostCwd.trimEnd(*charArrayOf())
    // Empty inputs or identical paths yield no relative path.
    if (ws.isEmpty() || host.isEmpty() || ws == host) return null
    val prefix = "$host/"
    if (!ws.startsWith(prefix)) return null
    val rel = ws.removePrefix(prefix)
    return rel.takeIf { it.isNotEmpty() }
}

/**
 * Workspace file read/download/list actions.
 */
class WorkspaceFileActions(
    private val call: suspend (String, JsonObject) -> JsonObject,
    private val http: GatewayHttp,
    private val isReady: () -> Boolean,
    private val credential: () -> String?,
) {

    companion object {
        const val NO_WORKSPACE_HINT =
            "这个会话的工作区目录不存在（新会话可能还没建工作区，或临时目录被清理）——可以点重试，或换一个有工作区的会话"
    }

    /**
     * Result of one windowed read; offset is the server-reported window start, or the requested
     * one when the reply lacks it, and error is empty on success and otherwise set, with eof
     * forced to true.
     */
    data class Text(
        val text: String,
        val lines: Int,
        val offset: Int,
        val eof: Boolean,
        val error: String = "",
    )

    /**
     * Each item is (name, size, isDirectory); size falls back to 0 and isDirectory is true only
     * for entries whose type is exactly "directory".
     */
    data class Listing(
        val items: List<Triple<String, Long, Boolean>> = emptyList(),
        val truncated: Boolean = false,
        val error: String = "",
    )

    /** Windowed text read via files/read. Failures are returned in [Text.error]. */
    suspend fun readText(
        sessionId: String,
        path: String,
        offset: Int = 1,
    ): Text {
        /**
         * Returning eof = true with the error tells a paging caller there is nothing more to
         * fetch.
         */
        if (!isReady()) return Text("", 0, offset, true, "未连接")
        return try {
            val res = call(
                "files/read",
                buildJsonObject {
                    put("sessionId", sessionId)
                    put("path", path)
                    put("offset", offset)
                },
            )
            Text(
                text = str(res, "text") ?: "",
                lines = (res["lines"]?.toString()?.toIntOrNull()) ?: 0,
                offset = (res["offset"]?.toString()?.toIntOrNull()) ?: offset,
                eof = res["eof"]?.toString() == "true",
            )
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation is not turned into an
            // error string.
            throw e
        } catch (e: Exception) {
            Text("", 0, offset, true, friendlyError(e.message))
        }
    }

    /**
     * Download a workspace file via a files/ticket and the gateway HTTP download.
     * Returns (localPath, error). Honors cancellation via [cancellation].
     */
    suspend fun download(
        sessionId: String,
        path: String,
        cancellation: Job? = null,
    ): Pair<String?, String> {
        if (!isReady()) return null to "未连接"
        // A missing credential fails fast, before any ticket is requested.
        val gid = credential() ?: return null to "未登录"
        return try {
            // Cancellation is checked before and after each suspending step; checkActive throws
            // CancellationException, which the catch below rethrows instead of mapping to an
            // error.
            checkActive(cancellation)
            val ticketRes = call(
                "files/ticket",
                buildJsonObject {
                    put("sessionId", sessionId)
                    put("path", path)
                },
            )
            checkActive(cancellation)
            // Without a ticket there is nothing to pass to the HTTP download, so the method stops
            // here.
            val ticket = str(ticketRes, "ticket") ?: return null to "取票失败"
            val name = path.substringAfterLast('/')
            // Cache key built from session, path and ticket.
            val cacheKey = "workspace:$sessionId:$path:$ticket"
            val res = http.downloadFile(
                gwsid = gid,
                ticket = ticket,
                name = name,
                cacheKey = cacheKey,
                cancellation = cancellation,
            )
            checkActive(cancellation)
            val localPath = res.path
            if (localPath == null) {
                // An empty error from the HTTP layer is replaced by a generic download-failed
                // message so the caller always gets text when the path is null.
                null to res.error.ifEmpty { "下载失败" }
            } else {
                localPath to ""
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null to friendlyError(e.message)
        }
    }

    private fun checkActive(cancellation: Job?) {
        if (cancellation != null && !cancellation.isActive) {
            throw CancellationException("预览已取消")
        }
    }

    /** File browser listing via files/list. */
    suspend fun list(
        sessionId: String,
        path: String = "",
        sessionCwd: String = "",
        hostCwd: String = "",
    ): Listing {
        if (!isReady()) return Listing(error = "未连接")
        // isBlank means a whitespace-only path is also treated as the root.
        val isRoot = path.isBlank()
        // Root listing walks an ordered ladder: "" first, then no path, then "."
        // (workspace root aliases), and finally the session cwd relative to the
        // host cwd when one can be derived.
        val ladder: List<String?> = if (isRoot) {
            buildList {
                add("")
                add(null) // workspace root (no path)
                add(".")
                // This rung is added only when the helper returns non-null.
                sessionPathRelativeTo(sessionCwd, hostCwd)?.let { add(it) }
            }.also { println("[SK] files/list root sessionCwd='$sessionCwd' hostCwd='$hostCwd' ladder=$it") }
        } else listOf(path)
        var last: Attempt? = null
        for (p in ladder) {
            // Rungs run strictly in order and the first success wins, so "" is always tried before
            // the path-less request and ".".
            val a = listOnce(sessionId, p)
            last = a
            if (a.ok) {
                // Logs only when a fallback rung, not the first, succeeded.
                if (p != ladder.first()) println("[SK] files/list root ok via path=$p")
                return a.listing
            }
            // Only not-found failures move on to the next rung; any other failure
            // won't be cured by path variants, so stop walking the ladder and
            // surface the friendly mapped error.
            val notFound = a.code == "file-not-found" ||
                a.raw.contains("directory not found")
            if (!notFound) return a.listing.copy(error = friendlyError(a.raw, a.code))
        }
        // A root not-found usually means the session's working directory is gone:
        // name it and offer the fix (switch session or ask the agent to recreate it).
        val final = last ?: return Listing(error = "读取失败")
        val rootNotFound = final.code == "file-not-found" ||
            final.raw.contains("directory not found")
        // Root not-found with a known session cwd names that directory; without it the generic
        // hint is used; any non-root failure goes through friendlyError.
        val err = when {
            isRoot && rootNotFound && sessionCwd.isNotBlank() ->
                "这个会话的工作目录 $sessionCwd 在服务器上已不存在（临时目录会被清理）" +
                    "——换一个有工作区的会话，或在这个会话里让 agent 重新创建它"
            isRoot && rootNotFound ->
                // No session cwd to name: show the generic empty-state hint.
                NO_WORKSPACE_HINT
            else -> friendlyError(final.raw, final.code)
        }
        return final.listing.copy(error = err)
    }

    private suspend fun listOnce(sessionId: String, path: String?): Attempt {
        return try {
            val res = call(
                "files/list",
                buildJsonObject {
                    put("sessionId", sessionId)
                    // A null path omits the key entirely, which the server may treat differently
                    // from an empty string.
                    if (path != null) put("path", path)
                },
            )
            // Entries without a name are dropped rather than failing the whole listing.
            val items = arr(res, "entries")?.mapNotNull { e ->
                val name = str(e, "name") ?: return@mapNotNull null
                Triple(name, lng(e, "size") ?: 0L, str(e, "type") == "directory")
            } ?: emptyList()
            Attempt(Listing(items, res["truncated"]?.toString() == "true"), true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Log the cause, not just a toast string.
            val code = (e as? RpcException)?.code ?: ""
            println("[SK] files/list failed: ${e::class.simpleName} path=$path code='$code'")
            Attempt(
                Listing(),
                false,
                code = code,
                raw = e.message ?: "读取失败",
            )
        }
    }

    /**
     * Carries the listing plus the failure code and raw message, so list() can decide whether to
     * try the next rung before any text is localized.
     */
    private data class Attempt(
        val listing: Listing,
        val ok: Boolean,
        val code: String = "",
        val raw: String = "",
    )

    /**
     * Structured codes win over message text; an unrecognized code falls through to substring
     * matching, checked in the order written, so a message with both "file-not-found" and
     * "too-large" maps to not-found.
     */
    private fun friendlyError(message: String?, code: String = ""): String {
        // Prefer the structured gateway code.
        when (code) {
            "file-too-large" -> return "文件太大，暂不支持预览"
            "file-not-text" -> return "这是二进制文件，用图片/文档预览打开"
            "file-not-found" -> return "这个会话的工作区里没有这个目录"
            "file-forbidden" -> return "路径越界：不在这个会话的工作区内"
            "file-not-directory" -> return "目标不是目录"
            "files-unavailable" -> return "这个部署没有开启工作区文件能力"
        }
        // Fallback: message substrings.
        return when {
            message == null -> "读取失败"
            message.contains("file-not-text") -> "这是二进制文件，用图片/文档预览打开"
            message.contains("file-not-found") ->
                "文件不存在（可能已删除，或不在本会话工作区）"
            message.contains("too-large") -> "文件太大，暂不支持预览"
            message.contains("escapes the session workspace") ->
                "路径越界：只认这个会话工作区里的相对路径"
            // Keep only the part after the last ':' as the directory name.
            message.contains("directory not found") -> {
                // For "directory not found: src/app" this yields "src/app"; with nothing after the
                // colon the root label is shown, and with no colon at all the whole message is
                // kept.
                val dir = message.substringAfterLast(':').trim()
                "这个目录不在会话工作区里：" +
                    (dir.ifEmpty { "根目录" })
            }
            else -> message.take(160)
        }
    }
}
