package com.brasavex.app.session

import com.brasavex.app.BrasaVex
import com.brasavex.app.platform.PickedFile

/**
 * Records every file in `remaining` not already in `failed` (by name) as a recoverable failure
 * stamped with `originalEpoch`.
 */
fun stopFailedUploads(
    failed: List<BrasaVex.UploadFailure>,
    remaining: List<PickedFile>,
    originalEpoch: Long,
): List<BrasaVex.UploadFailure> {
    if (remaining.isEmpty()) return failed
    // Existing failures keep their own message and epoch, and same-named remaining files are not
    // added again.
    val seen = failed.map { it.name }.toSet()
    val extra = remaining.filter { it.name !in seen }.map {
        BrasaVex.UploadFailure(it.name,
            "已中断：连接断开或已换账号，点「重试」重传", it, originalEpoch)
    }
    return failed + extra
}

/** Single-file failure recording (dedup by name). */
fun recordUploadFailure(failed: List<BrasaVex.UploadFailure>, file: PickedFile, message: String,
                        originalEpoch: Long): List<BrasaVex.UploadFailure> =
    failed.filter { it.name != file.name } + BrasaVex.UploadFailure(file.name, message, file, originalEpoch)

/** Queue step: `done++`; once `done >= total` the queue resets. */
fun advanceUploadQueue(queue: UploadQueueProgress): UploadQueueProgress {
    val nd = queue.done + 1
    // Finishing the last file returns a fresh default progress. For example, total 3 and done 2
    // resets. With total 0, the first advance resets.
    return if (nd >= queue.total) UploadQueueProgress() else queue.copy(done = nd, currentName = "")
}

/** Keeps only the progress entries of files still in `inFlight`. */
fun settleUploadProgress(progress: Map<String, UploadProgress>, inFlight: Set<String>): Map<String, UploadProgress> =
    progress.filterKeys { it in inFlight }

/**
 * Returns the files of failures belonging to the current epoch for re-upload,
 * or null when there are none or the connection is not ready.
 */
fun claimRetryableUploads(
    failed: List<BrasaVex.UploadFailure>,
    ready: Boolean,
    myEpoch: Long,
): List<PickedFile>? {
    if (failed.isEmpty() || !ready) return null
    // Failures from other epochs are left out and stay in the list. If only those exist, the
    // result is null.
    val alive = failed.filter { it.epoch == myEpoch }
    return alive.map { it.file }.takeIf { it.isNotEmpty() }
}
