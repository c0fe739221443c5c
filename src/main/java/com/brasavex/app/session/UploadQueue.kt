package com.brasavex.app.session

import com.brasavex.app.platform.PickedFile
import com.brasavex.app.sync.skIoDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Drain [files] through [upload] one at a time: each file's bytes are read on the
 * IO dispatcher, then forwarded to [upload].
 *
 * Honours stop by REQUEUE, never discard: [shouldStop] is re-checked before each
 * file and every failure path branches on it, so a read/upload that throws while a
 * stop is underway is treated as remaining work rather than a false "couldn't
 * read/send". [onStopped] is invoked ONCE with the still-queued files (the file that
 * failed only because of the stop included). [onDone] fires for a file that was sent
 * and for a file that genuinely failed (after [onError]). A cancellation of the drain's own
 * coroutine is rethrown, not reported as a failure.
 */
suspend fun drainPickedFiles(
    files: List<PickedFile>,
    shouldStop: () -> Boolean,
    onError: (PickedFile, stage: String, cause: Throwable) -> Unit,
    onDone: (PickedFile) -> Unit,
    // Fires when the drain actually begins work on `file`.
    onFileStart: (PickedFile) -> Unit = {},
    onProgress: (PickedFile, UploadProgress) -> Unit = { _, _ -> },
    onStopped: (List<PickedFile>) -> Unit = {},
    upload: suspend (PickedFile, ByteArray) -> Unit,
) {
    // The file whose read/upload failed only because a stop was underway; it is
    // handed back to onStopped together with the files after it.
    var inFlightAtStop: PickedFile? = null
    for ((idx, file) in files.withIndex()) {
        if (shouldStop()) {
            // A file that failed under the stop sits at idx - 1; e.g. [a, b, c] with b failing
            // gives onStopped([b, c]).
            onStopped(files.drop(if (inFlightAtStop != null) idx - 1 else idx)); return
        }
        inFlightAtStop = null
        onFileStart(file)
        val bytes = try {
            withContext(skIoDispatcher) {
                // 64L * 1024 * 1024 = 67,108,864 bytes, passed as a Long.
                file.read(64L * 1024 * 1024) { done, total ->
                    onProgress(file, UploadProgress(UploadPhase.Reading, done, total))
                }
            }
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            // If a stop is underway, requeue this file; only a failure with NO stop
            // in flight is a genuine "couldn't read".
            if (shouldStop()) { inFlightAtStop = file; continue }
            // A genuine failure reports, counts the file done and moves on; one bad file never
            // halts the drain.
            onError(file, "read", e); onDone(file); continue
        }
        try {
            upload(file, bytes)
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            // Same distinction for the upload: requeue on stop, otherwise report
            // a real upload error.
            if (shouldStop()) { inFlightAtStop = file; continue }
            onError(file, "upload", e); onDone(file); continue
        }
        onDone(file)
    }
    if (shouldStop()) {
        // The loop ended during a stop: hand back the last file if it failed under the stop, else
        // an empty list, so onStopped still fires once.
        onStopped(files.drop(if (inFlightAtStop != null) files.size - 1 else files.size))
    }
}
