/*
 * Provides the pure pieces of a remote transcription request and of local audio buffering.
 * Recorder collects captured PCM chunks under a lock up to a cap and hands out copies. Segmenter
 * turns a PCM snapshot into per-frame RMS values and picks cut points, which slice can turn into
 * segment arrays. wavBytes wraps samples in a PCM16 mono WAV, multipartBody puts that WAV into a
 * form body whose boundary must match the contentType header, and parseText reads the text field
 * of the reply. SAMPLE_RATE is also the default rate of OfflineAsr and HybridAsr.
 */
package com.brasavex.app.voice

import com.brasavex.app.sync.SkLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.math.sqrt

/**
 * 远端离线识别（paraformer-large）的纯逻辑层（JVM 可测面）：WAV 编码 / multipart 构造 /
 * 响应解析 / 录音缓冲 / UI 刷新时序 / 切段。这里只放**确定性**的逻辑。
 *
 * 端点：`POST {base}/audio/transcriptions`，multipart 字段 `model`(+`language`)+`file`(wav)，
 * 响应 `{"text":"..."}`。
 */
object ParaAsr {
    /**
     * Default for the multipart model field.
     */
    const val MODEL = "paraformer-large-zh-online-onnx"

    /** 默认端点（base，含 `/v1`）。 */
    const val DEFAULT_ENDPOINT = "https://disabled.asr.example:3003/v1"

    /**
     * At this rate one millisecond is 16 samples, which all the ms-to-sample conversions here rely
     * on.
     */
    const val SAMPLE_RATE = 16000         // 采样率（Hz）

    /** 录音时长上限（秒）。 */
    const val MAX_RECORD_SECONDS = 180

    // Segmenter 的切段参数（毫秒 / 归一化 RMS）。
    const val SEG_FRAME_MS = 20
    /**
     * At 16000 Hz the Segmenter defaults give 320-sample frames, 16000-sample minimum segments and
     * 48000-sample maximum segments.
     */
    const val SEG_MAX_SEG_MS = 3000
    const val SEG_MIN_OPEN_MS = 300
    const val SEG_MIN_SIL_MS = 180
    const val SEG_MIN_SEG_MS = 1000
    /**
     * Compared with frameRms output on the same 0..1 scale; a frame at or above it counts as
     * speech.
     */
    const val SEG_NOISE_THRESH = 0.01f    // 归一 float-RMS (int16/32768)

    /**
     * ignoreUnknownKeys lets replies carry fields besides text; isLenient accepts relaxed JSON
     * syntax.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** `{base}/audio/transcriptions` —— 容忍 base 已带该后缀或尾斜杠。 */
    fun transcriptionsUrl(endpoint: String): String {
        // For example " x/v1/ " becomes "x/v1" and then "x/v1/audio/transcriptions"; an endpoint
        // already ending in the suffix is returned unchanged.
        val base = endpoint.trim().trimEnd('/')
        return if (base.endsWith("/audio/transcriptions")) base else "$base/audio/transcriptions"
    }

    /**
     * 语言 tag（zh-CN/en 等）→ 服务 language 码；仅认 zh/en，其余返回 null（不绑码，交服务自识别）。
     */
    fun langCode(tag: String): String? = when {
        // Prefix match, so zh, zh-CN and zh-TW all map to zh; an empty tag returns null.
        tag.startsWith("zh", ignoreCase = true) -> "zh"
        tag.startsWith("en", ignoreCase = true) -> "en"
        else -> null
    }

    // --- UI 刷新时序（样本数）---

    /** 首次刷新前需积攒的样本数（0.6s）。 */
    fun refreshFirstSamples(rate: Int = SAMPLE_RATE): Int = rate * REFRESH_FIRST_MS / 1000

    /** 此后每次刷新间隔的样本数（0.8s）。 */
    fun refreshEverySamples(rate: Int = SAMPLE_RATE): Int = rate * REFRESH_EVERY_MS / 1000

    /**
     * Through integer math these give 9600 and 12800 samples at 16000 Hz.
     */
    const val REFRESH_FIRST_MS = 600
    const val REFRESH_EVERY_MS = 800

    /** 静音判定的峰值阈值（归一化 float）。 */
    const val SILENCE_EPS = 0.0015f

