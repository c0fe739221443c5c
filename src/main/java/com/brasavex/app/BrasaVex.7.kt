package com.brasavex.app

import com.brasavex.app.files.WorkspaceFileActions
import com.brasavex.app.model.Attachment
import com.brasavex.app.model.FileTypes
import com.brasavex.app.model.ThumbGate
import com.brasavex.app.protocol.str
import com.brasavex.app.session.DraftRecovery
import com.brasavex.app.session.DraftRecoveryBox
import com.brasavex.app.session.SessionStore
import com.brasavex.app.session.imageCapMessage
import com.brasavex.app.sync.SkCounter
import com.brasavex.app.sync.SkLock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Process-wide holder of session state; async work runs on its scope and checks sessionEpoch and
 * navSeq so that results from a stale connection or page are dropped.
 */
object BrasaVex {
    lateinit var files: WorkspaceFileActions

    internal var lastErrorDetails: JsonObject? = null

    /** Set while a session/new request is in flight so repeated taps don't create duplicates. */
    @Volatile
    internal var sessionCreating = false

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope or its sibling jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val store = SessionStore()

    /** Bumped on every reconnect; async work compares it to drop results from an older connection. */
    private val sessionEpoch = SkCounter(0L)
    private val authLock = SkLock()

    /** Bumped on every navigation between sessions. */
    internal val navSeq = SkCounter(0L)

    val draftBox = DraftRecoveryBox()

    private val _voiceUi = MutableSharedFlow<VoiceUi>()
    val voiceUi: SharedFlow<VoiceUi> = _voiceUi.asSharedFlow()

    internal val _action = MutableStateFlow<ActionUi?>(null)
    val action: StateFlow<ActionUi?> = _action.asStateFlow()

    private val _actionOwner = MutableStateFlow<String?>(null)

    val attachments: StateFlow<List<PendingAttachment>> = store.attachments
    val thumbs: StateFlow<Map<String, String>> = store.thumbs

    internal val thumbGate = ThumbGate()
    internal val thumbLock = SkLock()

    /** Thumbnail requests made while not ready: attachmentId -> sessionId, replayed once ready. */
    private val thumbHeld = LinkedHashMap<String, String>()

    /**
     * At most two attachment downloads are in flight at once.
     */
    internal val heavyIo = Semaphore(2)

    private val _uploadError = MutableStateFlow<String?>(null)

