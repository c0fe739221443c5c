package com.brasavex.app.model

/**
 * 一次仓库搜索的结果，命中按文件分组；`total` 是总命中数。
 */
data class SearchCard(
    /** 按文件分组的命中。 */
    val groups: List<SearchGroup>,
    /** 文件路径列表。 */
    val paths: List<String>,
    /** 总命中数。 */
    val total: Int,
    /** 搜索结果是否被截断。 */
    val truncated: Boolean,
) {
    /** 包含匹配的文件数。 */
    val files: Int get() = groups.size

    /** 所有组的命中行数之和。 */
    val matches: Int get() = groups.sumOf { it.hits.size }
}
