package com.brasavex.app.platform

/**
 * Per-session task phase for the task notification.
 */
enum class TaskPhase { Running, Waiting, Done, Failed }
