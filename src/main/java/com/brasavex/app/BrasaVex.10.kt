package com.brasavex.app

import com.brasavex.app.files.WorkspaceFileActions
import com.brasavex.app.model.ActionParsers
import com.brasavex.app.model.EffortPreference
import com.brasavex.app.model.ModelCatalog
import com.brasavex.app.model.ModelRouteCache
import com.brasavex.app.model.QuestionAnswer
import com.brasavex.app.platform.PickedFile
import com.brasavex.app.protocol.RpcException
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.currentRoute
import com.brasavex.app.protocol.firstRoute
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import com.brasavex.app.session.SessionHistoryActions
import com.brasavex.app.session.SessionStore
import com.brasavex.app.session.UploadPhase
import com.brasavex.app.session.UploadProgress
import com.brasavex.app.session.UploadQueueProgress
import com.brasavex.app.session.claimRetryableUploads
import com.brasavex.app.session.countPendingImages
import com.brasavex.app.session.isImagePick
import com.brasavex.app.sync.SkCounter
import com.brasavex.app.sync.SkLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 全局会话单例（commonMain）。
 */
object BrasaVex {

    lateinit var files: WorkspaceFileActions

    internal lateinit var history: SessionHistoryActions

    @Volatile
    private var initialized = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val store = SessionStore()

    private val sessionEpoch = SkCounter(0L)

    private val authLock = SkLock()

    val models: StateFlow<ModelCatalog> = store.models

    internal val modelRouteOk = ModelRouteCache()

    internal val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    internal val _uploadsInFlight = MutableStateFlow<List<String>>(emptyList())
    internal val _uploadProgress = MutableStateFlow<Map<String, UploadProgress>>(emptyMap())
    internal val _uploadQueue = MutableStateFlow(UploadQueueProgress(0, 0))
    private val _uploadError = MutableStateFlow("")
    private val _uploadFailed = MutableStateFlow<List<UploadFailure>>(emptyList())

    fun retryFailedUploads(sessionId: String) {
        val op = authLock.withLock { AccountOperation.capture { accountNow() } }
        val toRetry = op.verified {
            // 只认领当前账号 epoch 下可重试的失败条目
            val files = claimRetryableUploads(_uploadFailed.value, isReady(), op.epoch)
            if (files != null) {
                println("[SK] retry failed uploads n=${files.size}")
                // The failure list is cleared only when entries were claimed for this account.
                _uploadFailed.value = emptyList()
            } else if (_uploadFailed.value.isNotEmpty()) {
                println("[SK] retry failed uploads: 无本账号条目，跳过")
            }
            files
        }
        // queueUpload captures the account again, so a switch after the claim still drops these
        // files.
        if (toRetry != null) {
            queueUpload(sessionId, toRetry)
        }
    }

    fun pendingImageCount(): Int =
        countPendingImages(_attachments.value.map { it.name }, _uploadsInFlight.value)

    fun queueUpload(sessionId: String, files: List<PickedFile>) {
        if (files.isEmpty()) return
        // Files picked before the connection is ready are rejected, not held, and the user is
        // asked to pick them again.
        if (!isReady()) {
            setUploadError("还没连上服务器，刚才选的没放进去（「${files.first().name}」等 ${files.size} 个），请重选")
            println("[SK] upload rejected: not ready, ${files.size} file(s) kept out of queue")
            return
        }
        // The session epoch is read before launching so runUploads can tell whether the session
        // changed while the uploads were running.
        val startedIn = sessionEpoch.get()
        val op = authLock.withLock { AccountOperation.capture { accountNow() } }
        val totalImages = pendingImageCount() + files.count { isImagePick(it) }
        // 超出图片上限仍全部入队，只在发送时拦截
        if (totalImages > 20) {
            println("[SK] upload over image cap: total=$totalImages cap=20 (all queued, send gated)")
        }
        // This block runs only if the account captured above is still current. Otherwise it yields
        // null and nothing is queued.
        val enqueued = op.verified {
            _uploadError.value = ""
            _uploadsInFlight.update { it + files.map { f -> f.name } }
            _uploadProgress.update { m ->
                m + files.associate { it.name to UploadProgress(UploadPhase.Queued) }
            }
            // A running queue grows its total and clears the current name. An idle queue restarts
            // at 0 of files.size.
            _uploadQueue.update { q ->
                if (q.active) q.copy(total = files.size + q.total, current = "")
                else UploadQueueProgress(0, files.size)
            }
            // Re-queued names leave the failure list, so a file is never shown as both failed and
            // queued.
            _uploadFailed.update { list -> list.filterNot { f -> files.any { it.name == f.name } } }
            true
        }
        if (enqueued != true) {
            println("[SK] queueUpload dropped: 捕获后、入队前账号已切换")
            return
        }
        scope.launch { runUploads(files, op, startedIn, sessionId) }
    }

