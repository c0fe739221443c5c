package com.brasavex.app.model

/**
 * 单个 Agent 的本地计时：只负责显示值计算，调用方传入 now 即得到实时毫秒数。
 */
data class AgentTiming(
    /** 已结算的累计运行毫秒 */
    val settledMs: Long = 0L,
    /** 当前 busy 的起点；null = idle（显示 settledMs） */
    val activeSince: Long? = null,
) {
    /** 显示值：idle → settledMs；busy → now - activeSince */
    fun displayMs(now: Long): Long = activeSince?.let { now - it } ?: settledMs
}
