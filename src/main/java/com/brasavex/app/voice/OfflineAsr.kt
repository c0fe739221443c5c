package com.brasavex.app.voice

import kotlin.math.abs

/**
 * 端上离线语音识别（本地 ASR）的纯逻辑：资产契约、真机 ABI 判定、未装包时的明确失败 stage 码、
 * 录音缓冲上限判定、分句拼接——全系纯 object 方法，确定性可测。
 */
object OfflineAsr {
    /** 模型文件契约（资产目录 `asr/`）。 */
    const val ASSET_DIR = "asr"
    const val FILE_ENCODER = "encoder.onnx"
    const val FILE_DECODER = "decoder.onnx"
    const val FILE_JOINER = "joiner.onnx"
    const val FILE_TOKENS = "tokens.txt"
    val FILES = listOf(FILE_ENCODER, FILE_DECODER, FILE_JOINER, FILE_TOKENS)

    /** 各模型文件在资产里的路径。 */
    fun assetPaths(): List<String> = FILES.map { "$ASSET_DIR/$it" }

    /** 支持的真机 ABI。 */
    const val SUPPORTED_ABI = "arm64-v8a"

    /** 真机 ABI 判定（纯）：列表中含 arm64-v8a（忽略大小写）即视为支持。 */
    fun supportsAbi(abis: List<String>): Boolean = abis.any { it.equals(SUPPORTED_ABI, ignoreCase = true) }

    /** 门控：ABI 不支持优先于模型缺失；都满足返回 null。 */
    fun gate(abiSupported: Boolean, modelPresent: Boolean): String? = when {
        // The ABI check comes first, so an unsupported device reports ERR_ABI even when the model
        // is also missing.
        !abiSupported -> ERR_ABI
        !modelPresent -> ERR_MODEL
        else -> null
    }

    // --- 分段参数（秒）---
    // VAD 结尾静音时长。
    const val SEG_TRAILING_SILENCE_S = 1.5f

    /** 整段全静音的时长上限。 */
    const val SEG_ALL_SILENCE_S = 30.0f

    /** 单段最长时长。 */
    const val SEG_MAX_UTTERANCE_S = 30.0f

    // 未装包 / ABI 不符的 stage 码。
    const val ERR_ABI = "asr-abi"
    const val ERR_MODEL = "asr-model-missing"

    // 运行期两码：缺少授权 / 识别器建不出来。
    const val ERR_PERM = "asr-perm"
    const val ERR_INIT = "asr-engine-init"

    /** 识别引擎跑了但结果全空。 */
    const val ERR_EMPTY = "asr-empty"

    /** 录音缓冲上限判定（纯）：limit≤0 无上限（返回 0）；否则上限为 [rate]*[limitSeconds]。 */
    fun capSamples(limitSeconds: Int, rate: Int = ParaAsr.SAMPLE_RATE): Int =
        if (limitSeconds <= 0) 0 else rate * limitSeconds

    /**
     * A limit of zero or less gives a cap of 0, so the buffer is never full. For example, 180 s at
     * 16000 Hz is full at 2,880,000 samples.
     */
    fun isFull(sampleCount: Int, limitSeconds: Int, rate: Int = ParaAsr.SAMPLE_RATE): Boolean {
        val cap = capSamples(limitSeconds, rate)
        return cap > 0 && sampleCount >= cap
    }

    /** 静音判定（沿用 [ParaAsr.isSilent] 同一阈值，免离线路径另持一套常量）。 */
    fun isSilent(peak: Float, sampleCount: Int): Boolean = ParaAsr.isSilent(peak, sampleCount)

    /** 前 [count] 个样本的峰值电平（归一到 [0,1]）。 */
    fun levelOf(pcm: ShortArray, count: Int): Float {
        // A count past the array end is clamped to pcm.size. A negative count gives an empty loop
        // and level 0.
        val n = if (count < pcm.size) count else pcm.size
        var m = 0
        for (i in 0 until n) {
            val a = abs(pcm[i].toInt())
            if (a > m) m = a
        }
        // Dividing by 32768 maps -32768 to exactly 1.0, while the largest positive sample gives
        // just under 1.
        return m / 32768f
    }

    // --- 分段转录的拼接（纯逻辑）---

    /** 两段拼接：[base] 以 ASCII 字母/数字结尾且 [next] 以 ASCII 字母/数字开头时补一个空格。 */
    fun joinSegment(base: String, next: String): String {
        if (base.isEmpty()) return next
        if (next.isEmpty()) return base
        // A space goes only between two ASCII letters or digits, so "abc" + "def" gives "abc def"
        // and "你好" + "abc" gives "你好abc".
        val sep = if (base.last().isAsciiWord() && next[0].isAsciiWord()) {
            " "
        } else {
            ""
        }
        return base + sep + next
    }

    /** 已封段文本 + 当前未封段（去首尾空白）拼成显示文本。 */
    fun displayText(closed: String, openSegment: String): String = joinSegment(closed, openSegment.trim())

    private fun Char.isAsciiWord() = this in '0'..'9' || this in 'A'..'Z' || this in 'a'..'z'
}
