/*
 * Holds one agent tab's display state, deriving running, failed and continuable flags from raw
 * strings.
 */
package com.brasavex.app.model

/** Agent 标签的显示态 */
data class AgentEntry(
    val id: String,
    val label: String,
    val mode: String,
    val activity: String,
    val hasChildren: Boolean = false,
    val stopReason: String? = null,
) {
    /**
     * Any other activity value, including an empty one, counts as not running.
     */
    val running: Boolean get() = activity == "running"
    /** 未"正常收尾"的停止态（失败/中止）— 与正常 completed 结束不同 */
    val failed: Boolean get() = stopReason != null && stopReason != "completed"
    val continuable: Boolean get() = mode == "continuable"
}
