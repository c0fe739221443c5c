/*
 * Records 16 kHz mono PCM from the microphone, sends it to an HTTPS transcription endpoint and
 * reports the results through the callbacks given to start. start opens AudioRecord and launches a
 * reader thread. That thread appends chunks to a ParaAsr.Recorder, reports each chunk's peak and
 * now and then spawns refresh threads that upload part of the audio so far to build interim text.
 * stop, or a full recorder, runs finish, which stops capture off-thread and uploads the whole
 * recording once for onFinal; abort discards it. A session counter guarded by lock ties every
 * thread to the start that launched it: each start, finish and abort increments it, and threads
 * holding an older id stop or skip their callbacks.
 */
package com.brasavex.app.platform

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.brasavex.app.voice.ParaAsr
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 云端语音识别。
 *
 * 按下 start：AudioRecord 录 16k 单声道，录音中增量刷新中间稿。
 * 松 stop：整段结束上传，上传成功就把最终结果交回 onFinal。
 *
 * 端点必须是 HTTPS，[start] 入口直接拒绝非 HTTPS 端点。
 */
object ParaVoice {

    /** 收尾 finish 与增量刷新共用的上传目标（端点 + Key + 语言）。 */
    class Ctx(val url: String, val key: String, val lang: String?)

    private const val TAG = "SK-ParaVoice"

    /**
     * Codes passed to onError. ERR_PERM also covers a device that rejects 16 kHz mono capture.
     * ERR_EMPTY comes from the silence gate in finish.
     */
    const val ERR_PERM = "asr-perm"
    const val ERR_EMPTY = "asr-empty"
    const val ERR_KEY = "asr-key"
    const val ERR_HTTP = "asr-http"
    const val ERR_NETWORK = "asr-network"
    const val ERR_INSECURE = "asr-insecure"   // 端点不是 HTTPS


    /** 上传用的 HTTP client。 */
    private val http by lazy {
        // A whole recording goes out in one request, so reads and writes may each take up to 120
        // s.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    private val lock = Any()
    private var record: AudioRecord? = null
    private var recorder: ParaAsr.Recorder? = null
    private var reader: Thread? = null
    /**
     * Written by the reader thread as the loudest chunk peak so far, and read by finish for the
     * silence gate.
     */
    @Volatile private var peak = 0f
    private var session = 0          // 每次 start/finish/abort +1，旧线程见到就自退
    /** 增量刷新的闭句算法。 */
    private val segmenter = ParaAsr.Segmenter()

    /** 当前 start 的回调。与 session 同锁维护。 */
    private var onUploading: (() -> Unit)? = null
    private var onPartial: ((String) -> Unit)? = null
    private var onFinal: ((String) -> Unit)? = null
    private var onError: ((String) -> Unit)? = null
    private var onLevel: ((Float) -> Unit)? = null
    /**
     * Kept so that finish can rebuild a Ctx for the final upload after start has returned.
     */
    private var url = ""
    private var key = ""
    private var lang: String? = null
    /**
     * Keeps refresh uploads to at most one at a time. The reader sets it, and both the refresh's
     * finally block and finish clear it.
     */
    private val refreshInFlight = AtomicBoolean(false)

    // === 闭句累积 ===
    // 工作版本只覆盖"最后的活动窗口"，closedText 累积已确认"说完了"的稿。
    // 发布文本 = closedText + lastOpenText（不带重复）。
    private val closedText = StringBuilder()   // 已定稿累积
    /**
     * Index into the PCM snapshot where the still-open window begins. A refresh commits a closed
     * sentence only if this is unchanged since it started.
     */
    private var closedSamples = 0              // 累积到这个采样位置为止（起点）
    private var lastOpenText = ""              // 最近一次开窗输出

    /** 是否正在录音。 */
    val isRecording: Boolean get() = synchronized(lock) { recorder != null }

    /**
     * 开始录音。成功启动返回 true；结果异步走回调。
     * @param endpoint 服务端点（必须 HTTPS）
     * @param key API Key
     * @param langTag 语言标签
     * @param onUploading 开始上传整段时回调
     * @param onPartial 工作版本更新回调
     * @param onFinal 收尾最终版本
     * @param onError 出错（错误码 "asr-..."）
     * @param onLevel 每块录音的音量峰值（0..1）
     */
    fun start(
        endpoint: String,
        key: String,
        langTag: String,
        onUploading: () -> Unit,
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: (String) -> Unit,
        onLevel: ((Float) -> Unit)? = null,
    ): Boolean {
        // A blank key fails before any state changes or any recording starts.
        if (key.isBlank()) { onError(ERR_KEY); return false }
        val trimmed = endpoint.trim()
        // 端点不是 HTTPS 直接拒绝——key 不上明文网络
        if (!trimmed.startsWith("https://")) {
            // Only the first 24 characters of the rejected endpoint are logged.
            Log.w(TAG, "拒绝非 HTTPS 端点：${trimmed.take(24)}…")
            onError(ERR_INSECURE)
            return false
        }
        // Finishes any recording in progress. Its upload still runs, but the session increment
        // below makes its callbacks stale, so that earlier result is not delivered.
        stop()

        val minBuf = AudioRecord.getMinBufferSize(
            ParaAsr.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive size means the device can't capture this format, and it is reported as a
        // permission error.
        if (minBuf <= 0) {
            Log.w(TAG, "getMinBufferSize=$minBuf（设备不认 16k 单声道）")
            onError(ERR_PERM); return false
        }

        // Constructor failures, including a missing microphone permission, are all mapped to
        // ERR_PERM.
        val ar = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                ParaAsr.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf * 2,
            )
        } catch (e: Throwable) {
            Log.w(TAG, "AudioRecord 创建失败: ${e.message}")
            onError(ERR_PERM); return false
        }
        // A constructed but uninitialized AudioRecord is released here, because nothing else owns
        // it yet.
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { ar.release() }
            Log.w(TAG, "AudioRecord 未初始化")
            onError(ERR_PERM); return false
        }

