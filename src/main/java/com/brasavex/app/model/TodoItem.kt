package com.brasavex.app.model

/**
 * One checklist row. [done] and [doing] are derived from [status].
 */
data class TodoItem(
    val content: String,
    val status: String,
) {
    /**
     * Any status other than these two leaves both done and doing false.
     */
    val done: Boolean get() = status == "completed"
    val doing: Boolean get() = status == "in_progress"
}
