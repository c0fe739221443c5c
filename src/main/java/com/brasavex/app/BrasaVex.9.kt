package com.brasavex.app

import com.brasavex.app.protocol.str
import com.brasavex.app.session.UploadPhase
import com.brasavex.app.session.UploadProgress
import com.brasavex.app.session.UploadQueueProgress
import com.brasavex.app.sync.SkCounter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 边缘层入口(单例),持有 RpcClient。
 */
object BrasaVex {

    private val sessionEpoch = SkCounter(0L) // 会话代次:与上传开始时不一致即停传

    // ── 附件:上传 → 回执 ────────────────────
    private val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val uploadsInFlight: StateFlow<List<String>> = MutableStateFlow<List<String>>(emptyList()) // 上传中的附件显示名
    // 上传进度(名称 → 进度),按已发片数推进
    private val _uploadProgress = MutableStateFlow<Map<String, UploadProgress>>(emptyMap())
    val uploadProgress = _uploadProgress.asStateFlow()
    val uploadQueue: StateFlow<UploadQueueProgress> = MutableStateFlow(UploadQueueProgress())
    internal val _uploadError = MutableStateFlow<String?>(null)
    val uploadError = _uploadError.asStateFlow()
    /** 上传失败但可补传的项。 */
    internal val _uploadFailed = MutableStateFlow<List<UploadFailure>>(emptyList())
    val uploadFailed = _uploadFailed.asStateFlow()


    /** 按魔数识别图片 MIME;非图片返空。 */
    private fun imageMediaType(bytes: ByteArray): String? = when {
        // Each size check guards the highest index read; WEBP reads up to index 11, so it needs at
        // least 12 bytes.
        bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes.decodeToString(1, 4) == "PNG" -> "image/png"
        bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
        bytes.size > 5 && bytes.decodeToString(0, 3) == "GIF" -> "image/gif"
        bytes.size > 11 && bytes.decodeToString(0, 4) == "RIFF" && bytes.decodeToString(8, 12) == "WEBP" -> "image/webp"
        else -> null
    }



    /** 分片上传(files/uploadBegin→uploadChunk→uploadFinish,失败时 uploadAbort)。
     *  这里只给字节进度;30s 超时按片计(每片重置)。 */
    @OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
    private suspend fun chunkedUpload(
        sessionId: String,
        name: String, bytes: ByteArray,
        startedIn: Long, onProgress: (UploadProgress) -> Unit,
        mediaType: String? = null, // 非 null=图片
    ): String {
        val begin = rpc.call("files/uploadBegin", buildJsonObject {
            put("sessionId", sessionId); put("name", name)
            put("totalBytes", bytes.size)
            if (mediaType != null) { put("kind", "image"); put("mediaType", mediaType) }
        })
        // Thrown before the try, so no abort is sent when there is no uploadId.
        val uploadId = str(begin, "uploadId") ?: error("uploadBegin 没有 uploadId")
        // Falls back to the default when the field is missing or not numeric.
        val cap = str(begin, "maxChunkBytes")?.toIntOrNull() ?: 1048308
        val chunks = com.brasavex.app.model.ChunkedUpload.plan(bytes.size, cap)
        println("[SK] chunked upload begin id=${uploadId.take(10)} bytes=${bytes.size} chunks=${chunks.size}")
        var sent = 0
        try {
            for ((i, len) in chunks.withIndex()) {
                // 片间闸门：会话代次变了或未 ready 立刻停传
                if (sessionEpoch.get() != startedIn || !isReady) error("登录状态已改变")
                val b64 = kotlin.io.encoding.Base64.Default.encode(
                    com.brasavex.app.model.ChunkedUpload.slice(bytes, i, chunks))
                // The 30s limit applies to each chunk separately, not to the whole upload; a
                // timeout becomes an error and aborts.
                val r = kotlinx.coroutines.withTimeoutOrNull(30_000) {
                    rpc.call("files/uploadChunk", buildJsonObject {
                        put("uploadId", uploadId); put("index", i); put("dataBase64", b64)
                    })
                } ?: error("第 ${i + 1}/${chunks.size} 片超时")
                sent += len
                onProgress(UploadProgress(UploadPhase.Uploading, sent, bytes.size))
                val got = str(r, "receivedBytes")?.toLongOrNull()
                // A mismatch with the server's count is only logged; the upload continues.
                if (got != null && got != sent.toLong()) {
                    println("[SK] chunked upload 进度不一致 expected=$sent server=$got")
                }
            }
            val fin = rpc.call("files/uploadFinish", buildJsonObject { put("uploadId", uploadId) })
            println("[SK] chunked upload ok chunks=${chunks.size}")
            // A missing receiptId throws inside the try, so abort is attempted even after
            // uploadFinish returned.
            return str(fin, "receiptId") ?: error("uploadFinish 没有 receiptId")
        } catch (e: Throwable) {
            // Abort is best-effort: its own failure is swallowed so the original error is what
            // propagates.
            runCatching { rpc.call("files/uploadAbort", buildJsonObject { put("uploadId", uploadId) }) }
            throw e
        }
    }

    fun removeAttachment(receiptId: String) {
        _attachments.value = _attachments.value.filterNot { it.receiptId == receiptId }
    }

    /** 上传中心：与该名称已有的进度合并后写回。 */
    private fun reportUpload(name: String, progress: UploadProgress) {
        // Empty names are ignored and never create a progress entry.
        if (name.isEmpty()) return
        _uploadProgress.update { m ->
            m + (name to progress.merge(m[name]))
        }
    }
}
