package com.brasavex.app.platform

/**
 * What the ongoing per-session task notification shows.
 */
data class TaskNotifyState(
    val sessionId: String,
    val title: String,
    val phase: TaskPhase,
    val detail: String,
)
