package com.brasavex.app.model

/** 会话列表项。 */
data class SessionModel(
    val sessionId: String,
    val title: String,
    val updatedAt: Long,
    val running: Boolean,
    /** 空会话。 */
    val blank: Boolean = false,
    /** 会话工作目录。 */
    val cwd: String = "",
)