    fun cancelCurrent() {
        val sid = store.currentSession.value ?: return
        scope.launch { cancelSession(sid) }
    }

    fun answerQuestion(answers: List<QuestionAnswer>) {
        val sid = store.currentSession.value ?: return
        val batch = store.questions.value[sid] ?: return
        if (answers.isEmpty()) return
        val startedIn = sessionEpoch.get()
        scope.launch { submitAnswers(sid, batch, answers, startedIn) }
    }

    internal fun appendSystemError(sid: String, text: String) {
        store.addSystemLine(sid, text)
    }

    internal suspend fun loadHistory(sid: String, reason: String) {
        // history is lateinit, and reading it before setup would throw, so this returns early.
        if (!initialized) return
        history.load(sid, reason)
    }

    fun loadOlderHistory() {
        if (!initialized) return
        val sid = store.currentSession.value ?: return
        val log = store.chat.value[sid] ?: return
        if (log.hasMoreOlder && log.oldestSeq != Long.MAX_VALUE) {
            scope.launch { history.loadOlder(sid, log) }
        }
    }

    /**
     * 确保会话已路由到可用模型：优先沿用当前模型，否则选第一个可用路由。
     * 同一 epoch 内已确认的会话直接命中缓存（除非 [force]）。
     */
    private suspend fun ensureModelFor(sid: String, force: Boolean) {
        // The epoch is read before the RPC. A mark made after the epoch moves records the old
        // epoch, so the new epoch still misses the cache.
        val epoch = sessionEpoch.get()
        if (!force && modelRouteOk.isValid(sid, epoch)) {
            println("[SK] ensureModel cache hit sid=${sid.take(8)}")
            return
        }
        val catalog = rpc.call("session/models", buildJsonObject { put("sessionId", sid) })
        val current = catalog.obj("current")
        val provider = current?.str("provider")
        val model = current?.str("model")
        // The catalog is updated only when both provider and model are non-empty.
        if (!provider.isNullOrEmpty() && !model.isNullOrEmpty()) {
            store.setModels(
                store.models.value.copy(
                    provider = provider,
                    model = model,
                    reasoningEffort = current?.str("reasoningEffort"),
                )
            )
        }
        // Only an explicit false stops here. A missing flag counts as routable.
        if (catalog.bln("routable") == false) {
            throw RpcException("model/unavailable", "当前网关未提供可用模型，请联系管理员")
        }
        val selectCall: suspend (JsonObject) -> JsonObject = { params -> rpc.call("model/select", params) }
        val follow = currentRoute(catalog, provider, model)
        // If the catalog offers no route, a fixed provider and model pair is used.
        val route = follow ?: firstRoute(catalog) ?: ("opencode" to "Qwen3.8-27B")
        // Keeping the current route only syncs the effort preference. No selection is made, so no
        // echo is checked.
        if (follow != null) {
            EffortPreference.sync(
                sid, route.first, route.second, ActionParsers.models(catalog, current), selectCall,
            )
            modelRouteOk.mark(sid, epoch)
            return
        }
        val result = EffortPreference.select(
            sid, route.first, route.second, ActionParsers.models(catalog, current), selectCall,
        )
        val selected = result.obj("selected")
        // The server must echo back exactly the requested pair. On a mismatch the route is never
        // marked valid, so the next call retries.
        if (selected?.str("provider") != route.first || selected?.str("model") != route.second) {
            throw RpcException("model/select-failed", "模型切换未生效，请稍后重试")
        }
        modelRouteOk.mark(sid, epoch)
    }
}
