/*
 * Passes one batch of picked files to drainPickedFiles, along with callbacks for the stop test,
 * per-file failure, completion, start, progress, interruption and the upload itself. Failure,
 * completion, interruption and the final settle step all run inside BrasaVex.verified(op). The
 * start and progress callbacks update state without that check. Once the drain returns, progress
 * is reduced to the files still in flight.
 */
package com.brasavex.app

import com.brasavex.app.platform.PickedFile
import com.brasavex.app.session.UploadPhase
import com.brasavex.app.session.UploadProgress
import com.brasavex.app.session.UploadQueueProgress
import com.brasavex.app.session.advanceUploadQueue
import com.brasavex.app.session.drainPickedFiles
import com.brasavex.app.session.recordUploadFailure
import com.brasavex.app.session.settleUploadProgress
import com.brasavex.app.session.stopFailedUploads
import kotlinx.coroutines.flow.update

/**
 * 文件上传队列：按顺序读取并上传 [files]，把进度、失败和队列计数写回 BrasaVex 的状态。
 * 会话代际变化（与 [startedIn] 不同）或失去就绪时停止，剩余文件转为「已中断」。
 * 写共享状态的步骤都经 [BrasaVex.verified] 以 [op] 校验。
 */
internal suspend fun runUploadQueue(
    files: List<PickedFile>,
    op: AccountOperation,
    startedIn: Long,
    sessionId: String,
) {
    drainPickedFiles(
        files,
        // 是否应停止：代际变化或失去就绪
        { BrasaVex.sessionEpoch.get() != startedIn || !BrasaVex.isReady() },
        // 单个文件失败：stage 为 "read" 时是读取失败，否则是上传失败
        { f, stage, e ->
            println("[SK] upload $stage failed (${f.name}): ${e::class.simpleName}")
            BrasaVex.verified(op) {
                val what = if (stage == "read") "读取文件失败" else "上传失败"
                val msg = "${what}（${f.name}）：${e.message ?: "未知错误"}"
                // Only the latest failure message is kept here, and a later failure overwrites it.
                BrasaVex._uploadError.value = msg
                BrasaVex._uploadFailed.update { recordUploadFailure(it, f, msg, op.epoch) }
                // Progress is keyed by file name, so the entry is removed by f.name.
                BrasaVex._uploadProgress.update { it - f.name }
            }
        },
        // 单个文件上传完成：移出在飞列表、清进度、推进队列计数
        { f ->
            BrasaVex.verified(op) {
                // This removes every in-flight entry equal to f.name, not just the first one.
                BrasaVex._uploadsInFlight.value = BrasaVex._uploadsInFlight.value.filterNot { it == f.name }
                BrasaVex._uploadProgress.update { it - f.name }
                BrasaVex._uploadQueue.update { advanceUploadQueue(it) }
            }
        },
        // 开始处理某文件：进度置为读取中，队列进行中时记下当前文件
        { f ->
            BrasaVex.reportUpload(f.name, UploadProgress(UploadPhase.Reading))
            BrasaVex._uploadQueue.update { q -> if (q.active) q.copy(currentName = f.name) else q }
        },
        // 上传进度
        { f, p -> BrasaVex.reportUpload(f.name, p) },
        // 队列中途停止：剩余文件标记为已中断并清掉它们的在飞状态
        { remaining ->
            BrasaVex.verified(op) {
                // The queue counter is reset only when something was actually interrupted. An
                // empty remaining list leaves all upload state untouched.
                if (remaining.isNotEmpty()) {
                    println("[SK] upload stopped: ${remaining.size} 个文件转「已中断」（断线/换账号）")
                    BrasaVex._uploadFailed.update { stopFailedUploads(it, remaining, op.epoch) }
                    val names = remaining.map { it.name }.toSet()
                    BrasaVex._uploadsInFlight.update { it - names }
                    BrasaVex._uploadProgress.update { m -> m.filterKeys { it !in names } }
                    BrasaVex._uploadQueue.value = UploadQueueProgress()
                }
            }
        },
        // 上传一个已读取的文件；失败时抛出，由队列按上传失败处理
        { f, data ->
            BrasaVex.uploadAttachment(sessionId, f.name, data) { p -> BrasaVex.reportUpload(f.name, p) }
                .exceptionOrNull()?.let { throw it }
        },
    )
    // 批次结束：按仍在飞的文件整理进度，全部结束则重置队列
    BrasaVex.verified(op) {
        // Copying the names into a set gives settleUploadProgress and the empty check below one
        // snapshot, taken inside verified.
        val inFlight = BrasaVex._uploadsInFlight.value.toSet()
        BrasaVex._uploadProgress.update { settleUploadProgress(it, inFlight) }
        // If no names are left in flight, the queue becomes a default UploadQueueProgress.
        // Otherwise it is kept for the files that are still uploading.
        if (inFlight.isEmpty()) {
            BrasaVex._uploadQueue.value = UploadQueueProgress()
        }
    }
}
