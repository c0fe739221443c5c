/*
 * Exposes workspace reads, downloads and directory listings on BrasaVex by delegating to its files
 * helper; listing also supplies the current session's cwd and hostCwd, which the helper uses to
 * derive a fallback path for root listings.
 */
package com.brasavex.app

import com.brasavex.app.files.WorkspaceFileActions
import kotlinx.coroutines.Job

// 工作区文件操作。initialized 为 false 时安全空返。

suspend fun BrasaVex.readWorkspaceText(sessionId: String, path: String, offset: Int = 1): WorkspaceText {
    if (!initialized) return WorkspaceText("", 0, offset, true, "")
    val r = files.readText(sessionId, path, offset)
    return WorkspaceText(r.text, r.lines, r.offset, r.eof, r.error)
}

/** 下载工作区内文件。返回本地文件路径（或 null + 错误描述）。 */
suspend fun BrasaVex.downloadWorkspaceFile(sessionId: String, path: String,
                                            cancellation: Job? = null): Pair<String?, String> {
    if (!initialized) return null to ""
    // 受 heavyIo 全局信号量限流
    heavyIo.acquire()
    // The permit is released in finally, so a throwing or cancelled download never keeps it.
    try { return files.download(sessionId, path, cancellation) }
    finally { heavyIo.release() }
}

fun BrasaVex.currentSessionCwd(): String {
    val sid = currentSession.value ?: return ""
    // An empty cwd results when no session is current or none matches the id.
    return sessions.value.firstOrNull { it.sessionId == sid }?.cwd ?: ""
}

/**
 * 列出某会话的工作区目录，委托 [files]；未初始化时返回空 Listing。
 */
suspend fun BrasaVex.listWorkspaceFiles(
    sessionId: String,
    path: String = "",
): WorkspaceFileActions.Listing {
    if (!initialized) return WorkspaceFileActions.Listing(error = "")
    return files.list(
        sessionId = sessionId,
        path = path,
        sessionCwd = currentSessionCwd(),
        hostCwd = hostCwd,
    )
}
