package com.brasavex.app

import com.brasavex.app.model.ModelRouteCache
import com.brasavex.app.model.ThumbGate
import com.brasavex.app.platform.FileIntake
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import com.brasavex.app.session.DraftRecoveryBox
import com.brasavex.app.session.SessionListCache
import com.brasavex.app.session.SessionStore
import com.brasavex.app.session.UploadProgress
import com.brasavex.app.session.UploadQueueProgress
import com.brasavex.app.sync.SkCounter
import com.brasavex.app.sync.SkLock
import com.brasavex.app.sync.newUuidV4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

object BrasaVex {
    @Volatile
    internal var gwsid: String? = null
    private var loginOwnerId: String? = null
    @Volatile
    internal var logoutInProgress = false
    internal var reconnectJob: Job? = null

    /** 停止标记；startReconnectLoop 启动新循环时复位。 */
    @Volatile
    internal var stopping = false

    /** 描述流活动锚点，由 noteStreamActivity 更新。 */
    internal var streamAnchorMs: Long = 0L
    internal var streamAnchorSid: String? = null
    private var streamWatchJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val store = SessionStore()

    // resetStore 每次自增。
    private val sessionEpoch = SkCounter(0L)
    private val authLock = SkLock()

    var hostCwd: String = "~"
        private set
    internal var streamLastDesc = "-"
    internal val modelRouteOk = ModelRouteCache()

    /** 草稿恢复箱；resetStore 时清空。 */
    private val draftBox = DraftRecoveryBox()

    /** 待发送的附件。 */
    internal val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    /** id→缩略图引用。 */
    internal val _thumbs = MutableStateFlow<Map<String, String>>(emptyMap())
    internal val thumbGate = ThumbGate()
    internal val thumbLock = SkLock()
    private val thumbHeld = LinkedHashMap<String, String>()

    /** 上传在途 id 集合。 */
    internal val _uploadsInFlight = MutableStateFlow<List<String>>(emptyList())
    /** 每个 id 的上传进度。 */
    internal val _uploadProgress = MutableStateFlow<Map<String, UploadProgress>>(emptyMap())
    /** 队列级进度。 */
    internal val _uploadQueue = MutableStateFlow(UploadQueueProgress())

    /** 上传错误提示文案（空=无）。 */
    private val _uploadError = MutableStateFlow("")

    /** 批量上传失败回执。 */
    private val _uploadFailed = MutableStateFlow<List<UploadFailure>>(emptyList())

    /** 登录档案提交器：登录身份与 owner id 一次提交，失败返回 null。 */
    internal fun commitLoginOwner(cookie: String): String? = runCatching {
        val previousCookie = prefs.get("sk-gwsid")
        // The stored owner id is reused only when it is already set and the incoming cookie equals
        // the saved one; any other login gets a fresh UUID. Both keys are committed in one call so
        // they cannot disagree.
        val owner = loginOwnerId?.takeIf { previousCookie == cookie } ?: newUuidV4()
        prefs.commitAll(
            mapOf("sk-gwsid" to cookie, "sk-login-owner-id" to owner),
            emptyList(),
        )
        owner
    }.getOrNull()

    /** 清空当前账号的全部会话、附件与上传状态。 */
    internal fun resetStore() {
        sessionEpoch.incrementAndGet()
        loginOwnerId = null
        // A missing callback is skipped, and a throwing one is swallowed so the rest of the reset
        // still runs.
        runCatching { accountInvalidated?.invoke() }
        draftBox.clear()
        store.clearAll()
        _attachments.value = emptyList()
        _thumbs.value = emptyMap()
        // The gate and the held thumbnails are cleared under the same lock, so other holders of
        // thumbLock never see one reset without the other.
        thumbLock.run {
            thumbGate.reset()
            thumbHeld.clear()
        }
        modelRouteOk.invalidateAll()
        _uploadsInFlight.value = emptyList()
        _uploadProgress.value = emptyMap()
        _uploadQueue.value = UploadQueueProgress()
        _uploadError.value = ""
        _uploadFailed.value = emptyList()
        FileIntake.discard()
        hostCwd = "~"
    }

    /** 已登录且未在登出时启动重连循环；已有活动循环则不重复启动。 */
    internal fun startReconnectLoop() {
        authLock.run {
            // `isActive != true` also accepts a null or finished job, so a loop that has ended can
            // be restarted, but a running one is never duplicated.
            if (!logoutInProgress && gwsid != null && reconnectJob?.isActive != true) {
                // Cleared before launching so the new loop does not see a stop flag left over from
                // the previous one.
                stopping = false
                reconnectJob = scope.launch { reconnectLoop() }
            }
        }
    }

    /** 连接就绪后：刷新当前会话历史、拉取会话列表，没有当前会话时自动打开一个。 */
    internal suspend fun afterReady() {
        markStartup("已连接")
        flushHeldThumbs()
        measureLatency()
        runCatching {
            // Launched separately so the list fetch below does not wait for this history load.
            store.currentSession.value?.let { sid ->
                scope.launch { loadHistory(sid, "afterReady-current") }
            }
            val resp = rpc.call("session/list", buildJsonObject {})
            // A missing items field is treated as an empty list.
            val items = resp.arr("items") ?: emptyList()
            println("[SK] session/list items=${items.size} blank=${items.count { it.bln("blank") == true }}")
            store.replaceSessions(items)
            SessionListCache.save(items, accountScope())
            markStartup("列表就绪")
            if (store.currentSession.value == null) {
                // 优先打开非空白会话，否则取第一个
                val first = store.sessions.value.firstOrNull { !it.blank } ?: store.sessions.value.firstOrNull()
                if (first != null) {
                    println("[SK] auto-open session")
                    store.openSession(first.sessionId)
                    // Unlike the current-session case above, this history load is awaited before
                    // afterReady returns.
                    loadHistory(first.sessionId, "afterReady-first")
                } else {
                    println("[SK] no session to open")
                }
            }
        }.onFailure { println("[SK] afterReady failed: ${it::class.simpleName}") }
    }

    /** 记录流活动并确保 watcher 在运行。 */
    private fun noteStreamActivity(sid: String, desc: String) {
        streamAnchorMs = nowMs()
        streamAnchorSid = sid
        streamLastDesc = desc
        // Only one watcher runs at a time; later calls just move the anchor it reads.
        if (streamWatchJob?.isActive == true) return
        streamWatchJob = scope.launch { watchStreamActivity() }
    }

    /** 判断推送是否属于需要处理的方法/事件类型。 */
    private fun isInteresting(method: String, params: JsonObject): Boolean = when (method) {
        "session/assistant-stream" -> params.obj("frame")?.str("type") in setOf("start", "end", "error")
        "session/event" -> when (params.obj("event")?.str("type")) {
            "request/header", "session/error", "turn/start", "todo/write", "request/context",
            "tool/call", "system/message", "subagent/descriptor", "tool/result", "assistant/attempt",
            "error", "turn/end", "user/message", "agent/inbox/spliced", "step/end", "step/start",
            "assistant/message" -> true
            else -> false
        }
        "session/jobs", "subagent/started", "subagent/finished",
        "question/requested", "question/resolved" -> true
        else -> false
    }
}
