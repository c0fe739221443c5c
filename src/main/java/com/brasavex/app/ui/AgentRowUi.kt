package com.brasavex.app.ui

import com.brasavex.app.model.ToolState

// UI-layer display row for an agent.
data class AgentRowUi(
    val id: String,
    val label: String,
    val sub: String,
    val continuable: Boolean,
    val state: ToolState,
    val elapsed: String,
    val statusText: String,
)