        val rec = ParaAsr.Recorder()
        // 锁外只做确定性动作，锁内才置状态
        val ctx = Ctx(ParaAsr.transcriptionsUrl(trimmed), key, ParaAsr.langCode(langTag))
        val id: Int
        synchronized(lock) {
            // The id captured by the reader, the refresh threads and the finish snapshot. Any
            // later start, finish or abort makes it stale.
            id = ++session
            record = ar
            recorder = rec
            url = ctx.url; this.key = ctx.key; lang = ctx.lang
            this.onUploading = onUploading; this.onPartial = onPartial
            this.onFinal = onFinal; this.onError = onError; this.onLevel = onLevel
            // Clearing the peak and the closed-sentence state means a refresh in the new session
            // starts at sample 0 with empty text.
            peak = 0f
            // 闭句累积归零——每个 start 一段独立句子轮
            closedText.setLength(0)
            closedSamples = 0
            lastOpenText = ""
        }
        ar.startRecording()

        // 不检查 recordingState；以 read() 的返回为准。

        val t = Thread({
            // 100ms @ 16kHz；增量刷新按采样计数触发
            val buf = ShortArray(1_600)
            // 首次刷新的采样位置
            var nextRefreshAt = ParaAsr.refreshFirstSamples()
            // Exits when the session moves on, on a read error, or when the recorder is full.
            while (true) {
                if (!isCurrent(id)) break
                // A read exception becomes -1 so that the loop ends the same way as for an error
                // return.
                val n = try { ar.read(buf, 0, buf.size) } catch (e: Throwable) {
                    Log.w(TAG, "read 异常: ${e.message}"); -1
                }
                if (n <= 0) {
                    // 读到 0 继续等；出错（负值）就退出
                    if (n < 0) break
                    continue
                }
                rec.append(buf, n)
                // 峰值由录音线程逐块更新
                var chunkPeak = 0f
                // Peak of this chunk on a 0..1 scale. For example, a sample of -16384 gives 16384
                // / 32768 = 0.5, and -32768 gives exactly 1.0.
                for (i in 0 until n) {
                    val v = abs(buf[i].toInt())
                    val amp = v / 32768f
                    if (amp > chunkPeak) chunkPeak = amp
                }
                if (chunkPeak > peak) peak = chunkPeak
                // onLevel here is the start parameter, not the field. The session check is what
                // stops it after finish or abort.
                if (isCurrent(id)) onLevel?.invoke(chunkPeak)
                if (rec.isFull()) {
                    Log.i(TAG, "录音到帽 180s，自动收尾")
                    // Runs on the reader thread. The finish thread then joins this thread, and the
                    // join returns promptly because the loop breaks right after.
                    finish()
                    break
                }
                // 工作版本：只在峰值过静音阈值后刷新，同一时间只跑一个刷新
                if (peak >= ParaAsr.SILENCE_EPS && rec.sampleCount >= nextRefreshAt) {
                    if (refreshInFlight.compareAndSet(false, true)) {
                        nextRefreshAt = rec.sampleCount + ParaAsr.refreshEverySamples()
                        val snapshot = rec.pcm()
                        Thread({ refresh(snapshot, id, ctx) }, "sk-para-refresh").start()
                    }
                }
            }
        }, "sk-para-reader")
        // reader is assigned after the state is published under lock. abort and finish read it
        // unlocked.
        t.start()
        reader = t
        return true
    }

    /** 松按钮：收尾上传。 */
    fun stop() { finish() }

    /**
     * 静默收尾——丢弃录音，不上传。
     */
    fun abort() {
        // abort does nothing if no recording is active. Clearing the callbacks means the dropped
        // recording reports nothing.
        val ar = synchronized(lock) {
            val a = record ?: return
            ++session
            record = null; recorder = null
            closedText.setLength(0); closedSamples = 0; lastOpenText = ""
            onUploading = null; onPartial = null; onFinal = null; onError = null; onLevel = null
            a
        }
        Log.i(TAG, "abort：丢弃录音，不上传")
        // Stop, release and join run off the caller's thread, so abort returns at once. The reader
        // is taken now, before a following start assigns its own.
        val rd = reader
        // The reader may still be inside read(). Stopping the AudioRecord ends that read, and the
        // join waits at most 500 ms.
        Thread({
            runCatching { ar.stop() }
            runCatching { ar.release() }
            runCatching { rd?.join(500) }
            // The field is cleared only if no later start has already replaced it.
            if (reader === rd) reader = null
        }, "sk-para-abort").start()
    }

    private fun isCurrent(id: Int): Boolean =
        synchronized(lock) { session == id }

    /** 上传结果。 */
    sealed class Up { data class Ok(val text: String) : Up(); data class Fail(val code: String) : Up() }

    /**
     * 增量刷新（闭句算法）：
     *  1) 从 closedSamples 起找语音起点；没有 → 只发布现有稿，不调上游。
     *  2) 找起点后的断句点；命中 → 把 [起点, 断句点] 整段上传：
     *     这是已说完的句子，text 并入 closedText，closedSamples 更新到断句点；
     *     不命中 → 把 [起点, 当前末] 作为开窗上传（太短不传），结果拼在 closedText 后。
     */
    private fun refresh(pcm: ShortArray, id: Int, ctx: Ctx) {
        try {
            // closedSamples is read once, so the commit below can detect whether another refresh
            // closed a sentence meanwhile.
            val snapClosed = synchronized(lock) {
                if (session != id) return
                closedSamples
            }
            val startIdx = segmenter.speechStart(pcm, snapClosed)
            if (startIdx == null) {
                publish(id, update = null)      // 还没检测到语音：只发布现有稿
                return
            }
            // The window never starts before the already-closed region, even if speechStart
            // reports an earlier index.
            val actStart = maxOf(startIdx, snapClosed)
            val cut = segmenter.nextCut(pcm, actStart)
            if (cut != null) {
                val seg = ParaAsr.slice(pcm, actStart, cut)
                // This network call runs without lock. Session and position are rechecked only
                // after it returns.
                val up = uploadOnce(seg, ctx)
                if (up is Up.Ok) {
                    if (!isCurrent(id)) return
                    val ok = synchronized(lock) {
                        // Only the first refresh to commit from a given closedSamples succeeds.
                        // Its text is appended with no separator, and the open text is cleared
                        // because it covered the audio now closed.
                        if (session == id && closedSamples == snapClosed) {
                            closedText.append(up.text); closedSamples = cut; lastOpenText = ""
                            true
                        } else false
                    }
                    if (ok) {
                        Log.i(TAG, "定稿 ${seg.size * 1000 / 2 / 16000}ms closedText=${closedText.length}字 开窗起点=${cut / 2}样本")
                        publishClosed()         // 立即显示已定稿
                        return
                    }
                    // The uploaded segment was already committed or belongs to a dead session, so
                    // it is discarded.
                    publish(id, update = null)  // 会话或定稿位置已变：不并入这段结果
                    return
                }
                publish(id, update = null)
                return
            }
            // 段未停：当前活动窗口增量
            val win = ParaAsr.slice(pcm, actStart, pcm.size)
            // The threshold in samples is SEG_MIN_OPEN_MS × SAMPLE_RATE / 1000. At 16000 Hz each
            // 100 ms of threshold needs 1600 samples.
            if (win.size < ParaAsr.SEG_MIN_OPEN_MS * ParaAsr.SAMPLE_RATE / 1000) { publish(id, update = null); return }
            val up = uploadOnce(win, ctx)
            if (up is Up.Ok) {
                Log.i(TAG, "开窗 ${win.size * 1000 / 2 / 16000}ms 出中间稿")
                publish(id, update = up.text)   // 拼在 closedText 后面显示
            } else publish(id, update = null)
        } catch (e: Throwable) {
            // Refresh failures never reach onError. The finally block reopens the slot for the
            // next refresh in every case.
            Log.w(TAG, "刷新失败（忽略）: ${e::class.simpleName}")
        } finally {
            refreshInFlight.set(false)
        }
    }

    /** 只发布已定稿部分。 */
    private fun publishClosed() {
        // There is no session check here. The only caller runs it right after a commit made under
        // a matching session.
        val merged = synchronized(lock) { closedText.toString() }
        if (merged.isNotBlank()) onPartial?.invoke(merged)
    }

    /** 把开窗输出拼在 closedText 后发布（null = 用上次）；会话 [id] 已过期时什么都不做。 */
    private fun publish(id: Int, update: String?) {
        // A null update republishes the previous open text. Blank results are not sent to
        // onPartial.
        val merged = synchronized(lock) {
            if (session != id) return
            if (update != null) lastOpenText = update
            closedText.toString() + lastOpenText
        }
        if (merged.isNotBlank()) onPartial?.invoke(merged)
    }

    /** 收尾 finish 用的本次启动快照。 */
    private class FinishArgs(
        val ar: AudioRecord,
        val rec: ParaAsr.Recorder,
        val id: Int,
        val ctx: Ctx,
        val peak: Float,
        val uploading: (() -> Unit)?,
        val ok: ((String) -> Unit)?,
        val fail: ((String) -> Unit)?,
    )

    private fun finish() {
        val a = synchronized(lock) {
            // finish does nothing without an active recording. This makes the stop() call inside
            // start harmless when idle.
            val ar = record ?: return
            val rec = recorder ?: return
            // The new value becomes this finish's own id. Older reader and refresh threads go
            // stale, while the final callbacks stay current until the next start or abort.
            ++session
            record = null; recorder = null
            onLevel = null
            // Clearing the flag lets a new session start refreshing even if an old refresh thread
            // is still uploading.
            refreshInFlight.set(false)   // 旧刷新可能仍在进行；这里只清标志

            // 本次录音的快照，收尾线程只用它
            FinishArgs(ar, rec, session, Ctx(url, key, lang),
                peak, onUploading, onFinal, onError)
        }
        // This recording's reader, taken before a following start assigns its own.
        val rd = reader
        /**
         * Stop, release and join happen off the caller's thread, so stop() returns at once.
         */
        Thread({
            runCatching { a.ar.stop() }; runCatching { a.ar.release() }
            runCatching { rd?.join(500) }   // 等读线程退出
            if (reader === rd) reader = null
            // The PCM is read only after the reader has been joined, so the chunks it appended
            // last are included.
            val pcm = a.rec.pcm()
            // A recording judged silent by peak and length is never uploaded and reports
            // ERR_EMPTY.
            if (ParaAsr.isSilent(a.peak, pcm.size)) {
                Log.i(TAG, "静音闸拦下：peak=${a.peak} samples=${pcm.size}")
                if (isCurrent(a.id)) a.fail?.invoke(ERR_EMPTY)
                return@Thread
            }
            // Every callback is gated by the session, so a start or abort made during the upload
            // suppresses the result.
            if (isCurrent(a.id)) a.uploading?.invoke()
            val up = uploadOnce(pcm, a.ctx)
            when (up) {
                is Up.Ok -> if (isCurrent(a.id)) a.ok?.invoke(up.text)
                is Up.Fail -> if (isCurrent(a.id)) a.fail?.invoke(up.code)
            }
        }, "sk-para-finish").start()
    }

    /** 一次上传：PCM → WAV → multipart → 解析结果。 */
    internal fun uploadOnce(pcm: ShortArray, ctx: Ctx): Up {
        // The audio is sent as a WAV file in a multipart form. The boundary is derived from the
        // current nanosecond clock.
        val wav = ParaAsr.wavBytes(pcm, pcm.size, ParaAsr.SAMPLE_RATE)
        val boundary = ParaAsr.boundary(System.nanoTime())
        val body = ParaAsr.multipartBody(wav, boundary, lang = ctx.lang)
        val req = Request.Builder()
            .url(ctx.url)
            .addHeader("Authorization", "Bearer ${ctx.key}")
            .post(body.toRequestBody(ParaAsr.contentType(boundary).toMediaType()))
            .build()

        // Only sizes and the URL are logged. The key appears only in the Authorization header.
        Log.i(TAG, "上传 samples=${pcm.size} bytes=${body.size} url=${ctx.url}")
        return try {
            // The body is read before the status check so that error responses can be logged. use
            // closes the response in every branch.
            http.newCall(req).execute().use { res ->
                val txt = res.body?.string().orEmpty()
                if (!res.isSuccessful) {
                    Log.w(TAG, "para http ${res.code}: ${txt.take(200)}")
                    Up.Fail(ERR_HTTP)
                } else {
                    // A 2xx response whose text can't be parsed is reported as ERR_HTTP. Only
                    // thrown exceptions become ERR_NETWORK.
                    val t = ParaAsr.parseText(txt)
                    if (t == null) {
                        Log.w(TAG, "返回体认不出: ${txt.take(200)}")
                        Up.Fail(ERR_HTTP)
                    } else {
                        Log.i(TAG, "para ok len=${t.length}")
                        Up.Ok(t)
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "上传失败: ${e::class.simpleName} ${e.message}")
            Up.Fail(ERR_NETWORK)
        }
    }
}