    /**
     * 录音是否静音：没有样本，或峰值低于 [SILENCE_EPS]。
     */
    fun isSilent(peak: Float, sampleCount: Int): Boolean = sampleCount <= 0 || peak < SILENCE_EPS

    // --- WAV ---

    /**
     * 组装最小 PCM16 单声道 WAV 字节（44 字头 + 小端数据）。[sampleRate] 透传不写死。
     */
    fun wavBytes(pcm: ShortArray, count: Int, sampleRate: Int = SAMPLE_RATE): ByteArray {
        // Two bytes per 16-bit sample; count must not exceed pcm.size, since the loop reads pcm[i]
        // for every i below it.
        val dataLen = count * 2
        val wav = ByteArray(44 + dataLen)
        fun ascii(at: Int, s: String) = s.forEachIndexed { i, c -> wav[at + i] = c.code.toByte() }
        // Writes the low byte first, the little-endian order WAV uses.
        fun le32(at: Int, v: Int) {
            wav[at] = (v and 0xff).toByte(); wav[at + 1] = ((v ushr 8) and 0xff).toByte()
            wav[at + 2] = ((v ushr 16) and 0xff).toByte(); wav[at + 3] = ((v ushr 24) and 0xff).toByte()
        }
        fun le16(at: Int, v: Int) {
            wav[at] = (v and 0xff).toByte(); wav[at + 1] = ((v ushr 8) and 0xff).toByte()
        }
        // The RIFF size counts everything after its own 8-byte header: 36 more header bytes plus
        // the data.
        ascii(0, "RIFF"); le32(4, 36 + dataLen); ascii(8, "WAVE")
        // fmt chunk with a 16-byte body, format 1 (PCM) and 1 channel.
        ascii(12, "fmt "); le32(16, 16); le16(20, 1); le16(22, 1)
        // Byte rate is rate × 2 bytes per frame (32000 at 16000 Hz), block align 2, 16 bits per
        // sample.
        le32(24, sampleRate); le32(28, sampleRate * 2); le16(32, 2); le16(34, 16)
        ascii(36, "data"); le32(40, dataLen)
        var i = 0
        while (i < count) {
            // The masks keep each byte within 0..255 after sign extension; for example -1 is
            // written as 0xff 0xff.
            val s = pcm[i].toInt()
            wav[44 + i * 2] = (s and 0xff).toByte()
            wav[44 + i * 2 + 1] = ((s ushr 8) and 0xff).toByte()
            i++
        }
        return wav
    }

    // --- multipart ---

    /**
     * multipart 边界：固定前缀 + [seed] 的无符号十六进制（[seed] 注入以便确定性测试）。
     */
    fun boundary(seed: Long): String = "----SkParaForm" + seed.toULong().toString(16)

    /**
     * The boundary here must be the same string passed to multipartBody.
     */
    fun contentType(boundary: String): String = "multipart/form-data; boundary=$boundary"

    /**
     * 组装 multipart：`model`(+`language` 非空时)+`file`(wav)。[lang] 为空则省字段（服务侧自识别）。
     * 文本部分按 UTF-8 编码后与 wav 字节直拼。
     */
    fun multipartBody(wav: ByteArray, boundary: String, model: String = MODEL, lang: String? = null): ByteArray {
        // The text parts are built as one string and encoded as UTF-8 in a single step.
        val head = StringBuilder()
        fun field(name: String, value: String) {
            head.append("--").append(boundary).append("\r\n")
            head.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
            head.append(value).append("\r\n")
        }
        field("model", model)
        // A null or blank lang, such as langCode returning null for "fr", leaves the field out.
        if (!lang.isNullOrBlank()) field("language", lang)
        head.append("--").append(boundary).append("\r\n")
        head.append("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n")
        head.append("Content-Type: audio/wav\r\n\r\n")
        val headBytes = head.toString().encodeToByteArray()
        // A CRLF ends the file part, and the boundary followed by "--" closes the body.
        val tail = "\r\n--$boundary--\r\n".encodeToByteArray()
        // One buffer sized head + wav + tail, filled by three copies at consecutive offsets.
        val out = ByteArray(headBytes.size + wav.size + tail.size)
        headBytes.copyInto(out, 0)
        wav.copyInto(out, headBytes.size)
        tail.copyInto(out, headBytes.size + wav.size)
        return out
    }

    // --- 响应解析 ---

