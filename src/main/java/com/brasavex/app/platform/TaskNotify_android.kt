package com.brasavex.app.platform

/**
 * Show / refresh the ongoing per-session task notification.
 */
fun updateTaskNotification(state: TaskNotifyState?) = NotifyHost.update(state)

/** Request the runtime notification permission. */
fun ensureNotificationPermission(): Unit = NotifyHost.requestPermission()
