/*
 * Counts attachments by state, with negative counts clamped to zero, and decides whether to show a
 * summary line and whether to fold the list. The folding state is set only by `of`; the
 * constructor and copy() leave collapsed false and both counts 0.
 */
package com.brasavex.app.session

/*
 * 附件列表总览:失败项 > 0 或总数 > 6 时显示一行总览;
 * 非失败项超过阈值且未展开时折叠,只露出全部失败项加少量正常项。
 */

data class AttachSummary(val uploading: Int, val failed: Int, val ready: Int, val queued: Int) {
    val total: Int get() = uploading + failed + ready + queued
    /**
     * The summary uses the total, but folding uses only non-failed items: failed 2 and ready 5
     * show a summary without folding.
     */
    val showSummary: Boolean get() = failed > 0 || total > FOLD_AT

    companion object {
        const val FOLD_AT: Int = 6 // 非失败项数超此阈值才折叠
        const val PREVIEW: Int = 4 // 折叠时额外露出的正常条目数

        fun of(uploading: Int, failed: Int, ready: Int, queued: Int = 0, expanded: Boolean = false): AttachSummary {
            val s = AttachSummary(uploading.coerceAtLeast(0), failed.coerceAtLeast(0), ready.coerceAtLeast(0), queued.coerceAtLeast(0))
            // With uploading 3, ready 5 and failed 2, eight non-failed items exceed 6, so
            // previewCount is 2+4=6 and hidden is 10-6=4.
            val foldable = (s.total - s.failed) > FOLD_AT
            s.collapsed = foldable && !expanded
            s.previewCount = if (s.collapsed) s.failed + PREVIEW else s.total
            s.hidden = (s.total - s.previewCount).coerceAtLeast(0)
            return s
        }
    }

    /**
     * The private setters leave `of` as the only writer.
     */
    var collapsed: Boolean = false; private set
    var previewCount: Int = 0; private set
    var hidden: Int = 0; private set

    /** 一行总览：「共 N 项 · 上传中 B · 等待中 C · 失败 D」(零值项省略) */
    val label: String
        get() = buildString {
            // Ready items are counted in the total but get no part of their own.
            append("共 $total 项")
            if (uploading > 0) append(" · 上传中 $uploading")
            if (queued > 0) append(" · 等待中 $queued")
            if (failed > 0) append(" · 失败 $failed")
        }
}