    fun newSession(workspaceId: String?) {
        if (sessionCreating) {
            println("[SK] newSession ignored: 上一个创建还在途")
            return
        }
        sessionCreating = true
        val startedIn = sessionEpoch.get()
        // Both counters are captured before launching, so a change made while the call is running
        // is detected afterwards.
        val navAtStart = navSeq.get()
        scope.launch {
            try {
                val res = rpc.call("session/new", buildJsonObject {
                    if (workspaceId != null) put("workspaceId", workspaceId)
                })
                val sid = res.str("sessionId") ?: return@launch
                // The user reconnected or navigated elsewhere meanwhile: don't jump into the new session
                if (sessionEpoch.get() != startedIn || navSeq.get() != navAtStart) return@launch
                openSession(sid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                println("[SK] newSession failed: ${e.message}")
            } finally {
                // Runs on every exit, including the early returns, so later taps are not blocked.
                sessionCreating = false
            }
        }
    }

    fun openSession(sid: String) {
        // A newSession that is still in flight sees this bump and does not navigate.
        navSeq.incrementAndGet()
        store.openSession(sid)
        scope.launch {
            try {
                rpc.call("session/load", buildJsonObject { put("sessionId", sid) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                println("[SK] openSession failed: ${e.message}")
            }
        }
    }

    val draftRecovery: StateFlow<Map<String, DraftRecovery>>
        get() = draftBox.recovery

    fun restoreDraft(
        text: String,
        source: String = "voice",
        recordId: String? = null,
        sessionId: String? = null,
    ): Boolean = draftBox.restore(text, source, recordId, sessionId) { store.currentSession.value }

    fun sendPrompt(text: String, files: List<PendingAttachment> = emptyList()): Boolean {
        val sid = store.currentSession.value ?: return false
        // && binds tighter than ||, so this reads: (blank text and no files) or not ready.
        if (text.isBlank() && files.isEmpty() || !isReady()) return false
        val sendingImages = files.count { FileTypes.of(it.name).isImage }
        // The send is rejected before the optimistic bubble is added, so the draft stays
        // untouched.
        if (sendingImages > 20) {
            _uploadError.value = imageCapMessage(sendingImages)
            println("[SK] send blocked image cap $sendingImages/20 (draft kept)")
            return false
        }
        val startedIn = sessionEpoch.get()
        val myReceipts = files.map { it.receiptId }.toSet()
        val op = authLock.withLock { AccountOperation.capture { accountNow() } }
        val rpcId = rpc.nextId()
        // With blank text, file names are joined, e.g. "a.png、b.pdf".
        val bubble = text.ifBlank { files.joinToString("、") { it.name } }
        val local = files.map { f ->
            Attachment(Attachment.localKey(f.name, f.size), f.name, f.size, FileTypes.of(f.name), path = f.path)
        }
        // Optimistic bubble, keyed by the rpc id so a failed send can remove it again
        store.appendUserMessage(sid, rpcId.toString(), bubble, local)
        println("[SK] prompt pending bubble id=$rpcId")

        fun abort(reason: String) {
            verified(op) {
                store.removeUserMessage(sid, rpcId.toString())
                appendSystemError(sid, reason)
                if (text.isNotBlank()) {
                    draftBox.restore(text, "send", rpcId.toString(), sid) { null }
                }
                println("[SK] prompt aborted, bubble removed, draft kept len=${text.length}")
                true
            }
        }

        scope.launch {
            try {
                rpc.call("session/prompt", buildJsonObject {
                    put("sessionId", sid)
                    put("text", text)
                    if (files.isNotEmpty()) {
                        putJsonArray("attachments") { myReceipts.forEach { add(it) } }
                    }
                })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure reported after a reconnect leaves the bubble and draft alone.
                if (sessionEpoch.get() == startedIn) abort(e.message ?: e.toString())
            }
        }
        return true
    }

    fun claimActionOwner(owner: String) {
        _actionOwner.value = owner
    }

    fun actionOwner(): String? = _actionOwner.value

    fun pushVoiceUi(event: VoiceUi) {
        // The flow has no buffer, so tryEmit drops the event when a collector has not taken the
        // previous one. With no collector, the event is discarded.
        _voiceUi.tryEmit(event)
    }

    internal fun holdThumb(sessionId: String, attachmentId: String) {
        thumbLock.run {
            // Once 64 requests are held, further ones are dropped, even for ids already held.
            if (thumbHeld.size < 64) {
                thumbHeld[attachmentId] = sessionId
            }
        }
    }

    private fun flushHeldThumbs() {
        // The map is copied and cleared under the lock, and requestThumb runs outside it because
        // requestThumb takes thumbLock again.
        val held = thumbLock.withLock {
            // Pairs are flipped to (sessionId, attachmentId) to match requestThumb's parameters.
            val c = thumbHeld.entries.map { it.value to it.key }
            thumbHeld.clear()
            c
        }
        if (held.isEmpty()) return
        println("[SK] thumb replay held=${held.size}")
        for ((sid, id) in held) {
            requestThumb(sid, id)
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    suspend fun fetchAttachmentBytes(sessionId: String, attachmentId: String): ByteArray? {
        if (!isReady()) return null
        val startedIn = sessionEpoch.get()
        return try {
            heavyIo.withPermit {
                val res = rpc.call("session/attachment", buildJsonObject {
                    put("sessionId", sessionId)
                    put("attachmentId", attachmentId)
                })
                // A reply that arrives after a reconnect, or once not ready, yields null.
                if (sessionEpoch.get() == startedIn && isReady()) {
                    // A reply without data throws here, and the catch below turns that into null.
                    val b64 = res.str("data") ?: error("回复里没有 data（result 的键=${res.keys}）")
                    Base64.decode(b64)
                } else {
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println(
                "[SK] fetchAttachment failed sid=${sessionId.takeLast(8)} att=${attachmentId.takeLast(12)} " +
                    "${e::class.simpleName}: ${e.message}"
            )
            null
        }
    }

    fun requestThumb(sessionId: String, attachmentId: String) {
        // Local keys belong to optimistic attachments that have nothing on the server to fetch.
        if (Attachment.isLocalKey(attachmentId)) return
        if (!isReady()) {
            holdThumb(sessionId, attachmentId)
            return
        }
        val startedIn = sessionEpoch.get()
        // If the gate refuses, return without fetching and without calling end.
        if (!thumbLock.withLock { thumbGate.begin(attachmentId) }) return
        scope.launch {
            try {
                val bytes = fetchAttachmentBytes(sessionId, attachmentId) ?: return@launch
                if (sessionEpoch.get() == startedIn) store.putThumb(sessionId, attachmentId, bytes)
            } finally {
                // Every accepted begin is paired with end, even on null, an epoch change or
                // cancellation.
                thumbLock.withLock { thumbGate.end(attachmentId) }
            }
        }
    }
}
