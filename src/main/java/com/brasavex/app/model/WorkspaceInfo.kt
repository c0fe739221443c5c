package com.brasavex.app.model

/** A workspace with its title, path and session ids. */
data class WorkspaceInfo(val workspaceId: String, val title: String, val path: String, val sessionIds: List<String>)
