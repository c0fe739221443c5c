package com.brasavex.app

import com.brasavex.app.model.FileTypes
import com.brasavex.app.protocol.str
import com.brasavex.app.session.UploadPhase
import com.brasavex.app.session.UploadProgress
import com.brasavex.app.sync.SkCounter
import com.brasavex.app.sync.skIoDispatcher
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@OptIn(ExperimentalEncodingApi::class)
object BrasaVex {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val sessionEpoch = SkCounter(0L)
    /**
     * With one permit, only one upload prepares or sends at a time.
     */
    private val heavyIo = Semaphore(1)

    private val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())

    /**
     * Prepares `bytes` on the I/O dispatcher, then uploads them: images and files larger than
     * the inline limit go through the chunked upload, smaller files are sent inline as base64.
     * On success the attachment is appended to the pending list, provided the session has not
     * changed in the meantime.
     */
    suspend fun uploadAttachment(sessionId: String, name: String, bytes: ByteArray,
                                 onProgress: (UploadProgress) -> Unit): Result<PendingAttachment> {
        if (!isReady()) return Result.failure(IllegalStateException("未连接"))
        // Baseline for detecting a session change at each later check.
        val startedIn = sessionEpoch.get()
        // Preparation and upload both run while holding a heavyIo permit.
        heavyIo.withPermit {
            onProgress(UploadProgress(UploadPhase.Compressing))
            // This runs outside runCatching, so a failure in prepareUpload is thrown to the caller
            // instead of returned as a Result.
            val prepared = withContext(skIoDispatcher) { prepareUpload(name, bytes) }
            return runCatching {
                // Preparation can take a while, so the session is rechecked before anything is
                // sent.
                check(sessionEpoch.get() == startedIn && isReady()) { "登录状态已改变" }
                onProgress(UploadProgress(UploadPhase.Uploading))
                // Images always take the chunked path with a media type, whatever their size. Only
                // non-images can go inline.
                val mediaType = if (FileTypes.of(name).isImage) imageMediaType(prepared) else null
                val receipt = if (mediaType != null) {
                    chunkedUpload(sessionId, name, prepared, startedIn, onProgress, mediaType)
                } else if (prepared.size <= 665600) {
                    val b64 = Base64.encode(prepared)
                    // A null result means the call did not answer within 20 s.
                    val res = withTimeoutOrNull(20_000) {
                        rpc.call("files/upload", buildJsonObject {
                            put("sessionId", sessionId); put("name", name); put("data", b64)
                        }, {
                            // Checked while the call is in flight. The thrown cancellation is
                            // caught by runCatching and returned as a failure.
                            if (sessionEpoch.get() != startedIn || !isReady()) {
                                throw CancellationException("账号已切换")
                            }
                        })
                    } ?: error("上传超时（网关对 >512KB 的帧不响应）")
                    str(res, "receiptId") ?: error("上传返回里没有 receiptId")
                } else chunkedUpload(sessionId, name, prepared, startedIn, onProgress)
                // The upload suspends, so the session is rechecked before caching and recording.
                check(sessionEpoch.get() == startedIn && isReady()) { "登录状态已改变" }
                // Images get a local copy for preview; other files have none.
                val prevLocal: String? = if (FileTypes.of(name).isImage) {
                    withContext(skIoDispatcher) { cacheLocalPath(name, prepared, sessionId, receipt) }
                } else null
                // The size recorded is that of the prepared bytes, not the input.
                val att = PendingAttachment(name, prepared.size, receipt, prevLocal,
                    mediaType != null)
                _attachments.update {
                    // The epoch is read again inside update, so an upload finishing after a
                    // session switch never lands in the new session's list. The lambda may rerun
                    // under contention, which is harmless since it has no side effects.
                    if (sessionEpoch.get() != startedIn || !isReady()) it else it + att
                }
                System.out.println("[SK] upload ok bytes=${prepared.size} image=${mediaType != null} " +
                    "cache=${if (prevLocal != null) "hit" else if (FileTypes.of(name).isImage) "MISS" else "n/a"}")
                att
            }
        }
    }
}
