/*
 * Turns a UI effort tier into an id from (id, name) pairs. Exactly three pairs are taken by
 * position; otherwise a keyword match is tried, then a position guess.
 */
package com.brasavex.app.model

/**
 * UI 档 → 真实 effort id。Default 不指定 effort；
 * 其余档优先按给定档位列表映射，无法映射时降级为该档的兜底 id。
 */
object EffortMap {

    val FALLBACK = listOf("low", "medium", "xhigh") // Low / Medium / High 兜底

    fun idFor(tier: EffortTier, efforts: List<Pair<String, String>>): String? {
        if (tier == EffortTier.Default) return null
        val ids = efforts.map { it.first }
        if (ids.size == 3) return ids[tier.ordinal - 1] // 三档时视为按 Low/Medium/High 排序，直接按序取
        return when (tier) {
            // The position guesses fail only on an empty list, so FALLBACK applies only then; with
            // five ids, Medium takes index 2.
            EffortTier.High -> idForNamed(efforts, "high", "高", "加强") ?: ids.lastOrNull()
            EffortTier.Medium -> idForNamed(efforts, "medium", "中", "默认") ?: ids.getOrNull(ids.size / 2)
            EffortTier.Low -> idForNamed(efforts, "low", "低", "轻") ?: ids.firstOrNull()
            EffortTier.Default -> null
        } ?: FALLBACK[tier.ordinal - 1]
    }

    /**
     * The first pair in list order whose lowercased name and id contain any key wins.
     */
    private fun idForNamed(efforts: List<Pair<String, String>>, vararg keys: String): String? =
        efforts.firstOrNull { (id, name) ->
            val hay = (name + " " + id).lowercase()
            keys.any { hay.contains(it) }
        }?.first
}