    /** 转录响应解析出 `text` 字段（非串/非法→null）。 */
    fun parseText(body: String): String? = runCatching {
        (json.parseToJsonElement(body).jsonObject["text"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
    }.getOrNull()

    // --- 录音缓冲 ---

    /** 对 [from, to) 窗口切片（越界时截到数组范围内）。 */
    fun slice(pcm: ShortArray, from: Int, to: Int): ShortArray {
        // t is clamped to at least f, so reversed or out-of-range bounds give an empty or
        // shortened copy; for example size 10, from 8, to 20 gives 2 samples.
        val f = from.coerceIn(0, pcm.size)
        val t = to.coerceIn(f, pcm.size)
        return pcm.copyOfRange(f, t)
    }

    /**
     * 线程安全的增长 PCM 缓冲（录下来的多块 ShortArray 累进一块）。封顶 [maxSeconds]
     * （达顶即不再追加）。
     */
    class Recorder(
        private val maxSeconds: Int = MAX_RECORD_SECONDS,
        private val sampleRate: Int = SAMPLE_RATE,
    ) {
        /**
         * Guards buf and len; append, sampleCount and pcm all take it.
         */
        private val lock = SkLock()
        /**
         * Starts with 8 seconds of room (128000 samples at 16000 Hz) and doubles when needed.
         */
        private var buf = ShortArray(sampleRate * 8)
        /**
         * Count of valid samples at the front of buf; it never exceeds maxSeconds * sampleRate.
         */
        private var len = 0

        fun append(samples: ShortArray, count: Int) {
            lock.run {
                if (count <= 0) return@run
                val cap = maxSeconds * sampleRate
                // Truncates to the remaining room: with a 2,880,000-sample cap and len 2,879,900,
                // a 320-sample chunk stores only 100; once full, n is 0 and chunks are dropped.
                val n = minOf(count, cap - len)
                if (n <= 0) return@run
                if (len + n > buf.size) {
                    var newCap = buf.size
                    // For example a 128000 buffer that must hold 130000 samples grows to 256000.
                    while (newCap < len + n) newCap *= 2
                    buf = buf.copyOf(newCap)
                }
                // Copies from the start of samples, so count must not exceed samples.size.
                samples.copyInto(buf, len, 0, n)
                len += n
            }
        }

        val sampleCount: Int get() = lock.withLock { len }
        /**
         * Reads sampleCount under the lock once; isFull likewise takes a separate snapshot.
         */
        val seconds: Double get() = sampleCount / sampleRate.toDouble()
        fun isFull(): Boolean = sampleCount >= maxSeconds * sampleRate

        /** 取全部累积 PCM 的**副本**。 */
        fun pcm(): ShortArray = lock.withLock { buf.copyOf(len) }
    }

    /**
     * 按帧 RMS 做静音/语音判定与切段（纯逻辑，无状态、不持缓冲亦不碰线程）。
     * RMS 归一到浮点 [0,1]（int16/32768）。
     */
    class Segmenter(
        private val sampleRate: Int = SAMPLE_RATE,
        private val noiseThresh: Float = SEG_NOISE_THRESH,
        private val minSilMs: Int = SEG_MIN_SIL_MS,
        private val minSegMs: Int = SEG_MIN_SEG_MS,
        private val maxSegMs: Int = SEG_MAX_SEG_MS,
        private val frameMs: Int = SEG_FRAME_MS,
    ) {
        /**
         * 16000 × 20 / 1000 = 320 samples; the floor of one sample keeps the ceiling division in
         * frameRms from dividing by zero.
         */
        private val frameSamples = (sampleRate * frameMs / 1000).coerceAtLeast(1)
        private val minSegSamples = minSegMs * sampleRate / 1000
        private val maxSegSamples = maxSegMs * sampleRate / 1000

        /** 从 [from] 起最多 [maxSamples] 个样本的逐帧 RMS（归一到 [0,1]；末帧可不满）。 */
        fun frameRms(pcm: ShortArray, from: Int, maxSamples: Int = Int.MAX_VALUE): FloatArray {
            val a = from.coerceIn(0, pcm.size)
            if (a >= pcm.size) return FloatArray(0)
            // Long math avoids overflow when maxSamples is the default Int.MAX_VALUE.
            val end = (a.toLong() + maxSamples).coerceAtMost(pcm.size.toLong()).toInt()
            // Ceiling division, so a partial last frame is still measured; 700 samples give 3
            // frames, the last covering 60.
            val n = (end - a + frameSamples - 1) / frameSamples
            val out = FloatArray(n)
            for (i in 0 until n) {
                val s = a + i * frameSamples
                val e = minOf(s + frameSamples, end)
                var sum = 0.0
                var j = s
                while (j < e) {
                    val v = pcm[j].toDouble(); sum += v * v; j++
                }
                // Root mean square over the frame's real length, divided by 32768 into the 0..1
                // range.
                out[i] = if (e > s) (sqrt(sum / (e - s)) / 32768.0).toFloat() else 1f
            }
            return out
        }

        /**
         * 窗口 [from, upTo) 内首个 RMS 达到 [noiseThresh] 的帧的起点样本；没有则 null。
         */
        fun speechStart(pcm: ShortArray, from: Int, upTo: Int = pcm.size): Int? {
            val a = from.coerceIn(0, pcm.size)
            val b = upTo.coerceIn(a, pcm.size)
            if (b <= a) return null
            val frames = frameRms(pcm, a, b - a)
            // Returns the start of the first loud frame, so the result is aligned to frame
            // boundaries.
            for (i in frames.indices) if (frames[i] >= noiseThresh) return a + i * frameSamples
            return null
        }

        /** 窗口 [from, upTo) 内是否有语音。 */
        fun hasSpeech(pcm: ShortArray, from: Int, upTo: Int = pcm.size): Boolean = speechStart(pcm, from, upTo) != null

        /**
         * 从 [from] 起找下一个切点（下段从此起）；当前不可切返 null（待后续帧）。扫描窗封在
         * [maxSegMs] + 一帧内，窗内无语音则不切。
         *  1. 静音切：连续低于 [noiseThresh] 的帧累计 ≥[minSilMs] → 切在该段静音内能量最低帧的中点，
         *     且切点距 [from] ≥[minSegMs]。
         *  2. 最低能量切：剩余样本 ≥[maxSegMs] 仍无静音切点 → 切在 [minSegMs] 之后能量最低帧的中点。
         */
        fun nextCut(pcm: ShortArray, from: Int): Int? {
            val total = pcm.size
            if (total == 0) return null
            val a = from.coerceIn(0, total)
            // 扫描窗封在 [a, a+maxSegMs+frame)。
            val scanSamples = (maxSegSamples + frameSamples).coerceAtMost(total - a)
            val frames = frameRms(pcm, a, scanSamples)
            if (frames.isEmpty()) return null
            // 扫描窗内没有语音 → 不切，等后续真音。
            if (!hasSpeech(pcm, a, a + frames.size * frameSamples)) return null
            var runStart = -1
            var runLen = 0
            for (i in frames.indices) {
                if (frames[i] < noiseThresh) {
                    if (runStart < 0) runStart = i
                    runLen++
                    if (frameMs * runLen >= minSilMs) {
                        // 切点 = 静音段内能量最低帧的中点。
                        var m = runStart; for (j in runStart..i) if (frames[j] < frames[m]) m = j
                        // Midpoint of the quietest frame in the run; with a = 0 and m = 60 at the
                        // defaults, the midpoint is 19200 + 160 = 19360.
                        val mid = a + m * frameSamples + frameSamples / 2
                        // A cut closer than 16000 samples to the start (at the defaults) is
                        // rejected, and the silence counter restarts, so only a later pause can
                        // cut.
                        if (mid - from >= minSegSamples) return mid
                        runStart = -1; runLen = 0 // 段长未达 minSegMs → 清零，后续静音再算
                    }
                } else { runStart = -1; runLen = 0 }
            }
            // 无静音停顿且已达 maxSegMs → 切在段内能量最低帧的中点。
            if (total - a >= maxSegSamples) {
                // At the defaults, 16000 / 320 = 50 frames are skipped, so the fallback cut lands
                // at least 1 s in.
                val minFrames = (minSegSamples / frameSamples).coerceAtLeast(1)
                var bestI = -1; var bestE = Float.MAX_VALUE
                // The strict < keeps the earliest frame when several share the lowest energy.
                for (j in minFrames until frames.size) if (frames[j] < bestE) { bestE = frames[j]; bestI = j }
                if (bestI >= 0) return (a + bestI * frameSamples + frameSamples / 2).coerceAtMost(total)
            }
            // Null tells the caller to retry after more samples arrive.
            return null
        }
    }
}
