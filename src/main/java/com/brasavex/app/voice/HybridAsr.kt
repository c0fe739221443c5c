/*
 * Holds the hybrid flow's pure decisions: whether a segment is worth cloud refinement (non-blank
 * text and at least 6400 samples at 16000 Hz), which final text wins, and how drafts are joined.
 */
package com.brasavex.app.voice

/**
 * 混合管线的纯逻辑判定（纯 object，JVM 可测）。
 *
 * 此处只放判定：是否值得复核、终稿取舍、草稿拼接。
 */
object HybridAsr {

    /** 低于此时长（毫秒）不做云端复核。 */
    const val REFINE_MIN_MS = 400

    /**
     * 本段值不值得发云端精修：非空且够长。
     */
    fun shouldRefine(localText: String, sampleCount: Int, rate: Int = ParaAsr.SAMPLE_RATE): Boolean =
        localText.isNotBlank() && sampleCount >= rate * REFINE_MIN_MS / 1000

    /**
     * "云端终稿优先，空则本地回退"：云端文本有内容用云端，否则用本地离线文本。
     * 返回已 trim 的最终文本。
     */
    fun preferFinal(cloud: String?, local: String): String {
        // Null or whitespace-only cloud text trims to empty, which selects the local fallback.
        val c = cloud?.trim().orEmpty()
        return if (c.isNotEmpty()) c else local.trim()
    }

    /**
     * 草稿拼接：已精修的前缀 + 当前尚未精修区间的离线草稿。拼接沿用 [OfflineAsr.displayText] 的中英排版。
     */
    fun compose(refinedPrefix: String, localTail: String): String =
        OfflineAsr.displayText(refinedPrefix, localTail)
}
