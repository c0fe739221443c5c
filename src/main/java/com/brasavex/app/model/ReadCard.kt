package com.brasavex.app.model

/**
 * 一个文本文件的视口——带行号的源代码行。
 */
data class ReadCard(
    val path: String,
    /** 这个窗口当前渲染的行。 */
    val lines: List<ReadLine>,
    /** 整个文件的总行数。 */
    val totalLines: Int,
    /** 检测出来的语言；拿不到则 null。 */
    val lang: String?,
)
