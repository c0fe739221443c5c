package com.brasavex.app.platform

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import com.brasavex.app.net.SkAndroid
import com.brasavex.app.voice.HybridAsr
import com.brasavex.app.voice.OfflineAsr
import com.brasavex.app.voice.ParaAsr
import com.brasavex.app.voice.RecordingSession
import com.brasavex.asr.TransducerRecognizer
import java.util.concurrent.Executors

/**
 * 端上离线语音识别：AudioRecord 16k 单声道 → 本机流式识别器（资产目录 `asr` 下的模型文件，仅 arm64-v8a），
 * 分段（端点）拼成预览稿；停录后交终稿。可带 [CloudBridge]（混合模式）：封段时云端改正，
 * 终稿再上传一次，云端失败保留本机文本。门控见 [OfflineAsr.gate]。
 */
object OfflineVoice {
    private const val TAG = "SK-Offline"

    /** 混合模式的云端钩子；返回 null = 保留本机文本。 */
    interface CloudBridge {
        fun refine(pcm: ShortArray, localText: String): String?
        fun finalText(pcm: ShortArray, localText: String): String?
    }

    private val lock = Any()
    private var engine: TransducerRecognizer? = null
    private var session = 0
    @Volatile private var recording = false
    @Volatile private var starting = false
    @Volatile private var stopRequested = false

    /** 门禁码：null = 可用，否则为 [OfflineAsr.ERR_ABI] / [OfflineAsr.ERR_MODEL]。 */
    fun gateCode(): String? {
        val abiOk = OfflineAsr.supportsAbi(Build.SUPPORTED_ABIS.toList())
        val modelOk = runCatching {
            val have = SkAndroid.context.assets.list(OfflineAsr.ASSET_DIR).orEmpty().toSet()
            OfflineAsr.FILES.all { it in have }
        }.getOrDefault(false)
        return OfflineAsr.gate(abiOk, modelOk)
    }

    /** 预热：门控通过时后台建好识别器。 */
    fun prewarm() {
        if (gateCode() != null) return
        Thread({ runCatching { engine() }.onFailure { Log.w(TAG, "prewarm failed: ${it.javaClass.simpleName}") } }, "sk-offline-prewarm").start()
    }

    private fun engine(): TransducerRecognizer = synchronized(lock) {
        engine ?: TransducerRecognizer(
            SkAndroid.context.assets, OfflineAsr.ASSET_DIR, ParaAsr.SAMPLE_RATE,
            OfflineAsr.SEG_TRAILING_SILENCE_S, OfflineAsr.SEG_MAX_UTTERANCE_S,
        ).also { engine = it }
    }

    fun isRecording(): Boolean = recording

    fun isStarting(): Boolean = starting

    /** 开录；门控不过或已在录时回报错误并返回 false。结果异步走回调。 */
    fun start(
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: (String) -> Unit,
        onLevel: ((Float) -> Unit)? = null,
        onUploading: (() -> Unit)? = null,
        bridge: CloudBridge? = null,
        maxSeconds: Int = RecordingSession.LOCAL_MAX_SECONDS,
    ): Boolean {
        gateCode()?.let { onError(it); return false }
        val id = synchronized(lock) {
            ++session
            starting = true; recording = false; stopRequested = false
            session
        }
        Thread({ run(id, onPartial, onFinal, onError, onLevel, onUploading, bridge, maxSeconds) }, "sk-offline-reader").start()
        return true
    }

    /** 停录并交终稿。 */
    fun stop() { stopRequested = true }

    /** 丢弃本轮：立停，不出结果。 */
    fun abort() {
        synchronized(lock) { ++session; stopRequested = true; starting = false; recording = false }
    }

    private fun isCurrent(id: Int) = synchronized(lock) { session == id }

