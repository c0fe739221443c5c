package com.brasavex.app.model

/**
 * 一道问题：题目文本、可选的标题和说明，以及给定的选项。
 */
data class QuestionCard(
    val id: String,
    val text: String,
    val header: String? = null,
    val detail: String? = null,
    /** 可选项。 */
    val options: List<QuestionOption> = emptyList(),
    /** 多选：可以选多个。单选：选一个。 */
    val multiSelect: Boolean = false,
)
