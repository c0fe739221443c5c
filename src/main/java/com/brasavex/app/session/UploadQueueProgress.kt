/*
 * Holds one immutable snapshot of queue-wide upload progress and derives the banner's active flag,
 * completion fraction, count text and label from it, merging in an optional per-file
 * UploadProgress.
 */
package com.brasavex.app.session

/**
 * 队列级上传进度汇总（跨文件）。
 *
 * 单文件内的阶段进度由 [UploadProgress] 提供；此处只负责“第几个/共几个”这一队列维度。
 *
 * - [done]：已完成的文件数。
 * - [total]：本轮上传要处理的文件总数；为 0 表示当前没有文件在排队。
 * - [currentName]：当前正在上传的文件名（人类可读）。
 */
data class UploadQueueProgress(
    val done: Int = 0,
    val total: Int = 0,
    val currentName: String = "",
) {
    /**
     * Active only while files remain: an empty queue, or done reaching total, reads as inactive.
     */
    val active: Boolean get() = total > 0 && done < total

    /** 已完成比例（队列级，非单文件内）。 */
    val fraction: Float get() = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f

    /** 横幅计数文案：单文件不显示计数，多文件显示 `done/total`。 */
    val countText: String get() = if (total <= 1) "" else "上传中 $done/$total"

    /**
     * 横幅标签：由计数、单文件阶段（可确定时附百分比）与当前文件名中非空的部分拼接而成，
     * 全部为空时退化为队列标题。
     */
    fun label(current: UploadProgress?): String {
        if (total <= 0) return ""
        val phase = current?.let { p ->
            if (p.determinate) "${p.phase.label} ${p.percentText}" else p.phase.label
        } ?: ""
        // E.g. done=1, total=3, no current progress, name a.jpg gives "上传中 1/3 · a.jpg"; empty
        // parts are dropped before joining.
        return listOf(countText, phase, currentName)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
            .ifEmpty { "上传中" }
    }
}
