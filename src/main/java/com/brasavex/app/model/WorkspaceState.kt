package com.brasavex.app.model

/** 工作区列表状态：workspace 列表、已归档的会话 id，以及最近一次拉取失败的错误码（空串为成功）。 */
data class WorkspaceState(
    val items: List<WorkspaceInfo> = emptyList(),
    val archived: Set<String> = emptySet(),
    val error: String = "",
)
