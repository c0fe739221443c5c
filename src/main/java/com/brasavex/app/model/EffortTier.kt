/*
 * Lists reasoning tiers with display labels; of maps a stored name back, falling back to Default.
 */
package com.brasavex.app.model

/** 推理强度档位及其显示标签。 */
enum class EffortTier(val label: String) {
    Default("默认"), Low("低"), Medium("中"), High("高");

    companion object {
        val DEFAULT = Default

        /** 由持久化的名称解析；未知/空 → 默认。 */
        fun of(name: String?): EffortTier = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
