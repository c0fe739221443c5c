package com.brasavex.app.model

/** 单个文件的 diff 卡片：路径、各行及增删行数。 */
data class DiffCard(val path: String, val lines: List<DiffLine>, val added: Int, val removed: Int)
