package com.brasavex.app.model

/**
 * 本地草稿（每题）：选了哪些、自定义文本、是否跳过。
 */
data class QuestionDraft(
    val selected: List<String> = emptyList(),
    val custom: String = "",
    val skipped: Boolean = false,
) {
    /** 选了任何一个，或是给了一个非空的自定义文本。 */
    val answered: Boolean get() = selected.isNotEmpty() || custom.trim().isNotEmpty()

    /** 这题已经解决了（选了 / 自定义 / skipped）。 */
    val completed: Boolean get() = answered || skipped
}