    private fun run(
        id: Int,
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: (String) -> Unit,
        onLevel: ((Float) -> Unit)?,
        onUploading: (() -> Unit)?,
        bridge: CloudBridge?,
        maxSeconds: Int,
    ) {
        fun fail(code: String) { starting = false; recording = false; if (isCurrent(id)) onError(code) }
        val rec = try { engine() } catch (t: Throwable) {
            Log.w(TAG, "识别器建不出来: ${t.message}"); fail(OfflineAsr.ERR_INIT); return
        }
        val rate = ParaAsr.SAMPLE_RATE
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) { fail(OfflineAsr.ERR_PERM); return }
        val ar = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 2)
        } catch (t: Throwable) { fail(OfflineAsr.ERR_PERM); return }
        if (ar.state != AudioRecord.STATE_INITIALIZED) { runCatching { ar.release() }; fail(OfflineAsr.ERR_PERM); return }
        // 混合模式的云端改正在单独线程按封段顺序跑，不卡录音
        val refiner = if (bridge != null) Executors.newSingleThreadExecutor() else null
        // 整轮 PCM 只在混合模式保留（云端改正 / 终稿要用）；本地模式只计样本数
        val all = if (bridge != null) ParaAsr.Recorder(maxSeconds = if (maxSeconds > 0) maxSeconds else Int.MAX_VALUE / rate) else null
        var samples = 0
        var segStart = 0
        var closed = ""
        var refined = ""
        var peak = 0f
        rec.reset()
        try {
            ar.startRecording()
            starting = false; recording = true
            val buf = ShortArray(1_600)
            val floats = FloatArray(buf.size)
            while (isCurrent(id) && !stopRequested) {
                val n = ar.read(buf, 0, buf.size)
                if (n < 0) break
                if (n == 0) continue
                all?.append(buf, n)
                samples += n
                val level = OfflineAsr.levelOf(buf, n)
                if (level > peak) peak = level
                onLevel?.invoke(level)
                for (i in 0 until n) floats[i] = buf[i] / 32768f
                rec.accept(floats, n)
                val open = rec.text()
                if (rec.isEndpoint()) {
                    val segText = open.trim()
                    if (segText.isNotEmpty()) {
                        closed = OfflineAsr.joinSegment(closed, segText)
                        if (refiner != null && all != null && HybridAsr.shouldRefine(segText, samples - segStart)) {
                            val seg = ParaAsr.slice(all.pcm(), segStart, samples)
                            refiner.execute {
                                val r = bridge!!.refine(seg, segText) ?: segText
                                synchronized(lock) { refined = OfflineAsr.joinSegment(refined, r) }
                            }
                        } else synchronized(lock) { refined = OfflineAsr.joinSegment(refined, segText) }
                    }
                    segStart = samples
                    rec.reset()
                    val shown = if (bridge != null) synchronized(lock) { refined } else closed
                    if (isCurrent(id) && shown.isNotBlank()) onPartial(shown)
                } else if (isCurrent(id)) {
                    val shown = if (bridge != null) HybridAsr.compose(synchronized(lock) { refined }, open) else OfflineAsr.displayText(closed, open)
                    if (shown.isNotBlank()) onPartial(shown)
                }
                if (OfflineAsr.isFull(samples, maxSeconds, rate)) break
            }
        } finally {
            runCatching { ar.stop() }; runCatching { ar.release() }
            recording = false; starting = false
        }
        val local = OfflineAsr.displayText(closed, rec.text())
        rec.reset()
        refiner?.shutdown()
        if (!isCurrent(id)) return
        if (OfflineAsr.isSilent(peak, samples) || (local.isBlank() && bridge == null)) { onError(OfflineAsr.ERR_EMPTY); return }
        val text = if (bridge != null && all != null) {
            val pcm = all.pcm()
            onUploading?.invoke()
            HybridAsr.preferFinal(bridge.finalText(pcm, local), local)
        } else local.trim()
        if (!isCurrent(id)) return
        if (text.isEmpty()) onError(OfflineAsr.ERR_EMPTY) else onFinal(text)
    }
}
